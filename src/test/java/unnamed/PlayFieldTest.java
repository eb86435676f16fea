package unnamed;

import static org.junit.Assert.*;
import static unnamed.StartTest.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the play field, each in a fresh level opened by the scene (one game for the class,
 * on the map between tests), with the keys; private state is read and, where waiting would take
 * long, moved on by reflection. Hints are marked seen unless a test looks for one.
 */
public class PlayFieldTest {
    @BeforeClass
    public static void toTheMap() throws Exception {
        Emulator.resetRms();
        startToTitle();
        key(FIRE);
        waitFor(2);
        key(FIRE);
    }

    static GameScreen4 level(int node) throws Exception {
        Arrays.fill(HighScoreStore.hintsShown, true);
        scene().startLevel(node);
        // Waits until loading has finished and the level screen is active.
        until(() -> !(Boolean) get(scene(), "loading") && scene().activeScreen instanceof GameScreen4);
        GameScreen4 g = (GameScreen4) scene().activeScreen;
        // the goals panel
        key(FIRE);
        return g;
    }

    static void until(Callable<Boolean> done) throws Exception {
        // Polls up to 200 x 50 ms = 10 s, then asserts, so a condition that never holds fails the
        // test.
        for (int i = 0; i < 200 && !done.call(); ++i)
            Thread.sleep(50);
        assertTrue(done.call());
    }

    static Object get(Object o, String name) throws Exception {
        // Also takes a Class for static fields, as in get(GameScreen4.class, ...); set() only
        // takes instances.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static Vector list(GameScreen4 g, String name) throws Exception {
        return (Vector) get(g, name);
    }

    static int stored(GameScreen4 g) throws Exception {
        // Stored goods are the entries of deadShots.
        return list(g, "deadShots").size();
    }

    /** Puts the cursor on the point and presses fire. */
    static void tap(GameScreen4 g, int x, int y) throws Exception {
        set(g, "cursorX", x);
        set(g, "cursorY", y);
        key(FIRE);
    }

    static void tapShot(GameScreen4 g, int id) throws Exception {
        for (Object o : list(g, "shots").toArray())
            if (((MovingSprite) o).id == id)
                tap(g, ((MovingSprite) o).posX + 8, ((MovingSprite) o).posY + 8);
    }

    static ChargedSprite foxLanded(GameScreen4 g) throws Exception {
        // a fox on the level's timetable, due now
        list(g, "pendingEvents").addElement(new Long(4L << 32));
        // spawning stays true until the fox has landed.
        until(() -> list(g, "enemies").size() == 1 && !((Sprite) list(g, "enemies").elementAt(0)).spawning);
        return (ChargedSprite) list(g, "enemies").elementAt(0);
    }

    static void cage(GameScreen4 g, ChargedSprite fox) throws Exception {
        // At most 10 taps before the fox must be caged.
        for (int i = 0; i < 10 && !fox.launched; ++i)
            tap(g, fox.x + fox.baseWidth / 2, fox.y + fox.baseHeight / 2);
        assertTrue(fox.launched);
    }

    @Test(timeout = 60000)
    public void buyingAHenADogAndACat() throws Exception {
        GameScreen4 g = level(0);
        int hens = list(g, "towers").size();
        // A hen, a dog and a cat bought from 5300 leave 100, so together they cost 5200.
        GameScreen4.money = 5300;
        key('1');
        assertEquals(30, g.overlay.id);
        key(FIRE);
        key('1');
        key(DOWN);
        key(DOWN);
        key(FIRE);
        key('1');
        for (int i = 0; i < 3; ++i)
            key(DOWN);
        key(FIRE);
        assertEquals(100, GameScreen4.money);
        assertEquals(hens + 1, list(g, "towers").size());
        assertEquals(1, list(g, "sprites").size());
        assertEquals(1, list(g, "mines").size());
        // a hen and the cat running off (a fox pushed them) are left out of a save
        g.setPaused(true);
        ((Sprite) list(g, "towers").elementAt(0)).hold(0, 2048);
        ((Sprite) list(g, "mines").elementAt(0)).hold(0, 2048);
        g.saveState();
        // The saved hen and cat are taken out of towers and mines.
        assertEquals(hens, list(g, "towers").size());
        assertEquals(0, list(g, "mines").size());
        g.setPaused(false);
    }

