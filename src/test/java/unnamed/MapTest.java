package unnamed;

import static org.junit.Assert.*;
import static unnamed.StartTest.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MapTest {
    @Before
    public void setUp() throws Exception {
        Emulator.resetRms();
    }

    static Field painting() throws Exception {
        // The field is static: callers pass null to setBoolean.
        Field f = GameScreen.class.getDeclaredField("painting");
        f.setAccessible(true);
        return f;
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * A profile that has passed every node on the way to `node` (result 3) and bought what their
     * requirements and its own ask, no more, with `node` open and selected.
     */
    static void progressTo(int node) throws Exception {
        BattleView map = (BattleView) field(scene(), "battleView");
        byte[] parent = (byte[]) field(map, "parentNode");
        byte[][][] requirements = (byte[][][]) field(map, "nodeRequirements");
        // Resets the shop rows: rows 0..5 to -1 and the others to 1, before the walk below raises
        // what the path asks for.
        for (int i = 0; i < HighScoreStore.upgradeSteps.length; ++i)
            HighScoreStore.upgradeSteps[i][0] = i < 6 ? -1 : 1;
        // Walks from node up through its parents; the walk ends at a node whose parent is
        // negative.
        for (int m = node; m >= 0; m = parent[m]) {
            HighScoreStore.nodeStates[m] = (byte) (m == node ? 1 : 3);
            for (int r = 0; requirements[m] != null && r < requirements[m].length; ++r)
                HighScoreStore.upgradeSteps[requirements[m][r][0]][0] = Math.max(requirements[m][r][1], HighScoreStore.upgradeSteps[requirements[m][r][0]][0]);
        }
        HighScoreStore.currentNode = (short) node;
        HighScoreStore.noProgress = false;
    }

    /** Title to map; the first visit's hint is closed. */
    static GameScreen3 openMap() throws Exception {
        key(FIRE);
        GameScreen3 map = waitFor(2);
        // The hint only shows on the first visit, so the second FIRE is conditional.
        if (map.overlay != null)
            key(FIRE);
        assertNull(map.overlay);
        return map;
    }

    @Test
    public void theSelectorFollowsTheLinksAndFireStartsTheSelectedLevel() throws Exception {
        startToTitle();
        progressTo(3);
        HighScoreStore.nodeStates[40] = 1;
        HighScoreStore.currentNode = 0;
        openMap();
        // nodes 0..3 in a row, side level 40 above node 3
        int[] keys = {RIGHT, RIGHT, RIGHT, UP, DOWN, LEFT, RIGHT};
        int[] nodes = {1, 2, 3, 40, 3, 2, 3};
        for (int i = 0; i < keys.length; ++i) {
            key(keys[i]);
            assertEquals(nodes[i], HighScoreStore.currentNode);
        }
        key(FIRE);
        waitFor(1);
        assertEquals(3, GameScreen4.getLevel());
    }

    @Test
    public void aFinishedLevelOpensTheNextNodeAndTheProgressSurvivesARestart() throws Exception {
        startToTitle();
        openMap();
        Arrays.fill(HighScoreStore.hintsShown, true);
        key(FIRE);
        GameScreen4 level = (GameScreen4) waitFor(1);
        key(FIRE);
        // fast mode: the goal button at the top fills the goals
        GameScreen2.fastMode = true;
        Emulator.press(UP);
        // The button is held 1.5 s while fast mode fills the goals.
        Thread.sleep(1500);
        Emulator.release(UP);
        key(FIRE);
        // Waits up to 5 s (100 x 50 ms) for the result overlay (id 7).
        for (int i = 0; i < 100 && (level.overlay == null || level.overlay.id != 7); ++i)
            Thread.sleep(50);
        assertEquals(4, level.getLastStage());
        key(FIRE);
        backToMapPastAwards();
        // level 0 starts with 200 money and pays 60 for the best time
        byte[] states = {4, 1, -1};
        for (int run = 0; ; ++run) {
            for (int i = 0; i < states.length; ++i)
                assertEquals(states[i], HighScoreStore.nodeStates[i]);
            // 260 is the starting 200 money plus the 60 paid for the best time.
            assertEquals(260, HighScoreStore.credits);
            // The second run checks the same values after a restart, read back from the record
            // stores.
            if (run == 1)
                break;
            Emulator.start("com.spl.j2me.Game.fApplication");
            // Gives the restarted game time before waiting for scene 0.
            Thread.sleep(2200);
            waitFor(0);
        }
        openMap();
        key(RIGHT);
        key(FIRE);
        waitFor(1);
        assertEquals(1, GameScreen4.getLevel());
    }

    @Test
    public void aLockedNodeShowsItsRequirementsAndOpensOnceTheShopSellsThem() throws Exception {
        startToTitle();
        // node 20 asks for the sell truck and the well at step 2; only the truck is bought
        progressTo(20);
        HighScoreStore.upgradeSteps[8][0] = 1;
        HighScoreStore.credits = 500;
        GameScreen3 map = openMap();
        assertEquals(0, HighScoreStore.nodeStates[20]);
        key(FIRE);
        assertEquals(GameScreen2.REQUIREMENTS_DIALOG, map.overlay.id);
        // its OK opens the shop on the well, whose row comes after the truck's
        key(FIRE);
        GameScreen3 shop = waitFor(8);
        if (shop.overlay != null)
            key(FIRE);
        key(FIRE);
        assertEquals(2, HighScoreStore.upgradeSteps[8][0]);
        // 500 credits less the 100 the well's step cost.
        assertEquals(400, ((Levels) shop).getCoins());
        key(SOFT_RIGHT);
        waitFor(2);
        assertEquals(1, HighScoreStore.nodeStates[20]);
        assertEquals(400, HighScoreStore.credits);
        key(FIRE);
        waitFor(1);
        assertEquals(20, GameScreen4.getLevel());
    }

    /**
     * Loads every level with the least the shop can have by then, builds its empty lots with the
     * level's money, lets it run a while, and fills the goals with fast mode's goal button. The
     * test steps the scene with its own clock while the game loop is held.
     */
    @Test
    public void everyLevelLoadsBuildsItsLotsAndReachesItsGoal() throws Exception {
        startToTitle();
        GameScreen2 scene = scene();
        // hold the game loop (after the frame it is in) and the display's own paints
        Field started = GameScreen.class.getDeclaredField("started");
        started.setAccessible(true);
        // With started false the game loop stops after the frame it is in; the 100 ms sleep lets
        // that frame finish.
        started.setBoolean(Emulator.current(), false);
        Thread.sleep(100);
        // Holds the display's own paints, so only scene.paint(g) below draws.
        painting().setBoolean(null, true);
        try {
            playEveryLevel(scene);
        } finally {
            // Restored even on failure, so later tests still paint.
            painting().setBoolean(null, false);
        }
    }

    private static void playEveryLevel(GameScreen2 scene) throws Exception {
        Graphics g = Image.createImage(176, 208).getGraphics();
        GameScreen2.fastMode = true;
        // no hints
        Arrays.fill(HighScoreStore.hintsShown, true);
        for (int n = 0; n < 50; ++n) {
            progressTo(n);
            scene.startLevel(n);
            long now = System.currentTimeMillis();
            while (scene.activeScreen == null)
                scene.update(now += 40);
            GameScreen4 level = (GameScreen4) scene.activeScreen;
            // close the goals panel
            level.handleAction(6);
            now = System.currentTimeMillis();
            Turret[] slots = (Turret[]) field(level, "slots");
            for (int i = 0; i < slots.length; ++i) {
                if (slots[i] != null) {
                    slots[i].onPress(slots[i].posX + slots[i].baseWidth / 2 - 8, slots[i].posY + slots[i].baseHeight / 2 - 6);
                    // Each tap must have built the lot from level 0.
                    assertTrue("level " + n + " slot " + i, slots[i].getTier() > 0);
                }
            }
            // the animals land and get hungry (20 s); the first fox comes at 30 s
            for (int i = 0; i < 250; ++i)
                scene.update(now += 100);
            // the cursor up to the goal button
            level.handleKey(4);
            for (int i = 0; i < 30; ++i)
                scene.update(now += 40);
            level.handleAction(4);
            level.handleAction(6);
            // Up to 5 s of game time, painting each step, for the result overlay (id 7).
            for (int i = 0; i < 50 && level.overlay == null; ++i) {
                scene.update(now += 100);
                scene.paint(g);
            }
            assertEquals("level " + n, 7, level.overlay.id);
        }
    }
}
