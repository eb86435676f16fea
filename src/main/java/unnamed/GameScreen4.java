package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main play screen: owns every unit list, the twelve turret slots, the four buildings and the HUD.
 * It saves and loads level state as tagged records. Times and amounts use fixed point with 2048 as
 * one unit, so 4096 is two seconds.
 */
public final class GameScreen4 extends GameScreen3 implements GameData, Host {

    private int bottomImage;
    private int mapIndex;
    /**
     * One flag per primary slot 0..5; paint() draws the background patch of a slot only after a
     * turret has been placed there.
     */
    private boolean[] drawn = {false, false, false, false, false, false};
    private int[][] gridLayout;
    private static int level;
    /**
     * Each object list runs in step with an id list at the same index. Removal must take the same
     * index from both lists, or later indexOf lookups hit the wrong object.
     */
    private Vector towers;
    private Vector towerIds;
    /**
     * Set by removeObject while an update loop is running; the loop breaks so it does not read
     * past a list that just shrank.
     */
    private static boolean towerDirty = false;
    public int[] towerCounts;
    private int nextTowerId = 0;
    private Vector mines;
    private Vector mineIds;
    private static boolean mineDirty = false;
    private int nextMineId = 0;
    /**
     * 4096 is two seconds; when it runs out, idle mines are given new targets.
     */
    private int spawnTimer = 4096;
    private Vector sprites;
    private int nextSpriteId = 0;
    private Vector enemies;
    private Vector enemyIds;
    private int nextEnemyId = 0;
    private Vector pickups;
    private Vector pickupIds;
    private static boolean pickupDirty = false;
    private int nextPickupId = 0;
    private Vector shots;
    private Vector shotIds;
    private boolean shotDirty = false;
    private int nextShotId = 0;
    public static boolean usedTower = false;
    public static boolean noDamage = false;
    public static boolean hudShown = false;
    public static boolean fireRequested = false;
    public static int bonusCount;
    private Vector deadShots;
    private Vector deadShotIds;
    /**
     * Four goal rows of [resource type, required amount, done flag]. A type of -1 marks an unused
     * row, and a done flag of 1 means the goal was met once and stays met.
     */
    private static int[][] costTable = new int[4][3];
    private static int[] resources;
    /**
     * Slots 0..5 are the front turrets; slot n+6 holds the second turret stacked on slot n.
     */
    private Turret[] slots;
    public static Frames coinSprite = null;
    private LevelNode core;
    private byte coreLevel = 1;
    private Frames rangeSprite;
    private Frames mineSprite;
    private Frames hubSprite;
    private boolean coreBoosting = false;
    private int coreHealth = 100;
    private int boostLeft = 0;
    private int bonusImage;
    private int bonus;
    static Frames bulletSprite;
    private Frames fallbackSprite;
    private LevelNode mineNode;
    public byte shopLevel = 1;
    private boolean coreCharging = false;
    private boolean chargeFirst = true;
    private int coreCharge = 0;
    private int[] orderCounts;
    private int kills = 0;
    private LevelNode hubNode;
    public byte towerLevel = 1;
    protected boolean upgradeCharging = false;
    private boolean towerFirst = true;
    private int towerCharge = 0;
    private int towerReward = 0;
    private LevelNode rangeNode;
    private byte towerCount;
    public int[] waveCounts;
    public boolean[] slotUnlocked;
    private int[] waveCosts;
    private byte towerKind = 1;
    private int stepSize;
    private int barCellHeight;
    private int barCellWidth;
    /**
     * The storage bar has 24 cells; stepSize is the capacity in fixed point split into that many
     * cells.
     */
    private int divisor = 24;
    private int credits;
    private int[] mineBox;
    private int mineX;
    private int mineY;
    private int[] shotBox = null;
    private int[] coreBox = null;
    private int[] ringBox = null;
    private int[] hubBox = null;
    private Frames[] decoFrames;
    public static Frames upgradeSprite = null;
    public static Frames towerSprite = new Frames(false);
    private byte towerIdx = 1;
    private MenuItem[] buttons;
    private MenuItem panelSet;
    public MenuItem emptyItem;
    private int[] waveSizes;
    private Frames barSprite;
    private Frames costSprite;
    private Image tooltipImage;
    private int barStep;
    public int fontColor;
    private int coreFlashTimer;
    private int coreFlashFrame;
    private int mineFlashTimer;
    private int mineFlashFrame;
    private static int feeTimer;
    private static int feeFrame;
    // left, top, right, bottom of the play field
    private static int[] fieldBounds = {50, 79, 128, 178};
    /**
     * The click area is a little larger than the field on the left, top and right, so taps just
     * outside the field still count.
     */
    private static int[] clickBounds = {GameScreen4.fieldBounds[0] - 10, GameScreen4.fieldBounds[1] - 15,
            GameScreen4.fieldBounds[2] + 15, GameScreen4.fieldBounds[3]};
    private static boolean noMove = true;
    /**
     * The same field bounds in fixed point (shifted left by 11), for code that works in fixed
     * point.
     */
    public static int[] fixedFieldBounds = {GameScreen4.fieldBounds[0] << 11, GameScreen4.fieldBounds[1] << 11,
            GameScreen4.fieldBounds[2] << 11, GameScreen4.fieldBounds[3] << 11};
    private boolean cameraFlag = false;
    public static int money;
    private static int stat1;
    private static int stat2;
    private static int stat3;
    private static int stat4;
    private static int stat5;
    private static int stat6;
    private int lastStage = -1;
    private int endTier = 0;
    private int scoreTier = 0;
    private static int elapsedTime = 0;
    private Vector pendingEvents;
    private long lastTick = -1L;
    private boolean paused = false;
    private boolean battleStarted;
    private GameScreen3 mainScreen;
    private GameScreen3 shopScreen;
    private GameScreen3 buildMenu;
    private GameScreen3 hintPanel;
    private GameScreen3 panelParent;
    private GameScreen3 gridScreen;
    private MenuItem upgradeItem;
    private TileFrame upgradeFrame;
    private boolean upgradeOpen;
    private GameScreen3 infoScreen;
    private TileFrame upgradeFrame2;
    private MenuItem upgradeScreen;
    public static int achievementCount;
    private int hintIndex = -1;
    private boolean nodeSelected = false;
    private MenuItem selectedNode;
    private boolean showBuild = true;
    private boolean showingInfo = false;
    private int stall = 0;
    private boolean canPause = true;
    private TileFrame panelFrame;
    private MenuItem panelItem;
    private Button btnPrev;
    private Button btnNext;
    private Button btnExit;
    private TileFrame shopFrame;
    private MenuItem shopItem;
    private Button shopButton;
    private int iconA;
    private int iconB;
    private int iconC;
    private int iconD;
    private int iconE;
    private int iconF;
    private int iconG;
    private Vector particles;
    private boolean flashing = false;
    private int loadPhase = -1;
    private static int paintOffset = 0;
    private static int lastX = 0;
    private static int lastY = 0;
    private static boolean hasLast = false;
    private int cursorX = 0;
    private int cursorY = 0;
    private int scrollX = 0;
    private int scrollY = 0;
    private int hoverFlag = 0;
    /**
     * 8192 is 4.0, so each update moves the cursor 1 + 4 = 5 pixels.
     */
    private int scrollSpeed = 8192;

    public GameScreen4(Host host) {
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
        slots = new Turret[12];
        particles = new Vector();
        decoFrames = new Frames[5];
        towerCounts = new int[2];
        pendingEvents = new Vector();
        buttons = new MenuItem[4];
        slotUnlocked = new boolean[2];
        resources = new int[30];
        emptyItem = new MenuItem(-1, -1, (byte) 0, 0);
        // The selectors of the buildings and workshops are copies of this: the upgrade button,
        // shown while the next level is allowed and enabled while it is affordable.
        emptyItem.setFrames(GameScreen2.ARROW_IMAGE, GameScreen2.BUTTON_STATES, (byte) 4, 12, 48);
        waveSizes = new int[11];
        waveCounts = new int[11];
        waveCosts = new int[11];
        orderCounts = new int[2];
    }

    /**
     * Adds to a resource counter. Returns without a change when that resource belongs to a goal
     * that is already done, so a finished goal never counts down again.
     */
    public static void addResource(int resType, int amount) {
        int i = -1;
        while (++i < 4) {
            if (costTable[i][0] == resType && costTable[i][2] == 1) {
                return;
            }
        }
        resources[resType] += amount;
    }

    /**
     * Shows or hides the build menu. It is never shown while the result screen is open, and
     * showing it clears the other panel flags so only one overlay counts as open.
     */
    public final void setMenuVisible(boolean visible) {
        if (visible) {
            if (showingInfo) {
                return;
            }
            if (showBuild) {
                showBuild = false;
            }
            if (nodeSelected) {
                nodeSelected = false;
            }
            if (upgradeOpen) {
                upgradeOpen = false;
            }
            buildMenu.unfocus();
            enter(buildMenu);
            return;
        }
        exit();
        if (!canPause) {
            canPause = true;
        }
    }

    /**
     * Builds the four-item menu once; later calls keep the first menu.
     */
    public final void showBuildMenu(TileFrame frame, MenuItem item) {
        if (buildMenu == null) {
            buildMenu = new GameScreen3(13, listener);
            buildMenu.setEnabled(true);
            buildMenu.setBounds(0, 3, 176, 202);
            buildMenu.add(frame);
            // Centres four items with 6 px gaps in the 202 px height. With items 40 px high: (202
            // - (3*46 + 40)) / 2 = 12.
            int y = (202 - ((item.frameCount + 6) * 3 + item.frameCount)) / 2;
            int[] ids = {18, 19, 20, 22};
            int i = -1;
            while (++i < ids.length) {
                MenuItem child;
                (child = new MenuItem(item, i, ids[i], item.itemType)).setPosition(7, y);
                buildMenu.add(child);
                y += child.frameCount + 6;
            }
        }
    }

    public final void setOverlay(GameScreen3 overlay) {
        this.panelParent = overlay;
    }

    public final void setConfirmVisible(boolean visible) {
        if (visible) {
            panelParent.focus(3);
            buildMenu.enter(panelParent);
            return;
        }
        buildMenu.exit();
    }

    public final void setRowOffset(int offset) {
        bonus = offset;
    }

    /**
     * Starts the two-phase timer of the hub. The reward is added to money only when the second
     * phase ends.
     */
    public final void startTowerCharge(int reward) {
        towerReward = reward;
        upgradeCharging = true;
        towerFirst = true;
        towerCharge = 0;
    }

    public final void startCoreCharge() {
        coreCharging = true;
        chargeFirst = true;
        coreCharge = 0;
    }