    @Test
    public void tappingTheFieldPlantsGrassWithWellWaterAndTheWellIsRefilledForMoney() throws Exception {
        GameScreen4 g = level(0);
        // Cleared so that the well's hint (index 10) opens below.
        HighScoreStore.hintsShown[10] = false;
        int money = GameScreen4.money;
        for (int i = 0; i < 5; ++i)
            tap(g, 60 + 14 * i, 100 + 12 * i);
        assertEquals(5, list(g, "pickups").size());
        // The well starts empty (coreHealth 0).
        assertEquals(0, get(g, "coreHealth"));
        // no water: nothing grows, the well shakes and its hint opens
        tap(g, 90, 160);
        assertEquals(5, list(g, "pickups").size());
        assertTrue((Integer) get(g, "coreFlashTimer") > 0);
        assertEquals(10, get(g, "hintIndex"));
        key(FIRE);
        key('0');
        // The refill costs spawnRules[2][0][2].
        assertEquals(money - GameData.spawnRules[2][0][2], GameScreen4.money);
        until(() -> (Integer) get(g, "coreHealth") > 0);
    }

    @Test
    public void aHungryHenEatsGrassLaysAnEggAndTheEggIsCarriedToStorage() throws Exception {
        GameScreen4 g = level(0);
        Tower hen = (Tower) list(g, "towers").elementAt(0);
        until(() -> !hen.spawning);
        set(hen, "fed", 20 << 11);
        tap(g, hen.x + hen.baseWidth / 2, hen.y + hen.baseHeight / 2);
        until(() -> list(g, "shots").size() == 1);
        MovingSprite egg = (MovingSprite) list(g, "shots").elementAt(0);
        assertEquals(0, egg.kind);
        tapShot(g, egg.id);
        until(() -> stored(g) == 1);
        // the goal counts stored eggs (resource 1); an egg takes one unit of the storage
        assertEquals(1, ((int[]) get(g, "resources"))[1]);
        // 60 units of storage less the one egg leaves 59.
        assertEquals(59, get(g, "freeSpace"));
    }

    @Test
    public void aWorkshopIsBuiltMakesItsProductAndIsUpgraded() throws Exception {
        // the shop sold the workshop up to level 2; node 3 has a lot for one
        HighScoreStore.upgradeSteps[0][0] = 2;
        GameScreen4 g = level(3);
        Turret shop = ((Turret[]) get(g, "slots"))[0];
        int[] recipe = GameData.pathTable[shop.kind];
        GameScreen4.money = 1000;
        tap(g, shop.posX + shop.baseWidth / 2 - 8, shop.posY + shop.baseHeight / 2 - 6);
        assertEquals(1, shop.level);
        // A build from level 0 pays the price of level 1.
        assertEquals(1000 - GameData.workshopPrices[shop.kind][1], GameScreen4.money);
        for (int i = 0; i < 2; ++i)
            if (recipe[i] != -1)
                g.onTargetSelected(g.spawnShot(recipe[i], 80, 120, 0));
        until(() -> stored(g) == (recipe[1] == -1 ? 1 : 2));
        // skip the work; the game thread adds to progress while a product is queued, so set it before
        shop.progress = (GameData.delayTable[1] << 11) - 1;
        tap(g, shop.posX + shop.baseWidth / 2 - 8, shop.posY + shop.baseHeight / 2 - 6);
        until(() -> list(g, "shots").size() == 1 && ((MovingSprite) list(g, "shots").elementAt(0)).kind == recipe[2]);
        assertEquals(0, stored(g));
        // The only queued product is done, so phase is back to 0.
        assertEquals(0, shop.phase);
        int money = GameScreen4.money;
        tap(g, shop.selector.left + 4, shop.selector.top + 4);
        assertEquals(2, shop.level);
        // The upgrade from level 1 to 2 pays workshopPrices[kind][2].
        assertEquals(money - GameData.workshopPrices[shop.kind][2], GameScreen4.money);
    }

    @Test
    public void theMarketTruckSellsStoredEggsAndPaysWhenItIsBack() throws Exception {
        GameScreen4 g = level(0);
        int money = GameScreen4.money;
        for (int i = 0; i < 3; ++i)
            g.onTargetSelected(g.spawnShot(0, 60 + 30 * i, 120, 0));
        until(() -> stored(g) == 3);
        tap(g, 43, 190);
        waitFor(3);
        // "All" on the egg row, then OK below
        key(RIGHT);
        key(FIRE);
        for (int i = 0; i < 3; ++i)
            key(DOWN);
        key(RIGHT);
        key(FIRE);
        waitFor(1);
        assertEquals(0, stored(g));
        // The sold eggs free their 3 units: all 60 are free again.
        assertEquals(60, get(g, "freeSpace"));
        assertTrue((Boolean) get(g, "saleCharging"));
        // Nothing is paid until the truck is back.
        assertEquals(money, GameScreen4.money);
        // the way back
        set(g, "saleFirstPhase", false);
        set(g, "saleCharge", GameData.spawnRules[0][0][2] << 10);
        // Three eggs at waveConfig[0][0] each.
        until(() -> GameScreen4.money == money + 3 * GameData.waveConfig[0][0]);
    }

