package unnamed;

import static org.junit.Assert.*;
import static unnamed.StartTest.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Profiles, name entry, language, sound, help slides, awards and continuing a level. */
public class ProfileTest {
    /**
     * Screen ids compared with the active screen's id by waitFor; 0 is the title menu.
     */
    static final int PROFILES = 10, NAME_ENTRY = 15, SLIDES = 21, AWARDS = 9, MAP = 2, LEVEL = 1, PAUSE = 13;

    @Before
    public void setUp() {
        // Every test starts with empty record stores, so the first-start options show and only the
        // default profile exists.
        Emulator.resetRms();
    }

    /**
     * A Class owner reads a static field, anything else reads an instance field; only fields
     * declared on that exact class are found.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /** From the title menu, moves right to the option and opens it. */
    static GameScreen3 open(int option, int screen) throws Exception {
        // The option index is the number of RIGHT presses, so the title must be on its first
        // option.
        for (int i = 0; i < option; ++i)
            key(RIGHT);
        key(FIRE);
        return waitFor(screen);
    }

    /** On the profiles screen with "New player" focused: types a name of one letter, `ups` steps into the alphabet. */
    static void newPlayer(int ups) throws Exception {
        key(FIRE);
        waitFor(NAME_ENTRY);
        // One UP from the blank slot gives "A", two "B", three "C"; zero leaves the name blank, OK
        // refuses it, and the wait for the profiles screen fails.
        for (int i = 0; i < ups; ++i)
            key(UP);
        key(SOFT_LEFT);
        waitFor(PROFILES);
    }

    /**
     * Record stores are kept, so the options are not asked again and the game goes straight to the
     * title; waitFor polls for only about 5 s after the sleep.
     */
    static void restart() throws Exception {
        Emulator.start("com.spl.j2me.Game.fApplication");
        Thread.sleep(2200);
        waitFor(0);
    }

    @Test
    public void profilesAreCreatedSwitchedAndDeletedEachKeepingItsProgress() throws Exception {
        startToTitle();
        open(1, PROFILES);
        // progress of the first profile: money, an award, a hint seen
        HighScoreStore.credits = 111;
        HighScoreStore.awardFlags[3] = true;
        HighScoreStore.hintsShown[2] = true;
        // Focus moves from the name row (1) to "New player" (2).
        key(DOWN);
        // The new profile becomes the selected one with its own empty progress.
        newPlayer(2);
        assertEquals("B", HighScoreStore.getSelectedName());
        assertEquals(0, HighScoreStore.credits);
        assertFalse(HighScoreStore.awardFlags[3] || HighScoreStore.hintsShown[2]);
        HighScoreStore.credits = 222;
        newPlayer(3);
        assertEquals(Arrays.asList("Player", "B", "C"), HighScoreStore.getNames());
        // back to the first one on the name row, confirmed with fire
        key(UP);
        // Each LEFT steps back one name on the row: "C", then "B", then "Player".
        key(LEFT);
        key(LEFT);
        key(FIRE);
        waitFor(0);
        assertEquals(111, HighScoreStore.credits);
        assertTrue(HighScoreStore.awardFlags[3] && HighScoreStore.hintsShown[2]);
        // After a relaunch, names and the selected profile's progress can only come from the
        // record stores.
        restart();
        assertEquals(Arrays.asList("Player", "B", "C"), HighScoreStore.getNames());
        assertEquals(111, HighScoreStore.credits);
        GameScreen3 screen = open(1, PROFILES);
        // After the relaunch the name row starts on the loaded "Player"; RIGHT moves it to "B".
        key(RIGHT);
        key(FIRE);
        waitFor(0);
        assertEquals(222, HighScoreStore.credits);
        // with "B" loaded, delete "C": the row moves back to "B", which stays loaded
        key(FIRE);
        waitFor(PROFILES);
        key(RIGHT);
        key(DOWN);
        key(DOWN);
        assertEquals(3, screen.focusIndex);
        // Delete acts on the name shown on the row ("C"), not on the loaded profile.
        key(FIRE);
        assertEquals(Arrays.asList("Player", "B"), HighScoreStore.getNames());
        assertEquals("B", HighScoreStore.getSelectedName());
        assertEquals(222, HighScoreStore.credits);
        // Each profile keeps its data in a store named after it with "store" appended, and
        // deleting the profile removes that store.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("Cstore"));
    }

    @Test
    public void nameEntryTypesTheLettersWithTheArrowsAndBackLeavesItUnused() throws Exception {
        startToTitle();
        open(1, PROFILES);
        key(DOWN);
        key(FIRE);
        GameScreen3 entry = waitFor(NAME_ENTRY);
        // down from the blank steps back to Z; right moves to the next slot
        key(DOWN);
        // The untouched third slot stays blank and shows up as a space in the name.
        key(RIGHT);
        key(UP);
        key(UP);
        key(RIGHT);
        key(RIGHT);
        key(UP);
        assertEquals("ZB A", NameEntryScreen.getEnteredName());
        assertFalse(entry.getChild(2).skipped);
        // Back leaves without creating a profile.
        key(SOFT_RIGHT);
        waitFor(PROFILES);
        assertEquals(1, HighScoreStore.getNames().size());
    }

