package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources from the jar. Each one is the file /prefix/id, with the id in hex
 * and the prefix one of sceneNames. Images and data preloaded for a scene group stay in
 * cachedItems under the key group << 24 | id.
 */
public final class ResourceCache implements GameData {
    /**
     * cachedItems and cachedKeys are parallel: index i of one belongs to index i of the other, and
     * the shown code only adds to them.
     */
    public static Vector cachedItems = new Vector();
    private static Vector cachedKeys = new Vector();
    private static String prefix = sceneNames[0];

    public static int findCacheIndex(int group, int id) {
        // -1 when not cached. The group takes the top byte, so ids must fit in 24 bits.
        return cachedKeys.indexOf(new Integer(group << 24 | id));
    }

    public static synchronized void setPrefix(String name) {
        prefix = name;
    }

    /**
     * Holds the lock setPrefix takes, so it sees one whole prefix.
     */
    public static synchronized byte[] readResource(int id) {
        return readResource(prefix, id);
    }

    /**
     * Reads a file under the given prefix without changing the current one, so another thread's
     * loads are not sent to the wrong folder. Returns null when there is no such file.
     */
    public static byte[] readResource(String folder, int id) {
        // The id is written in lower-case hex without leading zeros: 0x1a0000 is the file
        // "1a0000".
        InputStream in = ResourceCache.class.getResourceAsStream("/" + folder + "/" + Integer.toHexString(id));
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // read gives -1 at the end; a zero-length read also ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static Image loadImage(int id) {
        byte[] data = readResource(id);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Frame tables are text: one frame a line, four numbers x y width height.
     */
    public static int[][] decodeFrames(byte[] data) {
        Vector rows = new Vector();
        int[] row = new int[4];
        int column = 0;
        int value = 0;
        boolean inNumber = false;
        // Runs one past the end as a newline, so a last line without one still counts.
        for (int i = 0; i <= data.length; ++i) {
            // Only digits and '\n' matter; every other byte, negative ones included, just ends a
            // number.
            int c = i < data.length ? data[i] : '\n';
            if (c >= '0' && c <= '9') {
                value = value * 10 + c - '0';
                inNumber = true;
            } else if (inNumber) {
                row[column++] = value;
                value = 0;
                inNumber = false;
            }
            // Only lines that reached four numbers are kept. E.g. "0 0 8 8\n3 4\n" gives one
            // frame.
            if (c == '\n' && column == 4) {
                rows.addElement(row);
                row = new int[4];
            }
            if (c == '\n') {
                column = 0;
            }
        }
        int[][] frames = new int[rows.size()][];
        rows.copyInto(frames);
        return frames;
    }

    /**
     * Loads what preloadLists lists for a group: entries of type 0 are images, type 1 raw data.
     */
    public static synchronized void preload(int group) {
        for (int i = 0; i < preloadLists[group].length; ++i) {
            int id = preloadLists[group][i][1];
            // Items already cached are skipped, so preloading a group again adds nothing.
            if (findCacheIndex(group, id) == -1) {
                byte[] data = readResource(sceneNames[group], id);
                cachedKeys.addElement(new Integer(group << 24 | id));
                // Type 1 keeps the raw bytes; any other type is decoded as an image, which needs
                // the file to exist.
                cachedItems.addElement(preloadLists[group][i][0] == 1 ? (Object) data : Image.createImage(data, 0, data.length));
            }
        }
    }
}