    /** Opens the order panel with the given goods on alone, orders one and says what it cost. */
    static int orderOne(GameScreen4 g, int row) throws Exception {
        int money = GameScreen4.money;
        // Unlocks only this row of the order panel.
        g.slotUnlocked[row] = true;
        tap(g, 110, 188);
        waitFor(5);
        // 1 on the only row, down to Clear, right to OK
        key(FIRE);
        key(DOWN);
        key(RIGHT);
        key(FIRE);
        waitFor(1);
        return money - GameScreen4.money;
    }

    @Test
    public void theOrderTruckBringsOrderedGoodsThatAreCaughtAsTheyFall() throws Exception {
        GameScreen4 g = level(0);
        // One unit of the first goods costs waveConfig[8][0].
        assertEquals(GameData.waveConfig[8][0], orderOne(g, 0));
        set(g, "orderFirstPhase", false);
        set(g, "orderCharge", GameData.spawnRules[1][0][2] << 10);
        until(() -> list(g, "shots").size() == 1);
        MovingSprite good = (MovingSprite) list(g, "shots").elementAt(0);
        // The first goods arrive as kind 8.
        assertEquals(8, good.kind);
        // caught in the air, below the top bar (a tap there opens the buy panel or the goals)
        until(() -> good.posY > 30);
        assertTrue(good.isFalling());
        tapShot(g, good.id);
        until(() -> stored(g) == 1);
        assertEquals(1, ((int[]) get(g, "resources"))[25]);
        assertEquals(1, get(g, "kills"));
    }

    @Test
    public void whereOnlyTheSecondGoodsAreOnTheyCanBeOrdered() throws Exception {
        assertEquals(GameData.waveConfig[9][0], orderOne(level(0), 1));
    }

    @Test
    public void theOrderPanelsCursorStaysOnItsRowsAndItsOkButton() throws Exception {
        GameScreen4 g = level(0);
        g.slotUnlocked[0] = g.slotUnlocked[1] = true;
        tap(g, 110, 188);
        TileBoard orders = (TileBoard) waitFor(5);
        // below both rows, right onto OK and right again; fire with nothing ordered
        orders.handleKey(5);
        orders.handleKey(5);
        orders.handleKey(3);
        orders.handleKey(3);
        orders.handleAction(6);
        assertSame(orders, scene().activeScreen);
        key(SOFT_RIGHT);
        until(() -> scene().activeScreen == g);
    }

    @Test
    public void aFoxIsCagedByTapsAndTheCageIsStored() throws Exception {
        GameScreen4 g = level(0);
        ChargedSprite fox = foxLanded(g);
        cage(g, fox);
        tap(g, fox.x + fox.baseWidth / 2, fox.y + fox.baseHeight / 2);
        assertEquals(0, list(g, "enemies").size());
        until(() -> g.waveCounts[10] == 1);
        // A cage takes 25 of the 60 units.
        assertEquals(60 - 25, get(g, "freeSpace"));
    }

    @Test
    public void meetingTheGoalsBurstsAndTheResultScreenPaysAndGoesBackToTheMap() throws Exception {
        GameScreen4 g = level(0);
        // Expected credits: the old credits plus the money left plus the fast-time score.
        int credits = HighScoreStore.credits + GameScreen4.money + (Integer) get(g, "fastScore");
        for (int i = 0; i < 4; ++i)
            tapShot(g, g.spawnShot(0, 52 + 20 * i, 90 + 20 * i, 0));
        // the game thread sets flashing before it adds the particles
        until(() -> (Boolean) get(g, "flashing") && list(g, "particles").size() == 32);
        until(() -> g.overlay != null && g.overlay.id == 7);
        key(FIRE);
        backToMapPastAwards();
        // the score of the gold time and the coins left
        assertEquals(credits, HighScoreStore.credits);
        assertEquals(4, HighScoreStore.nodeStates[0]);
    }