    /**
     * Draws the goal particles. When none is left alive after the level is won, the game pauses
     * and the result screen opens.
     */
    private void paintParticles(Graphics g) {
        if (!flashing) {
            return;
        }
        Image image = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(4, 3211264));
        boolean done = true;
        int i = -1;
        // Assumes the list holds the 32 particles that updateParticles adds.
        while (++i < 32) {
            Particle p;
            if ((p = (Particle) particles.elementAt(i)).ttl > 0) {
                done = false;
                g.drawImage(image, p.x >> 11, p.y >> 11, 3);
            }
        }
        if (done) {
            flashing = false;
            particles.removeAllElements();
            if (battleStarted) {
                setPaused(true);
                showingInfo = true;
                enter(shopScreen);
            }
        }
    }

    // Checks the level goals; a freshly completed goal starts the particle burst.
    private boolean updateParticles() {
        // Returns true only when every used goal row is met or already done.
        boolean result = true;
        int i = -1;
        while (++i < 4) {
            if (costTable[i][0] != -1) {
                // A goal that is not done and still below its amount keeps the level going.
                if (costTable[i][1] > resources[costTable[i][0]] && costTable[i][2] == 0) {
                    result = false;
                    continue;
                }
                // The first time a goal is met it is marked done and sets off a burst of 32
                // particles from the goal icon.
                if (costTable[i][2] == 0) {
                    costTable[i][2] = 1;
                    flashing = true;
                    particles.removeAllElements();
                    int angle = 4096;
                    int j = -1;
                    while (++j < 32) {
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

    public final void setWaveCounts(int[][] counts) {
        int i = -1;
        while (++i < waveSizes.length) {
            waveSizes[i] = counts[i][0];
        }
    }

    /**
     * Writes the level state as a header followed by records. Each record starts with a short
     * holding the tag in the high byte and the count in the low byte, so a count must stay below
     * 256. Positions are packed as (centre y << 16) | (centre x & 0xffff). All errors are
     * swallowed, so a failed write returns whatever bytes were written by then.
     */
    public final byte[] saveState() {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bs);
        try {
            // A saved stream starts with level and time, 5 bytes that loadState reads only when a
            // save is given.
            os.writeByte(level);
            os.writeInt(elapsedTime);
            os.writeInt(money);
            os.writeInt(stat1);
            os.writeInt(stat2);
            os.writeInt(stat3);
            os.writeInt(stat4);
            os.writeInt(stat5);
            os.writeInt(stat6);
            // Dead towers are removed first so the count in the header matches the records
            // written.
            int i = 0;
            while (i < towers.size()) {
                Tower t = (Tower) towers.elementAt(i);
                Widget w = t;
                if (t.bounded) {
                    removeObject(1, t.kind, w.id);
                    continue;
                }
                i++;
            }
            int size = towers.size();
            os.writeShort(0x100 | size);
            int j = -1;
            while (++j < size) {
                Tower t;
                if ((t = (Tower) towers.elementAt(j)).spawning) {
                    // Captured towers are added back as resources while saving.
                    addResource(Tower.resourceTable[t.kind][Tower.variant], 1);
                }
                os.writeByte(t.kind);
                int cx = ((Sprite) t).x + ((Widget) t).width / 2;
                os.writeInt(t.y + t.height / 2 << 16 | cx & 0xffff);
            }
            os.writeShort(0x200 | costTable.length);
            int k = -1;
            while (++k < costTable.length) {
                os.writeByte(costTable[k][0]);
                os.writeInt(costTable[k][1]);
                // The done flag, and a spare short that keeps each goal record at 11 bytes
                // (1 + 4 + 4 + 2), the size the reader counts.
                os.writeInt(costTable[k][2]);
                os.writeShort(65535);
            }
            os.writeShort(0x700);
            os.writeInt(elapsedTime);
            os.writeByte(coreLevel);
            os.writeBoolean(coreBoosting);
            os.writeInt(boostLeft);
            os.writeShort(coreHealth);
            os.writeByte(towerKind);
            os.writeShort(credits);
            os.writeByte(towerLevel);
            os.writeBoolean(upgradeCharging);
            os.writeBoolean(towerFirst);
            os.writeInt(towerCharge);
            os.writeInt(towerReward);
            os.writeByte(shopLevel);
            os.writeBoolean(coreCharging);
            os.writeBoolean(chargeFirst);
            os.writeInt(coreCharge);
            int m = -1;
            while (++m < orderCounts.length) {
                os.writeShort(orderCounts[m]);
            }
            int size1 = pickups.size();
            os.writeShort(0xa00 | size1);
            int n = -1;
            while (++n < size1) {
                Enemy e;
                int cx = (e = (Enemy) pickups.elementAt(n)).cellX + e.width / 2;
                os.writeInt(e.cellY + e.height / 2 << 16 | cx);
            }
            // Shots in flight (states 1 and 3) are delivered right away and state 4 shots dropped,
            // so no shot is saved halfway through a move. The index only advances when nothing was
            // removed.
            int p = 0;
            while (p < shots.size()) {
                MovingSprite s;
                switch ((s = (MovingSprite) shots.elementAt(p)).state) {
                    case 1:
                    case 3:
                        storeShot(s.id, s.targetIndex);
                        continue;
                    case 4:
                        removeObject(0, -1, s.id);
                        continue;
                    default:
                        p++;
                        continue;
                }
            }
            os.writeShort(0x800 | shots.size());
            int r = -1;
            while (++r < shots.size()) {
                MovingSprite s = (MovingSprite) shots.elementAt(r);
                os.writeByte(s.kind);
                int cx = s.posX + s.width / 2;
                os.writeInt(s.posY + s.height / 2 << 16 | cx & 0xffff);
                os.writeByte(s.state);
            }
            os.writeShort(0x900);
            os.writeShort(deadShots.size());
            int u = -1;
            while (++u < deadShots.size()) {
                os.writeByte(((MovingSprite) deadShots.elementAt(u)).kind);
            }
            os.writeShort(0x300 | pendingEvents.size());
            int e2 = -1;
            while (++e2 < pendingEvents.size()) {
                long longValue = ((Long) pendingEvents.elementAt(e2)).longValue();
                // Events are stored in memory as (kind + 4) << 32 | time << 11. Here they are
                // saved as kind and whole seconds; the reader reverses this.
                os.writeByte((byte) (int) (longValue >> 32) - 4);
                os.writeShort((short) (int) (longValue >> 11));
            }
            os.writeShort(enemies.size());
            int e3 = -1;
            while (++e3 < enemies.size()) {
                ChargedSprite c = (ChargedSprite) enemies.elementAt(e3);
                os.writeByte(c.kind);
                os.writeBoolean(c.launched);
                int cx = ((Sprite) c).x + c.width / 2;
                os.writeInt(c.y + c.height / 2 << 16 | cx & 0xffff);
            }
            // Dead mines are removed first; after the loop g2 equals mines.size(), which is the
            // count written.
            int g2 = 0;
            while (g2 < mines.size()) {
                if (((ChaserSprite) mines.elementAt(g2)).bounded) {
                    removeObject(1, 3, ((ChaserSprite) mines.elementAt(g2)).id);
                    continue;
                }
                g2++;
            }
            os.writeShort(0xb00 | g2);
            int h2 = -1;
            while (++h2 < mines.size()) {
                ChaserSprite mine = (ChaserSprite) mines.elementAt(h2);
                os.writeByte(mine.kind);
                int cx = mine.x + mine.width / 2;
                os.writeInt(mine.y + mine.height / 2 << 16 | cx & 0xffff);
            }
            os.writeShort(0xc00 | sprites.size());
            int h3 = -1;
            while (++h3 < sprites.size()) {
                DragCursor pu = (DragCursor) sprites.elementAt(h3);
                os.writeByte(pu.kind);
                int cx = pu.x + pu.width / 2;
                os.writeInt(pu.y + pu.height / 2 << 16 | cx & 0xffff);
            }
            int cnt = 0;
            int h4 = -1;
            while (++h4 < slots.length) {
                if (slots[h4] != null) {
                    cnt++;
                }
            }
            os.writeShort(0x400 | cnt);
            int h5 = -1;
            while (++h5 < slots.length) {
                if (slots[h5] != null) {
                    os.writeByte(slots[h5].kind);
                    os.writeByte(((LevelNode) slots[h5]).stageIndex);
                    os.writeByte(slots[h5].level);
                    os.writeByte(slots[h5].phase);
                    os.writeBoolean(slots[h5].autoMode);
                    os.writeInt(slots[h5].progress);
                }
            }
            int cnt2 = 0;
            int h6 = -1;
            while (++h6 < slotUnlocked.length) {
                if (slotUnlocked[h6]) {
                    cnt2++;
                }
            }
            os.writeShort(0x500 | cnt2);
            int h7 = -1;
            while (++h7 < slotUnlocked.length) {
                if (slotUnlocked[h7]) {
                    // Unlocked slots are written as index + 16; the reader subtracts 16.
                    os.writeByte(h7 + 8 + 8);
                }
            }
            os.writeShort(0x600 | resources.length);
            int h8 = -1;
            while (++h8 < resources.length) {
                os.writeShort(resources[h8]);
            }
        } catch (Exception e) {}
        return bs.toByteArray();
    }

    // Loads the level step by step; returns true once all phases are done.
    public final boolean loadState(int newLevel, byte[] saved) {
        try {
            switch (loadPhase) {
                case -1:
                    level = newLevel;
                    loadPhase++;
                    ensureBitmap();
                    break;
                case 0: {
                    // Phase 0 resets all state of the level, then reads the level data or a save.
                    // When both are missing it throws, and the exception leaves through
                    // sneakyThrow.
                    Turret.nextSerial = 0;
                    // A saved patch must not count as a repeated tap on the last tapped spot
                    // (spawnPickup would move it to a random place).
                    hasLast = false;
                    stall = 4096;
                    nodeSelected = false;
                    hintIndex = -1;
                    usedTower = false;
                    bonusCount = 0;
                    elapsedTime = 0;
                    endTier = 0;
                    scoreTier = 0;
                    lastStage = 2;
                    int i1 = -1;
                    while (++i1 < 4) {
                        costTable[i1][0] = -1;
                        costTable[i1][1] = 0;
                        costTable[i1][2] = 0;
                    }
                    battleStarted = false;
                    showingInfo = false;
                    showBuild = false;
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
                    int i2 = -1;
                    while (++i2 < 2) {
                        slotUnlocked[i2] = false;
                    }
                    int i3 = -1;
                    while (++i3 < slots.length) {
                        slots[i3] = null;
                    }
                    int i4 = -1;
                    while (++i4 < drawn.length) {
                        drawn[i4] = false;
                    }
                    int i5 = -1;
                    while (++i5 < resources.length) {
                        resources[i5] = 0;
                    }
                    int i6 = -1;
                    while (++i6 < towerCounts.length) {
                        towerCounts[i6] = 0;
                    }
                    towerCount = 0;
                    int i7 = -1;
                    while (++i7 < waveCounts.length) {
                        waveCounts[i7] = 0;
                        waveCosts[i7] = 0;
                    }
                    if (pendingEvents != null) {
                        pendingEvents.removeAllElements();
                    }
                    mineNode = null;
                    rangeNode = null;
                    hubNode = null;
                    core = null;
                    towerReward = 0;
                    upgradeCharging = false;
                    coreCharging = false;
                    coreBoosting = false;
                    coreHealth = 100;
                    coreLevel = 1;
                    towerKind = 1;
                    // Storage starts full: credits equal the capacity of the first storage level.
                    credits = GameData.spawnRules[3][towerKind - 1][1];
                    stepSize = (GameData.spawnRules[3][towerKind - 1][1] << 11) / divisor;
                    towerLevel = 1;
                    shopLevel = 1;
                    byte[] state = null;
                    boolean hasSaved = saved != null;
                    try {
                        ResourceCache.setPrefix(GameData.sceneNames[7]);
                        state = hasSaved ? saved : (byte[]) ResourceCache.readResource(newLevel);
                    } catch (Exception e) {}
                    // Neither a save nor level data could be read.
                    if (state == null) {
                        throw new IOException();
                    }
                    if (state != null) {
                        DataInputStream is;
                        // The length is counted down by hand as records are read, so that a stream
                        // without the end record stops when its bytes run out.
                        int length = (is = new DataInputStream(new ByteArrayInputStream(state))).available();
                        try {
                            if (hasSaved) {
                                level = is.readByte();
                                elapsedTime = is.readInt();
                                length -= 5;
                            }
                            money = is.readInt();
                            stat1 = is.readInt();
                            stat2 = is.readInt();
                            if (!hasSaved) {
                                // Fresh levels raise both time limits by a quarter, e.g. 120 s
                                // becomes 150 s. A save already holds the raised values.
                                stat1 += stat1 / 4;
                                stat2 += stat2 / 4;
                            }
                            stat3 = is.readInt();
                            stat4 = is.readInt();
                            stat5 = is.readInt();
                            stat6 = is.readInt();
                            length -= 28;
                            boolean more = true;
                            while (more && length > 0) {
                                short cmd = is.readShort();
                                length -= 2;
                                // The tag is in the high byte and the count in the low byte, as
                                // written by saveState.
                                switch (cmd & 0xff00) {
                                    case 256:
                                    case 2816:
                                    case 3072: {
                                        int n = -1;
                                        while (++n < (cmd & 0xff)) {
                                            byte kind = is.readByte();
                                            length--;
                                            if (hasSaved) {
                                                int pos = is.readInt();
                                                // Saved positions are centres; spawnUnit turns them
                                                // back into top-left corners.
                                                spawnUnit(kind, pos & 0xffff, pos >> 16, true);
                                                length--;
                                                continue;
                                            }
                                            spawnUnit(kind, -1, -1, false);
                                        }
                                        continue;
                                    }
                                    case 512: {
                                        int n = -1;
                                        while (++n < (cmd & 0xff)) {
                                            byte resType = is.readByte();
                                            int goal = is.readInt();
                                            costTable[n][2] = is.readInt();
                                            is.readShort();
                                            costTable[n][0] = resType;
                                            costTable[n][1] = goal;
                                        }
                                        length -= (cmd & 0xff) * 11;
                                        continue;
                                    }
                                    case 768: {
                                        int n = -1;
                                        while (++n < (cmd & 0xff)) {
                                            long kind = is.readByte() + 4;
                                            short time = is.readShort();
                                            // The event time is kept in fixed point so it can be
                                            // compared directly with elapsedTime.
                                            pendingEvents.addElement(new Long(kind << 32 | time << 11));
                                        }
                                        length -= (cmd & 0xff) * 3;
                                        if (hasSaved) {
                                            short count = is.readShort();
                                            int j = -1;
                                            while (++j < count) {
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
                                        int n = -1;
                                        while (++n < (cmd & 0xff)) {
                                            byte kind = is.readByte();
                                            byte slot = is.readByte();
                                            byte slotLevel = is.readByte();
                                            // A slot that is already taken gets the new turret as
                                            // its second turret, at slot + 6.
                                            int occupied = slots[slot] == null ? 0 : 1;
                                            int variant = occupied;
                                            boolean moved = false;
                                            if (slots[slot + variant * 6] == null) {
                                                // A higher-level turret arriving over a level-0 one
                                                // moves the old turret up to slot + 6 and takes the
                                                // front position itself.
                                                if (variant == 1 && slotLevel != 0 && slots[slot] != null
                                                        && slots[slot].level == 0) {
                                                    slots[slot + 6] = slots[slot];
                                                    slots[slot + 6].setVariant(1);
                                                    slots[slot + 6].id = slot + 6;
                                                    variant = 0;
                                                    moved = true;
                                                }
                                                slots[slot + variant * 6] = new Turret(slot + variant * 6, kind,
                                                        FixedMath.nextRandom() % 100, slotLevel);
                                                slots[slot + variant * 6].setSelector(new MenuItem(emptyItem, -1, -1, (byte) 0));
                                                slots[slot + variant * 6].setVariant(variant);
                                            }
                                            slots[slot + variant * 6].setWorking(false);
                                            if (variant == 1) {
                                                slots[slot + variant * 6].link(slots[slot]);
                                                slots[slot].link(slots[slot + variant * 6]);
                                            }
                                            if (moved) {
                                                slots[slot + 6].link(slots[slot]);
                                                slots[slot].link(slots[slot + 6]);
                                                slots[slot + 6].loadStage(slot);
                                            }
                                            if (slotLevel > 0) {
                                                ensureBitmap();
                                                slots[slot + variant * 6].setBounds(-1, -1, bulletSprite.width2,
                                                        bulletSprite.height2);
                                                Turret turret = slots[slot + variant * 6];
                                                Frames body = new Frames(bulletSprite, -1);
                                                new Frames(upgradeSprite, -1);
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
                                                new Frames(upgradeSprite, -1);
                                                turret.setSprite(body);
                                            }
                                            slots[slot + variant * 6].loadStage(slot);
                                            ((LevelNode) slots[slot + variant * 6]).sprite.mode = slot > 2 ? 2 : 0;
                                            slots[slot + variant * 6].listener2 = this;
                                            drawn[slot] = true;
                                            slots[slot + variant * 6].setWorking(true);
                                            if (hasSaved) {
                                                byte phase = is.readByte();
                                                boolean auto = is.readBoolean();
                                                int progress = is.readInt();
                                                // The saved state is applied at slot + occupied*6,
                                                // the position chosen before any move.
                                                slots[slot + occupied * 6].restore(phase, auto, progress);
                                                length -= 6;
                                            }
                                            length -= 3;
                                        }
                                        continue;
                                    }
                                    case 1280: {
                                        int n = -1;
                                        while (++n < (cmd & 0xff)) {
                                            byte unlocked = is.readByte();
                                            // Reverses the +16 offset used in saveState.
                                            slotUnlocked[unlocked - 16] = true;
                                        }
                                        length -= cmd & 0xff;
                                        continue;
                                    }
                                    case 1536: {
                                        int n = -1;
                                        while (++n < (cmd & 0xff)) {
                                            short amount = is.readShort();
                                            resources[n] = amount;
                                        }
                                        // The resources record is always written last, so reading
                                        // stops here.
                                        more = false;
                                        continue;
                                    }
                                    case 1792: {
                                        elapsedTime = is.readInt();
                                        coreLevel = is.readByte();
                                        coreBoosting = is.readBoolean();
                                        boostLeft = is.readInt();
                                        coreHealth = is.readShort();
                                        towerKind = is.readByte();
                                        credits = is.readShort();
                                        // stepSize follows the loaded storage level; the bar cells
                                        // must match the capacity that was read.
                                        stepSize = (GameData.spawnRules[3][towerKind - 1][1] << 11) / divisor;
                                        towerLevel = is.readByte();
                                        upgradeCharging = is.readBoolean();
                                        towerFirst = is.readBoolean();
                                        towerCharge = is.readInt();
                                        towerReward = is.readInt();
                                        shopLevel = is.readByte();
                                        coreCharging = is.readBoolean();
                                        chargeFirst = is.readBoolean();
                                        coreCharge = is.readInt();
                                        int n = -1;
                                        while (++n < orderCounts.length) {
                                            orderCounts[n] = is.readShort();
                                        }
                                        length -= 33 + (orderCounts.length << 1);
                                        continue;
                                    }
                                    case 2048: {
                                        int n = -1;
                                        while (++n < (cmd & 0xff)) {
                                            byte type = is.readByte();
                                            int pos = is.readInt();
                                            // Saved positions are centres; spawnShot takes the top-left corner.
                                            spawnShot(type, (pos & 0xffff) - upgradeSprite.width2 / 2, (pos >> 16) - upgradeSprite.height2 / 2, is.readByte());
                                        }
                                        length -= (cmd & 0xff) * 6;
                                        continue;
                                    }
                                    case 2304: {
                                        short count = is.readShort();
                                        int n = -1;
                                        while (++n < count) {
                                            // Stored products come back as new shots that go
                                            // straight into storage.
                                            storeShot(spawnShot(is.readByte(), 0, 0, 0), -1);
                                        }
                                        length -= count + 2;
                                        recalcWaveProgress();
                                        continue;
                                    }
                                    case 2560: {
                                        int n = -1;
                                        while (++n < (cmd & 0xff)) {
                                            int pos = is.readInt();
                                            spawnPickup(pos & 0xffff, pos >> 16, false);
                                        }
                                        length -= (cmd & 0xff) << 2;
                                        continue;
                                    }
                                    default:
                                        continue;
                                }
                            }
                        } catch (IOException ex) {} finally {
                            is.close();
                        }
                    }
                    // On a fresh level resource 0 mirrors money, which goal 0 counts.
                    if (!hasSaved) {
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
                    towerSprite = null;
                    // waveSizes[10] picks the creep sprite set, counting from 1.
                    towerIdx = (byte) waveSizes[10];
                    towerSprite = new Frames(false);
                    try {
                        ResourceCache.setPrefix(GameData.sceneNames[4]);
                        towerSprite.setFrames(67108864 + GameData.stageRanges[towerIdx - 1][0],
                                ResourceCache.decodeFrames(ResourceCache.readResource(GameData.stageRanges[towerIdx - 1][1])));
                    } catch (Exception e) {}
                    loadPhase++;
                    break;
                case 4:
                    if (core == null) {
                        core = new LevelNode(-1, 2, coreLevel);
                        core.attachLevel(new Frames(bulletSprite, -1));
                        Frames coreFrames = core.sprite;
                        coreFrames.loop = false;
                        core.sprite.setFrame(6 + coreLevel - 1);
                        if (coreBox == null) {
                            coreBox = new int[]{GameData.hitBoxes[8][0],
                                    GameData.hitBoxes[8][1] - bulletSprite.height2, bulletSprite.width2,
                                    bulletSprite.height2};
                        }
                        core.sprite.frameTime = 0L;
                        core.setSelector(new MenuItem(emptyItem, -1, -1, (byte) 0));
                        core.listener2 = this;
                        core.loadStage(8);
                    }
                    if (coinSprite == null) {
                        coinSprite = new Frames(false);
                        ResourceCache.setPrefix(GameData.sceneNames[4]);
                        try {
                            coinSprite.setFrames(69468160, ResourceCache.decodeFrames(ResourceCache.readResource(2424832)));
                        } catch (Exception e) {}
                        coinSprite.frameTime = 20;
                    }
                    coreFlashTimer = 0;
                    coreFlashFrame = 0;
                    mineFlashTimer = 0;
                    mineFlashFrame = 0;
                    feeTimer = 0;
                    feeFrame = 0;
                    loadPhase++;
                    break;
                case 5:
                    if (rangeNode == null) {
                        rangeNode = new LevelNode(16, 3, towerKind);
                        if (mineSprite != null) {
                            mineSprite = null;
                        }
                        mineSprite = new Frames(false);
                        try {
                            ResourceCache.setPrefix(GameData.sceneNames[4]);
                            mineSprite.setFrames(68747264, ResourceCache.decodeFrames(ResourceCache.readResource(1703936)));
                        } catch (Exception e) {}
                        if (mineBox == null) {
                            mineBox = new int[]{GameData.hitBoxes[7][0],
                                    GameData.hitBoxes[7][1] - mineSprite.height2, mineSprite.width2,
                                    mineSprite.height2};
                        }
                        mineX = GameData.hitBoxes[7][0] + mineSprite.width2 / 2;
                        mineY = GameData.hitBoxes[7][1] - mineSprite.height2 / 2;
                        rangeNode.setSelector(new MenuItem(emptyItem, -1, -1, (byte) 0));
                        rangeNode.attachLevel(new Frames(mineSprite, -1));
                        rangeNode.sprite.setFrame(towerKind - 1);
                        rangeNode.listener2 = this;
                        rangeNode.loadStage(7);
                        if (shotBox == null) {
                            shotBox = new int[]{mineBox[0] - 4, mineBox[0] + mineBox[2] + 4, mineBox[1]};
                        }
                    }
                    loadPhase++;
                    break;
                case 6:
                    if (mineNode == null) {
                        mineNode = new LevelNode(18, 1, shopLevel);
                        ResourceCache.setPrefix(GameData.sceneNames[4]);
                        if (rangeSprite != null) {
                            rangeSprite = null;
                        }
                        try {
                            rangeSprite = new Frames(false);
                            rangeSprite.setFrames(67108864, ResourceCache.decodeFrames(ResourceCache.readResource(65536)));
                            if (ringBox == null) {
                                ringBox = new int[]{GameData.hitBoxes[9][0] - rangeSprite.width2 / 2,
                                        GameData.hitBoxes[9][1] - rangeSprite.height2 / 2, rangeSprite.width2,
                                        rangeSprite.height2};
                            }
                            mineNode.attachLevel(new Frames(rangeSprite, -1));
                            mineNode.sprite.setFrame(shopLevel - 1);
                        } catch (Exception e) {}
                        mineNode.listener2 = this;
                        mineNode.setSelector(new MenuItem(emptyItem, -1, -1, (byte) 0));
                        mineNode.loadStage(9);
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
                                hubBox = new int[]{GameData.hitBoxes[6][0] - hubSprite.width2 / 2,
                                        GameData.hitBoxes[6][1] - hubSprite.height2 / 2, hubSprite.width2,
                                        hubSprite.height2};
                            }
                            hubNode.attachLevel(new Frames(hubSprite, -1));
                            hubNode.sprite.setFrame(towerLevel - 1);
                        } catch (Exception e) {}
                        hubNode.setSelector(new MenuItem(emptyItem, -1, -1, (byte) 0));
                        hubNode.listener2 = this;
                        hubNode.loadStage(6);
                    }
                    loadPhase++;
                    break;
                case 7:
                    if (mainScreen == null) {
                        mainScreen = new GameScreen3(6, this);
                        mainScreen.setEnabled(true);
                        mainScreen.setBounds(0, 0, 176, 208);
                        mainScreen.selected = true;
                        mainScreen.add(panelFrame);
                        mainScreen.add(btnPrev);
                        mainScreen.add(btnNext);
                        mainScreen.add(btnExit);
                        mainScreen.add(panelItem);
                    }
                    if (shopScreen == null) {
                        shopScreen = new GameScreen3(7, this);
                        shopScreen.setBounds(0, 0, 176, 208);
                        shopScreen.setEnabled(true);
                        shopScreen.selected = true;
                        shopScreen.add(shopFrame);
                        shopScreen.add(shopButton);
                        shopScreen.add(shopItem);
                    }
                    if (selectedNode == null) {
                        selectedNode = new MenuItem(17, -1, (byte) 0, 0);
                        selectedNode.setBounds(33, 0, 143, 26);
                        selectedNode.listener = this;
                        ((Widget) selectedNode).parent = this;
                    }
                    if (panelSet == null) {
                        panelSet = new MenuItem(-1, -1, (byte) 0, 0);
                        panelSet.setBounds(0, 0, 30, 26);
                        panelSet.listener = this;
                        ((Widget) panelSet).parent = this;
                    }
                    if (gridScreen == null) {
                        gridScreen = new GameScreen3(30, this);
                        gridScreen.setEnabled(true);
                        gridScreen.setBounds(0, 0, 176, 208);
                        gridScreen.selected = true;
                        gridScreen.add(upgradeFrame);
                        int yy = 26;
                        int index = 0;
                        int i3 = -1;
                        while (++i3 < 4) {
                            buttons[index] = new MenuItem(upgradeItem, i3 + 256, -1, (byte) 1);
                            buttons[index].setPosition(122, yy + (28 - buttons[index].frameCount) / 2);
                            gridScreen.add(buttons[index++]);
                            // Rows are 30 px apart; each button is centred in its 28 px row.
                            yy += 30;
                        }
                    }
                    if (infoScreen == null) {
                        infoScreen = new GameScreen3(31, this);
                        infoScreen.setBounds(29, 52, 117, 104);
                        infoScreen.setEnabled(true);
                        infoScreen.add(upgradeFrame2);
                        infoScreen.add(upgradeScreen);
                    }
                    ResourceCache.setPrefix(GameData.sceneNames[4]);
                    try {
                        iconA = 69206016;
                        iconB = 69271552;
                        iconC = 68681728;
                        iconD = 69337088;
                        iconE = 67567616;
                        iconF = 68616192;
                        iconG = 69140480;
                    } catch (Exception e) {}
                    setPaused(true);
                    showBuild = true;
                    canPause = false;
                    enter(mainScreen);
                    loadPhase++;
                    // Cursor starts at the screen centre (176 x 208).
                    cursorX = 88;
                    cursorY = 104;
                    hasLast = false;
                    // Remembers how many achievements were unlocked when the level started.
                    achievementCount = Effects.unlockQueue.size();
                    break;
                default:
                    loadPhase = -1;
                    break;
            }
            if (loadPhase == -1) {
                return true;
            }
            return false;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Commands 256..259 buy the unit kind (command - 256), then refresh which buttons can be
     * afforded and close the panel.
     */
    public final void applyChoice(int source, int command) {
        int code = command;
        switch (command) {
            case 16:
                setPaused(false);
                showBuild = false;
                exit();
                canPause = true;
                return;
            case 17:
                canPause = false;
                setPaused(true);
                enter(mainScreen);
                showBuild = true;
                return;
            case 20:
                showingInfo = true;
                setPaused(true);
                listener.applyChoice(id, command);
                return;
            case 32:
                setPaused(false);
                exit();
                nodeSelected = false;
                // Follows a chain of hints; a next index of -1 ends the chain.
                if (GameData.spawnTable[hintIndex][1] != -1) {
                    hintIndex = GameData.spawnTable[hintIndex][1];
                    openNode(hintIndex, -1, -1, GameData.spawnTable[hintIndex][4] == 1);
                    return;
                }
                break;
            case 33:
                canPause = true;
                setPaused(false);
                upgradeOpen = false;
                exit();
                return;
            case 256:
            case 257:
            case 258:
            case 259:
                spawnUnit(code - 256, -1, -1, false);
                trySpend(GameData.scoreSteps[code - 256]);
                refreshSlots();
                canPause = true;
                setPaused(false);
                upgradeOpen = false;
                exit();
                break;
            default:
                break;
        }
    }

    public final void setSideMenu(GameScreen3 panel) {
        this.hintPanel = panel;
    }

    /**
     * Shows hint `index` once per game. A hint with no text still counts as shown. The panel
     * (84x100) is put in the screen quarter away from the point, and corner tells the frame which
     * corner points at it.
     */
    public final void openNode(int index, int x, int y, boolean keepPosition) {
        if (HighScoreStore.unlockFlags[index]) {
            return;
        }
        HighScoreStore.unlockFlags[index] = true;
        this.hintIndex = index;
        if (GameData.spawnTable[index][0] == -1) {
            return;
        }
        if (!keepPosition) {
            if (x == -1) {
                x = GameData.spawnTable[hintIndex][2];
            }
            if (y == -1) {
                y = GameData.spawnTable[hintIndex][3];
            }
            int right;
            // 88 and 104 are half the 176x208 screen.
            if ((right = x < 88 ? 0 : 1) == 0) {
                x += 4;
            } else {
                // Moves the panel 88 px to the left so it ends 4 px before the point (84 wide plus
                // 4).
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
        ((Button) hintPanel.getChild(1)).resourceId = GameData.spawnTable[index][0];
        enter(hintPanel);
        setPaused(true);
        nodeSelected = true;
    }

    public static int getLevel() {
        return level;
    }

    /**
     * Enables the buy buttons that money can cover and selects the first one; child 0 of the grid
     * screen is the frame, so buttons start at 1.
     */
    private void refreshSlots() {
        int first = -1;
        gridScreen.unfocus();
        int i = -1;
        while (++i < buttons.length) {
            boolean affordable = GameData.hitZones[buttons[i].id - 256][2] <= money;
            buttons[i].setEnabled(affordable);
            if (affordable && first == -1) {
                first = i;
            }
        }
        if (first != -1) {
            gridScreen.focus(first + 1);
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
        this.shopFrame = frame;
        this.shopItem = item;
        this.shopButton = button;
    }

    public final void setMiniPanels(TileFrame frame, MenuItem item) {
        this.upgradeFrame = frame;
        this.upgradeItem = item;
    }

    public final void setCoreWidgets(TileFrame frame, MenuItem item) {
        this.upgradeFrame2 = frame;
        this.upgradeScreen = item;
    }

    public final void setGrid(int image, int[][] layout) {
        this.mapIndex = image;
        gridLayout = layout;
    }

    public final void setBottomImage(int image) {
        this.bottomImage = image;
    }

    public final void setHud(Frames bar, Image tooltip, Frames cost) {
        this.tooltipImage = tooltip;
        this.barSprite = bar;
        this.costSprite = cost;
        barStep = 24 - this.barSprite.width2;
        // The cost sprite sits 1 px from the right edge, a quarter of the font height from the
        // top.
        cost.setPosition(176 - cost.width2 - 1, BitmapFont.getInstance(-1).getHeight(1) / 4);
    }

    private static void addScore(int points) {
        money += points;
        resources[0] = money;
    }

    /**
     * Advances one frame. delta is in ms and is turned to fixed seconds with (delta << 11) / 1000.
     * Particles and the end-screen countdown still run while paused; the rest does not.
     */
    public final void update(long now) {
        if (!noMove) {
            noMove = true;
        }
        if (this.lastTick == -1L) {
            this.lastTick = now;
        }
        long delta = now - this.lastTick;
        this.lastTick = now;
        if (battleStarted && showingInfo) {
            // On the result screen the remaining money is counted off into bonus, one unit each
            // time the stall timer runs out.
            if (stall <= 0 && money > 0) {
                stall = 0;
                money--;
                bonusCount++;
            } else {
                stall = (int) (stall - (delta << 11) / 1000L);
            }
        }
        if (flashing) {
            int i = -1;
            while (++i < 32) {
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
        if (paused) {
            return;
        }
        hoverFlag = 0;
        if (!battleStarted) {
            // elapsedTime >> 11 is whole seconds. Level 1 shows hint 11 after 3 s.
            if ((elapsedTime = (int) (elapsedTime + (delta << 11) / 1000L)) >> 11 > 3 && level == 1) {
                openNode(11, -1, -1, false);
            }
            // Going past time limit stat1 and then stat2 lowers the end tier, which sets the score
            // given.
            if (elapsedTime >> 11 > stat1) {
                if (elapsedTime >> 11 > stat2) {
                    endTier = 2;
                } else {
                    endTier = 1;
                }
            }
        }
        spawnTimer = (int) (spawnTimer - (delta << 11) / 1000L);
        int size = towers.size();
        if (towers != null) {
            int i = -1;
            while (++i < size) {
                Tower t = (Tower) towers.elementAt(i);
                t.update(delta);
                // A tower removed itself during update; the loop stops because the list has
                // shifted.
                if (towerDirty) {
                    towerDirty = false;
                    break;
                }
            }
        }
        int size1 = mines.size();
        if (mines != null) {
            int i = -1;
            while (++i < size1) {
                ChaserSprite mine = (ChaserSprite) mines.elementAt(i);
                mine.update(delta);
                if (mineDirty) {
                    mineDirty = false;
                    break;
                }
            }
        }
        int size2 = sprites.size();
        if (sprites != null) {
            int i = -1;
            while (++i < size2) {
                DragCursor pulse = (DragCursor) sprites.elementAt(i);
                pulse.update(delta);
            }
        }
        int size3 = enemies.size();
        if (enemies != null) {
            for (int i = 0; i < size3; i++) {
                ChargedSprite creep;
                int cx = ((Sprite) (creep = (ChargedSprite) enemies.elementAt(i))).x + creep.width / 2;
                int cy = creep.y + creep.height / 2;
                // The hover area is 16x12 at the cursor; the first hit switches to the hover
                // cursor image.
                if (hoverFlag == 0 && creep.collides(cursorX, cursorY, 16, 12)) {
                    hoverFlag = 1;
                }
                creep.update(delta);
                if (!creep.spawning && creep.active) {
                    int j = -1;
                    while (++j < shots.size()) {
                        MovingSprite shot;
                        // A creep walking over a free shot knocks it 400 units along its own
                        // heading and sets the shot to state 4.
                        if ((shot = (MovingSprite) shots.elementAt(j)).state == 0 && shot.hitTest(cx, cy, 1, 1)) {
                            int tx = shot.posX + shot.width / 2 + (400 * creep.velX >> 11);
                            int ty = shot.posY + shot.height / 2 + (400 * creep.velY >> 11);
                            int sx = shot.posX + shot.width / 2;
                            int sy = shot.posY + shot.height / 2;
                            int dx = Math.abs(tx - sx);
                            int dy = Math.abs(ty - sy);
                            // dist comes from the absolute differences, so it is never negative; a
                            // distance of 0 would divide by zero in the next line.
                            int dist = FixedMath.sqrt(dx * dx + dy * dy);
                            shot.launch(tx, ty, -1, (tx - sx << 11) / dist, (ty - sy << 11) / dist, 0);
                            shot.setState(4);
                        }
                    }
                    int k = -1;
                    while (++k < towers.size()) {
                        Tower t;
                        if (!(t = (Tower) towers.elementAt(k)).bounded && !t.spawning && t.collides(cx, cy, 1, 1)) {
                            int tx = ((Sprite) t).x + ((Widget) t).width / 2 + (1000 * creep.velX >> 11);
                            int ty = t.y + t.height / 2 + (1000 * creep.velY >> 11);
                            int sx = ((Sprite) t).x + ((Widget) t).width / 2;
                            int sy = t.y + t.height / 2;
                            int dx = Math.abs(tx - sx);
                            int dy = Math.abs(ty - sy);
                            int dist = FixedMath.sqrt(dx * dx + dy * dy);
                            t.hold((tx - sx << 11) / dist, (ty - sy << 11) / dist);
                            HighScoreStore.pauseFlag = true;
                        }
                    }
                    int n = -1;
                    while (++n < mines.size()) {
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
                    int j = -1;
                    while (++j < sprites.size()) {
                        ((DragCursor) sprites.elementAt(j)).release(creep.id);
                    }
                }
                // A creep that has fled 50 px past the left edge is dropped. The loop stops
                // because the indices have moved.
                if (creep.done && ((Sprite) creep).x < -50) {
                    int indexOf = enemyIds.indexOf(new Integer(creep.id));
                    enemyIds.removeElementAt(indexOf);
                    enemies.removeElementAt(indexOf);
                    break;
                }
            }
        }
        if (pickups != null) {
            int i = -1;
            while (++i < pickups.size()) {
                Enemy grass = (Enemy) pickups.elementAt(i);
                long step = delta;
                // A pickup grows in 10 steps to 245760 (120.0), then shrinks by 1024 per second
                // (0.5 units), taking 240 s to run out. Its frame follows the amount, e.g. half
                // the amount shows frame 2 of 4.
                if (grass.visible) {
                    grass.frame = grass.scale * grass.tileIndex / 245760;
                    if (grass.scale < 245760) {
                        grass.scale += 24576;
                    } else {
                        grass.visible = false;
                    }
                    if (!grass.visible) {
                        grass.frame = grass.tileIndex - 1;
                    }
                } else {
                    grass.scale = (int) (grass.scale - 1024L * step / 1000L);
                    if (coinSprite != null) {
                        grass.frame = grass.scale * grass.tileIndex / 245760;
                    }
                    if (grass.scale <= 0 && grass.view != null) {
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
            int i = -1;
            while (++i < shots.size()) {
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
            int i = -1;
            while (++i < slots.length) {
                if (slots[i] != null) {
                    slots[i].onTick(delta);
                    if (hoverFlag == 0 && slots[i].isHit(cursorX, cursorY)) {
                        hoverFlag = 1;
                    }
                }
            }
        }
        core.onTick(delta);
        if (!coreBoosting && hoverFlag == 0 && core.isHit(cursorX, cursorY)) {
            hoverFlag = 1;
        }
        if (coreBoosting) {
            // Refill: boostLeft counts down from 6144 (3 s) and health rises as it does, e.g. 3072
            // left gives 50.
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
        rangeNode.onTick(delta);
        if (hoverFlag == 0 && rangeNode.isHit(cursorX, cursorY)) {
            hoverFlag = 1;
        }
        if (upgradeCharging) {
            // Two phases, each UPGRADES[..][2] << 10 long; in 2048-per-second units that is half
            // the table value in seconds, e.g. 10 gives 5 s.
            if (towerFirst && towerCharge >= GameData.spawnRules[0][towerLevel - 1][2] << 10) {
                towerFirst = false;
                towerCharge = 0;
            } else if (towerCharge >= GameData.spawnRules[0][towerLevel - 1][2] << 10) {
                upgradeCharging = false;
                addScore(towerReward);
                towerReward = 0;
            }
            towerCharge = (int) (towerCharge + (delta << 11) / 1000L);
        }
        mineNode.onTick(delta);
        if (!coreCharging && hoverFlag == 0 && mineNode.isHit(cursorX, cursorY)) {
            hoverFlag = 1;
        }
        if (coreCharging) {
            // Same two-phase timer for the order; when it ends the order is delivered and the kill
            // counter is reset.
            if (chargeFirst && coreCharge >= GameData.spawnRules[1][shopLevel - 1][2] << 10) {
                chargeFirst = false;
                coreCharge = 0;
            } else if (coreCharge >= GameData.spawnRules[1][shopLevel - 1][2] << 10) {
                coreCharging = false;
                kills = 0;
                deliverOrder();
            }
            coreCharge = (int) (coreCharge + (delta << 11) / 1000L);
        }
        hubNode.onTick(delta);
        if (!upgradeCharging && hoverFlag == 0 && hubNode.isHit(cursorX, cursorY)) {
            hoverFlag = 1;
        }
        if (spawnTimer <= 0) {
            spawnTimer = 4096;
            assignNearestTarget();
        }
        int i1 = -1;
        // Gives each pulse without a target the first creep that is neither captured nor already
        // targeted.
        while (++i1 < sprites.size()) {
            DragCursor pulse = (DragCursor) sprites.elementAt(i1);
            if (pulse.target == null) {
                int i2 = -1;
                while (++i2 < enemies.size()) {
                    ChargedSprite creep;
                    if (!(creep = (ChargedSprite) enemies.elementAt(i2)).spawning && !creep.targeted) {
                        pulse.setTarget(creep);
                        creep.targeted = true;
                        break;
                    }
                }
            }
        }
        int e = 0;
        // Spawns each event whose time has been reached. The index does not advance after a
        // removal.
        while (e < pendingEvents.size()) {
            long value;
            if (((value = ((Long) pendingEvents.elementAt(e)).longValue()) & 0xffffffffL) <= elapsedTime) {
                pendingEvents.removeElementAt(e);
                spawnEnemy((int) (value >> 32), false, -1, -1);
                continue;
            }
            e++;
        }
        if (coreFlashTimer > 0) {
            coreFlashTimer = (int) (coreFlashTimer - (delta << 11) / 1000L);
            // Each 200 fixed units (about 0.1 s) steps to the next shake offset in the loop.
            coreFlashFrame = coreFlashTimer / 200 % GameData.bounceCycle.length;
        }
        if (mineFlashTimer > 0) {
            mineFlashTimer = (int) (mineFlashTimer - (delta << 11) / 1000L);
            mineFlashFrame = mineFlashTimer / 200 % GameData.bounceCycle.length;
        }
        if (feeTimer > 0) {
            feeFrame = (feeTimer = (int) (feeTimer - (delta << 11) / 1000L)) / 200 % GameData.bounceCycle.length;
        }
        // All goals met. The end-of-level checks run only once, since battleStarted is set
        // afterwards.
        if (updateParticles()) {
            if (!battleStarted) {
                // The score is stat5 within the first limit, stat4 within the second, else stat3.
                scoreTier = endTier == 0 ? stat5 : endTier == 1 ? stat4 : stat3;
                lastStage = endTier == 0 ? 4 : endTier == 1 ? 3 : 2;
                System.out.println("Here");
                // More than 30 minutes.
                if ((elapsedTime >> 11) / 60 > 30) {
                    Effects.unlockLevel(4);
                }
                // Finished in under two thirds of the first time limit.
                if ((elapsedTime >> 11) * 3 / 2 < stat1) {
                    Effects.unlockLevel(2);
                }
                if (level < 3) {
                    noDamage = true;
                }
                if (!noDamage) {
                    Effects.unlockLevel(9);
                }
                if (!usedTower) {
                    Effects.unlockLevel(7);
                }
                HighScoreStore.updateCounters();
            }
            battleStarted = true;
        }
        refreshSlots();
        // Cursor moves 1 + whole part of scrollSpeed pixels per update, and is held inside the
        // 176x208 screen.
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
        if (hoverFlag == 0 && selectedNode.containsPoint(cursorX, cursorY)) {
            hoverFlag = 1;
        }
        if (hoverFlag == 0 && panelSet.containsPoint(cursorX, cursorY)) {
            hoverFlag = 1;
        }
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

    /**
     * Draws the back layers first, then the turret pairs in depth order, units, HUD, buildings and
     * shots, with the cursor last and children on top.
     */
    public final void paint(Graphics g) {
        Image image = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(3, 262144));
        Image image1 = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(3, 393216));
        Image image2 = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(3, 196608));
        Image image3 = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(3, 327680));
        g.setColor(12161362);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(image, 0, 0, 0);
        g.drawImage(image1, 176 - image1.getWidth(), 0, 0);
        g.drawImage(image2, 0, image.getHeight(), 0);
        g.drawImage(image3, 176 - image3.getWidth(), image1.getHeight(), 0);
        int index = ResourceCache.findCacheIndex(mapIndex >> 24, mapIndex & 0xffffff);
        Image image4 = (Image) ResourceCache.cachedItems.elementAt(index);
        Image image5 = (Image) ResourceCache.cachedItems
                .elementAt(ResourceCache.findCacheIndex(fontColor >> 24, fontColor & 0xffffff));
        Image image6 = (Image) ResourceCache.cachedItems
                .elementAt(ResourceCache.findCacheIndex(2, hoverFlag == 0 ? 327680 : 393216));
        if (gridLayout != null && image4 != null) {
            int i = -1;
            while (++i < gridLayout.length) {
                if (drawn[i]) {
                    // Clips to the slot so only that slot's part of the map image is drawn.
                    g.setClip(GameData.menuRects[i][0], GameData.menuRects[i][1], gridLayout[i][2], gridLayout[i][3]);
                    g.drawImage(image4, GameData.menuRects[i][0] - gridLayout[i][0],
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
            // Core health bar is 24 px high, e.g. 50 health fills 12 px from the bottom.
            int bar = 24 * coreHealth / 100;
            g.fillRect(GameData.hitBoxes[8][4], GameData.hitBoxes[8][5] + (24 - bar), 2, bar);
        }
        if (paintOffset != 2 && pickups != null) {
            int size = pickups.size();
            int i = -1;
            while (++i < size) {
                ((Enemy) pickups.elementAt(i)).paint(g);
            }
        }
        if (paintOffset != 3) {
            if (slots != null && slots[0] != null) {
                // Depth 0 puts the second turret (slot+6) behind the front one; otherwise it is
                // drawn in front.
                if (slots[0].getDepth() == 0) {
                    if (slots[6] != null && ((LevelNode) slots[6]).enabled2) {
                        slots[6].paint(g);
                    }
                    if (((LevelNode) slots[0]).enabled2) {
                        slots[0].paint(g);
                    }
                } else {
                    if (((LevelNode) slots[0]).enabled2) {
                        slots[0].paint(g);
                    }
                    if (slots[6] != null && ((LevelNode) slots[6]).enabled2) {
                        slots[6].paint(g);
                    }
                }
            }
            if (slots != null && slots[1] != null) {
                if (slots[1].getDepth() == 0) {
                    if (slots[7] != null && ((LevelNode) slots[7]).enabled2) {
                        slots[7].paint(g);
                    }
                    if (((LevelNode) slots[1]).enabled2) {
                        slots[1].paint(g);
                    }
                } else {
                    if (((LevelNode) slots[1]).enabled2) {
                        slots[1].paint(g);
                    }
                    if (slots[7] != null && ((LevelNode) slots[7]).enabled2) {
                        slots[7].paint(g);
                    }
                }
            }
            if (slots != null && slots[3] != null) {
                if (slots[3].getDepth() == 0) {
                    if (slots[9] != null && ((LevelNode) slots[9]).enabled2) {
                        slots[9].paint(g);
                    }
                    if (((LevelNode) slots[3]).enabled2) {
                        slots[3].paint(g);
                    }
                } else {
                    if (((LevelNode) slots[3]).enabled2) {
                        slots[3].paint(g);
                    }
                    if (slots[9] != null && ((LevelNode) slots[9]).enabled2) {
                        slots[9].paint(g);
                    }
                }
            }
        }
        if (paintOffset != 4 && towers != null) {
            int size = towers.size();
            int i = -1;
            while (++i < size) {
                ((Tower) towers.elementAt(i)).paint(g);
            }
        }
        if (paintOffset != 5) {
            if (mines != null) {
                int size = mines.size();
                int i = -1;
                while (++i < size) {
                    ((ChaserSprite) mines.elementAt(i)).paint(g);
                }
            }
            if (sprites != null) {
                int size = sprites.size();
                int i = -1;
                while (++i < size) {
                    ((DragCursor) sprites.elementAt(i)).paint(g);
                }
            }
            if (enemies != null) {
                int size = enemies.size();
                int i = -1;
                while (++i < size) {
                    ((ChargedSprite) enemies.elementAt(i)).paint(g);
                }
            }
        }
        if (paintOffset != 3) {
            if (slots != null && slots[4] != null) {
                if (slots[4].getDepth() == 0) {
                    if (slots[10] != null && ((LevelNode) slots[10]).enabled2) {
                        slots[10].paint(g);
                    }
                    if (((LevelNode) slots[4]).enabled2) {
                        slots[4].paint(g);
                    }
                } else {
                    if (((LevelNode) slots[4]).enabled2) {
                        slots[4].paint(g);
                    }
                    if (slots[10] != null && ((LevelNode) slots[10]).enabled2) {
                        slots[10].paint(g);
                    }
                }
            }
            if (slots != null && slots[2] != null) {
                if (slots[2].getDepth() == 0) {
                    if (slots[8] != null && ((LevelNode) slots[8]).enabled2) {
                        slots[8].paint(g);
                    }
                    if (((LevelNode) slots[2]).enabled2) {
                        slots[2].paint(g);
                    }
                } else {
                    if (((LevelNode) slots[2]).enabled2) {
                        slots[2].paint(g);
                    }
                    if (slots[8] != null && ((LevelNode) slots[8]).enabled2) {
                        slots[8].paint(g);
                    }
                }
            }
            if (slots != null && slots[5] != null) {
                if (slots[5].getDepth() == 0) {
                    if (slots[11] != null && ((LevelNode) slots[11]).enabled2) {
                        slots[11].paint(g);
                    }
                    if (((LevelNode) slots[5]).enabled2) {
                        slots[5].paint(g);
                    }
                } else {
                    if (((LevelNode) slots[5]).enabled2) {
                        slots[5].paint(g);
                    }
                    if (slots[11] != null && ((LevelNode) slots[11]).enabled2) {
                        slots[11].paint(g);
                    }
                }
            }
        }
        Image image7 = (Image) ResourceCache.cachedItems
                .elementAt(ResourceCache.findCacheIndex(bottomImage >> 24, bottomImage & 0xffffff));
        Image image8 = (Image) ResourceCache.cachedItems
                .elementAt(ResourceCache.findCacheIndex(fontColor >> 24, fontColor & 0xffffff));
        Image image9 = (Image) ResourceCache.cachedItems
                .elementAt(ResourceCache.findCacheIndex(iconC >> 24, iconC & 0xffffff));
        ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(iconF >> 24, iconF & 0xffffff));
        ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(iconG >> 24, iconG & 0xffffff));
        Image image10 = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(4, 1966080));
        Image image11 = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(4, 131072));
        if (image7 != null) {
            g.drawImage(image7, 0, height - image7.getHeight(), 0);
        }
        g.drawImage(image10, 176 - image10.getWidth(), 0, 0);
        if (image11 != null) {
            g.drawImage(image11, 0, 0, 0);
        }
        // While a time limit is still reachable, shows the next limit under the matching cost
        // frame.
        switch (endTier) {
            case 0: {
                costSprite.setFrame(0);
                costSprite.paint(g);
                BitmapFont font = BitmapFont.getInstance(-1);
                String text = formatTime(stat1);
                int x = 176 - costSprite.width2 * 10 / 19;
                int y = BitmapFont.getInstance(-1).getHeight(1) * 5 / 4;
                BitmapFont.getInstance(-1);
                font.drawText(g, 1, text, x, y, 0);
                break;
            }
            case 1: {
                costSprite.setFrame(1);
                costSprite.paint(g);
                BitmapFont font = BitmapFont.getInstance(-1);
                String text = formatTime(stat2);
                int x = 176 - costSprite.width2 * 10 / 19;
                int y = BitmapFont.getInstance(-1).getHeight(1) * 5 / 4;
                BitmapFont.getInstance(-1);
                font.drawText(g, 1, text, x, y, 0);
                break;
            }
            default:
                break;
        }
        if (upgradeCharging && tooltipImage != null) {
            g.drawImage(tooltipImage, 15, 186, 0);
        }
        if (coreCharging && tooltipImage != null) {
            g.drawImage(tooltipImage, 99, 186, 0);
        }
        BitmapFont.getInstance(-1).drawText(g, 1, formatTime(elapsedTime >> 11), 102,
                BitmapFont.getInstance(-1).getHeight(1) * 5 / 4, 1);
        BitmapFont.getInstance(-1).drawText(g, 1, "" + formatMoney(money), 102,
                image10.getHeight() - BitmapFont.getInstance(-1).getHeight(1) / 4, 1);
        if (feeTimer > 0) {
            g.drawImage(image8, 95 + GameData.offsetTable[GameData.bounceCycle[feeFrame]][0],
                    18 - image8.getHeight() + GameData.offsetTable[GameData.bounceCycle[feeFrame]][1], 0);
        }
        if (upgradeCharging) {
            barSprite.setFrame(towerFirst ? towerLevel - 1 : towerLevel - 1 + 8);
            int barX;
            if (towerFirst) {
                // During the first phase the marker moves right as the charge grows; during the
                // second it moves back.
                barX = 23 + barStep * towerCharge / (GameData.spawnRules[0][towerLevel - 1][2] << 10);
            } else {
                barX = 23 + barStep * ((GameData.spawnRules[0][towerLevel - 1][2] << 10) - towerCharge)
                        / (GameData.spawnRules[0][towerLevel - 1][2] << 10);
            }
            barSprite.setPosition(barX, 204 - barSprite.height2);
            barSprite.paint(g);
            g.setClip(15, 186, tooltipImage.getWidth(), tooltipImage.getHeight());
            BitmapFont.getInstance(-1).drawText(g, 2, "" + towerReward, towerFirst ? barX : barX + barSprite.width2,
                    204 - (barSprite.height2 - BitmapFont.getInstance(-1).getHeight(2)) / 2, towerFirst ? 2 : 1);
            g.setClip(0, 0, 176, 208);
        }
        if (coreCharging) {
            barSprite.setFrame(chargeFirst ? 4 + (shopLevel - 1) : 12 + (shopLevel - 1));
            int barX;
            if (chargeFirst) {
                barX = 107 + barStep * coreCharge / (GameData.spawnRules[1][shopLevel - 1][2] << 10);
            } else {
                barX = 107 + barStep * ((GameData.spawnRules[1][shopLevel - 1][2] << 10) - coreCharge)
                        / (GameData.spawnRules[1][shopLevel - 1][2] << 10);
            }
            barSprite.setPosition(barX, 196 - barSprite.height2);
            barSprite.paint(g);
        }
        // Only the first open goal is shown on the HUD.
        int i2 = -1;
        while (++i2 < 4) {
            if (costTable[i2][0] == -1 || costTable[i2][2] == 1) {
                continue;
            }
            if (costTable[i2][0] == 0) {
                g.drawImage(image9, GameData.gaugeSizes[0], (GameData.gaugeSizes[1] - image9.getHeight()) / 2, 0);
            } else {
                upgradeSprite.setPosition(GameData.gaugeSizes[0], (GameData.gaugeSizes[1] - upgradeSprite.height2) / 2);
                upgradeSprite.setFrame(GameData.buttonMap[costTable[i2][0]]);
                upgradeSprite.paint(g);
            }
            if (costTable[i2][2] == 0) {
                String text = "" + formatMoney(resources[costTable[i2][0]]) + "/" + formatMoney(costTable[i2][1]);
                // Text wider than 29 px is split over two lines.
                if (BitmapFont.getInstance(-1).measureWidth(text, 1) > 29) {
                    BitmapFont.getInstance(-1).drawText(g, 1, "" + formatMoney(resources[costTable[i2][0]]) + "/",
                            GameData.gaugeSizes[0] + 20, BitmapFont.getInstance(-1).getHeight(1) * 5 / 4, 1);
                    BitmapFont.getInstance(-1).drawText(g, 1, "" + formatMoney(costTable[i2][1]),
                            GameData.gaugeSizes[0] + 20,
                            image10.getHeight() - BitmapFont.getInstance(-1).getHeight(1) / 4, 1);
                } else {
                    BitmapFont.getInstance(-1).drawText(g, 1, text, GameData.gaugeSizes[0] + 20,
                            (26 + BitmapFont.getInstance(-1).getHeight(1)) / 2, 1);
                }
            }
            break;
        }
        paintPath(g);
        if (hubNode != null && !upgradeCharging) {
            hubNode.paint(g);
        }
        if (mineNode != null && !coreCharging) {
            mineNode.paint(g);
        }
        if (shots != null) {
            int size = shots.size();
            int i3 = -1;
            while (++i3 < size) {
                ((MovingSprite) shots.elementAt(i3)).paint(g);
            }
        }
        if (coreFlashTimer > 0) {
            g.drawImage(image5, coreBox[0] + coreBox[2] / 2 + GameData.offsetTable[GameData.bounceCycle[coreFlashFrame]][0],
                    coreBox[1] + GameData.offsetTable[GameData.bounceCycle[coreFlashFrame]][1], 0);
        }
        if (mineFlashTimer > 0) {
            g.drawImage(image5, mineBox[0] + mineBox[2] / 2 + GameData.offsetTable[GameData.bounceCycle[mineFlashFrame]][0],
                    mineBox[1] + GameData.offsetTable[GameData.bounceCycle[mineFlashFrame]][1], 0);
        }
        if (overlay == null) {
            g.drawImage(image6, cursorX, cursorY, 3);
        }
        if (flashing) {
            paintParticles(g);
        }
        super.paint(g);
        paintOffset = paintOffset++ % 6;
    }

    /**
     * Draws the goals and time-limit screen, the result screen or the buy panel over the current
     * child screen.
     */
    public final void paintOverlay(Graphics g) {
        if (showBuild && overlay == mainScreen) {
            overlay.paint(g);
            Image image = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(iconC >> 24, iconC & 0xffffff));
            Image image1 = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(iconD >> 24, iconD & 0xffffff));
            Image image2 = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(iconA >> 24, iconA & 0xffffff));
            Image image3 = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(iconB >> 24, iconB & 0xffffff));
            Image image4 = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(iconG >> 24, iconG & 0xffffff));
            int rowY = 56;
            g.setColor(11099394);
            g.fillRoundRect(69, 56, 98, 118, 8, 8);
            g.setColor(0);
            g.drawRoundRect(69, 56, 98, 118, 8, 8);
            g.setColor(11102466);
            g.fillRoundRect(71, 58, 94, 28, 8, 8);
            g.setColor(0);
            g.drawRoundRect(71, 58, 94, 28, 8, 8);
            BitmapFont.getInstance(-1).drawText(g, 0, "" + stat3, 75,
                    86 - (28 - BitmapFont.getInstance(-1).getHeight(0)) / 2, 1);
            g.drawImage(image1, 169 - image1.getWidth() * 3 / 2, 58 + (28 - image1.getHeight()) / 2, 0);
            int i = -1;
            while (++i < 4) {
                g.setColor(7680016);
                g.fillRoundRect(8, rowY, 25, 28, 8, 8);
                g.setColor(9650959);
                g.fillRoundRect(35, rowY, 30, 28, 8, 8);
                g.setColor(0);
                g.drawRoundRect(8, rowY, 25, 28, 8, 8);
                g.drawRoundRect(35, rowY, 30, 28, 8, 8);
                if (costTable[i][0] != -1) {
                    if (costTable[i][0] == 0) {
                        g.drawImage(image, 8 + (25 - image.getWidth()) / 2, rowY + (28 - image.getHeight()) / 2, 0);
                    } else {
                        upgradeSprite.setPosition(8 + (25 - upgradeSprite.width2) / 2, rowY + (28 - upgradeSprite.height2) / 2);
                        upgradeSprite.setFrame(GameData.buttonMap[costTable[i][0]]);
                        upgradeSprite.paint(g);
                    }
                    // A goal that is still short shows its amount; a met or done goal shows the
                    // tick image.
                    if (costTable[i][1] > resources[costTable[i][0]] && costTable[i][2] != 1) {
                        BitmapFont.getInstance(-1).drawText(g, 0, formatMoney(costTable[i][1]), 50,
                                rowY + 28 - (28 - BitmapFont.getInstance(-1).getHeight(0)) / 2, 0);
                    } else {
                        g.drawImage(image4, 35 + (30 - image4.getWidth()) / 2, rowY + (28 - image4.getHeight()) / 2, 0);
                    }
                }
                rowY += 30;
            }
            g.setColor(5318656);
            g.drawLine(73, 130, 164, 130);
            g.drawLine(73, 131, 164, 131);
            g.setColor(12806656);
            g.drawImage(image2, 73, 86 + (29 - image2.getHeight()) / 2, 0);
            BitmapFont font = BitmapFont.getInstance(-1);
            String text = formatTime(stat1);
            int textX = 73 + image2.getWidth() / 2;
            int textY = 115 + (14 - image2.getHeight()) / 2 + 10;
            BitmapFont.getInstance(-1);
            font.drawText(g, 1, text, textX, textY, 0);
            g.drawImage(image3, 73, 130 + (29 - image2.getHeight()) / 2, 0);
            BitmapFont font2 = BitmapFont.getInstance(-1);
            String text2 = formatTime(stat2);
            int textX2 = 73 + image2.getWidth() / 2;
            int textY2 = 159 + (14 - image2.getHeight()) / 2 + 10;
            BitmapFont.getInstance(-1);
            font2.drawText(g, 1, text2, textX2, textY2, 0);
            g.drawImage(image1, 169 - (image1.getWidth() << 1), 108 + (22 - image1.getHeight()) / 2, 0);
            BitmapFont.getInstance(-1).drawText(g, 0, "" + stat5, 169 - image1.getWidth() * 3 / 2 + 2,
                    108 - (22 - BitmapFont.getInstance(-1).getHeight(0)) / 2, 0);
            g.drawImage(image1, 169 - (image1.getWidth() << 1), 152 + (22 - image1.getHeight()) / 2, 0);
            BitmapFont.getInstance(-1).drawText(g, 0, "" + stat4, 169 - image1.getWidth() * 3 / 2 + 2,
                    152 - (22 - BitmapFont.getInstance(-1).getHeight(0)) / 2, 0);
            overlay.paintOverlay(g);
            return;
        }
        if (showingInfo && overlay == shopScreen) {
            overlay.paint(g);
            Image image = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(iconC >> 24, iconC & 0xffffff));
            Image image1 = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(iconF >> 24, iconF & 0xffffff));
            Image image2 = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(iconD >> 24, iconD & 0xffffff));
            Image image3 = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(iconE >> 24, iconE & 0xffffff));
            Image image4 = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(iconA >> 24, iconA & 0xffffff));
            Image image5 = (Image) ResourceCache.cachedItems
                    .elementAt(ResourceCache.findCacheIndex(iconB >> 24, iconB & 0xffffff));
            g.drawImage(image, 22, 41, 17);
            int gap = image.getWidth() >> 1;
            int fontHeight = BitmapFont.getInstance(-1).getHeight(1);
            BitmapFont.getInstance(-1).drawText(g, 1, GameScreen2.getString(79), 46,
                    41 + (image.getHeight() - (image.getHeight() - fontHeight) / 2), 1);
            BitmapFont.getInstance(-1).drawText(g, 1, "" + money, 154,
                    41 + image.getHeight() - (image.getHeight() - fontHeight) / 2, 2);
            int row1 = 41 + (image.getHeight() + gap);
            g.drawImage(image1, 22, row1, 17);
            BitmapFont.getInstance(-1).drawText(g, 1, GameScreen2.getString(80), 46,
                    row1 + (image1.getHeight() - (image1.getHeight() - fontHeight) / 2), 1);
            BitmapFont.getInstance(-1).drawText(g, 1, formatTime(elapsedTime >> 11), 154,
                    row1 + image1.getHeight() - (image1.getHeight() - fontHeight) / 2, 2);
            int lineY = row1 + (image1.getHeight() + (gap << 1));
            g.setColor(9392129);
            g.fillRect(22, lineY, 132, 2);
            int row2 = lineY + (gap << 1);
            g.drawImage(image2, 22, row2, 17);
            BitmapFont.getInstance(-1).drawText(g, 1, GameScreen2.getString(81), 46,
                    row2 + image2.getHeight() - (image2.getHeight() - fontHeight) / 2, 1);
            BitmapFont.getInstance(-1).drawText(g, 1, "" + scoreTier, 154,
                    row2 + image2.getHeight() - (image2.getHeight() - fontHeight) / 2, 2);
            int row3 = row2 + (image2.getHeight() + gap);
            g.drawImage(image3, 22, row3, 17);
            BitmapFont.getInstance(-1).drawText(g, 1, GameScreen2.getString(82), 46,
                    row3 + (image3.getHeight() - (image3.getHeight() - fontHeight) / 2), 1);
            BitmapFont.getInstance(-1).drawText(g, 1, "" + bonusCount, 154,
                    row3 + (image3.getHeight() - (image3.getHeight() - fontHeight) / 2), 2);
            // lastStage 2 means the slowest tier; no medal is shown then.
            if (lastStage != 2) {
                int row4 = row3 + (image3.getHeight() + (gap << 1));
                g.drawImage(lastStage == 4 ? image4 : image5, 88, row4, 3);
                BitmapFont.getInstance(-1).drawText(g, 1, "" + GameScreen2.getString(lastStage == 4 ? 83 : 84), 88,
                        row4 + (image4.getHeight() << 1) / 3 + BitmapFont.getInstance(-1).getHeight(1), 0);
            }
            overlay.paintOverlay(g);
            return;
        }
        if (upgradeOpen && overlay == gridScreen) {
            paintUpgradeScreen(g);
            return;
        }
        super.paintOverlay(g);
    }

    // Shortens large amounts, e.g. 1200 -> "1.2k".
    public static String formatMoney(int value) {
        String suffix = "";
        String fraction = "";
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

    private void paintUpgradeScreen(Graphics g) {
        overlay.getChild(0).paint(g);
        int rowY = 26;
        Image image = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(4, 1572864));
        int fontHeight = BitmapFont.getInstance(0).getHeight(0);
        int i = -1;
        while (++i < 4) {
            g.setColor(7680016);
            g.fillRoundRect(17, rowY, 26, 28, 4, 4);
            g.setColor(5318656);
            g.drawRoundRect(17, rowY, 26, 28, 4, 4);
            g.setColor(9650959);
            g.fillRoundRect(45, rowY, 120, 28, 4, 4);
            g.setColor(5318656);
            g.drawRoundRect(45, rowY, 120, 28, 4, 4);
            upgradeSprite.setPosition(17 + (26 - upgradeSprite.width2) / 2, rowY + (28 - upgradeSprite.height2) / 2);
            upgradeSprite.setFrame(i + 11);
            upgradeSprite.paint(g);
            g.drawImage(image, 45 + image.getWidth() / 2, rowY + (28 - image.getHeight()) / 2, 0);
            BitmapFont font = BitmapFont.getInstance(0);
            String text = "" + GameData.scoreSteps[i];
            int textX = 45 + (image.getWidth() << 1);
            int textY = rowY + 28 - (28 - fontHeight) / 2;
            BitmapFont.getInstance(0);
            font.drawText(g, 0, text, textX, textY, 1);
            rowY += 30;
        }
        int j = -1;
        while (++j < 4) {
            buttons[j].paint(g);
        }
        Image image1 = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(2, 65536));
        // Clips to the top half of the image, so only its first frame shows.
        g.setClip(176 - (image1.getWidth() << 1), 208 - image1.getHeight(), image1.getWidth(),
                image1.getHeight() / 2);
        g.drawImage(image1, 176 - (image1.getWidth() << 1), 208 - image1.getHeight(), 0);
        overlay.paintOverlay(g);
    }

    /**
     * Counts the filled storage cells: for each type, stored cost in fixed point divided by
     * stepSize. E.g. capacity 48 gives cells of 2 units, and a cost of 7 fills 3 cells.
     */
    private void recalcWaveProgress() {
        towerCount = 0;
        int i = -1;
        while (++i < waveCosts.length) {
            for (int amount = waveCosts[i] << 11; amount >= stepSize; amount -= stepSize) {
                towerCount++;
            }
        }
        // With free space left, the "storage full" shake stops.
        if (credits > 0) {
            mineFlashTimer = 0;
            mineFlashFrame = 0;
        }
        int j = -1;
        // Achievement 6 needs at least one of each of the first ten product types stored and both
        // tower kinds present.
        while (++j < 10) {
            if (waveCounts[j] == 0) {
                return;
            }
        }
        int k = -1;
        while (++k < 2) {
            if (towerCounts[k] == 0) {
                return;
            }
        }
        Effects.unlockLevel(6);
    }

    /**
     * Draws the storage building and its fill bar: columns of 4 cells, filled from the bottom and
     * moving right.
     */
    private void paintPath(Graphics g) {
        if (rangeNode != null) {
            rangeNode.paint(g);
        }
        int offset = (rangeNode.sprite.width2 - barCellWidth * 6) / 2;
        int x = mineBox[0] + offset;
        int top;
        int y = top = mineBox[1] + mineBox[3] - 3 - barCellHeight;
        int color = g.getColor();
        int i = -1;
        while (++i < towerCount) {
            g.setColor(14205283);
            g.fillRect(x, y, barCellWidth, barCellHeight);
            g.setColor(2759954);
            g.drawLine(x, y, x + barCellWidth - 1, y);
            g.drawLine(x, y, x, y + barCellHeight - 1);
            if ((y -= barCellHeight) < top - barCellHeight * 3) {
                y = top;
                x += barCellWidth;
            }
        }
        g.setColor(color);
    }

    // Gives every idle mine the nearest free shot that still fits into storage.
    private void assignNearestTarget() {
        int i = -1;
        while (++i < mines.size()) {
            ChaserSprite mine = (ChaserSprite) mines.elementAt(i);
            if (mine.target == null) {
                Sprite unit = mine;
                int best = -1;
                int bestDist = Integer.MAX_VALUE;
                int mx = unit.x;
                int my = unit.y;
                int j = -1;
                while (++j < shots.size()) {
                    MovingSprite shot = (MovingSprite) shots.elementAt(j);
                    int dist = (shot.posX - mx) * (shot.posX - mx) + (shot.posY - my) * (shot.posY - my);
                    if (!shot.enabled3 && shot.state == 0 && dist < bestDist
                            && credits >= GameData.waveConfig[shot.kind][1]) {
                        bestDist = dist;
                        best = j;
                    }
                }
                if (best != -1) {
                    MovingSprite shot;
                    (shot = (MovingSprite) shots.elementAt(best)).enabled3 = true;
                    mine.aimAt(shot);
                }
            }
        }
    }

    /**
     * Seconds to "mm:ss", e.g. 75 gives "01:15"; minutes above 99 just get more digits.
     */
    private static String formatTime(long seconds) {
        return "" + (seconds / 60L > 9L ? "" + seconds / 60L : "0" + seconds / 60L) + ":"
                + (seconds % 60L > 9L ? "" + seconds % 60L : "0" + seconds % 60L);
    }

    /**
     * Returns the id of the new shot. Level 0 shows hint 9 at the first shot of type 0.
     */
    public final int spawnShot(int type, int x, int y, int state) {
        MovingSprite shot;
        (shot = new MovingSprite(nextShotId, type)).game = this;
        shot.setBounds(x, y, upgradeSprite.width2, upgradeSprite.height2);
        shot.setState(state);
        shots.addElement(shot);
        shotIds.addElement(new Integer(shot.id));
        if (level == 0 && type == 0) {
            openNode(9, x + upgradeSprite.width2 / 2, y + upgradeSprite.height2 / 2, false);
        }
        return nextShotId++;
    }

    /**
     * Category 0 removes a shot; category 1 with kind 0 or 1 removes a tower, kind 3 a mine.
     * Unknown ids are ignored, but the dirty flag is still set.
     */
    public final void removeObject(int category, int kind, int objectId) {
        switch (category) {
            case 0: {
                int indexOf;
                if ((indexOf = shotIds.indexOf(new Integer(objectId))) != -1) {
                    shots.removeElementAt(indexOf);
                    shotIds.removeElementAt(indexOf);
                }
                int i = -1;
                while (++i < mines.size()) {
                    ((ChaserSprite) mines.elementAt(i)).releaseTarget(objectId);
                }
                shotDirty = true;
                break;
            }
            case 1:
                switch (kind) {
                    case 0:
                    case 1: {
                        int indexOf;
                        if ((indexOf = towerIds.indexOf(new Integer(objectId))) != -1) {
                            towers.removeElementAt(indexOf);
                            towerIds.removeElementAt(indexOf);
                            towerCounts[kind]--;
                            addResource(Tower.resourceTable[kind][Tower.variant], -1);
                        }
                        towerDirty = true;
                        return;
                    }
                    case 3: {
                        int indexOf;
                        if ((indexOf = mineIds.indexOf(new Integer(objectId))) != -1) {
                            mines.removeElementAt(indexOf);
                            mineIds.removeElementAt(indexOf);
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

    /**
     * Points the tower at the nearest pickup by squared distance; nothing changes when there are
     * no pickups.
     */
    public final void assignTower(int towerId) {
        int indexOf = towerIds.indexOf(new Integer(towerId));
        int tx = ((Sprite) towers.elementAt(indexOf)).x;
        int ty = ((Sprite) towers.elementAt(indexOf)).y;
        int bestDist = Integer.MAX_VALUE;
        int best = -1;
        int i = -1;
        while (++i < pickups.size()) {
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
        int indexOf;
        if ((indexOf = pickupIds.indexOf(new Integer(pickupId))) != -1) {
            pickups.removeElementAt(indexOf);
            pickupIds.removeElementAt(indexOf);
            pickupDirty = true;
        }
        int i = -1;
        while (++i < towers.size()) {
            ((Tower) towers.elementAt(i)).onFoodRemoved(pickupId);
        }
    }

    /**
     * A clicked shot is taken only when its size fits in the free storage. It then flies to the
     * storage point and mines drop it as a target. Otherwise the storage icon shakes for 4 s and
     * hint 22 opens.
     */
    public final void onTargetSelected(int shotId) {
        usedTower = true;
        int indexOf;
        if ((indexOf = shotIds.indexOf(new Integer(shotId))) != -1) {
            MovingSprite shot = (MovingSprite) shots.elementAt(indexOf);
            int size;
            if ((size = GameData.waveConfig[shot.kind][1]) <= credits) {
                credits -= size;
                if (shot.isFalling()) {
                    kills++;
                    if (kills > 7) {
                        Effects.unlockLevel(14);
                    }
                }
                shot.setState(1);
                int sx = shot.posX + shot.width / 2;
                int sy = shot.posY + shot.height / 2;
                int dx = Math.abs(mineX - sx);
                int dy = Math.abs(mineY - sy);
                int dist = FixedMath.sqrt(dx * dx + dy * dy);
                shot.launch(mineX, mineY, -1, (mineX - sx << 11) / dist, (mineY - sy << 11) / dist, 0);
                int i = -1;
                while (++i < mines.size()) {
                    ((ChaserSprite) mines.elementAt(i)).releaseTarget(shot.id);
                }
                assignNearestTarget();
                return;
            }
            mineFlashTimer = 8192;
            mineFlashFrame = 0;
            HighScoreStore.pendingFlag = true;
            openNode(22, -1, -1, false);
        }
    }

    /**
     * On failure the money icon shakes for 8192 (4 s).
     */
    public static boolean trySpend(int cost) {
        if (money >= cost) {
            money -= cost;
            resources[0] = money;
            return true;
        }
        feeFrame = 0;
        feeTimer = 8192;
        HighScoreStore.pendingFlag = true;
        return false;
    }

    /**
     * Slot -1 means the shot arrived at storage: it is counted, parked in the dead list and may
     * raise a resource. Any other slot hands it to that turret.
     */
    public final void storeShot(int shotId, int slot) {
        int indexOf;
        if ((indexOf = shotIds.indexOf(new Integer(shotId))) != -1) {
            if (slot == -1) {
                MovingSprite shot;
                byte type = (shot = (MovingSprite) shots.elementAt(indexOf)).kind;
                waveCounts[type]++;
                waveCosts[type] += GameData.waveConfig[type][1];
                shot.setState(2);
                deadShots.addElement(shot);
                deadShotIds.addElement(new Integer(shot.id));
                shots.removeElementAt(indexOf);
                shotIds.removeElementAt(indexOf);
                recalcWaveProgress();
                if (GameData.waveConfig[type][4] != -1) {
                    resources[GameData.waveConfig[type][4]]++;
                }
                if (++HighScoreStore.counter > 300) {
                    Effects.unlockLevel(8);
                }
                shotDirty = true;
                return;
            }
            slots[slot].onProductArrived();
            shots.removeElementAt(indexOf);
            shotIds.removeElementAt(indexOf);
            shotDirty = true;
        }
    }

    /**
     * Cases 0..5 rebuild the turret's sprite for its level. Cases 6..9 apply a building upgrade
     * already stored on the node; the price comes from the row of the level before.
     */
    public final void applyUpgrade(int slot, int which, int slotLevel) {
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
                    slots[slot].setBounds(-1, -1, bulletSprite.width2, bulletSprite.height2);
                    slots[slot].loadStage(which);
                    Turret turret = slots[slot];
                    Frames body = new Frames(bulletSprite, -1);
                    new Frames(upgradeSprite, -1);
                    turret.setSprite(body);
                    ((LevelNode) slots[slot]).sprite.mode = which > 2 ? 2 : 0;
                } else {
                    slots[slot].setBounds(-1, -1, fallbackSprite.width2, fallbackSprite.height2);
                    slots[slot].loadStage(which);
                    Turret turret = slots[slot];
                    Frames body = new Frames(fallbackSprite, -1);
                    new Frames(upgradeSprite, -1);
                    turret.setSprite(body);
                }
                slots[slot].setWorking(true);
                return;
            case 6:
                towerLevel = hubNode.level;
                addScore(-GameData.spawnRules[0][hubNode.level - 2][0]);
                return;
            case 7: {
                towerKind = rangeNode.level;
                // Keeps the amount already used when storage grows: new free space = new capacity
                // - (old capacity - old free space).
                int used = GameData.spawnRules[3][rangeNode.level - 2][1] - credits;
                credits = GameData.spawnRules[3][rangeNode.level - 1][1] - used;
                stepSize = (GameData.spawnRules[3][rangeNode.level - 1][1] << 11) / divisor;
                recalcWaveProgress();
                addScore(-GameData.spawnRules[3][rangeNode.level - 2][0]);
                mineFlashTimer = 0;
                mineFlashFrame = 0;
                return;
            }
            case 8:
                coreLevel = core.level;
                core.sprite.setFrame(6 + coreLevel - 1);
                core.setSelector(new MenuItem(emptyItem, -1, -1, (byte) 0));
                core.loadStage(8);
                addScore(-GameData.spawnRules[2][core.level - 2][0]);
                coreHealth = 100;
                coreFlashTimer = 0;
                coreFlashFrame = 0;
                return;
            case 9:
                shopLevel = mineNode.level;
                addScore(-GameData.spawnRules[1][mineNode.level - 2][0]);
                break;
            default:
                break;
        }
    }

    /**
     * Turns a caught creep into a shot that goes straight to storage. It fails, with a shake, when
     * storage cannot take the product.
     */
    public final boolean catchCreep(int creepId, int x, int y, int shotType) {
        int indexOf;
        if ((indexOf = enemyIds.indexOf(new Integer(creepId))) != -1) {
            Sprite unit = (ChargedSprite) enemies.elementAt(indexOf);
            if (GameData.waveConfig[GameData.slotIndex[unit.kind]][1] > credits) {
                mineFlashFrame = 0;
                mineFlashTimer = 8192;
                HighScoreStore.pendingFlag = true;
                return false;
            }
            enemies.removeElementAt(indexOf);
            enemyIds.removeElementAt(indexOf);
        }
        onTargetSelected(spawnShot(shotType, x, y, 0));
        return true;
    }

    public final void releaseCreep(int creepId) {
        int i = -1;
        while (++i < sprites.size()) {
            ((DragCursor) sprites.elementAt(i)).release(creepId);
        }
    }

    public static void ensureBitmap() {
        if (bulletSprite == null) {
            ResourceCache.setPrefix(GameData.sceneNames[5]);
            try {
                (bulletSprite = new Frames(true)).setFrames(83886080,
                        ResourceCache.decodeFrames((byte[]) ResourceCache.readResource(65536)));
                bulletSprite.loop = true;
            } catch (Exception e) {}
            bulletSprite.frameTime = 0L;
        }
    }

    private int countDeadShots(int type) {
        int count = 0;
        int i = -1;
        while (++i < deadShots.size()) {
            if (((MovingSprite) deadShots.elementAt(i)).kind == type) {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes the first stored shot of a type and gives its space back; returns null when none is
     * stored.
     */
    private MovingSprite takeDeadShot(int type) {
        MovingSprite shot = null;
        int i = -1;
        do {
            i++;
            if (i >= deadShots.size()) {
                return shot;
            }
        } while ((shot = (MovingSprite) deadShots.elementAt(i)).kind != type);
        int indexOf = deadShotIds.indexOf(new Integer(shot.id));
        deadShotIds.removeElementAt(indexOf);
        deadShots.removeElementAt(i);
        waveCounts[shot.kind]--;
        waveCosts[shot.kind] -= GameData.waveConfig[shot.kind][1];
        credits += GameData.waveConfig[shot.kind][1];
        return shot;
    }

    /**
     * Sends up to count stored shots (and a matching second type) from the storage side nearest
     * the slot. The start delay doubles for each one: 204, 408, 816 ...
     */
    public final void placeShots(int slot, int type, int secondType, int count) {
        int min = Math.min(count, countDeadShots(type));
        if (secondType != -1) {
            min = Math.min(min, countDeadShots(secondType));
        }
        if (min > 0) {
            slots[slot].startProduction(min);
            int sx = slots[slot].posX + ((Widget) slots[slot]).width / 2;
            int sy = slots[slot].posY + slots[slot].height / 2;
            int delay = 204;
            int i = -1;
            while (++i < min) {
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
                    int dx2 = Math.abs(sx - qx);
                    int dy2 = Math.abs(sy - qy);
                    int dist2 = FixedMath.sqrt(dx2 * dx2 + dy2 * dy2);
                    second.launch(sx, sy, slot, (sx - qx << 11) / dist2, (sy - qy << 11) / dist2, delay);
                    shots.addElement(second);
                    shotIds.addElement(new Integer(second.id));
                }
                delay += delay;
            }
            recalcWaveProgress();
        }
    }

    private void spawnUnit(int kind, int x, int y, boolean restored) {
        if (decoFrames[kind] == null) {
            try {
                ResourceCache.setPrefix(GameData.sceneNames[4]);
                decoFrames[kind] = new Frames(true);
                decoFrames[kind].setFrames(67108864 + GameData.hitZones[kind][0],
                        ResourceCache.decodeFrames((byte[]) ResourceCache.readResource(GameData.hitZones[kind][1])));
                decoFrames[kind].frameTime = 170;
            } catch (Exception e) {}
        }
        switch (kind) {
            case 0:
            case 1: {
                Sprite unit;
                (unit = new Tower(nextTowerId, kind, restored)).setImageRef(bonus);
                unit.setAnimation(new Frames(decoFrames[kind], -1));
                unit.setBounds(x == -1 ? fieldBounds[0] + FixedMath.nextRandom() % (fieldBounds[2] - fieldBounds[0] - decoFrames[kind].width2 / 2) : x - decoFrames[kind].width2 / 2,
                        y == -1 ? fieldBounds[1] + FixedMath.nextRandom() % (fieldBounds[3] - fieldBounds[1] - decoFrames[kind].height2) : y - decoFrames[kind].height2 / 2,
                        decoFrames[kind].width2, decoFrames[kind].height2);
                unit.eventSink = this;
                towers.addElement(unit);
                towerIds.addElement(new Integer(nextTowerId++));
                towerCounts[kind]++;
                return;
            }
            case 2: {
                Sprite unit;
                (unit = new DragCursor(nextSpriteId)).setImageRef(bonus);
                unit.setAnimation(new Frames(decoFrames[kind], -1));
                unit.setBounds(x == -1 ? fieldBounds[0] + FixedMath.nextRandom() % (fieldBounds[2] - fieldBounds[0] - decoFrames[kind].width2 / 2) : x - decoFrames[kind].width2 / 2,
                        y == -1 ? fieldBounds[1] + FixedMath.nextRandom() % (fieldBounds[3] - fieldBounds[1] - decoFrames[kind].height2) : y - decoFrames[kind].height2 / 2,
                        decoFrames[kind].width2, decoFrames[kind].height2);
                unit.eventSink = this;
                sprites.addElement(unit);
                nextSpriteId++;
                break;
            }
            case 3: {
                Sprite unit;
                (unit = new ChaserSprite(nextMineId)).setImageRef(bonus);
                unit.setAnimation(new Frames(decoFrames[kind], -1));
                unit.setBounds(x == -1 ? fieldBounds[0] + FixedMath.nextRandom() % (fieldBounds[2] - fieldBounds[0] - decoFrames[kind].width2 / 2) : x - decoFrames[kind].width2 / 2,
                        y == -1 ? fieldBounds[1] + FixedMath.nextRandom() % (fieldBounds[3] - fieldBounds[1] - decoFrames[kind].height2) : y - decoFrames[kind].height2 / 2,
                        decoFrames[kind].width2, decoFrames[kind].height2);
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
        if (towerSprite == null) {
            towerIdx = (byte) waveSizes[10];
            towerSprite = new Frames(false);
            try {
                towerSprite.setFrames(67108864 + GameData.stageRanges[towerIdx - 1][0],
                        ResourceCache.decodeFrames(ResourceCache.readResource(GameData.stageRanges[towerIdx - 1][1])));
            } catch (Exception e) {}
        }
        if (decoFrames[kind] == null) {
            try {
                ResourceCache.setPrefix(GameData.sceneNames[4]);
                decoFrames[kind] = new Frames(true);
                decoFrames[kind].setFrames(67108864 + GameData.hitZones[kind][0],
                        ResourceCache.decodeFrames((byte[]) ResourceCache.readResource(GameData.hitZones[kind][1])));
                decoFrames[kind].frameTime = 170;
            } catch (Exception e) {}
        }
        creep.setImageRef(bonus);
        creep.setAnimation(new Frames(decoFrames[kind], -1));
        // Random creeps start in the top fifth of the field.
        creep.setBounds(x == -1 ? fieldBounds[0] + decoFrames[kind].width2 / 2 + FixedMath.nextRandom() % (fieldBounds[2] - fieldBounds[0] - decoFrames[kind].width2) : x - decoFrames[kind].width2 / 2,
                y == -1 ? fieldBounds[1] + FixedMath.nextRandom() % ((fieldBounds[3] - fieldBounds[1]) / 5) - decoFrames[kind].height2 / 2 : y - decoFrames[kind].height2 / 2,
                decoFrames[kind].width2, decoFrames[kind].height2);
        creep.configure(towerIdx - 1);
        creep.setLaunched(caged);
        creep.eventSink = this;
        enemies.addElement(creep);
        enemyIds.addElement(new Integer(nextEnemyId++));
    }

    // Places a pickup; a repeated click on the same spot places it randomly instead.
    private void spawnPickup(int x, int y, boolean random) {
        Enemy grass;
        (grass = new Enemy(nextPickupId)).view = this;
        if (coinSprite == null) {
            ResourceCache.setPrefix(GameData.sceneNames[4]);
            coinSprite = new Frames(false);
            try {
                coinSprite.setFrames(69468160, ResourceCache.decodeFrames(ResourceCache.readResource(2424832)));
            } catch (Exception e) {}
            coinSprite.frameTime = 20;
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
            // Random pickups stay 8 px inside every field edge.
            int range = fieldBounds[2] - fieldBounds[0] - 16;
            x = fieldBounds[0] + 8 + FixedMath.nextRandom() % range;
            y = fieldBounds[1] + 8 + FixedMath.nextRandom() % (fieldBounds[3] - fieldBounds[1] - 16);
        }
        grass.setBounds(x - coinSprite.width2 / 2, y - coinSprite.height2 / 2, coinSprite.width2, coinSprite.height2);
        grass.tileIndex = 4;
        pickups.addElement(grass);
        pickupIds.addElement(new Integer(nextPickupId++));
    }

    public final boolean handleKey(int key) {
        boolean handled = false;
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
            // Each repeat speeds the cursor up by 2.0 until it reaches 10.0 (step 11 px).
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

    /**
     * Keys 2..5 stop scrolling, 1 goes back, 6 clicks at the cursor, 8 boosts the core, 9 opens
     * the buy panel, 11 opens the storage building. Input during play is taken only before the
     * win, while pausing is allowed and no hint is open.
     */
    public final boolean handleAction(int key) {
        if (!battleStarted && canPause && !nodeSelected) {
            boolean handled = false;
            if (overlay != null) {
                handled = overlay.handleAction(key);
            }
            if (!handled) {
                if (key == 2 || key == 3) {
                    scrollX = 0;
                    scrollSpeed = 8192;
                }
                if (key == 4 || key == 5) {
                    scrollY = 0;
                    scrollSpeed = 8192;
                }
            }
            if (!handled && upgradeOpen && key == 1) {
                applyChoice(id, 33);
                return true;
            }
            if (!handled && overlay == null && !paused && key == 1) {
                listener.applyChoice(id, 0);
                return true;
            }
            if (!handled && overlay != null) {
                GameScreen3 screen = overlay;
                if (screen.overlay == null && paused && !battleStarted && key == 1) {
                    setMenuVisible(false);
                    setPaused(false);
                    if (GameScreen.soundManager != null) {
                        GameScreen.stopMusic();
                        GameScreen.queueMusic(0, true);
                    }
                }
            }
            if (!handled && overlay == null && key == 9) {
                enter(gridScreen);
                upgradeOpen = true;
                setPaused(true);
            }
            if (!handled && overlay == null && key == 11) {
                listener.applyChoice(id, rangeNode.id);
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
            if (!handled && overlay == null && key == 6) {
                int x = this.cursorX;
                int y = this.cursorY;
                if (panelSet != null && panelSet.isHit(x, y)) {
                    enter(gridScreen);
                    upgradeOpen = true;
                    setPaused(true);
                }
                cameraFlag = false;
                int i = -1;
                while (++i < shots.size()) {
                    MovingSprite shot = (MovingSprite) shots.elementAt(i);
                    if (shot.handleTap(x, y)) {
                        cameraFlag = true;
                    }
                }
                boolean hit = false;
                int j = -1;
                do {
                    j++;
                    if (j >= enemies.size()) {
                        break;
                    }
                    ChargedSprite creep;
                    if ((creep = (ChargedSprite) enemies.elementAt(j)).collides(x, y, 16, 12)) {
                        // The first creep that is hit ends the search.
                        hit = creep.handleTap(((Sprite) creep).x + creep.width / 2, creep.y + creep.height / 2);
                        cameraFlag = true;
                    }
                } while (!hit);
                // Turrets get the click only if no shot or creep took it; noMove turns false when
                // any object reacts.
                if (!cameraFlag) {
                    int k = -1;
                    while (++k < slots.length) {
                        if (slots[k] != null) {
                            byte state = slots[k].getTier();
                            if (slots[k].onPress(x, y)) {
                                noMove = false;
                                return handled;
                            }
                            if (state != slots[k].getTier()) {
                                noMove = false;
                            }
                        }
                    }
                }
                byte coreState = core.getTier();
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
                byte rangeState = rangeNode.getTier();
                if (rangeNode != null && rangeNode.onPress(x, y)) {
                    noMove = false;
                    listener.applyChoice(id, rangeNode.id);
                    return handled;
                }
                if (rangeState != rangeNode.getTier()) {
                    noMove = false;
                }
                byte mineState = mineNode.getTier();
                if (mineNode != null && !coreCharging && mineNode.onPress(x, y)) {
                    noMove = false;
                    listener.applyChoice(id, mineNode.id);
                    return handled;
                }
                if (mineState != mineNode.getTier()) {
                    noMove = false;
                }
                byte hubState = hubNode.getTier();
                if (hubNode != null && !upgradeCharging && hubNode.onPress(x, y)) {
                    noMove = false;
                    listener.applyChoice(id, hubNode.id);
                    return handled;
                }
                if (hubState != hubNode.getTier()) {
                    noMove = false;
                }
                if (selectedNode != null && selectedNode.isHit(x, y)) {
                    // In fast mode the goal button fills every goal at once.
                    if (GameScreen2.fastMode) {
                        int n = -1;
                        while (++n < costTable.length) {
                            if (costTable[n][0] != -1) {
                                resources[costTable[n][0]] = costTable[n][1];
                            }
                        }
                    } else {
                        selectedNode.activate();
                    }
                }
                // A click on empty field places a pickup and drains core health (levels below 4)
                // or costs money (level 4). A click near the edge gets a random spot instead. At 0
                // health hint 10 opens.
                if (!cameraFlag && !coreBoosting && noMove && clickBounds[0] < x && clickBounds[1] < y
                        && clickBounds[2] > x && clickBounds[3] > y) {
                    if (fieldBounds[0] + 8 < x - coinSprite.width2 / 3 && fieldBounds[1] + 8 < y - coinSprite.height2 / 3
                            && fieldBounds[2] - 8 > x + coinSprite.width2 / 3
                            && fieldBounds[3] - 8 > y + coinSprite.height2 / 3) {
                        if (coreHealth > 0) {
                            if (core.level >= 4 && (core.level != 4 || !trySpend(GameData.spawnRules[2][core.level - 1][2]))) {
                                return handled;
                            }
                            spawnPickup(x, y, false);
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
                        HighScoreStore.pendingFlag = true;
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
                    HighScoreStore.pendingFlag = true;
                    openNode(10, -1, -1, false);
                }
                return handled;
            }
            return handled;
        }
        scrollX = 0;
        scrollY = 0;
        scrollSpeed = 8192;
        if (showBuild && key == 1) {
            if (mainScreen.overlay == null) {
                applyChoice(id, 16);
                return true;
            }
            return mainScreen.overlay.handleAction(key);
        }
        return super.handleAction(key);
    }

    private boolean updateHover(int x, int y) {
        int i = -1;
        do {
            i++;
        } while (i < slots.length && (slots[i] == null || !slots[i].contains(x, y)));
        if (rangeNode != null) {
            rangeNode.contains(x, y);
        }
        if (mineNode != null && !coreCharging) {
            mineNode.contains(x, y);
        }
        if (hubNode != null && !upgradeCharging) {
            hubNode.contains(x, y);
        }
        if (core != null) {
            core.contains(x, y);
        }
        return true;
    }

    public final void reset() {
        super.reset();
        upgradeOpen = false;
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

    /**
     * Starts the clock again on resume so the paused time does not show up as one large delta.
     */
    public final void setPaused(boolean paused) {
        if (!paused && this.paused) {
            lastTick = System.currentTimeMillis();
        }
        this.paused = paused;
    }

    public final void sellStored(int[] counts) {
        int i = -1;
        while (++i < counts.length) {
            int j = -1;
            while (++j < counts[i]) {
                takeDeadShot(i);
            }
        }
        recalcWaveProgress();
    }

    /**
     * Removes counts[i] towers of kind i, the first ones found.
     */
    public final void sellTowers(int[] counts) {
        int i = -1;
        while (++i < counts.length) {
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
        addScore(-price);
        int i = -1;
        while (++i < 2) {
            orderCounts[i] = counts[i];
        }
    }

    /**
     * Puts every ordered item as a bonus shot at a random spot in the field, type = order index +
     * 8.
     */
    private void deliverOrder() {
        int i = -1;
        while (++i < orderCounts.length) {
            for (int n = orderCounts[i]; n > 0; n--) {
                MovingSprite shot;
                (shot = new MovingSprite(nextShotId, i + 8)).game = this;
                shot.setBounds(fieldBounds[0] + FixedMath.nextRandom() % (fieldBounds[2] - fieldBounds[0] - upgradeSprite.width2),
                        fieldBounds[1] + FixedMath.nextRandom() % (fieldBounds[3] - fieldBounds[1] - upgradeSprite.height2),
                        upgradeSprite.width2, upgradeSprite.height2);
                shot.setState(5);
                shot.frontImage = bonusImage;
                shot.backImage = bonus;
                shots.addElement(shot);
                shotIds.addElement(new Integer(shot.id));
                nextShotId++;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