    @Test
    public void nameEntryRefusesABlankOrTakenName() throws Exception {
        startToTitle();
        open(1, PROFILES);
        key(DOWN);
        key(FIRE);
        GameScreen3 entry = waitFor(NAME_ENTRY);
        // blank: OK is hidden and its soft key does nothing
        assertTrue(entry.getChild(2).skipped);
        key(SOFT_LEFT);
        assertSame(entry, scene().activeScreen);
        key(UP);
        key(SOFT_LEFT);
        waitFor(PROFILES);
        // Focus is still on "New player", and the entry starts blank again.
        key(FIRE);
        waitFor(NAME_ENTRY);
        // "A" is taken now
        key(UP);
        assertTrue(entry.getChild(2).skipped);
        key(SOFT_LEFT);
        // The name entry screen object is reused, so `entry` is still the active one.
        assertSame(entry, scene().activeScreen);
        assertEquals(Arrays.asList("Player", "A"), HighScoreStore.getNames());
    }

    @Test
    public void aSixthProfileIsRefusedAndTheLastIsNotDeleted() throws Exception {
        startToTitle();
        GameScreen3 screen = open(1, PROFILES);
        // with one profile "Delete player" is off and skipped
        assertFalse(screen.getChild(3).enabled);
        // With "Delete player" off, two DOWNs from "New player" skip it and land on OK (4).
        key(DOWN);
        key(DOWN);
        assertEquals(4, screen.focusIndex);
        key(UP);
        // Adds "A" to "D", which with "Player" makes five.
        for (int ups = 1; ups <= 4; ++ups)
            newPlayer(ups);
        assertEquals(5, HighScoreStore.getNames().size());
        // at five "New player" is off and focus is on OK; going up skips it
        assertFalse(screen.getChild(2).enabled);
        assertEquals(4, screen.focusIndex);
        key(UP);
        key(UP);
        assertEquals(1, screen.focusIndex);
        // deleting down to one profile turns delete off again
        key(DOWN);
        assertEquals(3, screen.focusIndex);
        // Focus stays on delete after each removal, so four FIREs take five profiles down to one.
        for (int i = 0; i < 4; ++i)
            key(FIRE);
        assertEquals(1, HighScoreStore.getNames().size());
        assertFalse(screen.getChild(3).enabled);
        assertEquals(4, screen.focusIndex);
        assertTrue(screen.getChild(2).enabled);
    }

    @Test
    public void aChosenLanguageShowsTheGameInItAndIsKeptAfterARestart() throws Exception {
        // No startToTitle here, because the language must be picked on the first-start options
        // screen.
        Emulator.start("com.spl.j2me.Game.fApplication");
        Thread.sleep(2200);
        waitFor(GameScreen2.OPTIONS);
        // Deutsch is the fourth language
        for (int i = 0; i < 3; ++i)
            key(RIGHT);
        // Past the sound row to OK.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitFor(0);
        assertEquals(3, HighScoreStore.languageChoice);
        assertEquals("Spielen", GameScreen2.getString(GameData.menuLabelIds[0]));
        restart();
        assertEquals("Spielen", GameScreen2.getString(GameData.menuLabelIds[0]));
    }

    @Test
    public void everyLanguageHasEveryStringInTheFontsCharacters() throws Exception {
        String glyphs = new String(read("/splash/0"), "UTF-8");
        // A limit of -1 keeps trailing empty strings, so "a\n\n" gives 3 entries, not 1, and line
        // counts are compared in full.
        String[] english = new String(read("/locale/0"), "UTF-8").split("\n", -1);
        for (int locale = 1; locale < GameData.localeCodes.length; ++locale) {
            String[] lines = new String(read("/locale/" + locale), "UTF-8").split("\n", -1);
            assertEquals(GameData.localeCodes[locale], english.length, lines.length);
            for (int id = 0; id < lines.length; ++id) {
                // A string may be empty in a translation exactly where it is empty in English.
                assertEquals(GameData.localeCodes[locale] + " " + id, english[id].isEmpty(), lines[id].isEmpty());
                for (char c : lines[id].toCharArray())
                    assertTrue(GameData.localeCodes[locale] + " " + id + " " + c, glyphs.indexOf(c) >= 0);
            }
        }
    }

    static byte[] read(String name) throws Exception {
        InputStream in = ProfileTest.class.getResourceAsStream(name);
        // available() is taken as the whole length, and readFully throws EOFException if fewer
        // bytes arrive; a missing resource gives a null stream and a NullPointerException.
        byte[] data = new byte[in.available()];
        new java.io.DataInputStream(in).readFully(data);
        return data;
    }

    /** Waits until the sound thread has taken the request on channel 0. */
    static void waitForMusic(int sound) throws Exception {
        // Polls for up to 2 s; -1 means the channel plays nothing.
        for (int i = 0; i < 40 && GameScreen.currentSound[0] != sound; ++i)
            Thread.sleep(50);
        assertEquals(sound, GameScreen.currentSound[0]);
    }