    @Test
    public void aFullStorageAndTooLittleMoneyRefuse() throws Exception {
        GameScreen4 g = level(0);
        HighScoreStore.hintsShown[22] = false;
        // caught foxes take 25 of the 60 units
        for (int i = 0; i < 3; ++i)
            tapShot(g, g.spawnShot(10, 52 + 30 * i, 100, 0));
        // 60 - 2 x 25 = 10: only two cages fit, and the third is refused.
        assertEquals(10, get(g, "freeSpace"));
        assertEquals(22, get(g, "hintIndex"));
        assertTrue((Integer) get(g, "storageFlashTimer") > 0);
        key(FIRE);
        // The refused cage stays where it is, with state 0.
        assertEquals(0, ((MovingSprite) list(g, "shots").lastElement()).state);
        // a hen for the last coins; then nothing can be bought and the empty well stays dry
        int hens = list(g, "towers").size();
        // Exactly the price of one hen, so it leaves 0 money.
        GameScreen4.money = GameData.scoreSteps[0];
        key('1');
        key(FIRE);
        key('1');
        key(FIRE);
        assertEquals(0, GameScreen4.money);
        assertEquals(hens + 1, list(g, "towers").size());
        key(SOFT_RIGHT);
        for (int i = 0; i < 5; ++i)
            tap(g, 60 + 14 * i, 150);
        key('0');
        assertFalse((Boolean) get(g, "coreBoosting"));
        assertTrue((Integer) get(GameScreen4.class, "moneyFlashTimer") > 0);
    }

    @Test
    public void aStarvingHenRunsAwayAndACagedFoxBreaksFree() throws Exception {
        GameScreen4 g = level(0);
        // landed hens count for the goals (resource 17)
        int[] resources = (int[]) get(g, "resources");
        int hens = g.towerCounts[0];
        until(() -> resources[17] == hens);
        set(list(g, "towers").elementAt(0), "fed", 1);
        until(() -> list(g, "towers").size() == hens - 1);
        assertEquals(hens - 1, resources[17]);
        assertEquals(hens - 1, g.towerCounts[0]);
        ChargedSprite fox = foxLanded(g);
        cage(g, fox);
        set(fox, "fuse", 1);
        until(() -> list(g, "enemies").size() == 0);
        assertEquals(0, g.waveCounts[10]);
    }

    @Test
    public void aWalkerTurnsBackAtTheWallFacingItsWayAndItsFramesStayInPlace() throws Exception {
        GameScreen4 g = level(0);
        // angles run to 8192: sine of a quarter turn, sine of 315 and cosines of 135 and 315 degrees
        assertEquals(2048, FixedMath.sin(2048));
        assertEquals(-1448, FixedMath.sin(7168));
        assertEquals(-1448, FixedMath.cos(3072));
        assertEquals(1448, FixedMath.cos(7168));
        Frames walk = ((Frames[]) get(g, "unitFrames"))[0];
        Sprite hen = new Sprite(99, 0);
        hen.setAnimation(new Frames(walk, -1));
        hen.spawning = false;
        // walking right, a pixel short of the right bound: it comes back left, facing left
        int[] b = GameScreen4.fixedFieldBounds;
        // Stands the hen one pixel short of the right bound, with its feet at the field's vertical
        // middle.
        hen.setBounds((b[2] >> 11) - 1 - walk.boxWidth / 2, (b[1] + b[3] >> 12) - walk.boxHeight, walk.boxWidth, walk.boxHeight);
        hen.velX = 2048;
        hen.velY = 0;
        hen.update(100);
        assertEquals(-2048, hen.velX);
        assertEquals(0, hen.velY);
        // Direction 2 faces left.
        assertEquals(2, hen.direction);
        // an animation without loop stops on its last frame
        hen.animation.loop = false;
        for (int i = 0; i < 4; ++i)
            hen.update(200);
        // frameData[1] holds the last frame of the walk.
        assertEquals(hen.animation.frameData[1], hen.animation.frame);
        // the last frame is centred in the first one's box like the others
        Frames label = new Frames(false);
        label.setFrames(-1, new int[][] {{0, 0, 20, 20}, {0, 0, 12, 12}, {0, 0, 8, 8}});
        label.setFrame(1);
        label.setFrame(2);
        // An 8-wide frame centred in a 20-wide box: (20 - 8) / 2 = 6.
        assertEquals(6, label.offsetX);
    }

    @Test
    public void aGoodStraightAboveTheStorageTravelsThere() throws Exception {
        GameScreen4 g = level(0);
        // Centres the egg on storageX.
        int id = g.spawnShot(0, (Integer) get(g, "storageX") - GameScreen4.productSprite.boxWidth / 2, 40, 0);
        MovingSprite egg = (MovingSprite) list(g, "shots").lastElement();
        g.onTargetSelected(id);
        // The good must travel to storage (travelTime > 0) rather than being stored straight away.
        assertTrue((Integer) get(egg, "travelTime") > 0);
        until(() -> stored(g) == 1);
    }
}
