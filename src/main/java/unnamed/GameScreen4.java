/*
 * Runs one level of a management game on a 176 by 208 screen, from loading to the result screen.
 * loadState builds the level over several calls, from level data or from a snapshot written by
 * saveState. Each update call then advances the clock and every unit list, resolves creep
 * collisions, runs the building charge timers and checks the goals. paint and paintOverlay draw
 * the field, the HUD and the open panel, and handleKey and handleAction turn key presses and a
 * key-moved cursor into purchases, taps and pickup placement. Most unit lists are pairs of
 * Vectors, one holding objects and the other their Integer ids in the same order; money, resources
 * and goals are static and shared with static helpers such as trySpend and addResource.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen4 extends GameScreen3 implements GameData, Host {

    /**
     * Image key for the bar along the bottom edge: the high byte is the cache group and the low 24
     * bits are the id, split that way in paint.
     */
    private int bottomImage;
    private int mapImage;
    /**
     * One flag per map region in gridLayout; paint draws region i of the map image only while its
     * flag is set, and loading a turret at a place sets the flag for that place.
     */
    private boolean[] drawn = {false, false, false, false, false, false};
    /**
     * Per region: the x and y offset of the source area in the map image, then its width and
     * height; paint clips to that size at the region's menuRects position.
     */
    private int[][] gridLayout;
    /**
     * Current level number, static so getLevel can read it; level 0 and level 1 trigger tutorial
     * hints in spawnShot and update.
     */
    private static int level;
    /**
     * Towers in spawn order; towerIds holds their ids at the same indexes, and every removal takes
     * the same index from both.
     */
    private Vector towers;
    private Vector towerIds;
    /**
     * Set by removeObject when a tower is removed, so the tower loop in update stops early instead
     * of running on with a size read before the removal.
     */
    private static boolean towerDirty = false;
    /**
     * Number of live towers of kind 0 and kind 1, kept by spawnUnit, removeObject and sellTowers;
     * recountStorageCells needs both above zero for its award.
     */
    public int[] towerCounts;
    private int nextTowerId = 0;
    private Vector mines;
    private Vector mineIds;
    private static boolean mineDirty = false;
    private int nextMineId = 0;
    /**
     * Countdown to the next mine retarget in 2048-per-second units, so 4096 is two seconds; update
     * reloads it with the same value each time it runs out.
     */
    private int retargetTimer = 4096;
    /**
     * DragCursor units; unlike the other lists they have no id list, and nextSpriteId only counts
     * how many were made.
     */
    private Vector sprites;
    private int nextSpriteId = 0;
    private Vector enemies;
    private Vector enemyIds;
    private int nextEnemyId = 0;
    /**
     * Growing patches placed by spawnPickup; towers look for food among them in assignTower.
     */
    private Vector pickups;
    private Vector pickupIds;
    private static boolean pickupDirty = false;
    private int nextPickupId = 0;
    /**
     * Products on the field or in flight. update, saveState and the tap code read their state: 0
     * lies loose, 1 flies to storage, 3 flies to a slot, 4 has been knocked away by a creep, 5
     * comes from an order.
     */
    private Vector shots;
    private Vector shotIds;
    private boolean shotDirty = false;
    private int nextShotId = 0;
    public static boolean usedTower = false;
    public static boolean noDamage = false;
    public static boolean hudShown = false;
    public static boolean fireRequested = false;
    public static int bonusCount;
    /**
     * Products held in storage, in state 2, with deadShotIds at the same indexes; takeDeadShot
     * hands them back out.
     */
    private Vector deadShots;
    private Vector deadShotIds;
    /**
     * Four goal rows of {resource type or -1 for an unused row, target amount, done flag 0 or 1};
     * once the done flag is 1, addResource stops changing that resource.
     */
    private static int[][] goals = new int[4][3];
    /**
     * Counters per resource type; index 0 mirrors money and is kept equal to it by addMoney and
     * trySpend.
     */
    private static int[] resources;
    /**
     * Twelve turrets: 0 to 5 sit at the six places, and index i + 6 holds a second turret for
     * place i, linked to it and drawn as a pair with it in paint.
     */
    private Turret[] slots;
    public static Frames pickupSprite = null;
    /**
     * Building at slot 8 that places pickups; coreHealth is the charge each placement spends below
     * level 4.
     */
    private LevelNode core;
    private byte coreLevel = 1;
    private Frames orderSprite;
    private Frames storageSprite;
    private Frames hubSprite;
    /**
     * While true, a core below level 4 is recharging, and a core at level 4 or more keeps buying
     * and placing random pickups.
     */
    private boolean coreBoosting = false;
    /**
     * Core charge from 0 to 100, drawn as a bar 24 pixels tall next to the core.
     */
    private int coreHealth = 100;
    /**
     * Remaining boost time in 2048-per-second units: 6144 is three seconds of recharge, and 2048
     * is the one-second gap between automatic placements.
     */
    private int boostLeft = 0;
    private int bonusImage;
    private int shadowImage;
    static Frames turretSprite;
    private Frames fallbackSprite;
    private LevelNode orderNode;
    public byte shopLevel = 1;
    /**
     * Order timer, run like the sale timer: two phases, and the charge is counted up in
     * 2048-per-second units.
     */
    private boolean orderCharging = false;
    private boolean orderFirstPhase = true;
    private int orderCharge = 0;
    private int[] orderCounts;
    private int kills = 0;
    private LevelNode hubNode;
    public byte towerLevel = 1;
    protected boolean saleCharging = false;
    private boolean saleFirstPhase = true;
    private int saleCharge = 0;
    private int saleReward = 0;
    private LevelNode storageNode;
    /**
     * Number of storage cells drawn, worked out from storedSizes by recountStorageCells.
     */
    private byte filledCells;
    /**
     * Per product type, how many of that type storage now holds; placeShots and sellStored take
     * them back out through takeDeadShot.
     */
    public int[] waveCounts;
    public boolean[] slotUnlocked;
    /**
     * Per product type, the total size stored, in the same units as freeSpace.
     */
    private int[] storedSizes;
    private byte storageLevel = 1;
    /**
     * Storage units per drawn cell in 11-bit fixed point: capacity << 11 divided by cellCount.
     */
    private int stepSize;
    private int barCellHeight;
    private int barCellWidth;
    /**
     * paintStorage draws cells in columns of four, six columns wide, which is why there are 24.
     */
    private int cellCount = 24;
    /**
     * Capacity still free. onTargetSelected reserves space as a product sets off for storage, and
     * takeDeadShot gives it back.
     */
    private int freeSpace;
    /**
     * Storage sprite box as x, y, width, height, with the sprite's bottom edge on the storage hit
     * point.
     */
    private int[] storageBox;
    private int storageX;
    private int storageY;
    /**
     * {left x, right x, y}: where products leaving storage start, and placeShots uses the left
     * point for slots on the left half of the screen.
     */
    private int[] shotBox = null;
    private int[] coreBox = null;
    private int[] orderBox = null;
    private int[] hubBox = null;
    /**
     * Animation per unit kind, loaded the first time a unit of that kind spawns and shared by
     * copies.
     */
    private Frames[] unitFrames;
    /**
     * spawnShot and deliverOrder size products by its box, so it has to be set before any product
     * is made.
     */
    public static Frames productSprite = null;
    /**
     * Creep animation, reloaded in load phase 3 or lazily in spawnEnemy from the set chosen by
     * shopSteps[10].
     */
    public static Frames creepSprite = new Frames(false);
    private byte creepSet = 1;
    private MenuItem[] unitButtons;
    private MenuItem buyButton;
    public MenuItem emptyItem;
    /**
     * First value of each row passed to setShopSteps; entry 10 picks the creep sprite set.
     */
    private int[] shopSteps;
    private Frames barSprite;
    private Frames limitSprite;
    private Image chargeBarImage;
    /**
     * Pixels the charge marker travels across the 24-pixel bar, 24 minus the marker width.
     */
    private int barStep;
    public int alertImageId;
    /**
     * Alert timers run in 2048-per-second units, with 8192 as a four-second alert; each frame
     * field is timer / 200 modulo the bounce cycle length, and it picks the alert image's offset.
     */
    private int coreFlashTimer;
    private int coreFlashFrame;
    private int storageFlashTimer;
    private int storageFlashFrame;
    private static int moneyFlashTimer;
    private static int moneyFlashFrame;
    // left, top, right, bottom of the play field
    private static int[] fieldBounds = {50, 79, 128, 178};
    /**
     * The field widened by 10 pixels left, 15 up and 15 right: a tap inside it can place a pickup,
     * and a tap that is not well inside the field places it at random.
     */
    private static int[] clickBounds = {GameScreen4.fieldBounds[0] - 10, GameScreen4.fieldBounds[1] - 15,
            GameScreen4.fieldBounds[2] + 15, GameScreen4.fieldBounds[3]};
    /**
     * Stays true unless a press in handleAction changed a building or turret; a pickup is placed
     * only while it is true, and update sets it back each frame.
     */
    private static boolean noMove = true;
    /**
     * fieldBounds in 11-bit fixed point, for example 50 << 11 = 102400.
     */
    public static int[] fixedFieldBounds = {GameScreen4.fieldBounds[0] << 11, GameScreen4.fieldBounds[1] << 11,
            GameScreen4.fieldBounds[2] << 11, GameScreen4.fieldBounds[3] << 11};
    private boolean tapTaken = false;
    public static int money;
    /**
     * Time limits in whole seconds, compared with elapsedTime >> 11; passing them lowers endTier.
     */
    private static int firstTimeLimit;
    private static int secondTimeLimit;
    private static int slowScore;
    private static int mediumScore;
    private static int fastScore;
    private static int unusedLevelValue;
    /**
     * Medal stage from the last finished level: 4 is the top medal, 3 the second, and 2 no medal.
     */
    private int lastStage = -1;
    /**
     * 0 while within firstTimeLimit, 1 while within secondTimeLimit, 2 after both.
     */
    private int endTier = 0;
    private int scoreTier = 0;
    /**
     * Level clock in 2048-per-second units; it only runs until the goals are done.
     */
    private static int elapsedTime = 0;
    /**
     * Each Long holds a creep kind in its high 32 bits and a spawn time in 2048-per-second units
     * in its low 32 bits; update spawns an entry once the clock reaches its time.
     */
    private Vector pendingEvents;
    /**
     * -1 means no frame yet, so the first update uses a delta of zero.
     */
    private long lastTick = -1L;
    private boolean paused = false;
    /**
     * Set once checkGoals reports all goals done; it stops the clock, blocks most input and opens
     * the results after the particle burst.
     */
    private boolean battleStarted;
    private GameScreen3 goalsScreen;
    private GameScreen3 resultScreen;
    private GameScreen3 pauseMenu;
    private GameScreen3 hintPanel;
    private GameScreen3 confirmPanel;
    private GameScreen3 buyScreen;
    private MenuItem buyItem;
    private TileFrame buyFrame;
    private boolean buyOpen;
    private GameScreen3 coreScreen;
    private TileFrame coreFrame;
    private MenuItem coreItem;
    public static int achievementCount;
    private int hintIndex = -1;
    private boolean hintOpen = false;
    private MenuItem goalButton;
    private boolean goalsShown = true;
    private boolean resultShown = false;
    /**
     * Wait before the result screen starts turning money into bonus, in 2048-per-second units;
     * load phase 0 sets two seconds.
     */
    private int stall = 0;
    private boolean canPause = true;
    private TileFrame panelFrame;
    private MenuItem panelItem;
    private Button btnPrev;
    private Button btnNext;
    private Button btnExit;
    private TileFrame resultFrame;
    private MenuItem resultItem;
    private Button resultButton;
    private int topMedalIcon;
    private int secondMedalIcon;
    private int moneyIcon;
    private int scoreIcon;
    private int bonusIcon;
    private int timeIcon;
    private int tickIcon;
    private Vector particles;
    private boolean flashing = false;
    /**
     * Next step of loadState: -1 means idle, 0 to 7 are load steps, and 8 finishes.
     */
    private int loadPhase = -1;
    /**
     * paint skips the layer whose number equals this value.
     */
    private static int paintOffset = 0;
    /**
     * Place of the last tap-placed pickup; spawnPickup sends a second tap on the same place to a
     * random spot.
     */
    private static int lastX = 0;
    private static int lastY = 0;
    private static boolean hasLast = false;
    /**
     * Key-driven cursor, clamped to 0..176 and 0..208; taps and hover tests use it.
     */
    private int cursorX = 0;
    private int cursorY = 0;
    /**
     * Move direction from the keys, -1, 0 or 1 on each axis, set on press and cleared on release.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    /**
     * 1 once something under the cursor can be used this frame; it picks the cursor image.
     */
    private int hoverFlag = 0;
    /**
     * Cursor speed in 11-bit fixed point; update moves 1 + (scrollSpeed >> 11) pixels a frame, so
     * 8192 gives 5 pixels.
     */
    private int scrollSpeed = 8192;

    public GameScreen4(Host host) {
        // Each list must exist before loadState, which empties the lists but only creates the
        // screens.
        super(1, host);
        towers = new Vector();
        towerIds = new Vector();
        sprites = new Vector();
        mines = new Vector();
        mineIds = new Vector();
        enemies = new Vector();
        enemyIds = new Vector();
        pickups = new Vector();
        pickupIds = new Vector();
        deadShots = new Vector();
        deadShotIds = new Vector();
        shots = new Vector();
        shotIds = new Vector();
        // Six places, each with a primary slot and a second slot six higher.
        slots = new Turret[12];
        particles = new Vector();
        unitFrames = new Frames[5];
        // Two tower kinds, matching the kinds counted by spawnUnit.
        towerCounts = new int[2];
        pendingEvents = new Vector();
        unitButtons = new MenuItem[4];
        slotUnlocked = new boolean[2];
        resources = new int[30];
        emptyItem = new MenuItem(-1, -1, (byte) 0, 0);
        // The selectors of the buildings and workshops are copies of this: the upgrade button,
        // shown while the next level is allowed and enabled while it is affordable.
        emptyItem.setFrames(GameScreen2.ARROW_IMAGE, GameScreen2.BUTTON_STATES, (byte) 4, 12, 48);
        // Eleven product types, the same size as waveCounts and storedSizes; orderCounts covers
        // the two orderable types.
        shopSteps = new int[11];
        waveCounts = new int[11];
        storedSizes = new int[11];
        orderCounts = new int[2];
    }

    public static void addResource(int resType, int amount) {
        // A resource whose goal row is already done is frozen, so both gains and losses are
        // ignored; the loop checks all four rows.
        for (int i = 0; i < 4; i++) {
            if (goals[i][0] == resType && goals[i][2] == 1) {
                return;
            }
        }
        resources[resType] += amount;
    }

    /**
     * Shows or hides the pause menu. It is never shown while the result screen is open, and
     * showing it clears the other panel flags so only one overlay counts as open.
     */
    public final void setMenuVisible(boolean visible) {
        if (visible) {
            if (resultShown) {
                return;
            }
            if (goalsShown) {
                goalsShown = false;
            }
            if (hintOpen) {
                hintOpen = false;
            }
            if (buyOpen) {
                buyOpen = false;
            }
            // Showing the pause menu clears the goals, hint and buy flags, so paintOverlay and
            // handleAction treat the menu as the only panel.
            pauseMenu.unfocus();
            enter(pauseMenu);
            return;
        }
        // Hiding closes the current overlay and gives pausing back.
        exit();
        if (!canPause) {
            canPause = true;
        }
    }

    /**
     * Builds the four-item pause menu once; later calls keep the first menu.
     */
    public final void buildPauseMenu(TileFrame frame, MenuItem item) {
        if (pauseMenu == null) {
            pauseMenu = new GameScreen3(GameScreen2.PAUSE, listener);
            pauseMenu.setEnabled(true);
            pauseMenu.setBounds(0, 3, 176, 202);
            pauseMenu.add(frame);
            // Centres four items of equal height with 6-pixel gaps in 202 pixels: with height 30
            // the block is 3 * 36 + 30 = 138, so the first item starts at y = 32.
            int y = (202 - ((item.frameHeight + 6) * 3 + item.frameHeight)) / 2;
            int[] ids = {18, 19, 20, 22};
            for (int i = 0; i < ids.length; i++) {
                MenuItem child;
                (child = new MenuItem(item, i, ids[i], item.itemType)).setPosition(7, y);
                pauseMenu.add(child);
                y += child.frameHeight + 6;
            }
        }
    }

    public final void setOverlay(GameScreen3 overlay) {
        this.confirmPanel = overlay;
    }

    public final void setConfirmVisible(boolean visible) {
        // The confirm panel opens inside the pause menu, so closing it leaves the menu open;
        // focus(3) selects its fourth child.
        if (visible) {
            confirmPanel.focus(3);
            pauseMenu.enter(confirmPanel);
            return;
        }
        pauseMenu.exit();
    }

    public final void setShadowImage(int imageId) {
        shadowImage = imageId;
    }

    /**
     * Starts the two-phase sale; update pays the stored reward through addMoney when the second
     * phase ends.
     */
    public final void startSaleCharge(int reward) {
        saleReward = reward;
        saleCharging = true;
        saleFirstPhase = true;
        saleCharge = 0;
    }

    /**
     * Starts the two-phase order timer; update calls deliverOrder when it ends.
     */
    public final void startOrderCharge() {
        orderCharging = true;
        orderFirstPhase = true;
        orderCharge = 0;
    }

    private void paintParticles(Graphics g) {
        if (!flashing) {
            return;
        }
        // Same cache group 4 image for every particle, drawn centred at the particle's position
        // with its fixed-point coordinates shifted down to pixels.
        Image particleImage = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(4, 3211264));
        boolean done = true;
        // Assumes the list holds the 32 particles that checkGoals adds.
        for (int i = 0; i < 32; i++) {
            Particle p;
            // A particle still drawn only while its lifetime is above zero; the burst counts as
            // over once none is.
            if ((p = (Particle) particles.elementAt(i)).ttl > 0) {
                done = false;
                g.drawImage(particleImage, p.x >> 11, p.y >> 11, 3);
            }
        }
        // After the last particle fades, the burst ends; if the level is complete the game pauses
        // and the results open, so the results wait for the burst.
        if (done) {
            flashing = false;
            particles.removeAllElements();
            if (battleStarted) {
                setPaused(true);
                resultShown = true;
                enter(resultScreen);
            }
        }
    }

    // Checks the level goals; a freshly completed goal starts the particle burst.
    private boolean checkGoals() {
        boolean result = true;
        for (int i = 0; i < 4; i++) {
            if (goals[i][0] != -1) {
                // A row still counts as unmet while its target exceeds the current counter and it
                // is not marked done; rows set to -1 are skipped, so four unused rows count as all
                // met.
                if (goals[i][1] > resources[goals[i][0]] && goals[i][2] == 0) {
                    result = false;
                    continue;
                }
                // The row is met for the first time: it is marked done, which also freezes its
                // counter through addResource, and the burst starts.
                if (goals[i][2] == 0) {
                    goals[i][2] = 1;
                    flashing = true;
                    particles.removeAllElements();
                    // Thirty-two particles start at the goal gauge, 24 pixels right of its x, and
                    // fan out with the angle falling by 234 for each one from 4096.
                    int angle = 4096;
                    for (int j = 0; j < 32; j++) {
                        Particle p;
                        (p = new Particle(GameData.gaugeSizes[0] + 24 << 11, GameData.gaugeSizes[1] << 11))
                                .dirX = FixedMath.sin(angle);
                        p.dirY = FixedMath.cos(angle);
                        particles.addElement(p);
                        angle -= 234;
                    }
                }
            }
        }
        return result;
    }

    public final void setShopSteps(int[][] counts) {
        // Reads only column 0 of each row, so counts needs at least as many rows as shopSteps has
        // entries, which is 11.
        for (int i = 0; i < shopSteps.length; i++) {
            shopSteps[i] = counts[i][0];
        }
    }

    public final byte[] saveState() {
        // Snapshot layout read back by loadState: a level byte, the clock and seven level ints,
        // then sections each opened by a short with a tag in the high byte and usually a count in
        // the low byte, ending with the resources section.
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bs);
        try {
            os.writeByte(level);
            os.writeInt(elapsedTime);
            os.writeInt(money);
            os.writeInt(firstTimeLimit);
            os.writeInt(secondTimeLimit);
            os.writeInt(slowScore);
            os.writeInt(mediumScore);
            os.writeInt(fastScore);
            os.writeInt(unusedLevelValue);
            // Towers with bounded set are dropped before saving; removeObject shrinks the list, so
            // the index is not advanced after a removal.
            int i = 0;
            while (i < towers.size()) {
                Tower tower = (Tower) towers.elementAt(i);
                if (tower.bounded) {
                    removeObject(1, tower.kind, tower.id);
                    continue;
                }
                i++;
            }
            int size = towers.size();
            // The count shares the short with the tag 0x100, so a section can hold at most 255
            // records.
            os.writeShort(0x100 | size);
            for (int j = 0; j < size; j++) {
                Tower tower;
                // A tower still spawning has its resource counter raised by one before it is
                // written.
                if ((tower = (Tower) towers.elementAt(j)).spawning) {
                    addResource(Tower.resourceTable[tower.kind][Tower.variant], 1);
                }
                os.writeByte(tower.kind);
                int cx = tower.x + tower.width / 2;
                // Position saved as the centre, y in the high 16 bits and x in the low 16; for
                // example a centre at (90, 120) packs to 120 << 16 | 90.
                os.writeInt(tower.y + tower.height / 2 << 16 | cx & 0xffff);
            }
            // Goal rows: type byte, target int, done flag int and a spare short.
            os.writeShort(0x200 | goals.length);
            for (int k = 0; k < goals.length; k++) {
                os.writeByte(goals[k][0]);
                os.writeInt(goals[k][1]);
                // The done flag, and a spare short that keeps each goal record at 11 bytes
                // (1 + 4 + 4 + 2), the size the reader counts.
                os.writeInt(goals[k][2]);
                os.writeShort(65535);
            }
            // Tag 0x700 carries no count: the clock, building levels and both charge timers follow
            // as one 33-byte block plus two bytes per order count.
            os.writeShort(0x700);
            os.writeInt(elapsedTime);
            os.writeByte(coreLevel);
            os.writeBoolean(coreBoosting);
            os.writeInt(boostLeft);
            os.writeShort(coreHealth);
            os.writeByte(storageLevel);
            os.writeShort(freeSpace);
            os.writeByte(towerLevel);
            os.writeBoolean(saleCharging);
            os.writeBoolean(saleFirstPhase);
            os.writeInt(saleCharge);
            os.writeInt(saleReward);
            os.writeByte(shopLevel);
            os.writeBoolean(orderCharging);
            os.writeBoolean(orderFirstPhase);
            os.writeInt(orderCharge);
            for (int orderIndex = 0; orderIndex < orderCounts.length; orderIndex++) {
                os.writeShort(orderCounts[orderIndex]);
            }
            int pickupCount = pickups.size();
            // Pickups are saved by centre only; loadState places them again through spawnPickup.
            os.writeShort(0xa00 | pickupCount);
            for (int pickupIndex = 0; pickupIndex < pickupCount; pickupIndex++) {
                Enemy grass;
                int cx = (grass = (Enemy) pickups.elementAt(pickupIndex)).cellX + grass.width / 2;
                os.writeInt(grass.cellY + grass.height / 2 << 16 | cx);
            }
            // Products in flight to storage or to a slot are delivered at once through storeShot,
            // and knocked-away ones are removed; both leave the list, so the index only advances
            // for products kept as they are.
            int shotIndex = 0;
            while (shotIndex < shots.size()) {
                MovingSprite shot;
                switch ((shot = (MovingSprite) shots.elementAt(shotIndex)).state) {
                    case 1:
                    case 3:
                        storeShot(shot.id, shot.targetIndex);
                        continue;
                    case 4:
                        removeObject(0, -1, shot.id);
                        continue;
                    default:
                        shotIndex++;
                        continue;
                }
            }
            // Each record is a kind byte, the packed centre and the state byte: 6 bytes, as
            // loadState counts.
            os.writeShort(0x800 | shots.size());
            for (int savedShotIndex = 0; savedShotIndex < shots.size(); savedShotIndex++) {
                MovingSprite shot = (MovingSprite) shots.elementAt(savedShotIndex);
                os.writeByte(shot.kind);
                int cx = shot.posX + shot.width / 2;
                os.writeInt(shot.posY + shot.height / 2 << 16 | cx & 0xffff);
                os.writeByte(shot.state);
            }
            // Stored products use a separate count short after the tag, and only their kinds are
            // kept.
            os.writeShort(0x900);
            os.writeShort(deadShots.size());
            for (int storedShotIndex = 0; storedShotIndex < deadShots.size(); storedShotIndex++) {
                os.writeByte(((MovingSprite) deadShots.elementAt(storedShotIndex)).kind);
            }
            os.writeShort(0x300 | pendingEvents.size());
            for (int eventIndex = 0; eventIndex < pendingEvents.size(); eventIndex++) {
                long event = ((Long) pendingEvents.elementAt(eventIndex)).longValue();
                // The kind is written minus 4 and loadState adds 4 back; the time keeps bits 11
                // and up, which is whole seconds, so any part of a second is lost.
                os.writeByte((byte) (int) (event >> 32) - 4);
                os.writeShort((short) (int) (event >> 11));
            }
            // The creep count follows the events with no tag of its own; loadState reads it inside
            // the 0x300 branch only for snapshots.
            os.writeShort(enemies.size());
            for (int enemyIndex = 0; enemyIndex < enemies.size(); enemyIndex++) {
                ChargedSprite creep = (ChargedSprite) enemies.elementAt(enemyIndex);
                os.writeByte(creep.kind);
                os.writeBoolean(creep.launched);
                int cx = creep.x + creep.width / 2;
                os.writeInt(creep.y + creep.height / 2 << 16 | cx & 0xffff);
            }
            // Dead mines are removed first; after the loop mineIndex equals mines.size(), which is
            // the count written.
            int mineIndex = 0;
            while (mineIndex < mines.size()) {
                if (((ChaserSprite) mines.elementAt(mineIndex)).bounded) {
                    removeObject(1, 3, ((ChaserSprite) mines.elementAt(mineIndex)).id);
                    continue;
                }
                mineIndex++;
            }
            os.writeShort(0xb00 | mineIndex);
            for (int savedMineIndex = 0; savedMineIndex < mines.size(); savedMineIndex++) {
                ChaserSprite mine = (ChaserSprite) mines.elementAt(savedMineIndex);
                os.writeByte(mine.kind);
                int cx = mine.x + mine.width / 2;
                os.writeInt(mine.y + mine.height / 2 << 16 | cx & 0xffff);
            }
            os.writeShort(0xc00 | sprites.size());
            for (int pulseIndex = 0; pulseIndex < sprites.size(); pulseIndex++) {
                DragCursor pulse = (DragCursor) sprites.elementAt(pulseIndex);
                os.writeByte(pulse.kind);
                int cx = pulse.x + pulse.width / 2;
                os.writeInt(pulse.y + pulse.height / 2 << 16 | cx & 0xffff);
            }
            // Only filled slots are written, as kind, slot index, level, phase, auto flag and
            // progress: 9 bytes each.
            int slotCount = 0;
            for (int slot = 0; slot < slots.length; slot++) {
                if (slots[slot] != null) {
                    slotCount++;
                }
            }
            os.writeShort(0x400 | slotCount);
            for (int savedSlot = 0; savedSlot < slots.length; savedSlot++) {
                if (slots[savedSlot] != null) {
                    os.writeByte(slots[savedSlot].kind);
                    os.writeByte(slots[savedSlot].hitBoxRow);
                    os.writeByte(slots[savedSlot].level);
                    os.writeByte(slots[savedSlot].phase);
                    os.writeBoolean(slots[savedSlot].autoMode);
                    os.writeInt(slots[savedSlot].progress);
                }
            }
            int unlockedCount = 0;
            for (int unlockIndex = 0; unlockIndex < slotUnlocked.length; unlockIndex++) {
                if (slotUnlocked[unlockIndex]) {
                    unlockedCount++;
                }
            }
            os.writeShort(0x500 | unlockedCount);
            for (int unlockedSlot = 0; unlockedSlot < slotUnlocked.length; unlockedSlot++) {
                if (slotUnlocked[unlockedSlot]) {
                    // Unlocked index stored plus 16; loadState subtracts 16 again.
                    os.writeByte(unlockedSlot + 8 + 8);
                }
            }
            // Resources come last, and loadState stops parsing when it reads this section.
            os.writeShort(0x600 | resources.length);
            for (int resType = 0; resType < resources.length; resType++) {
                os.writeShort(resources[resType]);
            }
        } catch (Exception e) {}
        return bs.toByteArray();
    }

    // Loads the level step by step; returns true once all phases are done.
    public final boolean loadState(int newLevel, byte[] saved) {
        try {
            // One step per call; the caller repeats the call until it returns true, which happens
            // on the tenth call, from phase -1 through the final default step.
            switch (loadPhase) {
                case -1:
                    level = newLevel;
                    loadPhase++;
                    // Loads the shared turret sprite early, because restored slots above level 0
                    // take their frames from it.
                    ensureBitmap();
                    break;
                case 0: {
                    // Phase 0 wipes all per-level state before reading, so a level loaded after
                    // another starts from empty lists, no turrets, zeroed counters and level-1
                    // buildings.
                    Turret.nextSerial = 0;
                    // A saved patch must not count as a repeated tap on the last tapped spot
                    // (spawnPickup would move it to a random place).
                    hasLast = false;
                    // Two seconds in 2048-per-second units before the result screen starts turning
                    // money into bonus.
                    stall = 4096;
                    hintOpen = false;
                    hintIndex = -1;
                    usedTower = false;
                    bonusCount = 0;
                    elapsedTime = 0;
                    endTier = 0;
                    scoreTier = 0;
                    // Default medal stage: no medal until the goals are done.
                    lastStage = 2;
                    for (int goalRow = 0; goalRow < 4; goalRow++) {
                        goals[goalRow][0] = -1;
                        goals[goalRow][1] = 0;
                        goals[goalRow][2] = 0;
                    }
                    battleStarted = false;
                    resultShown = false;
                    goalsShown = false;
                    if (towers != null && towerIds != null) {
                        towers.removeAllElements();
                        towerIds.removeAllElements();
                        nextTowerId = 0;
                    }
                    if (enemies != null && enemyIds != null) {
                        enemies.removeAllElements();
                        enemyIds.removeAllElements();
                        nextEnemyId = 0;
                    }
                    if (mines != null && mineIds != null) {
                        mines.removeAllElements();
                        mineIds.removeAllElements();
                        nextMineId = 0;
                    }
                    if (sprites != null) {
                        sprites.removeAllElements();
                        nextSpriteId = 0;
                    }
                    if (pickups != null && pickupIds != null) {
                        pickups.removeAllElements();
                        pickupIds.removeAllElements();
                        nextPickupId = 0;
                    }
                    if (deadShots != null && deadShotIds != null) {
                        deadShots.removeAllElements();
                        deadShotIds.removeAllElements();
                    }
                    if (shots != null && shotIds != null) {
                        shots.removeAllElements();
                        shotIds.removeAllElements();
                        nextShotId = 0;
                    }
                    for (int unlockIndex = 0; unlockIndex < 2; unlockIndex++) {
                        slotUnlocked[unlockIndex] = false;
                    }
                    for (int turretSlot = 0; turretSlot < slots.length; turretSlot++) {
                        slots[turretSlot] = null;
                    }
                    for (int drawnIndex = 0; drawnIndex < drawn.length; drawnIndex++) {
                        drawn[drawnIndex] = false;
                    }
                    for (int resIndex = 0; resIndex < resources.length; resIndex++) {
                        resources[resIndex] = 0;
                    }
                    for (int kindIndex = 0; kindIndex < towerCounts.length; kindIndex++) {
                        towerCounts[kindIndex] = 0;
                    }
                    filledCells = 0;
                    for (int productType = 0; productType < waveCounts.length; productType++) {
                        waveCounts[productType] = 0;
                        storedSizes[productType] = 0;
                    }
                    if (pendingEvents != null) {
                        pendingEvents.removeAllElements();
                    }
                    orderNode = null;
                    storageNode = null;
                    hubNode = null;
                    core = null;
                    saleReward = 0;
                    saleCharging = false;
                    orderCharging = false;
                    coreBoosting = false;
                    coreHealth = 100;
                    coreLevel = 1;
                    storageLevel = 1;
                    // Storage starts full: freeSpace equals the capacity of the first storage level.
                    freeSpace = GameData.spawnRules[3][storageLevel - 1][1];
                    // With capacity 48, stepSize is (48 << 11) / 24 = 4096, so one drawn cell
                    // holds 2 units.
                    stepSize = (GameData.spawnRules[3][storageLevel - 1][1] << 11) / cellCount;
                    towerLevel = 1;
                    shopLevel = 1;
                    byte[] state = null;
                    boolean hasSaved = saved != null;
                    try {
                        ResourceCache.setPrefix(GameData.sceneNames[7]);
                        // Without a snapshot, the level's own data resource, numbered by the
                        // level, is read under the scene prefix at index 7.
                        state = hasSaved ? saved : ResourceCache.readResource(newLevel);
                    } catch (Exception e) {}
                    if (state == null) {
                        // The missing-data IOException reaches the outer catch and is rethrown
                        // unchanged through sneakyThrow.
                        throw new IOException();
                    }
                    if (state != null) {
                        DataInputStream is;
                        // length starts at the number of readable bytes and drops with each record
                        // parsed; parsing ends when it reaches zero or when the resources section
                        // is read.
                        int length = (is = new DataInputStream(new ByteArrayInputStream(state))).available();
                        try {
                            // Snapshots start with the level byte and the clock, 5 bytes that
                            // level data does not have.
                            if (hasSaved) {
                                level = is.readByte();
                                elapsedTime = is.readInt();
                                length -= 5;
                            }
                            money = is.readInt();
                            firstTimeLimit = is.readInt();
                            secondTimeLimit = is.readInt();
                            if (!hasSaved) {
                                // Level data limits are widened by a quarter, for example 120
                                // becomes 150; snapshot limits are read as they were saved.
                                firstTimeLimit += firstTimeLimit / 4;
                                secondTimeLimit += secondTimeLimit / 4;
                            }
                            slowScore = is.readInt();
                            mediumScore = is.readInt();
                            fastScore = is.readInt();
                            unusedLevelValue = is.readInt();
                            // 28 bytes for the seven ints just read.
                            length -= 28;
                            boolean more = true;
                            while (more && length > 0) {
                                short cmd = is.readShort();
                                length -= 2;
                                // Only the high byte picks the section; the low byte is the record
                                // count where the section has one.
                                switch (cmd & 0xff00) {
                                    case 256:
                                    case 2816:
                                    case 3072: {
                                        // Tags 0x100, 0xb00 and 0xc00 all go through spawnUnit,
                                        // whose kind picks towers, mines or pulses; level data
                                        // gives only the kind, and the unit is placed at random,
                                        // while snapshots add the packed centre.
                                        for (int n = 0; n < (cmd & 0xff); n++) {
                                            byte kind = is.readByte();
                                            length--;
                                            if (hasSaved) {
                                                int pos = is.readInt();
                                                spawnUnit(kind, pos & 0xffff, pos >> 16, true);
                                                length--;
                                                continue;
                                            }
                                            spawnUnit(kind, -1, -1, false);
                                        }
                                        continue;
                                    }
                                    case 512: {
                                        // Goal rows are filled in file order from row 0, 11 bytes
                                        // each.
                                        for (int n = 0; n < (cmd & 0xff); n++) {
                                            byte resType = is.readByte();
                                            int goal = is.readInt();
                                            goals[n][2] = is.readInt();
                                            is.readShort();
                                            goals[n][0] = resType;
                                            goals[n][1] = goal;
                                        }
                                        length -= (cmd & 0xff) * 11;
                                        continue;
                                    }
                                    case 768: {
                                        for (int n = 0; n < (cmd & 0xff); n++) {
                                            // Kinds are stored minus 4; the time is turned back
                                            // from whole seconds into 2048-per-second units.
                                            long kind = is.readByte() + 4;
                                            short time = is.readShort();
                                            pendingEvents.addElement(new Long(kind << 32 | time << 11));
                                        }
                                        length -= (cmd & 0xff) * 3;
                                        // Only snapshots carry the live creeps after the pending
                                        // events, each restored at its saved centre.
                                        if (hasSaved) {
                                            short count = is.readShort();
                                            for (int j = 0; j < count; j++) {
                                                byte kind = is.readByte();
                                                boolean caged = is.readBoolean();
                                                int pos = is.readInt();
                                                spawnEnemy(kind, caged, pos & 0xffff, pos >> 16);
                                            }
                                            length -= count << 3;
                                        }
                                        continue;
                                    }
                                    case 1024: {
                                        for (int n = 0; n < (cmd & 0xff); n++) {
                                            byte kind = is.readByte();
                                            byte slot = is.readByte();
                                            byte slotLevel = is.readByte();
                                            // A second record for the same place goes to the upper
                                            // slot, place + 6.
                                            int occupied = slots[slot] == null ? 0 : 1;
                                            int variant = occupied;
                                            boolean moved = false;
                                            // If the existing turret at the place is level 0 and
                                            // the new one is not, the existing one is moved up to
                                            // place + 6 and the new one takes the primary slot.
                                            if (slots[slot + variant * 6] == null) {
                                                if (variant == 1 && slotLevel != 0 && slots[slot] != null
                                                        && slots[slot].level == 0) {
                                                    slots[slot + 6] = slots[slot];
                                                    slots[slot + 6].setVariant(1);
                                                    slots[slot + 6].id = slot + 6;
                                                    variant = 0;
                                                    moved = true;
                                                }
                                                // The new turret's third argument is a random value
                                                // below 100, and it gets its own copy of the upgrade
                                                // selector.
                                                slots[slot + variant * 6] = new Turret(slot + variant * 6, kind,
                                                        FixedMath.nextRandom() % 100, slotLevel);
                                                slots[slot + variant * 6].setSelector(new MenuItem(emptyItem, -1, -1, (byte) 0));
                                                slots[slot + variant * 6].setVariant(variant);
                                            }
                                            slots[slot + variant * 6].setWorking(false);
                                            // The two turrets at one place are linked both ways so
                                            // each knows its partner.
                                            if (variant == 1) {
                                                slots[slot + variant * 6].link(slots[slot]);
                                                slots[slot].link(slots[slot + variant * 6]);
                                            }
                                            if (moved) {
                                                slots[slot + 6].link(slots[slot]);
                                                slots[slot].link(slots[slot + 6]);
                                                slots[slot + 6].placeAtSlot(slot);
                                            }
                                            // Level 0 turrets use a separate fallback sprite,
                                            // loaded the first time one is needed; higher levels
                                            // copy the shared turret frames.
                                            if (slotLevel > 0) {
                                                ensureBitmap();
                                                slots[slot + variant * 6].setBounds(-1, -1, turretSprite.boxWidth,
                                                        turretSprite.boxHeight);
                                                Turret turret = slots[slot + variant * 6];
                                                Frames body = new Frames(turretSprite, -1);
                                                new Frames(productSprite, -1);
                                                turret.setSprite(body);
                                            } else {
                                                if (fallbackSprite == null) {
                                                    ResourceCache.setPrefix(GameData.sceneNames[4]);
                                                    fallbackSprite = new Frames(false);
                                                    try {
                                                        Image image = ResourceCache.loadImage(1900544);
                                                        fallbackSprite.setFrames(69009408,
                                                                new int[][]{{0, 0, image.getWidth(),
                                                                image.getHeight()}});
                                                    } catch (Exception e) {}
                                                }
                                                Turret turret = slots[slot + variant * 6];
                                                Frames body = new Frames(fallbackSprite, -1);
                                                new Frames(productSprite, -1);
                                                turret.setSprite(body);
                                            }
                                            slots[slot + variant * 6].placeAtSlot(slot);
                                            // Places 3 to 5 draw their turret sprite with
                                            // transform 2, and places 0 to 2 with transform 0.
                                            slots[slot + variant * 6].sprite.transform = slot > 2 ? 2 : 0;
                                            slots[slot + variant * 6].game = this;
                                            drawn[slot] = true;
                                            slots[slot + variant * 6].setWorking(true);
                                            // Snapshot records add phase, auto flag and progress,
                                            // 6 bytes on top of the 3 bytes every record has.
                                            if (hasSaved) {
                                                byte phase = is.readByte();
                                                boolean auto = is.readBoolean();
                                                int progress = is.readInt();
                                                slots[slot + occupied * 6].restore(phase, auto, progress);
                                                length -= 6;
                                            }
                                            length -= 3;
                                        }
                                        continue;
                                    }
                                    case 1280: {
                                        for (int n = 0; n < (cmd & 0xff); n++) {
                                            byte unlocked = is.readByte();
                                            // Each byte is an unlock index plus 16.
                                            slotUnlocked[unlocked - 16] = true;
                                        }
                                        length -= cmd & 0xff;
                                        continue;
                                    }
                                    case 1536: {
                                        for (int n = 0; n < (cmd & 0xff); n++) {
                                            // Resources are filled in order from type 0, and this
                                            // section ends the parse.
                                            short amount = is.readShort();
                                            resources[n] = amount;
                                        }
                                        more = false;
                                        continue;
                                    }
                                    case 1792: {
                                        // The scalar block that saveState writes after tag 0x700,
                                        // in the same order; stepSize is recomputed for the
                                        // restored storage level.
                                        elapsedTime = is.readInt();
                                        coreLevel = is.readByte();
                                        coreBoosting = is.readBoolean();
                                        boostLeft = is.readInt();
                                        coreHealth = is.readShort();
                                        storageLevel = is.readByte();
                                        freeSpace = is.readShort();
                                        stepSize = (GameData.spawnRules[3][storageLevel - 1][1] << 11) / cellCount;
                                        towerLevel = is.readByte();
                                        saleCharging = is.readBoolean();
                                        saleFirstPhase = is.readBoolean();
                                        saleCharge = is.readInt();
                                        saleReward = is.readInt();
                                        shopLevel = is.readByte();
                                        orderCharging = is.readBoolean();
                                        orderFirstPhase = is.readBoolean();
                                        orderCharge = is.readInt();
                                        for (int n = 0; n < orderCounts.length; n++) {
                                            orderCounts[n] = is.readShort();
                                        }
                                        length -= 33 + (orderCounts.length << 1);
                                        continue;
                                    }
                                    case 2048: {
                                        for (int n = 0; n < (cmd & 0xff); n++) {
                                            byte type = is.readByte();
                                            int pos = is.readInt();
                                            // Saved positions are centres; spawnShot takes the top-left corner.
                                            spawnShot(type, (pos & 0xffff) - productSprite.boxWidth / 2, (pos >> 16) - productSprite.boxHeight / 2, is.readByte());
                                        }
                                        length -= (cmd & 0xff) * 6;
                                        continue;
                                    }
                                    case 2304: {
                                        // Each stored product is rebuilt as a new product at (0,
                                        // 0) and moved straight into storage; count + 2 covers the
                                        // count short and one kind byte per product.
                                        short count = is.readShort();
                                        for (int n = 0; n < count; n++) {
                                            storeShot(spawnShot(is.readByte(), 0, 0, 0), -1);
                                        }
                                        length -= count + 2;
                                        // Storage cells are recounted to match what was just put
                                        // back.
                                        recountStorageCells();
                                        continue;
                                    }
                                    case 2560: {
                                        for (int n = 0; n < (cmd & 0xff); n++) {
                                            // Pickups return at their saved centres; hasLast was
                                            // cleared above, so the first one cannot count as a
                                            // repeated tap.
                                            int pos = is.readInt();
                                            spawnPickup(pos & 0xffff, pos >> 16, false);
                                        }
                                        length -= (cmd & 0xff) << 2;
                                        continue;
                                    }
                                    default:
                                        // An unknown tag consumes nothing more and parsing moves
                                        // on to the next short.
                                        continue;
                                }
                            }
                        } catch (IOException ex) {} finally {
                            is.close();
                        }
                    }
                    if (!hasSaved) {
                        // On a fresh level the money counter used by goals starts at the starting
                        // money; snapshots restore it from the resources section.
                        resources[0] = money;
                    }
                    loadPhase++;
                    break;
                }
                case 1:
                    bonusImage = 70057984;
                    loadPhase++;
                    break;
                case 2:
                    barCellHeight = 3;
                    barCellWidth = 3;
                    loadPhase++;
                    break;
                case 3:
                    creepSprite = null;
                    // shopSteps[10] picks the creep sprite set, counting from 1.
                    creepSet = (byte) shopSteps[10];
                    creepSprite = new Frames(false);
                    try {
                        ResourceCache.setPrefix(GameData.sceneNames[4]);
                        creepSprite.setFrames(67108864 + GameData.stageRanges[creepSet - 1][0],
                                ResourceCache.decodeFrames(ResourceCache.readResource(GameData.stageRanges[creepSet - 1][1])));
                    } catch (Exception e) {}
                    loadPhase++;
                    break;
                case 4:
                    if (core == null) {
                        // The core reuses the turret frames, showing frame 6 + level - 1, and sits
                        // at hit point 8 with its box above that point.
                        core = new LevelNode(-1, 2, coreLevel);
                        core.attachSprite(new Frames(turretSprite, -1));
                        core.sprite.loop = false;
                        core.sprite.setFrame(6 + coreLevel - 1);
                        if (coreBox == null) {
                            coreBox = new int[]{GameData.hitBoxes[8][0],
                                    GameData.hitBoxes[8][1] - turretSprite.boxHeight, turretSprite.boxWidth,
                                    turretSprite.boxHeight};
                        }
                        core.sprite.frameTime = 0L;
                        core.setSelector(new MenuItem(emptyItem, -1, -1, (byte) 0));
                        core.game = this;
                        core.placeAtSlot(8);
                    }
                    if (pickupSprite == null) {
                        pickupSprite = new Frames(false);
                        ResourceCache.setPrefix(GameData.sceneNames[4]);
                        try {
                            pickupSprite.setFrames(69468160, ResourceCache.decodeFrames(ResourceCache.readResource(2424832)));
                        } catch (Exception e) {}
                        // Every pickup shares this sprite, and spawnPickup reads its box size.
                        pickupSprite.frameTime = 20;
                    }
                    // Alert flashes from a previous level are cleared.
                    coreFlashTimer = 0;
                    coreFlashFrame = 0;
                    storageFlashTimer = 0;
                    storageFlashFrame = 0;
                    moneyFlashTimer = 0;
                    moneyFlashFrame = 0;
                    loadPhase++;
                    break;
                case 5:
                    if (storageNode == null) {
                        // The storage sprite frame shows the storage level, and storageX and
                        // storageY mark the centre where incoming products fly.
                        storageNode = new LevelNode(16, 3, storageLevel);
                        if (storageSprite != null) {
                            storageSprite = null;
                        }
                        storageSprite = new Frames(false);
                        try {
                            ResourceCache.setPrefix(GameData.sceneNames[4]);
                            storageSprite.setFrames(68747264, ResourceCache.decodeFrames(ResourceCache.readResource(1703936)));
                        } catch (Exception e) {}
                        if (storageBox == null) {
                            storageBox = new int[]{GameData.hitBoxes[7][0],
                                    GameData.hitBoxes[7][1] - storageSprite.boxHeight, storageSprite.boxWidth,
                                    storageSprite.boxHeight};
                        }
                        storageX = GameData.hitBoxes[7][0] + storageSprite.boxWidth / 2;
                        storageY = GameData.hitBoxes[7][1] - storageSprite.boxHeight / 2;
                        storageNode.setSelector(new MenuItem(emptyItem, -1, -1, (byte) 0));
                        storageNode.attachSprite(new Frames(storageSprite, -1));
                        storageNode.sprite.setFrame(storageLevel - 1);
                        storageNode.game = this;
                        storageNode.placeAtSlot(7);
                        if (shotBox == null) {
                            // Outgoing products start 4 pixels outside either side of the storage
                            // box, level with its top edge.
                            shotBox = new int[]{storageBox[0] - 4, storageBox[0] + storageBox[2] + 4, storageBox[1]};
                        }
                    }
                    loadPhase++;
                    break;
                case 6:
                    if (orderNode == null) {
                        // The order building sits at hit point 9 and the hub at hit point 6, each
                        // centred on its point and showing its level frame.
                        orderNode = new LevelNode(18, 1, shopLevel);
                        ResourceCache.setPrefix(GameData.sceneNames[4]);
                        if (orderSprite != null) {
                            orderSprite = null;
                        }
                        try {
                            orderSprite = new Frames(false);
                            orderSprite.setFrames(67108864, ResourceCache.decodeFrames(ResourceCache.readResource(65536)));
                            if (orderBox == null) {
                                orderBox = new int[]{GameData.hitBoxes[9][0] - orderSprite.boxWidth / 2,
                                        GameData.hitBoxes[9][1] - orderSprite.boxHeight / 2, orderSprite.boxWidth,
                                        orderSprite.boxHeight};
                            }
                            orderNode.attachSprite(new Frames(orderSprite, -1));
                            orderNode.sprite.setFrame(shopLevel - 1);
                        } catch (Exception e) {}
                        orderNode.game = this;
                        orderNode.setSelector(new MenuItem(emptyItem, -1, -1, (byte) 0));
                        orderNode.placeAtSlot(9);
                    }
                    if (hubNode == null) {
                        hubNode = new LevelNode(19, 0, towerLevel);
                        ResourceCache.setPrefix(GameData.sceneNames[4]);
                        if (hubSprite != null) {
                            hubSprite = null;
                        }
                        try {
                            hubSprite = new Frames(false);
                            hubSprite.setFrames(68222976, ResourceCache.decodeFrames(ResourceCache.readResource(1179648)));
                            if (hubBox == null) {
                                hubBox = new int[]{GameData.hitBoxes[6][0] - hubSprite.boxWidth / 2,
                                        GameData.hitBoxes[6][1] - hubSprite.boxHeight / 2, hubSprite.boxWidth,
                                        hubSprite.boxHeight};
                            }
                            hubNode.attachSprite(new Frames(hubSprite, -1));
                            hubNode.sprite.setFrame(towerLevel - 1);
                        } catch (Exception e) {}
                        hubNode.setSelector(new MenuItem(emptyItem, -1, -1, (byte) 0));
                        hubNode.game = this;
                        hubNode.placeAtSlot(6);
                    }
                    loadPhase++;
                    break;
                case 7:
                    if (goalsScreen == null) {
                        // Each panel is built once from the widgets passed to the setter methods,
                        // so those setters must run before this phase.
                        goalsScreen = new GameScreen3(6, this);
                        goalsScreen.setEnabled(true);
                        goalsScreen.setBounds(0, 0, 176, 208);
                        goalsScreen.selected = true;
                        goalsScreen.add(panelFrame);
                        goalsScreen.add(btnPrev);
                        goalsScreen.add(btnNext);
                        goalsScreen.add(btnExit);
                        goalsScreen.add(panelItem);
                    }
                    if (resultScreen == null) {
                        resultScreen = new GameScreen3(7, this);
                        resultScreen.setBounds(0, 0, 176, 208);
                        resultScreen.setEnabled(true);
                        resultScreen.selected = true;
                        resultScreen.add(resultFrame);
                        resultScreen.add(resultButton);
                        resultScreen.add(resultItem);
                    }
                    if (goalButton == null) {
                        goalButton = new MenuItem(17, -1, (byte) 0, 0);
                        goalButton.setBounds(33, 0, 143, 26);
                        goalButton.listener = this;
                        goalButton.parent = this;
                    }
                    if (buyButton == null) {
                        buyButton = new MenuItem(-1, -1, (byte) 0, 0);
                        buyButton.setBounds(0, 0, 30, 26);
                        buyButton.listener = this;
                        buyButton.parent = this;
                    }
                    if (buyScreen == null) {
                        buyScreen = new GameScreen3(30, this);
                        buyScreen.setEnabled(true);
                        buyScreen.setBounds(0, 0, 176, 208);
                        buyScreen.selected = true;
                        buyScreen.add(buyFrame);
                        int rowY = 26;
                        int index = 0;
                        // Buy buttons use command codes 256 + kind and are stacked 30 pixels apart
                        // from y = 26, each centred in its 28-pixel row.
                        for (int kind = 0; kind < 4; kind++) {
                            unitButtons[index] = new MenuItem(buyItem, kind + 256, -1, (byte) 1);
                            unitButtons[index].setPosition(122, rowY + (28 - unitButtons[index].frameHeight) / 2);
                            buyScreen.add(unitButtons[index++]);
                            rowY += 30;
                        }
                    }
                    if (coreScreen == null) {
                        coreScreen = new GameScreen3(31, this);
                        coreScreen.setBounds(29, 52, 117, 104);
                        coreScreen.setEnabled(true);
                        coreScreen.add(coreFrame);
                        coreScreen.add(coreItem);
                    }
                    ResourceCache.setPrefix(GameData.sceneNames[4]);
                    try {
                        topMedalIcon = 69206016;
                        secondMedalIcon = 69271552;
                        moneyIcon = 68681728;
                        scoreIcon = 69337088;
                        bonusIcon = 67567616;
                        timeIcon = 68616192;
                        tickIcon = 69140480;
                    } catch (Exception e) {}
                    // The level opens paused on the goals screen; pausing stays off until command
                    // 16 closes it.
                    setPaused(true);
                    goalsShown = true;
                    canPause = false;
                    enter(goalsScreen);
                    loadPhase++;
                    // The cursor starts at the screen centre, (88, 104).
                    cursorX = 88;
                    cursorY = 104;
                    hasLast = false;
                    // Snapshot of the award queue size for this level.
                    achievementCount = Effects.unlockQueue.size();
                    break;
                default:
                    // Called once more after phase 7: the phase goes back to -1 and the load
                    // reports done.
                    loadPhase = -1;
                    break;
            }
            if (loadPhase == -1) {
                return true;
            }
            return false;
        } catch (Throwable thrown) {
            // sneakyThrow lets a checked IOException escape a method that declares none.
            throw sneakyThrow(thrown);
        }
    }

    public final void applyChoice(int source, int command) {
        int code = command;
        // Commands: 16 closes the goals screen, 17 opens it, 20 shows the results and passes the
        // command on, 32 closes a hint, 33 closes the buy screen, and 256 to 259 buy a unit of
        // kind 0 to 3.
        switch (command) {
            case 16:
                setPaused(false);
                goalsShown = false;
                exit();
                canPause = true;
                return;
            case 17:
                canPause = false;
                setPaused(true);
                enter(goalsScreen);
                goalsShown = true;
                return;
            case 20:
                resultShown = true;
                setPaused(true);
                listener.applyChoice(id, command);
                return;
            case 32:
                setPaused(false);
                exit();
                hintOpen = false;
                // Hints can chain: column 1 of the closed hint's row names the next hint, and
                // column 4 set to 1 keeps the panel where it is.
                if (GameData.spawnTable[hintIndex][1] != -1) {
                    hintIndex = GameData.spawnTable[hintIndex][1];
                    openNode(hintIndex, -1, -1, GameData.spawnTable[hintIndex][4] == 1);
                    return;
                }
                break;
            case 33:
                canPause = true;
                setPaused(false);
                buyOpen = false;
                exit();
                return;
            case 256:
            case 257:
            case 258:
            case 259:
                // The unit spawns at a random place, its price comes from scoreSteps, and the buy
                // screen closes with the game resumed.
                spawnUnit(code - 256, -1, -1, false);
                trySpend(GameData.scoreSteps[code - 256]);
                refreshBuyButtons();
                canPause = true;
                setPaused(false);
                buyOpen = false;
                exit();
                break;
            default:
                break;
        }
    }

    public final void setSideMenu(GameScreen3 panel) {
        this.hintPanel = panel;
    }

    public final void openNode(int index, int x, int y, boolean keepPosition) {
        // Each hint index opens at most once, tracked in HighScoreStore.hintsShown; an index with
        // no text (-1) is marked shown but never opens.
        if (HighScoreStore.hintsShown[index]) {
            return;
        }
        HighScoreStore.hintsShown[index] = true;
        this.hintIndex = index;
        if (GameData.spawnTable[index][0] == -1) {
            return;
        }
        if (!keepPosition) {
            // -1 takes the position from the hint table's columns 2 and 3.
            if (x == -1) {
                x = GameData.spawnTable[hintIndex][2];
            }
            if (y == -1) {
                y = GameData.spawnTable[hintIndex][3];
            }
            int right;
            // The 84 by 100 panel goes on the side away from the point: for x = 120, y = 50 the
            // point is right and top, so x = 32, y = 54 and corner = 1.
            if ((right = x < 88 ? 0 : 1) == 0) {
                x += 4;
            } else {
                x -= 88;
            }
            int corner;
            if ((corner = right + (y < 104 ? 0 : 2)) < 2) {
                y += 4;
            } else {
                y -= 104;
            }
            TileFrame frame = (TileFrame) hintPanel.getChild(0);
            frame.cornerAnchor = corner;
            hintPanel.setBounds(x, y, 84, 100);
        }
        ((Button) hintPanel.getChild(1)).stringId = GameData.spawnTable[index][0];
        enter(hintPanel);
        setPaused(true);
        hintOpen = true;
    }

    public static int getLevel() {
        return level;
    }

    /**
     * Enables the buy buttons that money can cover and selects the first one; child 0 of the buy
     * screen is the frame, so buttons start at 1.
     */
    private void refreshBuyButtons() {
        int first = -1;
        buyScreen.unfocus();
        for (int i = 0; i < unitButtons.length; i++) {
            // Enabling compares money with column 2 of the unit's hitZones row.
            boolean affordable = GameData.hitZones[unitButtons[i].id - 256][2] <= money;
            unitButtons[i].setEnabled(affordable);
            if (affordable && first == -1) {
                first = i;
            }
        }
        if (first != -1) {
            buyScreen.focus(first + 1);
        }
    }

    public final void setPanels(TileFrame frame, MenuItem item, Button prev, Button next, Button exit) {
        this.panelFrame = frame;
        this.panelItem = item;
        this.btnPrev = prev;
        this.btnNext = next;
        this.btnExit = exit;
    }

    public final void setInfoPanels(TileFrame frame, MenuItem item, Button button) {
        this.resultFrame = frame;
        this.resultItem = item;
        this.resultButton = button;
    }

    public final void setMiniPanels(TileFrame frame, MenuItem item) {
        this.buyFrame = frame;
        this.buyItem = item;
    }

    public final void setCoreWidgets(TileFrame frame, MenuItem item) {
        this.coreFrame = frame;
        this.coreItem = item;
    }

    public final void setGrid(int image, int[][] layout) {
        this.mapImage = image;
        gridLayout = layout;
    }

    public final void setBottomImage(int image) {
        this.bottomImage = image;
    }

    public final void setHud(Frames bar, Image chargeBar, Frames limit) {
        this.chargeBarImage = chargeBar;
        this.barSprite = bar;
        this.limitSprite = limit;
        // For example, an 8-pixel marker leaves 16 pixels of travel.
        barStep = 24 - this.barSprite.boxWidth;
        // The limit sprite sits 1 px from the right edge, a quarter of the font height from the
        // top.
        limit.setPosition(176 - limit.boxWidth - 1, BitmapFont.getInstance(-1).getHeight(1) / 4);
    }

    private static void addMoney(int amount) {
        // resources[0] stays equal to money so a money goal tracks the balance.
        money += amount;
        resources[0] = money;
    }

    public final void update(long now) {
        // noMove is set back at the start of each frame.
        if (!noMove) {
            noMove = true;
        }
        if (this.lastTick == -1L) {
            this.lastTick = now;
        }
        // Frame time in milliseconds; the timers below turn it into 2048-per-second units as
        // (delta << 11) / 1000, so 500 ms becomes 1024.
        long delta = now - this.lastTick;
        this.lastTick = now;
        // On the result screen, after the stall runs out, each frame moves one coin from money to
        // bonusCount until money is empty.
        if (battleStarted && resultShown) {
            if (stall <= 0 && money > 0) {
                stall = 0;
                money--;
                bonusCount++;
            } else {
                stall = (int) (stall - (delta << 11) / 1000L);
            }
        }
        // Particles move even while paused; after fallTime runs out a particle drops straight down
        // at direction 2048, and it stops moving once its lifetime ends.
        if (flashing) {
            for (int i = 0; i < 32; i++) {
                Particle p = (Particle) particles.elementAt(i);
                int step = (int) delta;
                p.fallTime -= (step << 11) / 1000;
                p.ttl -= (step << 11) / 1000;
                if (p.fallTime < 0) {
                    p.dirX = 0;
                    p.dirY = 2048;
                }
                if (p.ttl > 0) {
                    p.x += p.speed * p.dirX * step / 1000;
                    p.y += p.speed * p.dirY * step / 1000;
                }
            }
        }
        // Everything below stops while paused.
        if (paused) {
            return;
        }
        hoverFlag = 0;
        if (!battleStarted) {
            // The clock only runs until the goals are done; on level 1 the hint with index 11
            // opens after three seconds, and only once.
            if ((elapsedTime = (int) (elapsedTime + (delta << 11) / 1000L)) >> 11 > 3 && level == 1) {
                openNode(11, -1, -1, false);
            }
            // Going past firstTimeLimit and then secondTimeLimit lowers the end tier, which sets
            // the score given.
            if (elapsedTime >> 11 > firstTimeLimit) {
                if (elapsedTime >> 11 > secondTimeLimit) {
                    endTier = 2;
                } else {
                    endTier = 1;
                }
            }
        }
        retargetTimer = (int) (retargetTimer - (delta << 11) / 1000L);
        // Sizes are read before each loop, so a unit added during the loop waits for the next
        // frame, and a removal raises a dirty flag that ends the loop at once.
        int size = towers.size();
        if (towers != null) {
            for (int i = 0; i < size; i++) {
                Tower tower = (Tower) towers.elementAt(i);
                tower.update(delta);
                if (towerDirty) {
                    towerDirty = false;
                    break;
                }
            }
        }
        int mineCount = mines.size();
        if (mines != null) {
            for (int i = 0; i < mineCount; i++) {
                ChaserSprite mine = (ChaserSprite) mines.elementAt(i);
                mine.update(delta);
                if (mineDirty) {
                    mineDirty = false;
                    break;
                }
            }
        }
        int spriteCount = sprites.size();
        if (sprites != null) {
            for (int i = 0; i < spriteCount; i++) {
                DragCursor pulse = (DragCursor) sprites.elementAt(i);
                pulse.update(delta);
            }
        }
        int enemyCount = enemies.size();
        if (enemies != null) {
            for (int i = 0; i < enemyCount; i++) {
                ChargedSprite creep;
                int cx = (creep = (ChargedSprite) enemies.elementAt(i)).x + creep.width / 2;
                int cy = creep.y + creep.height / 2;
                // The cursor box is 16 by 12 for creeps and products.
                if (hoverFlag == 0 && creep.collides(cursorX, cursorY, 16, 12)) {
                    hoverFlag = 1;
                }
                creep.update(delta);
                // An active creep pushes what it overlaps: a loose product is sent 400 * velocity
                // >> 11 ahead of the creep and marked state 4, while towers and mines are held
                // along a point 1000 * velocity >> 11 ahead, each with a unit direction in 11-bit
                // fixed point.
                if (!creep.spawning && creep.active) {
                    for (int j = 0; j < shots.size(); j++) {
                        MovingSprite shot;
                        if ((shot = (MovingSprite) shots.elementAt(j)).state == 0 && shot.hitTest(cx, cy, 1, 1)) {
                            int tx = shot.posX + shot.width / 2 + (400 * creep.velX >> 11);
                            int ty = shot.posY + shot.height / 2 + (400 * creep.velY >> 11);
                            int sx = shot.posX + shot.width / 2;
                            int sy = shot.posY + shot.height / 2;
                            int dx = Math.abs(tx - sx);
                            int dy = Math.abs(ty - sy);
                            int dist = FixedMath.sqrt(dx * dx + dy * dy);
                            shot.launch(tx, ty, -1, (tx - sx << 11) / dist, (ty - sy << 11) / dist, 0);
                            shot.setState(4);
                        }
                    }
                    for (int k = 0; k < towers.size(); k++) {
                        Tower tower;
                        if (!(tower = (Tower) towers.elementAt(k)).bounded && !tower.spawning && tower.collides(cx, cy, 1, 1)) {
                            int tx = tower.x + tower.width / 2 + (1000 * creep.velX >> 11);
                            int ty = tower.y + tower.height / 2 + (1000 * creep.velY >> 11);
                            int sx = tower.x + tower.width / 2;
                            int sy = tower.y + tower.height / 2;
                            int dx = Math.abs(tx - sx);
                            int dy = Math.abs(ty - sy);
                            int dist = FixedMath.sqrt(dx * dx + dy * dy);
                            tower.hold((tx - sx << 11) / dist, (ty - sy << 11) / dist);
                            // Raised when a creep holds a tower.
                            HighScoreStore.animalHeld = true;
                        }
                    }
                    for (int n = 0; n < mines.size(); n++) {
                        ChaserSprite mine;
                        if (!(mine = (ChaserSprite) mines.elementAt(n)).bounded && !mine.spawning && mine.collides(cx, cy, 1, 1)) {
                            int tx = mine.x + mine.width / 2 + (1000 * creep.velX >> 11);
                            int ty = mine.y + mine.height / 2 + (1000 * creep.velY >> 11);
                            int sx = mine.x + mine.width / 2;
                            int sy = mine.y + mine.height / 2;
                            int dx = Math.abs(tx - sx);
                            int dy = Math.abs(ty - sy);
                            int dist = FixedMath.sqrt(dx * dx + dy * dy);
                            mine.hold((tx - sx << 11) / dist, (ty - sy << 11) / dist);
                        }
                    }
                } else if (creep.launched) {
                    for (int j = 0; j < sprites.size(); j++) {
                        ((DragCursor) sprites.elementAt(j)).release(creep.id);
                    }
                }
                // A finished creep more than 50 pixels past the left edge is removed from both
                // lists, and the break ends the creep loop for this frame.
                if (creep.done && creep.x < -50) {
                    int index = enemyIds.indexOf(new Integer(creep.id));
                    enemyIds.removeElementAt(index);
                    enemies.removeElementAt(index);
                    break;
                }
            }
        }
        if (pickups != null) {
            for (int i = 0; i < pickups.size(); i++) {
                Enemy grass = (Enemy) pickups.elementAt(i);
                long step = delta;
                // A growing patch gains 24576 a frame up to 245760, ten frames; its frame is
                // amount * growthFrames / 245760, so 122880 with 4 frames shows frame 2.
                if (grass.visible) {
                    grass.frame = grass.amount * grass.growthFrames / 245760;
                    if (grass.amount < 245760) {
                        grass.amount += 24576;
                    } else {
                        // Fully grown, it switches to the decay branch.
                        grass.visible = false;
                    }
                    if (!grass.visible) {
                        grass.frame = grass.growthFrames - 1;
                    }
                } else {
                    // Decay runs at 1024 a second, so a full patch lasts 240 seconds before it
                    // removes itself through removePickup.
                    grass.amount = (int) (grass.amount - 1024L * step / 1000L);
                    if (pickupSprite != null) {
                        grass.frame = grass.amount * grass.growthFrames / 245760;
                    }
                    if (grass.amount <= 0 && grass.view != null) {
                        grass.view.removePickup(grass.id);
                    }
                }
                if (pickupDirty) {
                    pickupDirty = false;
                    break;
                }
            }
        }
        if (shots != null) {
            for (int i = 0; i < shots.size(); i++) {
                ((MovingSprite) shots.elementAt(i)).update(delta);
                if (shotDirty) {
                    shotDirty = false;
                    break;
                }
                if (hoverFlag == 0 && ((MovingSprite) shots.elementAt(i)).hitTest(cursorX, cursorY, 16, 12)) {
                    hoverFlag = 1;
                }
            }
        }
        if (slots != null) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null) {
                    slots[i].onTick(delta);
                    if (hoverFlag == 0 && slots[i].isHit(cursorX, cursorY)) {
                        hoverFlag = 1;
                    }
                }
            }
        }
        // The core, storage, order and hub nodes all run each frame, so update needs them loaded.
        core.onTick(delta);
        if (!coreBoosting && hoverFlag == 0 && core.isHit(cursorX, cursorY)) {
            hoverFlag = 1;
        }
        // Below level 4 a boost is the recharge: health climbs as 100 - 100 * boostLeft / 6144, so
        // 3072 left gives 50. At level 4 and above, each time boostLeft runs out the core pays the
        // pickup cost, places a random pickup and waits 2048, one second; if the payment fails, it
        // tries again next frame.
        if (coreBoosting) {
            if (boostLeft > 0) {
                boostLeft = (int) (boostLeft - (delta << 11) / 1000L);
                coreHealth = 100 - 100 * boostLeft / 6144;
            } else if (core.level < 4) {
                if (boostLeft <= 0) {
                    coreBoosting = false;
                    coreHealth = 100;
                }
            } else if (trySpend(GameData.spawnRules[2][core.level - 1][2])) {
                spawnPickup(-1, -1, true);
                boostLeft = 2048;
            }
        }
        storageNode.onTick(delta);
        if (hoverFlag == 0 && storageNode.isHit(cursorX, cursorY)) {
            hoverFlag = 1;
        }
        if (saleCharging) {
            // Two phases, each spawnRules[0][..][2] << 10 long; in 2048-per-second units that is
            // half the table value in seconds, e.g. 10 gives 5 s.
            if (saleFirstPhase && saleCharge >= GameData.spawnRules[0][towerLevel - 1][2] << 10) {
                saleFirstPhase = false;
                saleCharge = 0;
            } else if (saleCharge >= GameData.spawnRules[0][towerLevel - 1][2] << 10) {
                saleCharging = false;
                addMoney(saleReward);
                saleReward = 0;
            }
            // The charge rises after the checks, so the frame that ends a phase does not add its
            // own time.
            saleCharge = (int) (saleCharge + (delta << 11) / 1000L);
        }
        orderNode.onTick(delta);
        if (!orderCharging && hoverFlag == 0 && orderNode.isHit(cursorX, cursorY)) {
            hoverFlag = 1;
        }
        if (orderCharging) {
            // The same two-phase timing, with the length from spawnRules[1] at the order level.
            if (orderFirstPhase && orderCharge >= GameData.spawnRules[1][shopLevel - 1][2] << 10) {
                orderFirstPhase = false;
                orderCharge = 0;
            } else if (orderCharge >= GameData.spawnRules[1][shopLevel - 1][2] << 10) {
                orderCharging = false;
                kills = 0;
                // The kill count restarts once the ordered products are placed.
                deliverOrder();
            }
            orderCharge = (int) (orderCharge + (delta << 11) / 1000L);
        }
        hubNode.onTick(delta);
        if (!saleCharging && hoverFlag == 0 && hubNode.isHit(cursorX, cursorY)) {
            hoverFlag = 1;
        }
        if (retargetTimer <= 0) {
            retargetTimer = 4096;
            assignNearestTarget();
        }
        // Each pulse with no target takes the first creep that is neither spawning nor already
        // taken, so no creep is tracked twice.
        for (int pulseIndex = 0; pulseIndex < sprites.size(); pulseIndex++) {
            DragCursor pulse = (DragCursor) sprites.elementAt(pulseIndex);
            if (pulse.target == null) {
                for (int creepIndex = 0; creepIndex < enemies.size(); creepIndex++) {
                    ChargedSprite creep;
                    if (!(creep = (ChargedSprite) enemies.elementAt(creepIndex)).spawning && !creep.targeted) {
                        pulse.setTarget(creep);
                        creep.targeted = true;
                        break;
                    }
                }
            }
        }
        int eventIndex = 0;
        while (eventIndex < pendingEvents.size()) {
            long event;
            // Events due by the clock spawn at random places; removal shrinks the list, so the
            // index only advances past events still waiting.
            if (((event = ((Long) pendingEvents.elementAt(eventIndex)).longValue()) & 0xffffffffL) <= elapsedTime) {
                pendingEvents.removeElementAt(eventIndex);
                spawnEnemy((int) (event >> 32), false, -1, -1);
                continue;
            }
            eventIndex++;
        }
        if (coreFlashTimer > 0) {
            coreFlashTimer = (int) (coreFlashTimer - (delta << 11) / 1000L);
            coreFlashFrame = coreFlashTimer / 200 % GameData.bounceCycle.length;
        }
        if (storageFlashTimer > 0) {
            storageFlashTimer = (int) (storageFlashTimer - (delta << 11) / 1000L);
            storageFlashFrame = storageFlashTimer / 200 % GameData.bounceCycle.length;
        }
        if (moneyFlashTimer > 0) {
            moneyFlashFrame = (moneyFlashTimer = (int) (moneyFlashTimer - (delta << 11) / 1000L)) / 200 % GameData.bounceCycle.length;
        }
        // Runs once: after battleStarted is set the clock stops and this branch is skipped.
        if (checkGoals()) {
            if (!battleStarted) {
                // The score is fastScore within the first limit, mediumScore within the second, else
                // slowScore.
                scoreTier = endTier == 0 ? fastScore : endTier == 1 ? mediumScore : slowScore;
                // Medal stage 4, 3 or 2 follows endTier 0, 1 or 2.
                lastStage = endTier == 0 ? 4 : endTier == 1 ? 3 : 2;
                System.out.println("Here");
                // Award 4 for taking more than 30 minutes; award 2 for finishing with time * 3 / 2
                // under the first limit, so with a 150 s limit, 99 s qualifies (148) and 100 s
                // does not (150).
                if ((elapsedTime >> 11) / 60 > 30) {
                    Effects.unlockAward(4);
                }
                if ((elapsedTime >> 11) * 3 / 2 < firstTimeLimit) {
                    Effects.unlockAward(2);
                }
                if (level < 3) {
                    noDamage = true;
                }
                if (!noDamage) {
                    Effects.unlockAward(9);
                }
                if (!usedTower) {
                    Effects.unlockAward(7);
                }
                HighScoreStore.updateCounters();
            }
            battleStarted = true;
        }
        refreshBuyButtons();
        // Cursor movement runs after the game logic and stops at the screen edges.
        int step = 1 + (scrollSpeed >> 11);
        if (scrollX != 0) {
            if (scrollX > 0) {
                if (cursorX < 176) {
                    cursorX += step;
                    if (cursorX > 176) {
                        cursorX = 176;
                    }
                }
            } else if (cursorX > 0) {
                cursorX -= step;
                if (cursorX < 0) {
                    cursorX = 0;
                }
            }
        }
        if (scrollY != 0) {
            if (scrollY > 0) {
                if (cursorY < 208) {
                    cursorY += step;
                    if (cursorY > 208) {
                        cursorY = 208;
                    }
                }
            } else if (cursorY > 0) {
                cursorY -= step;
                if (cursorY < 0) {
                    cursorY = 0;
                }
            }
        }
        if (hoverFlag == 0 && goalButton.containsPoint(cursorX, cursorY)) {
            hoverFlag = 1;
        }
        if (hoverFlag == 0 && buyButton.containsPoint(cursorX, cursorY)) {
            hoverFlag = 1;
        }
        // Lets the turrets and buildings react to the cursor's position.
        updateHover(cursorX, cursorY);
    }

    public final int getScoreTier() {
        return scoreTier;
    }

    public static int getBalance() {
        return money;
    }

    public final int getLastStage() {
        return lastStage;
    }

    public final void paint(Graphics g) {
        Image backTopLeft = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(3, 262144));
        Image backTopRight = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(3, 393216));
        Image backLeft = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(3, 196608));
        Image backRight = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(3, 327680));
        g.setColor(12161362);
        // A flat fill under the four background corner pieces, whose heights set where the side
        // pieces start.
        g.fillRect(0, 0, 176, 208);
        g.drawImage(backTopLeft, 0, 0, 0);
        g.drawImage(backTopRight, 176 - backTopRight.getWidth(), 0, 0);
        g.drawImage(backLeft, 0, backTopLeft.getHeight(), 0);
        g.drawImage(backRight, 176 - backRight.getWidth(), backTopRight.getHeight(), 0);
        int index = ResourceCache.findCacheIndex(mapImage >> 24, mapImage & 0xffffff);
        Image map = (Image) ResourceCache.cachedItems.elementAt(index);
        Image alertImage = (Image) ResourceCache.cachedItems
                .elementAt(ResourceCache.findCacheIndex(alertImageId >> 24, alertImageId & 0xffffff));
        Image cursorImage = (Image) ResourceCache.cachedItems
                .elementAt(ResourceCache.findCacheIndex(2, hoverFlag == 0 ? 327680 : 393216));
        if (gridLayout != null && map != null) {
            for (int i = 0; i < gridLayout.length; i++) {
                // Each region is clipped to its size and the map image shifted by the region's
                // offset, so only that part of the map shows.
                if (drawn[i]) {
                    g.setClip(GameData.menuRects[i][0], GameData.menuRects[i][1], gridLayout[i][2], gridLayout[i][3]);
                    g.drawImage(map, GameData.menuRects[i][0] - gridLayout[i][0],
                            GameData.menuRects[i][1] - gridLayout[i][1], 0);
                }
            }
            g.setClip(0, 0, 176, 208);
        }
        if (paintOffset != 1 && core != null) {
            core.paint(g);
            g.setColor(0);
            g.drawRect(GameData.hitBoxes[8][4] - 1, GameData.hitBoxes[8][5] - 1, 3, 25);
            g.setColor(65280);
            // A bar 24 pixels tall at full health, filled from the bottom: health 50 gives 12
            // pixels.
            int bar = 24 * coreHealth / 100;
            g.fillRect(GameData.hitBoxes[8][4], GameData.hitBoxes[8][5] + (24 - bar), 2, bar);
        }
        if (paintOffset != 2 && pickups != null) {
            int size = pickups.size();
            for (int i = 0; i < size; i++) {
                ((Enemy) pickups.elementAt(i)).paint(g);
            }
        }
        if (paintOffset != 3) {
            // Places 0, 1 and 3 draw before the units, and places 4, 2 and 5 after them; within a
            // place, getDepth() == 0 draws the upper turret first.
            if (slots != null && slots[0] != null) {
                if (slots[0].getDepth() == 0) {
                    if (slots[6] != null && slots[6].active) {
                        slots[6].paint(g);
                    }
                    if (slots[0].active) {
                        slots[0].paint(g);
                    }
                } else {
                    if (slots[0].active) {
                        slots[0].paint(g);
                    }
                    if (slots[6] != null && slots[6].active) {
                        slots[6].paint(g);
                    }
                }
            }
            if (slots != null && slots[1] != null) {
                if (slots[1].getDepth() == 0) {
                    if (slots[7] != null && slots[7].active) {
                        slots[7].paint(g);
                    }
                    if (slots[1].active) {
                        slots[1].paint(g);
                    }
                } else {
                    if (slots[1].active) {
                        slots[1].paint(g);
                    }
                    if (slots[7] != null && slots[7].active) {
                        slots[7].paint(g);
                    }
                }
            }
            if (slots != null && slots[3] != null) {
                if (slots[3].getDepth() == 0) {
                    if (slots[9] != null && slots[9].active) {
                        slots[9].paint(g);
                    }
                    if (slots[3].active) {
                        slots[3].paint(g);
                    }
                } else {
                    if (slots[3].active) {
                        slots[3].paint(g);
                    }
                    if (slots[9] != null && slots[9].active) {
                        slots[9].paint(g);
                    }
                }
            }
        }
        if (paintOffset != 4 && towers != null) {
            int size = towers.size();
            for (int i = 0; i < size; i++) {
                ((Tower) towers.elementAt(i)).paint(g);
            }
        }
        if (paintOffset != 5) {
            if (mines != null) {
                int size = mines.size();
                for (int i = 0; i < size; i++) {
                    ((ChaserSprite) mines.elementAt(i)).paint(g);
                }
            }
            if (sprites != null) {
                int size = sprites.size();
                for (int i = 0; i < size; i++) {
                    ((DragCursor) sprites.elementAt(i)).paint(g);
                }
            }
            if (enemies != null) {
                int size = enemies.size();
                for (int i = 0; i < size; i++) {
                    ((ChargedSprite) enemies.elementAt(i)).paint(g);
                }
            }
        }
        if (paintOffset != 3) {
            if (slots != null && slots[4] != null) {
                if (slots[4].getDepth() == 0) {
                    if (slots[10] != null && slots[10].active) {
                        slots[10].paint(g);
                    }
                    if (slots[4].active) {
                        slots[4].paint(g);
                    }
                } else {
                    if (slots[4].active) {
                        slots[4].paint(g);
                    }
                    if (slots[10] != null && slots[10].active) {
                        slots[10].paint(g);
                    }
                }
            }
            if (slots != null && slots[2] != null) {
                if (slots[2].getDepth() == 0) {
                    if (slots[8] != null && slots[8].active) {
                        slots[8].paint(g);
                    }
                    if (slots[2].active) {
                        slots[2].paint(g);
                    }
                } else {
                    if (slots[2].active) {
                        slots[2].paint(g);
                    }
                    if (slots[8] != null && slots[8].active) {
                        slots[8].paint(g);
                    }
                }
            }
            if (slots != null && slots[5] != null) {
                if (slots[5].getDepth() == 0) {
                    if (slots[11] != null && slots[11].active) {
                        slots[11].paint(g);
                    }
                    if (slots[5].active) {
                        slots[5].paint(g);
                    }
                } else {
                    if (slots[5].active) {
                        slots[5].paint(g);
                    }
                    if (slots[11] != null && slots[11].active) {
                        slots[11].paint(g);
                    }
                }
            }
        }
        Image bottomBar = (Image) ResourceCache.cachedItems
                .elementAt(ResourceCache.findCacheIndex(bottomImage >> 24, bottomImage & 0xffffff));
        Image moneyAlert = (Image) ResourceCache.cachedItems
                .elementAt(ResourceCache.findCacheIndex(alertImageId >> 24, alertImageId & 0xffffff));
        Image moneyImage = (Image) ResourceCache.cachedItems
                .elementAt(ResourceCache.findCacheIndex(moneyIcon >> 24, moneyIcon & 0xffffff));
        ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(timeIcon >> 24, timeIcon & 0xffffff));
        ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(tickIcon >> 24, tickIcon & 0xffffff));
        Image hudRight = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(4, 1966080));
        Image hudLeft = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(4, 131072));
        // The bottom bar is aligned to the screen height and the two HUD corners to the top.
        if (bottomBar != null) {
            g.drawImage(bottomBar, 0, height - bottomBar.getHeight(), 0);
        }
        g.drawImage(hudRight, 176 - hudRight.getWidth(), 0, 0);
        if (hudLeft != null) {
            g.drawImage(hudLeft, 0, 0, 0);
        }
        // While a time limit is still reachable, shows the next limit under its limitSprite
        // frame.
        switch (endTier) {
            case 0: {
                limitSprite.setFrame(0);
                limitSprite.paint(g);
                BitmapFont font = BitmapFont.getInstance(-1);
                String text = formatTime(firstTimeLimit);
                int x = 176 - limitSprite.boxWidth * 10 / 19;
                int y = BitmapFont.getInstance(-1).getHeight(1) * 5 / 4;
                BitmapFont.getInstance(-1);
                font.drawText(g, 1, text, x, y, 0);
                break;
            }
            case 1: {
                limitSprite.setFrame(1);
                limitSprite.paint(g);
                BitmapFont font = BitmapFont.getInstance(-1);
                String text = formatTime(secondTimeLimit);
                int x = 176 - limitSprite.boxWidth * 10 / 19;
                int y = BitmapFont.getInstance(-1).getHeight(1) * 5 / 4;
                BitmapFont.getInstance(-1);
                font.drawText(g, 1, text, x, y, 0);
                break;
            }
            default:
                break;
        }
        if (saleCharging && chargeBarImage != null) {
            g.drawImage(chargeBarImage, 15, 186, 0);
        }
        if (orderCharging && chargeBarImage != null) {
            g.drawImage(chargeBarImage, 99, 186, 0);
        }
        // The clock in whole seconds, for example 4096 in 2048-per-second units shows as 00:02.
        BitmapFont.getInstance(-1).drawText(g, 1, formatTime(elapsedTime >> 11), 102,
                BitmapFont.getInstance(-1).getHeight(1) * 5 / 4, 1);
        BitmapFont.getInstance(-1).drawText(g, 1, "" + formatMoney(money), 102,
                hudRight.getHeight() - BitmapFont.getInstance(-1).getHeight(1) / 4, 1);
        if (moneyFlashTimer > 0) {
            g.drawImage(moneyAlert, 95 + GameData.offsetTable[GameData.bounceCycle[moneyFlashFrame]][0],
                    18 - moneyAlert.getHeight() + GameData.offsetTable[GameData.bounceCycle[moneyFlashFrame]][1], 0);
        }
        if (saleCharging) {
            // Frames 0 to 3 show the first phase at each hub level, and frames 8 to 11 the second.
            barSprite.setFrame(saleFirstPhase ? towerLevel - 1 : towerLevel - 1 + 8);
            int barX;
            if (saleFirstPhase) {
                // The marker moves right across barStep as the first phase fills and back in the
                // second; with barStep 16 it is at x = 31 halfway through the first phase.
                barX = 23 + barStep * saleCharge / (GameData.spawnRules[0][towerLevel - 1][2] << 10);
            } else {
                barX = 23 + barStep * ((GameData.spawnRules[0][towerLevel - 1][2] << 10) - saleCharge)
                        / (GameData.spawnRules[0][towerLevel - 1][2] << 10);
            }
            barSprite.setPosition(barX, 204 - barSprite.boxHeight);
            barSprite.paint(g);
            // The reward text is clipped to the bar so it cannot spill out.
            g.setClip(15, 186, chargeBarImage.getWidth(), chargeBarImage.getHeight());
            BitmapFont.getInstance(-1).drawText(g, 2, "" + saleReward, saleFirstPhase ? barX : barX + barSprite.boxWidth,
                    204 - (barSprite.boxHeight - BitmapFont.getInstance(-1).getHeight(2)) / 2, saleFirstPhase ? 2 : 1);
            g.setClip(0, 0, 176, 208);
        }
        if (orderCharging) {
            // Order frames are 4 to 7 for the first phase and 12 to 15 for the second, by shop
            // level.
            barSprite.setFrame(orderFirstPhase ? 4 + (shopLevel - 1) : 12 + (shopLevel - 1));
            int barX;
            if (orderFirstPhase) {
                barX = 107 + barStep * orderCharge / (GameData.spawnRules[1][shopLevel - 1][2] << 10);
            } else {
                barX = 107 + barStep * ((GameData.spawnRules[1][shopLevel - 1][2] << 10) - orderCharge)
                        / (GameData.spawnRules[1][shopLevel - 1][2] << 10);
            }
            barSprite.setPosition(barX, 196 - barSprite.boxHeight);
            barSprite.paint(g);
        }
        // The HUD shows only the first unfinished goal: the loop breaks after drawing one row.
        for (int goal = 0; goal < 4; goal++) {
            if (goals[goal][0] == -1 || goals[goal][2] == 1) {
                continue;
            }
            if (goals[goal][0] == 0) {
                g.drawImage(moneyImage, GameData.gaugeSizes[0], (GameData.gaugeSizes[1] - moneyImage.getHeight()) / 2, 0);
            } else {
                productSprite.setPosition(GameData.gaugeSizes[0], (GameData.gaugeSizes[1] - productSprite.boxHeight) / 2);
                productSprite.setFrame(GameData.buttonMap[goals[goal][0]]);
                productSprite.paint(g);
            }
            if (goals[goal][2] == 0) {
                String text = "" + formatMoney(resources[goals[goal][0]]) + "/" + formatMoney(goals[goal][1]);
                // If current/target is wider than 29 pixels, it is split over two lines.
                if (BitmapFont.getInstance(-1).measureWidth(text, 1) > 29) {
                    BitmapFont.getInstance(-1).drawText(g, 1, "" + formatMoney(resources[goals[goal][0]]) + "/",
                            GameData.gaugeSizes[0] + 20, BitmapFont.getInstance(-1).getHeight(1) * 5 / 4, 1);
                    BitmapFont.getInstance(-1).drawText(g, 1, "" + formatMoney(goals[goal][1]),
                            GameData.gaugeSizes[0] + 20,
                            hudRight.getHeight() - BitmapFont.getInstance(-1).getHeight(1) / 4, 1);
                } else {
                    BitmapFont.getInstance(-1).drawText(g, 1, text, GameData.gaugeSizes[0] + 20,
                            (26 + BitmapFont.getInstance(-1).getHeight(1)) / 2, 1);
                }
            }
            break;
        }
        // Storage and the hub and order buildings draw above the field; a charging building is
        // hidden while its bar shows.
        paintStorage(g);
        if (hubNode != null && !saleCharging) {
            hubNode.paint(g);
        }
        if (orderNode != null && !orderCharging) {
            orderNode.paint(g);
        }
        if (shots != null) {
            int size = shots.size();
            for (int i = 0; i < size; i++) {
                ((MovingSprite) shots.elementAt(i)).paint(g);
            }
        }
        // Alerts hover over the centre of the core or storage top, moved by the bounce offsets.
        if (coreFlashTimer > 0) {
            g.drawImage(alertImage, coreBox[0] + coreBox[2] / 2 + GameData.offsetTable[GameData.bounceCycle[coreFlashFrame]][0],
                    coreBox[1] + GameData.offsetTable[GameData.bounceCycle[coreFlashFrame]][1], 0);
        }
        if (storageFlashTimer > 0) {
            g.drawImage(alertImage, storageBox[0] + storageBox[2] / 2 + GameData.offsetTable[GameData.bounceCycle[storageFlashFrame]][0],
                    storageBox[1] + GameData.offsetTable[GameData.bounceCycle[storageFlashFrame]][1], 0);
        }
        // The cursor is hidden while any overlay is open.
        if (overlay == null) {
            g.drawImage(cursorImage, cursorX, cursorY, 3);
        }
        if (flashing) {
            paintParticles(g);
        }
        super.paint(g);
        paintOffset = paintOffset++ % 6;
    }

    public final void paintOverlay(Graphics g) {
        // The goals screen draws its panel, then the goal rows, the two time limits with their
        // medals and the three scores on top.
        if (goalsShown && overlay == goalsScreen) {
            overlay.paint(g);
            Image moneyImage = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(moneyIcon >> 24, moneyIcon & 0xffffff));
            Image scoreImage = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(scoreIcon >> 24, scoreIcon & 0xffffff));
            Image topMedal = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(topMedalIcon >> 24, topMedalIcon & 0xffffff));
            Image secondMedal = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(secondMedalIcon >> 24, secondMedalIcon & 0xffffff));
            Image tickImage = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(tickIcon >> 24, tickIcon & 0xffffff));
            int rowY = 56;
            g.setColor(11099394);
            g.fillRoundRect(69, 56, 98, 118, 8, 8);
            g.setColor(0);
            g.drawRoundRect(69, 56, 98, 118, 8, 8);
            g.setColor(11102466);
            g.fillRoundRect(71, 58, 94, 28, 8, 8);
            g.setColor(0);
            g.drawRoundRect(71, 58, 94, 28, 8, 8);
            BitmapFont.getInstance(-1).drawText(g, 0, "" + slowScore, 75,
                    86 - (28 - BitmapFont.getInstance(-1).getHeight(0)) / 2, 1);
            g.drawImage(scoreImage, 169 - scoreImage.getWidth() * 3 / 2, 58 + (28 - scoreImage.getHeight()) / 2, 0);
            for (int i = 0; i < 4; i++) {
                g.setColor(7680016);
                g.fillRoundRect(8, rowY, 25, 28, 8, 8);
                g.setColor(9650959);
                g.fillRoundRect(35, rowY, 30, 28, 8, 8);
                g.setColor(0);
                g.drawRoundRect(8, rowY, 25, 28, 8, 8);
                g.drawRoundRect(35, rowY, 30, 28, 8, 8);
                // A goal row shows its target until met, then a tick.
                if (goals[i][0] != -1) {
                    if (goals[i][0] == 0) {
                        g.drawImage(moneyImage, 8 + (25 - moneyImage.getWidth()) / 2, rowY + (28 - moneyImage.getHeight()) / 2, 0);
                    } else {
                        productSprite.setPosition(8 + (25 - productSprite.boxWidth) / 2, rowY + (28 - productSprite.boxHeight) / 2);
                        productSprite.setFrame(GameData.buttonMap[goals[i][0]]);
                        productSprite.paint(g);
                    }
                    if (goals[i][1] > resources[goals[i][0]] && goals[i][2] != 1) {
                        BitmapFont.getInstance(-1).drawText(g, 0, formatMoney(goals[i][1]), 50,
                                rowY + 28 - (28 - BitmapFont.getInstance(-1).getHeight(0)) / 2, 0);
                    } else {
                        g.drawImage(tickImage, 35 + (30 - tickImage.getWidth()) / 2, rowY + (28 - tickImage.getHeight()) / 2, 0);
                    }
                }
                rowY += 30;
            }
            g.setColor(5318656);
            g.drawLine(73, 130, 164, 130);
            g.drawLine(73, 131, 164, 131);
            g.setColor(12806656);
            g.drawImage(topMedal, 73, 86 + (29 - topMedal.getHeight()) / 2, 0);
            BitmapFont firstFont = BitmapFont.getInstance(-1);
            String firstLimit = formatTime(firstTimeLimit);
            int firstX = 73 + topMedal.getWidth() / 2;
            int firstY = 115 + (14 - topMedal.getHeight()) / 2 + 10;
            BitmapFont.getInstance(-1);
            firstFont.drawText(g, 1, firstLimit, firstX, firstY, 0);
            g.drawImage(secondMedal, 73, 130 + (29 - topMedal.getHeight()) / 2, 0);
            BitmapFont secondFont = BitmapFont.getInstance(-1);
            String secondLimit = formatTime(secondTimeLimit);
            int secondX = 73 + topMedal.getWidth() / 2;
            int secondY = 159 + (14 - topMedal.getHeight()) / 2 + 10;
            BitmapFont.getInstance(-1);
            secondFont.drawText(g, 1, secondLimit, secondX, secondY, 0);
            g.drawImage(scoreImage, 169 - (scoreImage.getWidth() << 1), 108 + (22 - scoreImage.getHeight()) / 2, 0);
            BitmapFont.getInstance(-1).drawText(g, 0, "" + fastScore, 169 - scoreImage.getWidth() * 3 / 2 + 2,
                    108 - (22 - BitmapFont.getInstance(-1).getHeight(0)) / 2, 0);
            g.drawImage(scoreImage, 169 - (scoreImage.getWidth() << 1), 152 + (22 - scoreImage.getHeight()) / 2, 0);
            BitmapFont.getInstance(-1).drawText(g, 0, "" + mediumScore, 169 - scoreImage.getWidth() * 3 / 2 + 2,
                    152 - (22 - BitmapFont.getInstance(-1).getHeight(0)) / 2, 0);
            overlay.paintOverlay(g);
            return;
        }
        // The result screen lists money, time, score and bonus, each row placed from the icon
        // heights, then a medal unless the stage is 2.
        if (resultShown && overlay == resultScreen) {
            overlay.paint(g);
            Image moneyImage = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(moneyIcon >> 24, moneyIcon & 0xffffff));
            Image timeImage = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(timeIcon >> 24, timeIcon & 0xffffff));
            Image scoreImage = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(scoreIcon >> 24, scoreIcon & 0xffffff));
            Image bonusCountImage = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(bonusIcon >> 24, bonusIcon & 0xffffff));
            Image topMedal = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(topMedalIcon >> 24, topMedalIcon & 0xffffff));
            Image secondMedal = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(secondMedalIcon >> 24, secondMedalIcon & 0xffffff));
            g.drawImage(moneyImage, 22, 41, 17);
            int gap = moneyImage.getWidth() >> 1;
            int fontHeight = BitmapFont.getInstance(-1).getHeight(1);
            BitmapFont.getInstance(-1).drawText(g, 1, GameScreen2.getString(79), 46,
                    41 + (moneyImage.getHeight() - (moneyImage.getHeight() - fontHeight) / 2), 1);
            BitmapFont.getInstance(-1).drawText(g, 1, "" + money, 154,
                    41 + moneyImage.getHeight() - (moneyImage.getHeight() - fontHeight) / 2, 2);
            int timeRow = 41 + (moneyImage.getHeight() + gap);
            g.drawImage(timeImage, 22, timeRow, 17);
            BitmapFont.getInstance(-1).drawText(g, 1, GameScreen2.getString(80), 46,
                    timeRow + (timeImage.getHeight() - (timeImage.getHeight() - fontHeight) / 2), 1);
            BitmapFont.getInstance(-1).drawText(g, 1, formatTime(elapsedTime >> 11), 154,
                    timeRow + timeImage.getHeight() - (timeImage.getHeight() - fontHeight) / 2, 2);
            int lineY = timeRow + (timeImage.getHeight() + (gap << 1));
            g.setColor(9392129);
            g.fillRect(22, lineY, 132, 2);
            int scoreRow = lineY + (gap << 1);
            g.drawImage(scoreImage, 22, scoreRow, 17);
            BitmapFont.getInstance(-1).drawText(g, 1, GameScreen2.getString(81), 46,
                    scoreRow + scoreImage.getHeight() - (scoreImage.getHeight() - fontHeight) / 2, 1);
            BitmapFont.getInstance(-1).drawText(g, 1, "" + scoreTier, 154,
                    scoreRow + scoreImage.getHeight() - (scoreImage.getHeight() - fontHeight) / 2, 2);
            int bonusRow = scoreRow + (scoreImage.getHeight() + gap);
            g.drawImage(bonusCountImage, 22, bonusRow, 17);
            BitmapFont.getInstance(-1).drawText(g, 1, GameScreen2.getString(82), 46,
                    bonusRow + (bonusCountImage.getHeight() - (bonusCountImage.getHeight() - fontHeight) / 2), 1);
            BitmapFont.getInstance(-1).drawText(g, 1, "" + bonusCount, 154,
                    bonusRow + (bonusCountImage.getHeight() - (bonusCountImage.getHeight() - fontHeight) / 2), 2);
            if (lastStage != 2) {
                int medalRow = bonusRow + (bonusCountImage.getHeight() + (gap << 1));
                g.drawImage(lastStage == 4 ? topMedal : secondMedal, 88, medalRow, 3);
                BitmapFont.getInstance(-1).drawText(g, 1, "" + GameScreen2.getString(lastStage == 4 ? 83 : 84), 88,
                        medalRow + (topMedal.getHeight() << 1) / 3 + BitmapFont.getInstance(-1).getHeight(1), 0);
            }
            overlay.paintOverlay(g);
            return;
        }
        // The buy screen has its own painter; any other overlay uses the parent's painting.
        if (buyOpen && overlay == buyScreen) {
            paintBuyScreen(g);
            return;
        }
        super.paintOverlay(g);
    }

    // Shortens large amounts, e.g. 1200 -> "1.2k".
    public static String formatMoney(int value) {
        String suffix = "";
        String fraction = "";
        // Each pass drops three digits and adds a k, keeping the hundreds digit of the group
        // dropped if it is not 0: 1250000 gives 1.2kk, and 1000 gives 1k.
        while (value % 1000 != value) {
            int digit;
            if ((digit = value % 1000 / 100) != 0) {
                fraction = "." + digit;
            }
            value /= 1000;
            suffix = suffix + "k";
        }
        return new String("" + value + fraction + suffix);
    }

    private void paintBuyScreen(Graphics g) {
        // Child 0 is the frame, so it draws under the price rows.
        overlay.getChild(0).paint(g);
        int rowY = 26;
        Image coinImage = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(4, 1572864));
        int fontHeight = BitmapFont.getInstance(0).getHeight(0);
        for (int i = 0; i < 4; i++) {
            g.setColor(7680016);
            g.fillRoundRect(17, rowY, 26, 28, 4, 4);
            g.setColor(5318656);
            g.drawRoundRect(17, rowY, 26, 28, 4, 4);
            g.setColor(9650959);
            g.fillRoundRect(45, rowY, 120, 28, 4, 4);
            g.setColor(5318656);
            g.drawRoundRect(45, rowY, 120, 28, 4, 4);
            productSprite.setPosition(17 + (26 - productSprite.boxWidth) / 2, rowY + (28 - productSprite.boxHeight) / 2);
            // Frames 11 to 14 show the four units, with prices from scoreSteps.
            productSprite.setFrame(i + 11);
            productSprite.paint(g);
            g.drawImage(coinImage, 45 + coinImage.getWidth() / 2, rowY + (28 - coinImage.getHeight()) / 2, 0);
            BitmapFont font = BitmapFont.getInstance(0);
            String text = "" + GameData.scoreSteps[i];
            int textX = 45 + (coinImage.getWidth() << 1);
            int textY = rowY + 28 - (28 - fontHeight) / 2;
            BitmapFont.getInstance(0);
            font.drawText(g, 0, text, textX, textY, 1);
            rowY += 30;
        }
        for (int j = 0; j < 4; j++) {
            unitButtons[j].paint(g);
        }
        Image softKeyImage = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(2, 65536));
        // Only the top half of the soft key image is shown, in the bottom-right corner.
        g.setClip(176 - (softKeyImage.getWidth() << 1), 208 - softKeyImage.getHeight(), softKeyImage.getWidth(),
                softKeyImage.getHeight() / 2);
        g.drawImage(softKeyImage, 176 - (softKeyImage.getWidth() << 1), 208 - softKeyImage.getHeight(), 0);
        overlay.paintOverlay(g);
    }

    /**
     * Counts the filled storage cells: for each type, stored size in fixed point divided by
     * stepSize. E.g. capacity 48 gives cells of 2 units, and a size of 7 fills 3 cells.
     */
    private void recountStorageCells() {
        filledCells = 0;
        for (int i = 0; i < storedSizes.length; i++) {
            for (int amount = storedSizes[i] << 11; amount >= stepSize; amount -= stepSize) {
                filledCells++;
            }
        }
        // A storage that is not full stops the full-storage alert.
        if (freeSpace > 0) {
            storageFlashTimer = 0;
            storageFlashFrame = 0;
        }
        // Award 6 needs storage to hold at least one of each of the first ten product types and at
        // least one tower of each kind.
        for (int j = 0; j < 10; j++) {
            if (waveCounts[j] == 0) {
                return;
            }
        }
        for (int k = 0; k < 2; k++) {
            if (towerCounts[k] == 0) {
                return;
            }
        }
        Effects.unlockAward(6);
    }

    private void paintStorage(Graphics g) {
        if (storageNode != null) {
            storageNode.paint(g);
        }
        // Cells fill upward in columns of four from 3 pixels above the box bottom, and the block
        // of six columns is centred on the sprite.
        int offset = (storageNode.sprite.boxWidth - barCellWidth * 6) / 2;
        int x = storageBox[0] + offset;
        int top;
        int y = top = storageBox[1] + storageBox[3] - 3 - barCellHeight;
        int color = g.getColor();
        for (int i = 0; i < filledCells; i++) {
            g.setColor(14205283);
            g.fillRect(x, y, barCellWidth, barCellHeight);
            g.setColor(2759954);
            g.drawLine(x, y, x + barCellWidth - 1, y);
            g.drawLine(x, y, x, y + barCellHeight - 1);
            // After four cells the column wraps back to the bottom, one cell width to the right.
            if ((y -= barCellHeight) < top - barCellHeight * 3) {
                y = top;
                x += barCellWidth;
            }
        }
        g.setColor(color);
    }

    // Gives every idle mine the nearest free shot that still fits into storage.
    private void assignNearestTarget() {
        for (int i = 0; i < mines.size(); i++) {
            ChaserSprite mine = (ChaserSprite) mines.elementAt(i);
            // Only mines without a target search; distances are squared and measured between
            // top-left corners, and a tie keeps the first product found.
            if (mine.target == null) {
                Sprite unit = mine;
                int best = -1;
                int bestDist = Integer.MAX_VALUE;
                int mx = unit.x;
                int my = unit.y;
                for (int j = 0; j < shots.size(); j++) {
                    MovingSprite shot = (MovingSprite) shots.elementAt(j);
                    int dist = (shot.posX - mx) * (shot.posX - mx) + (shot.posY - my) * (shot.posY - my);
                    // A product qualifies only if loose, unclaimed, and small enough for the free
                    // space; claiming it keeps other mines off it.
                    if (!shot.claimed && shot.state == 0 && dist < bestDist
                            && freeSpace >= GameData.waveConfig[shot.kind][1]) {
                        bestDist = dist;
                        best = j;
                    }
                }
                if (best != -1) {
                    MovingSprite shot;
                    (shot = (MovingSprite) shots.elementAt(best)).claimed = true;
                    mine.aimAt(shot);
                }
            }
        }
    }

    private static String formatTime(long seconds) {
        // Minutes and seconds, each padded to two digits: 125 gives 02:05.
        return "" + (seconds / 60L > 9L ? "" + seconds / 60L : "0" + seconds / 60L) + ":"
                + (seconds % 60L > 9L ? "" + seconds % 60L : "0" + seconds % 60L);
    }

    public final int spawnShot(int type, int x, int y, int state) {
        MovingSprite shot;
        (shot = new MovingSprite(nextShotId, type)).game = this;
        shot.setBounds(x, y, productSprite.boxWidth, productSprite.boxHeight);
        shot.setState(state);
        shots.addElement(shot);
        shotIds.addElement(new Integer(shot.id));
        // On level 0, the first product of type 0 opens hint 9 at its centre, and only once.
        if (level == 0 && type == 0) {
            openNode(9, x + productSprite.boxWidth / 2, y + productSprite.boxHeight / 2, false);
        }
        return nextShotId++;
    }

    public final void removeObject(int category, int kind, int objectId) {
        // Category 0 removes a product and frees any mine chasing it; category 1 removes a tower
        // (kinds 0 and 1) or a mine (kind 3); the matching dirty flag lets the running update loop
        // stop.
        switch (category) {
            case 0: {
                int index;
                if ((index = shotIds.indexOf(new Integer(objectId))) != -1) {
                    shots.removeElementAt(index);
                    shotIds.removeElementAt(index);
                }
                for (int i = 0; i < mines.size(); i++) {
                    ((ChaserSprite) mines.elementAt(i)).releaseTarget(objectId);
                }
                shotDirty = true;
                break;
            }
            case 1:
                switch (kind) {
                    case 0:
                    case 1: {
                        int index;
                        if ((index = towerIds.indexOf(new Integer(objectId))) != -1) {
                            towers.removeElementAt(index);
                            towerIds.removeElementAt(index);
                            // Removing a tower lowers its kind count and its resource counter.
                            towerCounts[kind]--;
                            addResource(Tower.resourceTable[kind][Tower.variant], -1);
                        }
                        towerDirty = true;
                        return;
                    }
                    case 3: {
                        int index;
                        if ((index = mineIds.indexOf(new Integer(objectId))) != -1) {
                            mines.removeElementAt(index);
                            mineIds.removeElementAt(index);
                        }
                        mineDirty = true;
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 2:
                return;
            default:
                break;
        }
    }

    public final void assignTower(int towerId) {
        // Points the tower at the nearest pickup by squared distance between top-left points; with
        // no pickups the tower is left as it was.
        int towerIndex = towerIds.indexOf(new Integer(towerId));
        int tx = ((Sprite) towers.elementAt(towerIndex)).x;
        int ty = ((Sprite) towers.elementAt(towerIndex)).y;
        int bestDist = Integer.MAX_VALUE;
        int best = -1;
        for (int i = 0; i < pickups.size(); i++) {
            Enemy grass = (Enemy) pickups.elementAt(i);
            int dist;
            if ((dist = (grass.cellX - tx) * (grass.cellX - tx) + (grass.cellY - ty) * (grass.cellY - ty)) < bestDist) {
                bestDist = dist;
                best = i;
            }
        }
        if (best != -1) {
            int index = towerIds.indexOf(new Integer(towerId));
            ((Tower) towers.elementAt(index)).setFood((Enemy) pickups.elementAt(best));
        }
    }

    private void removePickup(int pickupId) {
        int index;
        // Every tower is told about the removal, even if the id was not in the list.
        if ((index = pickupIds.indexOf(new Integer(pickupId))) != -1) {
            pickups.removeElementAt(index);
            pickupIds.removeElementAt(index);
            pickupDirty = true;
        }
        for (int i = 0; i < towers.size(); i++) {
            ((Tower) towers.elementAt(i)).onFoodRemoved(pickupId);
        }
    }

    public final void onTargetSelected(int shotId) {
        // Space is reserved when the product sets off, so a full storage refuses it at once with
        // an alert and hint 22.
        usedTower = true;
        int index;
        if ((index = shotIds.indexOf(new Integer(shotId))) != -1) {
            MovingSprite shot = (MovingSprite) shots.elementAt(index);
            int size;
            if ((size = GameData.waveConfig[shot.kind][1]) <= freeSpace) {
                freeSpace -= size;
                // More than 7 falling products caught during one order earns award 14.
                if (shot.isFalling()) {
                    kills++;
                    if (kills > 7) {
                        Effects.unlockAward(14);
                    }
                }
                shot.setState(1);
                int sx = shot.posX + shot.width / 2;
                int sy = shot.posY + shot.height / 2;
                int dx = Math.abs(storageX - sx);
                int dy = Math.abs(storageY - sy);
                int dist = FixedMath.sqrt(dx * dx + dy * dy);
                // The product flies to the storage centre in a unit direction in 11-bit fixed
                // point; mines chasing it are freed and retargeted.
                shot.launch(storageX, storageY, -1, (storageX - sx << 11) / dist, (storageY - sy << 11) / dist, 0);
                for (int i = 0; i < mines.size(); i++) {
                    ((ChaserSprite) mines.elementAt(i)).releaseTarget(shot.id);
                }
                assignNearestTarget();
                return;
            }
            storageFlashTimer = 8192;
            storageFlashFrame = 0;
            HighScoreStore.alertShown = true;
            openNode(22, -1, -1, false);
        }
    }

    public static boolean trySpend(int cost) {
        // A failed payment leaves money as it is and flashes the money alert for four seconds.
        if (money >= cost) {
            money -= cost;
            resources[0] = money;
            return true;
        }
        moneyFlashFrame = 0;
        moneyFlashTimer = 8192;
        HighScoreStore.alertShown = true;
        return false;
    }

    public final void storeShot(int shotId, int slot) {
        int index;
        if ((index = shotIds.indexOf(new Integer(shotId))) != -1) {
            // Slot -1 means the product reaches storage: its counts rise, it moves to the stored
            // list, and its resource, if any, rises. Any other slot delivers it to that turret.
            if (slot == -1) {
                MovingSprite shot;
                byte type = (shot = (MovingSprite) shots.elementAt(index)).kind;
                waveCounts[type]++;
                storedSizes[type] += GameData.waveConfig[type][1];
                shot.setState(2);
                deadShots.addElement(shot);
                deadShotIds.addElement(new Integer(shot.id));
                shots.removeElementAt(index);
                shotIds.removeElementAt(index);
                recountStorageCells();
                if (GameData.waveConfig[type][4] != -1) {
                    resources[GameData.waveConfig[type][4]]++;
                }
                // The stored-product total is counted across levels, and more than 300 earns award
                // 8.
                if (++HighScoreStore.storedShots > 300) {
                    Effects.unlockAward(8);
                }
                shotDirty = true;
                return;
            }
            slots[slot].onProductArrived();
            shots.removeElementAt(index);
            shotIds.removeElementAt(index);
            shotDirty = true;
        }
    }

    public final void applyUpgrade(int slot, int which, int slotLevel) {
        // Values 0 to 5 name a turret place and rebuild the turret in the given slot; 6 to 9 apply
        // a building upgrade that its own node already made, charging the price from the row for
        // the level before.
        switch (which) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                slots[slot].setWorking(false);
                if (slotLevel > 0) {
                    slots[slot].upgradeBody();
                    slots[slot].setBounds(-1, -1, turretSprite.boxWidth, turretSprite.boxHeight);
                    slots[slot].placeAtSlot(which);
                    Turret turret = slots[slot];
                    Frames body = new Frames(turretSprite, -1);
                    new Frames(productSprite, -1);
                    turret.setSprite(body);
                    // Places above 2 use transform 2, as in loadState.
                    slots[slot].sprite.transform = which > 2 ? 2 : 0;
                } else {
                    slots[slot].setBounds(-1, -1, fallbackSprite.boxWidth, fallbackSprite.boxHeight);
                    slots[slot].placeAtSlot(which);
                    Turret turret = slots[slot];
                    Frames body = new Frames(fallbackSprite, -1);
                    new Frames(productSprite, -1);
                    turret.setSprite(body);
                }
                slots[slot].setWorking(true);
                return;
            case 6:
                towerLevel = hubNode.level;
                addMoney(-GameData.spawnRules[0][hubNode.level - 2][0]);
                return;
            case 7: {
                storageLevel = storageNode.level;
                // The used space is kept across the upgrade: capacity 48 with 10 free is 38 used,
                // so capacity 72 leaves 34 free.
                int used = GameData.spawnRules[3][storageNode.level - 2][1] - freeSpace;
                freeSpace = GameData.spawnRules[3][storageNode.level - 1][1] - used;
                stepSize = (GameData.spawnRules[3][storageNode.level - 1][1] << 11) / cellCount;
                recountStorageCells();
                addMoney(-GameData.spawnRules[3][storageNode.level - 2][0]);
                storageFlashTimer = 0;
                storageFlashFrame = 0;
                return;
            }
            case 8:
                coreLevel = core.level;
                // A core upgrade refills health and clears its alert.
                core.sprite.setFrame(6 + coreLevel - 1);
                core.setSelector(new MenuItem(emptyItem, -1, -1, (byte) 0));
                core.placeAtSlot(8);
                addMoney(-GameData.spawnRules[2][core.level - 2][0]);
                coreHealth = 100;
                coreFlashTimer = 0;
                coreFlashFrame = 0;
                return;
            case 9:
                shopLevel = orderNode.level;
                addMoney(-GameData.spawnRules[1][orderNode.level - 2][0]);
                break;
            default:
                break;
        }
    }

    public final boolean catchCreep(int creepId, int x, int y, int shotType) {
        int index;
        if ((index = enemyIds.indexOf(new Integer(creepId))) != -1) {
            Sprite unit = (ChargedSprite) enemies.elementAt(index);
            // The creep's kind maps through slotIndex to a product type, whose size must fit in
            // the free space.
            if (GameData.waveConfig[GameData.slotIndex[unit.kind]][1] > freeSpace) {
                storageFlashFrame = 0;
                storageFlashTimer = 8192;
                HighScoreStore.alertShown = true;
                return false;
            }
            enemies.removeElementAt(index);
            enemyIds.removeElementAt(index);
        }
        // The creep becomes a product at (x, y) that sets off for storage at once.
        onTargetSelected(spawnShot(shotType, x, y, 0));
        return true;
    }

    public final void releaseCreep(int creepId) {
        // Frees every pulse tracking this creep.
        for (int i = 0; i < sprites.size(); i++) {
            ((DragCursor) sprites.elementAt(i)).release(creepId);
        }
    }

    public static void ensureBitmap() {
        // Loaded once and shared by turrets and the core, with frameTime set even if loading
        // fails.
        if (turretSprite == null) {
            ResourceCache.setPrefix(GameData.sceneNames[5]);
            try {
                (turretSprite = new Frames(true)).setFrames(83886080,
                        ResourceCache.decodeFrames(ResourceCache.readResource(65536)));
                turretSprite.loop = true;
            } catch (Exception e) {}
            turretSprite.frameTime = 0L;
        }
    }

    private int countDeadShots(int type) {
        int count = 0;
        for (int i = 0; i < deadShots.size(); i++) {
            if (((MovingSprite) deadShots.elementAt(i)).kind == type) {
                count++;
            }
        }
        return count;
    }

    private MovingSprite takeDeadShot(int type) {
        MovingSprite shot = null;
        int i = -1;
        // Takes the first stored product of the type and gives its space back; returns null if
        // none is stored.
        do {
            i++;
            if (i >= deadShots.size()) {
                return shot;
            }
        } while ((shot = (MovingSprite) deadShots.elementAt(i)).kind != type);
        int index = deadShotIds.indexOf(new Integer(shot.id));
        deadShotIds.removeElementAt(index);
        deadShots.removeElementAt(i);
        waveCounts[shot.kind]--;
        storedSizes[shot.kind] -= GameData.waveConfig[shot.kind][1];
        freeSpace += GameData.waveConfig[shot.kind][1];
        return shot;
    }

    public final void placeShots(int slot, int type, int secondType, int count) {
        // The number placed is limited by count and by the stock of each needed type, so a
        // two-type recipe takes one of each per unit.
        int min = Math.min(count, countDeadShots(type));
        if (secondType != -1) {
            min = Math.min(min, countDeadShots(secondType));
        }
        if (min > 0) {
            slots[slot].startProduction(min);
            int sx = slots[slot].posX + slots[slot].width / 2;
            int sy = slots[slot].posY + slots[slot].height / 2;
            int delay = 204;
            // Products start at the storage side nearer the slot and fly to its centre, with the
            // launch delay doubling each time: 204, 408, 816.
            for (int i = 0; i < min; i++) {
                MovingSprite shot;
                (shot = takeDeadShot(type)).setState(3);
                boolean left = sx < 88;
                shot.setPosition(shotBox[left ? 0 : 1], shotBox[2]);
                int px = shot.posX + shot.width / 2;
                int py = shot.posY + shot.height / 2;
                int dx = Math.abs(sx - px);
                int dy = Math.abs(sy - py);
                int dist = FixedMath.sqrt(dx * dx + dy * dy);
                shot.launch(sx, sy, slot, (sx - px << 11) / dist, (sy - py << 11) / dist, delay);
                shots.addElement(shot);
                shotIds.addElement(new Integer(shot.id));
                if (secondType != -1) {
                    MovingSprite second;
                    (second = takeDeadShot(secondType)).setState(3);
                    second.setPosition(shotBox[left ? 0 : 1], shotBox[2]);
                    int qx = second.posX + second.width / 2;
                    int qy = second.posY + second.height / 2;
                    int secondDx = Math.abs(sx - qx);
                    int secondDy = Math.abs(sy - qy);
                    int secondDist = FixedMath.sqrt(secondDx * secondDx + secondDy * secondDy);
                    second.launch(sx, sy, slot, (sx - qx << 11) / secondDist, (sy - qy << 11) / secondDist, delay);
                    shots.addElement(second);
                    shotIds.addElement(new Integer(second.id));
                }
                delay += delay;
            }
            // The storage display is recounted after the products leave.
            recountStorageCells();
        }
    }

    private void spawnUnit(int kind, int x, int y, boolean restored) {
        // A kind's frames load on first use and each unit gets its own copy.
        if (unitFrames[kind] == null) {
            try {
                ResourceCache.setPrefix(GameData.sceneNames[4]);
                unitFrames[kind] = new Frames(true);
                unitFrames[kind].setFrames(67108864 + GameData.hitZones[kind][0],
                        ResourceCache.decodeFrames(ResourceCache.readResource(GameData.hitZones[kind][1])));
                unitFrames[kind].frameTime = 170;
            } catch (Exception e) {}
        }
        switch (kind) {
            case 0:
            case 1: {
                Sprite unit;
                (unit = new Tower(nextTowerId, kind, restored)).setImageRef(shadowImage);
                unit.setAnimation(new Frames(unitFrames[kind], -1));
                // A unit given -1 gets a random spot in the field; otherwise x and y are its
                // centre.
                unit.setBounds(x == -1 ? fieldBounds[0] + FixedMath.nextRandom() % (fieldBounds[2] - fieldBounds[0] - unitFrames[kind].boxWidth / 2) : x - unitFrames[kind].boxWidth / 2,
                        y == -1 ? fieldBounds[1] + FixedMath.nextRandom() % (fieldBounds[3] - fieldBounds[1] - unitFrames[kind].boxHeight) : y - unitFrames[kind].boxHeight / 2,
                        unitFrames[kind].boxWidth, unitFrames[kind].boxHeight);
                unit.eventSink = this;
                towers.addElement(unit);
                towerIds.addElement(new Integer(nextTowerId++));
                towerCounts[kind]++;
                return;
            }
            case 2: {
                Sprite unit;
                (unit = new DragCursor(nextSpriteId)).setImageRef(shadowImage);
                unit.setAnimation(new Frames(unitFrames[kind], -1));
                unit.setBounds(x == -1 ? fieldBounds[0] + FixedMath.nextRandom() % (fieldBounds[2] - fieldBounds[0] - unitFrames[kind].boxWidth / 2) : x - unitFrames[kind].boxWidth / 2,
                        y == -1 ? fieldBounds[1] + FixedMath.nextRandom() % (fieldBounds[3] - fieldBounds[1] - unitFrames[kind].boxHeight) : y - unitFrames[kind].boxHeight / 2,
                        unitFrames[kind].boxWidth, unitFrames[kind].boxHeight);
                unit.eventSink = this;
                sprites.addElement(unit);
                nextSpriteId++;
                break;
            }
            case 3: {
                Sprite unit;
                (unit = new ChaserSprite(nextMineId)).setImageRef(shadowImage);
                unit.setAnimation(new Frames(unitFrames[kind], -1));
                unit.setBounds(x == -1 ? fieldBounds[0] + FixedMath.nextRandom() % (fieldBounds[2] - fieldBounds[0] - unitFrames[kind].boxWidth / 2) : x - unitFrames[kind].boxWidth / 2,
                        y == -1 ? fieldBounds[1] + FixedMath.nextRandom() % (fieldBounds[3] - fieldBounds[1] - unitFrames[kind].boxHeight) : y - unitFrames[kind].boxHeight / 2,
                        unitFrames[kind].boxWidth, unitFrames[kind].boxHeight);
                unit.eventSink = this;
                mines.addElement(unit);
                mineIds.addElement(new Integer(nextMineId++));
                return;
            }
            default:
                break;
        }
    }

    private void spawnEnemy(int kind, boolean caged, int x, int y) {
        ChargedSprite creep = new ChargedSprite(nextEnemyId, kind);
        // Creeps can spawn before load phase 3, so the sprite may need loading here.
        if (creepSprite == null) {
            creepSet = (byte) shopSteps[10];
            creepSprite = new Frames(false);
            try {
                creepSprite.setFrames(67108864 + GameData.stageRanges[creepSet - 1][0],
                        ResourceCache.decodeFrames(ResourceCache.readResource(GameData.stageRanges[creepSet - 1][1])));
            } catch (Exception e) {}
        }
        if (unitFrames[kind] == null) {
            try {
                ResourceCache.setPrefix(GameData.sceneNames[4]);
                unitFrames[kind] = new Frames(true);
                unitFrames[kind].setFrames(67108864 + GameData.hitZones[kind][0],
                        ResourceCache.decodeFrames(ResourceCache.readResource(GameData.hitZones[kind][1])));
                unitFrames[kind].frameTime = 170;
            } catch (Exception e) {}
        }
        creep.setImageRef(shadowImage);
        creep.setAnimation(new Frames(unitFrames[kind], -1));
        // A random creep spawns in the top fifth of the field, (178 - 79) / 5 = 19 pixels deep.
        creep.setBounds(x == -1 ? fieldBounds[0] + unitFrames[kind].boxWidth / 2 + FixedMath.nextRandom() % (fieldBounds[2] - fieldBounds[0] - unitFrames[kind].boxWidth) : x - unitFrames[kind].boxWidth / 2,
                y == -1 ? fieldBounds[1] + FixedMath.nextRandom() % ((fieldBounds[3] - fieldBounds[1]) / 5) - unitFrames[kind].boxHeight / 2 : y - unitFrames[kind].boxHeight / 2,
                unitFrames[kind].boxWidth, unitFrames[kind].boxHeight);
        // configure takes the creep set counted from 0.
        creep.configure(creepSet - 1);
        creep.setLaunched(caged);
        creep.eventSink = this;
        enemies.addElement(creep);
        enemyIds.addElement(new Integer(nextEnemyId++));
    }

    // Places a pickup; a repeated click on the same spot places it randomly instead.
    private void spawnPickup(int x, int y, boolean random) {
        Enemy grass;
        (grass = new Enemy(nextPickupId)).view = this;
        if (pickupSprite == null) {
            ResourceCache.setPrefix(GameData.sceneNames[4]);
            pickupSprite = new Frames(false);
            try {
                pickupSprite.setFrames(69468160, ResourceCache.decodeFrames(ResourceCache.readResource(2424832)));
            } catch (Exception e) {}
            pickupSprite.frameTime = 20;
        }
        if (!random) {
            if (!hasLast) {
                hasLast = true;
                lastX = x;
                lastY = y;
            } else if (lastX == x && lastY == y) {
                random = true;
            } else {
                lastX = x;
                lastY = y;
            }
        }
        if (random) {
            // A random spot keeps 8 pixels from every field edge.
            int range = fieldBounds[2] - fieldBounds[0] - 16;
            x = fieldBounds[0] + 8 + FixedMath.nextRandom() % range;
            y = fieldBounds[1] + 8 + FixedMath.nextRandom() % (fieldBounds[3] - fieldBounds[1] - 16);
        }
        grass.setBounds(x - pickupSprite.boxWidth / 2, y - pickupSprite.boxHeight / 2, pickupSprite.boxWidth, pickupSprite.boxHeight);
        grass.growthFrames = 4;
        pickups.addElement(grass);
        pickupIds.addElement(new Integer(nextPickupId++));
    }

    public final boolean handleKey(int key) {
        boolean handled = false;
        // The open overlay gets the key first; keys 2 to 5 start cursor movement only if it did
        // not use the key.
        if (overlay != null) {
            handled = overlay.handleKey(key);
        }
        if (!handled) {
            if (key == 2) {
                scrollX = -1;
            }
            if (key == 3) {
                scrollX = 1;
            }
            if (key == 4) {
                scrollY = -1;
            }
            if (key == 5) {
                scrollY = 1;
            }
        }
        return handled;
    }

    public final boolean handleKeyRepeat(int key) {
        if (overlay == null) {
            // Each repeat adds 4096 until the speed reaches 18432 or more: 8192, 12288, 16384,
            // 20480, which moves 11 pixels a frame.
            scrollSpeed = scrollSpeed < 18432 ? scrollSpeed + 4096 : scrollSpeed;
            if (key == 2) {
                scrollX = -1;
            }
            if (key == 3) {
                scrollX = 1;
            }
            if (key == 4) {
                scrollY = -1;
            }
            if (key == 5) {
                scrollY = 1;
            }
        }
        return false;
    }

    public final boolean handleAction(int key) {
        // Normal play needs the level unfinished, pausing allowed and no hint open; otherwise the
        // key goes to the goals screen or the parent.
        if (!battleStarted && canPause && !hintOpen) {
            boolean handled = false;
            if (overlay != null) {
                handled = overlay.handleAction(key);
            }
            if (!handled) {
                // Releasing a direction key stops that axis and resets the speed.
                if (key == 2 || key == 3) {
                    scrollX = 0;
                    scrollSpeed = 8192;
                }
                if (key == 4 || key == 5) {
                    scrollY = 0;
                    scrollSpeed = 8192;
                }
            }
            if (!handled && buyOpen && key == 1) {
                applyChoice(id, 33);
                return true;
            }
            // Key 1 with nothing open asks the listener for command 0; with a paused menu open and
            // no panel inside it, it resumes the game and restarts the music.
            if (!handled && overlay == null && !paused && key == 1) {
                listener.applyChoice(id, 0);
                return true;
            }
            if (!handled && overlay != null) {
                if (overlay.overlay == null && paused && !battleStarted && key == 1) {
                    setMenuVisible(false);
                    setPaused(false);
                    if (GameScreen.soundManager != null) {
                        GameScreen.restartMusic();
                        GameScreen.queueMusic(0, true);
                    }
                }
            }
            // Key 9 opens the buy screen, key 11 the storage, and key 8 acts on the core directly.
            if (!handled && overlay == null && key == 9) {
                enter(buyScreen);
                buyOpen = true;
                setPaused(true);
            }
            if (!handled && overlay == null && key == 11) {
                listener.applyChoice(id, storageNode.id);
            }
            if (!handled && overlay == null && key == 8 && core != null && !coreBoosting) {
                if (core.level < 4) {
                    if (coreHealth <= 0 && !coreBoosting && trySpend(GameData.spawnRules[2][core.level - 1][2])) {
                        coreBoosting = true;
                        this.boostLeft = 6144;
                        coreFlashTimer = 0;
                        coreFlashFrame = 0;
                    }
                } else {
                    coreBoosting = !coreBoosting;
                }
            }
            if (overlay != null) {
                scrollX = 0;
                scrollSpeed = 8192;
                scrollY = 0;
                scrollSpeed = 8192;
            }
            // Key 6 is a tap at the cursor, offered in turn to the buy button, products, creeps,
            // turrets, the buildings and the goals button, and finally used to place a pickup.
            if (!handled && overlay == null && key == 6) {
                int x = this.cursorX;
                int y = this.cursorY;
                if (buyButton != null && buyButton.isHit(x, y)) {
                    enter(buyScreen);
                    buyOpen = true;
                    setPaused(true);
                }
                tapTaken = false;
                for (int i = 0; i < shots.size(); i++) {
                    MovingSprite shot = (MovingSprite) shots.elementAt(i);
                    if (shot.handleTap(x, y)) {
                        tapTaken = true;
                    }
                }
                boolean hit = false;
                int j = -1;
                // Creeps are tried until one takes the tap; any overlap marks the tap as used.
                do {
                    j++;
                    if (j >= enemies.size()) {
                        break;
                    }
                    ChargedSprite creep;
                    if ((creep = (ChargedSprite) enemies.elementAt(j)).collides(x, y, 16, 12)) {
                        hit = creep.handleTap(creep.x + creep.width / 2, creep.y + creep.height / 2);
                        tapTaken = true;
                    }
                } while (!hit);
                if (!tapTaken) {
                    for (int k = 0; k < slots.length; k++) {
                        if (slots[k] != null) {
                            byte tier = slots[k].getTier();
                            // A turret that takes the press ends the tap; one that only changes
                            // tier blocks pickup placement.
                            if (slots[k].onPress(x, y)) {
                                noMove = false;
                                return handled;
                            }
                            if (tier != slots[k].getTier()) {
                                noMove = false;
                            }
                        }
                    }
                }
                byte coreState = core.getTier();
                // Below level 4 the core starts a recharge only when empty and paid for; at level
                // 4 and above the press switches automatic placement on or off.
                if (core != null && core.onPress(x, y)) {
                    if (core.level < 4) {
                        if (coreHealth <= 0 && !coreBoosting && trySpend(GameData.spawnRules[2][core.level - 1][2])) {
                            noMove = false;
                            coreBoosting = true;
                            this.boostLeft = 6144;
                            coreFlashTimer = 0;
                            coreFlashFrame = 0;
                        }
                    } else {
                        coreBoosting = !coreBoosting;
                    }
                }
                if (coreState != core.getTier()) {
                    noMove = false;
                }
                byte storageState = storageNode.getTier();
                if (storageNode != null && storageNode.onPress(x, y)) {
                    noMove = false;
                    listener.applyChoice(id, storageNode.id);
                    return handled;
                }
                if (storageState != storageNode.getTier()) {
                    noMove = false;
                }
                byte orderState = orderNode.getTier();
                if (orderNode != null && !orderCharging && orderNode.onPress(x, y)) {
                    noMove = false;
                    listener.applyChoice(id, orderNode.id);
                    return handled;
                }
                if (orderState != orderNode.getTier()) {
                    noMove = false;
                }
                byte hubState = hubNode.getTier();
                if (hubNode != null && !saleCharging && hubNode.onPress(x, y)) {
                    noMove = false;
                    listener.applyChoice(id, hubNode.id);
                    return handled;
                }
                if (hubState != hubNode.getTier()) {
                    noMove = false;
                }
                if (goalButton != null && goalButton.isHit(x, y)) {
                    // In fastMode, the goals button fills every goal counter to its target.
                    if (GameScreen2.fastMode) {
                        for (int n = 0; n < goals.length; n++) {
                            if (goals[n][0] != -1) {
                                resources[goals[n][0]] = goals[n][1];
                            }
                        }
                    } else {
                        goalButton.activate();
                    }
                }
                // A pickup is placed only if the tap was not used, the core is not boosting and
                // nothing changed.
                if (!tapTaken && !coreBoosting && noMove && clickBounds[0] < x && clickBounds[1] < y
                        && clickBounds[2] > x && clickBounds[3] > y) {
                    // A tap at least 8 pixels plus a third of the pickup size inside the field
                    // places the pickup there; a tap nearer the edge places it at random.
                    if (fieldBounds[0] + 8 < x - pickupSprite.boxWidth / 3 && fieldBounds[1] + 8 < y - pickupSprite.boxHeight / 3
                            && fieldBounds[2] - 8 > x + pickupSprite.boxWidth / 3
                            && fieldBounds[3] - 8 > y + pickupSprite.boxHeight / 3) {
                        if (coreHealth > 0) {
                            // Below level 4 a pickup costs core health; at level 4 it costs money,
                            // and above level 4 nothing is placed.
                            if (core.level >= 4 && (core.level != 4 || !trySpend(GameData.spawnRules[2][core.level - 1][2]))) {
                                return handled;
                            }
                            spawnPickup(x, y, false);
                            if (core.level < 4) {
                                // Health is lowered by column 1 of the core's rule row and stops
                                // at 0.
                                coreHealth -= GameData.spawnRules[2][core.level - 1][1];
                                if (coreHealth < 0) {
                                    coreHealth = 0;
                                    return handled;
                                }
                            }
                            return handled;
                        }
                        // Empty core: the core alert flashes and hint 10 opens.
                        coreFlashTimer = 8192;
                        coreFlashFrame = 0;
                        HighScoreStore.alertShown = true;
                        openNode(10, -1, -1, false);
                        return handled;
                    }
                    if (coreHealth > 0) {
                        if (core.level >= 4 && (core.level != 4 || !trySpend(GameData.spawnRules[2][core.level - 1][2]))) {
                            return handled;
                        }
                        spawnPickup(-1, -1, true);
                        if (core.level < 4) {
                            coreHealth -= GameData.spawnRules[2][core.level - 1][1];
                            if (coreHealth < 0) {
                                coreHealth = 0;
                                return handled;
                            }
                        }
                        return handled;
                    }
                    coreFlashTimer = 8192;
                    coreFlashFrame = 0;
                    HighScoreStore.alertShown = true;
                    openNode(10, -1, -1, false);
                }
                return handled;
            }
            return handled;
        }
        // Outside normal play any key stops cursor movement; key 1 closes the goals screen, or
        // goes to a panel open over it.
        scrollX = 0;
        scrollY = 0;
        scrollSpeed = 8192;
        if (goalsShown && key == 1) {
            if (goalsScreen.overlay == null) {
                applyChoice(id, 16);
                return true;
            }
            return goalsScreen.overlay.handleAction(key);
        }
        return super.handleAction(key);
    }

    private boolean updateHover(int x, int y) {
        int i = -1;
        do {
            // Finds the first turret under the cursor, then gives each building the same hover
            // test.
            i++;
        } while (i < slots.length && (slots[i] == null || !slots[i].contains(x, y)));
        if (storageNode != null) {
            storageNode.contains(x, y);
        }
        if (orderNode != null && !orderCharging) {
            orderNode.contains(x, y);
        }
        if (hubNode != null && !saleCharging) {
            hubNode.contains(x, y);
        }
        if (core != null) {
            core.contains(x, y);
        }
        return true;
    }

    public final void reset() {
        super.reset();
        // Clears the buy flag, the particle burst and cursor movement on top of the parent's
        // reset.
        buyOpen = false;
        flashing = false;
        particles.removeAllElements();
        scrollX = 0;
        scrollSpeed = 8192;
        scrollY = 0;
        scrollSpeed = 8192;
    }

    public final void update() {
        super.update();
        exit();
    }

    public final void setPaused(boolean paused) {
        // On resume the frame clock restarts now, so time spent paused is not counted.
        if (!paused && this.paused) {
            lastTick = System.currentTimeMillis();
        }
        this.paused = paused;
    }

    public final void sellStored(int[] counts) {
        for (int i = 0; i < counts.length; i++) {
            // Removes counts[i] stored products of type i, then recounts the cells.
            for (int j = 0; j < counts[i]; j++) {
                takeDeadShot(i);
            }
        }
        recountStorageCells();
    }

    public final void sellTowers(int[] counts) {
        for (int i = 0; i < counts.length; i++) {
            // Removes the first counts[i] towers of kind i and lowers their counters; enough such
            // towers must exist, or elementAt runs past the list.
            int left = counts[i];
            int j = 0;
            while (left > 0) {
                if (((Tower) towers.elementAt(j)).kind == i) {
                    towers.removeElementAt(j);
                    towerIds.removeElementAt(j);
                    towerCounts[i]--;
                    addResource(Tower.resourceTable[i][Tower.variant], -1);
                    left--;
                    continue;
                }
                j++;
            }
        }
    }

    public final void placeOrder(int[] counts, int price) {
        // The order is paid now, and the products only appear when the order timer ends.
        addMoney(-price);
        for (int i = 0; i < 2; i++) {
            orderCounts[i] = counts[i];
        }
    }

    private void deliverOrder() {
        for (int i = 0; i < orderCounts.length; i++) {
            // Ordered products are types 8 and 9, placed at random in the field in state 5 with
            // the bonus and shadow images.
            for (int n = orderCounts[i]; n > 0; n--) {
                MovingSprite shot;
                (shot = new MovingSprite(nextShotId, i + 8)).game = this;
                shot.setBounds(fieldBounds[0] + FixedMath.nextRandom() % (fieldBounds[2] - fieldBounds[0] - productSprite.boxWidth),
                        fieldBounds[1] + FixedMath.nextRandom() % (fieldBounds[3] - fieldBounds[1] - productSprite.boxHeight),
                        productSprite.boxWidth, productSprite.boxHeight);
                shot.setState(5);
                shot.frontImage = bonusImage;
                shot.backImage = shadowImage;
                shots.addElement(shot);
                shotIds.addElement(new Integer(shot.id));
                nextShotId++;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the cast is unchecked and the
        // original throwable escapes unchanged.
        throw (T) thrown;
    }
}