    @Test
    public void soundOffStopsTheMusic() throws Exception {
        startToTitle();
        waitForMusic(1);
        open(2, GameScreen2.OPTIONS);
        // DOWN to the sound row, LEFT turns it off, DOWN to OK.
        key(DOWN);
        key(LEFT);
        key(DOWN);
        key(FIRE);
        waitFor(0);
        assertFalse(HighScoreStore.soundOn);
        waitForMusic(-1);
        assertNull(GameScreen.soundManager.players[0]);
    }

    @Test
    public void helpSlidesPageForwardAndBack() throws Exception {
        startToTitle();
        GameScreen3 slides = open(3, SLIDES);
        key(RIGHT);
        key(RIGHT);
        assertEquals(2, field(slides, "index"));
        // Three LEFTs from page 2 stop at page 0 rather than wrapping.
        key(LEFT);
        key(LEFT);
        key(LEFT);
        assertEquals(0, field(slides, "index"));
        key(SOFT_RIGHT);
        waitFor(0);
    }

    /** From the title: the map, its first-visit hint closed, and the first level. */
    static GameScreen4 firstLevel(boolean hint) throws Exception {
        key(FIRE);
        waitFor(MAP);
        if (hint)
            key(FIRE);
        key(FIRE);
        GameScreen4 level = (GameScreen4) waitFor(LEVEL);
        Thread.sleep(300);
        return level;
    }

    /** Closes the level's goals or hints, then opens the pause menu. */
    static void pause(GameScreen4 level) throws Exception {
        // Up to five FIREs, enough for the goal and hint pages the level opens with.
        for (int i = 0; i < 5 && level.overlay != null; ++i)
            key(FIRE);
        key(SOFT_RIGHT);
        assertEquals(PAUSE, level.overlay.id);
    }

    @Test
    public void anAwardEarnedInALevelShowsItsPage() throws Exception {
        startToTitle();
        GameScreen4 level = firstLevel(true);
        // what the level calls when 300 goods have been stored
        Effects.unlockAward(8);
        pause(level);
        // The third pause item is "Quit level"; it asks first with "Back" chosen, so LEFT then
        // FIRE confirms.
        for (int i = 0; i < 3; ++i)
            key(DOWN);
        key(FIRE);
        key(LEFT);
        key(FIRE);
        // Leaving a level that earned an award opens the awards screen on that award's page.
        GameScreen3 awards = waitFor(AWARDS);
        assertNotNull(awards.overlay);
        assertEquals(8, field(awards, "awardIndex"));
        // the page's panel and OK button are drawn, not skipped
        assertFalse(awards.overlay.getChild(0).skipped);
        assertFalse(awards.overlay.getChild(1).skipped);
        key(FIRE);
        assertNull(awards.overlay);
        assertTrue(HighScoreStore.awardFlags[8]);
        assertFalse(HighScoreStore.awardFlags[7]);
        key(SOFT_RIGHT);
        waitFor(MAP);
    }

    @Test
    public void aLevelLeftWithSaveAndExitContinuesWhereItWasLeft() throws Exception {
        startToTitle();
        GameScreen4 level = firstLevel(true);
        key(FIRE);
        waitForMusic(0);
        Thread.sleep(1500);
        pause(level);
        // while paused: money earned, a product on the field and one in storage
        GameScreen4.money = 4321;
        // One product on the field and one moved to storage, so both counts are non-zero.
        level.spawnShot(1, 60, 120, 0);
        level.storeShot(level.spawnShot(1, 0, 0, 0), -1);
        // the level's goal met, and a second goal not yet, so the level goes on
        int[][] goals = (int[][]) field(GameScreen4.class, "goals");
        goals[0][2] = 1;
        goals[1] = new int[] {0, 1000000, 0};
        // Snapshot taken while paused, before the level is saved.
        Object[] before = levelState(level);
        // The second pause item is "Save and exit".
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitFor(MAP);
        restart();
        // The map hint was already seen before the relaunch, so it is not shown again.
        level = firstLevel(false);
        assertArrayEquals(before, levelState(level));
    }

    /** Money, time, animals, products on the field and in storage, counts, building levels and goals of the level. */
    static Object[] levelState(GameScreen4 level) throws Exception {
        // Arrays become strings so that assertArrayEquals compares their contents; vectors are
        // compared by size only.
        return new Object[] {GameScreen4.money, field(GameScreen4.class, "elapsedTime"),
                ((java.util.Vector<?>) field(level, "towers")).size(), ((java.util.Vector<?>) field(level, "shots")).size(),
                ((java.util.Vector<?>) field(level, "deadShots")).size(), Arrays.toString((int[]) field(level, "resources")),
                field(level, "coreLevel"), field(level, "towerLevel"), field(level, "shopLevel"),
                Arrays.deepToString((int[][]) field(GameScreen4.class, "goals"))};
    }
}
