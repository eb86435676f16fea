package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class StartTest {
    /**
     * Negative key codes passed to Emulator.tap, shared with other tests by static import.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @Before
    public void setUp() {
        Emulator.resetRms();
    }

    static GameScreen2 scene() throws Exception {
        Field f = GameScreen.class.getDeclaredField("scene");
        f.setAccessible(true);
        // the emulator's launcher may still be current for a moment after a start
        for (int i = 0; i < 100 && !(Emulator.current() instanceof GameScreen); ++i)
            Thread.sleep(50);
        // If the launcher is still current, Field.get throws IllegalArgumentException.
        return (GameScreen2) f.get(Emulator.current());
    }

    /** Waits until the screen with this id is the active one, and returns it. */
    static GameScreen3 waitFor(int id) throws Exception {
        // Polls 100 × 50 ms, about 5 s.
        for (int i = 0; i < 100; ++i) {
            GameScreen3 active = scene().activeScreen;
            if (active != null && active.id == id)
                return active;
            Thread.sleep(50);
        }
        fail("screen " + id + " never became active; active: " + (scene().activeScreen == null ? "none" : "" + scene().activeScreen.id));
        // Never reached, since fail throws; it is only there to satisfy the compiler.
        return null;
    }

    static void key(int code) throws Exception {
        Emulator.tap(code);
        // Gives the game thread time to handle the key before the next key or assertion.
        Thread.sleep(100);
    }

    /** After a level, the awards it earned show their pages: closes them and goes back to the map. */
    static void backToMapPastAwards() throws Exception {
        GameScreen3 awards = waitFor(9);
        for (int i = 0; i < 16 && awards.overlay != null; ++i)
            key(FIRE);
        key(SOFT_RIGHT);
        waitFor(2);
    }

    /** Starts the game and answers the first-start options, leaving it at the title menu. */
    static void startToTitle() throws Exception {
        Emulator.start("com.spl.j2me.Game.fApplication");
        Thread.sleep(2200);
        waitFor(GameScreen2.OPTIONS);
        // FIRE accepts the defaults: English with sound on.
        key(FIRE);
        waitFor(0);
    }

    @Test(timeout = 60000)
    public void firstStartAsksOptionsThenShowsTheTitleMenu() throws Exception {
        startToTitle();
        assertEquals(0, HighScoreStore.languageChoice);
        assertTrue(HighScoreStore.soundOn);
        assertEquals("Play", GameScreen2.getString(menuLabelId(0)));
        // in a width narrower than a letter, each letter takes a line
        assertEquals(4, BitmapFont.getInstance(-1).wrapText(1, "Play", 1).size());
    }

    static int menuLabelId(int option) {
        return GameData.menuLabelIds[option];
    }

    @Test
    public void titleOptionsOpenTheirScreensAndComeBack() throws Exception {
        startToTitle();
        // Indexed by title option; option 0 (Play) is never opened here. Profiles and options
        // close with FIRE, the others with SOFT_RIGHT.
        int[] screens = {-1, 10, GameScreen2.OPTIONS, 21, 9};
        for (int option = 1; option < screens.length; ++option) {
            for (int i = 0; i < option; ++i)
                key(RIGHT);
            key(FIRE);
            waitFor(screens[option]);
            key(screens[option] == GameScreen2.OPTIONS || screens[option] == 10 ? FIRE : SOFT_RIGHT);
            waitFor(0);
            // the title keeps its selection, so go back to the first option
            for (int i = 0; i < option; ++i)
                key(LEFT);
        }
    }

    @Test
    public void exitFromTheTitleMenuEndsTheProgram() throws Exception {
        startToTitle();
        // Kept so it can be compared after the program ends.
        javax.microedition.midlet.MIDlet game = Emulator.midlet();
        key(SOFT_RIGHT);
        // the program has ended once its thread is done, past notifyDestroyed and the launcher that starts
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (java.util.Arrays.toString(thread.getValue()).contains("unnamed.GameScreen.run"))
                thread.getKey().join(2000);
        assertNotSame(game, Emulator.midlet());
    }

    @Test
    public void aLevelStartsFromTheMapAndIsLeftFromThePauseMenu() throws Exception {
        startToTitle();
        key(FIRE);
        GameScreen3 map = waitFor(2);
        // the first visit shows a hint; OK closes it
        assertNotNull(map.overlay);
        key(FIRE);
        assertNull(map.overlay);
        key(FIRE);
        GameScreen4 level = (GameScreen4) waitFor(1);
        // Closes the level's opening page before pausing.
        key(FIRE);
        key(SOFT_RIGHT);
        assertEquals(13, level.overlay.id);
        for (int i = 0; i < 3; ++i)
            key(DOWN);
        key(FIRE);
        // "Quit level" asks first, with "Back" chosen
        key(LEFT);
        key(FIRE);
        waitFor(2);
    }
}
