/*
 * Checks that the scene resources load as the code expects. The class-wide setup preloads every
 * group into ResourceCache, and each test then reads the cache through findCacheIndex and
 * cachedItems. The tests cover cache lookups and their misses, frame tables measured against the
 * images they cut, and string-table lookups in a freshly started game.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest implements GameData {
    /**
     * Runs once for the whole class, so every test reads the same filled cache.
     */
    @BeforeClass
    public static void setUp() {
        Emulator.setUp();
        for (int group = 0; group < preloadLists.length; ++group)
            ResourceCache.preload(group);
    }

    @Test
    public void everyScenePreloadsItsListAndAMissGivesMinusOne() {
        for (int group = 0; group < preloadLists.length; ++group) {
            for (int i = 0; i < preloadLists[group].length; ++i) {
                // Each list entry holds a kind at [0] and a resource id at [1]. Kind 1 must be
                // cached as raw bytes and any other kind as an Image.
                int index = ResourceCache.findCacheIndex(group, preloadLists[group][i][1]);
                assertTrue("group " + group + " entry " + i, index >= 0);
                Object item = ResourceCache.cachedItems.elementAt(index);
                assertTrue(preloadLists[group][i][0] == 1 ? item instanceof byte[] : item instanceof Image);
            }
        }
        // menu holds no image 0x70000, and a group -1 (MenuItem with no image) finds nothing
        assertEquals(-1, ResourceCache.findCacheIndex(1, 0x70000));
        assertEquals(-1, ResourceCache.findCacheIndex(-1, 0xffffff));
        assertNull(ResourceCache.readResource(sceneNames[1], 0x7f0000));
    }

    @Test
    public void frameTablesHaveTheFramesTheCodeIndexesInsideTheirImages() {
        // creatures: kinds 0 and 1 use 16 frames, kind 2 uses 12, kinds 3 and 4 use 8
        int[] least = {16, 16, 12, 8, 8};
        for (int kind = 0; kind < hitZones.length; ++kind) {
            int[][] frames = ResourceCache.decodeFrames(ResourceCache.readResource(sceneNames[4], hitZones[kind][1]));
            assertTrue("kind " + kind, frames.length >= least[kind]);
            // The image comes from group 4 by hitZones[kind][0], and the frame table from
            // hitZones[kind][1].
            Image image = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(4, hitZones[kind][0]));
            for (int i = 0; i < frames.length; ++i) {
                assertEquals(4, frames[i].length);
                // For example, frame {3, 40, 12, 7} needs an image at least 15 wide and 47 high.
                assertTrue(frames[i][0] + frames[i][2] <= image.getWidth() && frames[i][1] + frames[i][3] <= image.getHeight());
            }
        }
        // The "\r\n" ending and the blank line are tolerated. The "1 2" line, with only two
        // numbers, yields no frame, so only one frame results.
        assertArrayEquals(new int[] {3, 40, 12, 7}, ResourceCache.decodeFrames("3 40 12 7\r\n\n1 2\n".getBytes())[0]);
        assertEquals(1, ResourceCache.decodeFrames("3 40 12 7\r\n\n1 2\n".getBytes()).length);
    }

    @Test
    public void theSceneReadsTheStringTableAndMinusOneIsNoString() throws Exception {
        // Clears the record stores so that no saved language choice applies and the English "Play"
        // is expected.
        Emulator.resetRms();
        Emulator.start("com.spl.j2me.Game.fApplication");
        assertNull(GameScreen2.getString(-1));
        assertNull(GameScreen2.getString(100000));
        assertEquals("Play", GameScreen2.getString(menuLabelIds[0]));
        assertEquals("Player", GameScreen2.getString(283));
    }
}
