/*
 * Draws text from per-font glyph atlases. load parses a binary table of characters and glyph
 * rectangles into one font slot. drawText, measureWidth and wrapText then map each character to a
 * glyph through glyphIndex's binary search over that font's character list. A single shared
 * instance holds every font in parallel arrays indexed by font number, so load must run for a font
 * before that font is drawn or measured.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private static BitmapFont instance = null;
    private Image[] images = null;
    private char[][] chars = null;
    /**
     * For each font and glyph: atlas x, atlas y, width, height, and a vertical offset added when
     * drawing, in the order load reads them.
     */
    private short[][][] glyphs = null;
    private byte[] spacing = null;
    private byte[] heights = null;

    /**
     * The count only matters on the first call, which creates the instance. Later calls ignore
     * count and return the existing instance, so callers that pass -1 rely on an earlier call
     * having created it.
     */
    public static BitmapFont getInstance(final int count) {
        if (instance == null) {
            return instance = new BitmapFont(count);
        }
        return instance;
    }

    private BitmapFont(final int count) {
        this.images = new Image[count];
        this.chars = new char[count][];
        this.glyphs = new short[count][][];
        this.spacing = new byte[count];
        this.heights = new byte[count];
    }

    public final int getHeight(final int font) {
        return this.heights[font];
    }

    /**
     * Expects data as a big-endian short byte count, then that many UTF-8 bytes listing the
     * characters in ascending order for glyphIndex. For each character it then reads two shorts
     * (atlas x and y) and three signed bytes (width, height and offset). An out-of-range font is
     * ignored, and spacing is always set to one pixel.
     */
    public final void load(final int font, final Image image, final byte[] data, final byte unused, final byte height) {
        if (font > -1 && font < this.images.length) {
            if (this.images[font] != null) {
                this.images[font] = null;
                this.chars[font] = null;
                this.glyphs[font] = null;
            }
            this.images[font] = image;
            this.spacing[font] = 1;
            this.heights[font] = height;
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            // A read or decoding failure is swallowed here, so parsing simply stops at that point.
            try {
                final short textLength = dataInputStream.readShort();
                int i = 0;
                final byte[] textBytes = new byte[textLength];
                dataInputStream.readFully(textBytes);
                final String charList = new String(textBytes, "UTF-8");
                // This counts decoded chars rather than bytes, so a multi-byte UTF-8 character
                // still gets a single glyph entry.
                final short glyphCount = (short) charList.length();
                this.chars[font] = new char[glyphCount];
                this.glyphs[font] = new short[glyphCount][5];
                for (i = 0; i < charList.length(); ++i) {
                    this.chars[font][i] = charList.charAt(i);
                }
                for (i = 0; i < glyphCount; ++i) {
                    this.glyphs[font][i][0] = dataInputStream.readShort();
                    this.glyphs[font][i][1] = dataInputStream.readShort();
                    this.glyphs[font][i][2] = (short) dataInputStream.readByte();
                    this.glyphs[font][i][3] = (short) dataInputStream.readByte();
                    this.glyphs[font][i][4] = (short) dataInputStream.readByte();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * y acts as a baseline: each glyph's top goes at y minus its height plus its offset. Anchor 0
     * centres the text on x, anchor 2 right-aligns it, and any other value draws from x. For
     * example, a total width of 30 with anchor 0 starts drawing at x - 15. Characters missing from
     * the font draw as glyph 0.
     */
    public final void drawText(final Graphics graphics, final int font, final String text, int x, final int y, final int anchor) {
        if (text == null || text.length() == 0 || this.images[font] == null || this.glyphs[font] == null || this.chars[font] == null) {
            return;
        }
        int length = 0;
        int[] layout = null;
        // layout[0] holds the total width, the rest the glyph indices
        if ((length = text.length()) != 0) {
            layout = new int[length + 1];
            int totalWidth = 0;
            for (int i = 0; i < length; ++i) {
                layout[i + 1] = this.glyphIndex(font, text.charAt(i));
                totalWidth += this.glyphs[font][layout[i + 1]][2] + ((i < length) ? this.spacing[font] : 0);
            }
            layout[0] = totalWidth;
        }
        if (anchor == 0) {
            x -= layout[0] >> 1;
        }
        if (anchor == 2) {
            x -= layout[0];
        }
        for (int j = 1; j < layout.length; ++j) {
            final short glyph = (short) layout[j];
            // A space (code 32) is not drawn but still advances the pen.
            if (this.chars[font][glyph] != 32) {
                graphics.drawRegion(this.images[font], (int) this.glyphs[font][glyph][0], (int) this.glyphs[font][glyph][1], (int) this.glyphs[font][glyph][2], (int) this.glyphs[font][glyph][3], 0, x, y - this.glyphs[font][glyph][3] + this.glyphs[font][glyph][4], 0);
            }
            x += this.glyphs[font][glyph][2] + this.spacing[font];
        }
    }

    // binary search over the sorted characters; 0 when the character is missing
    private int glyphIndex(final int font, final char c) {
        int low = 0;
        int high = this.chars[font].length - 1;
        int mid = high >> 1;
        // The last and first entries are checked before the search starts. Example with chars
        // "ABCD" and c 'C': mid 1 holds 'B', so low becomes 1; mid 2 then holds 'C', the loop
        // breaks, and 2 is returned.
        if (this.chars[font][high] == c) {
            mid = high;
        } else if (this.chars[font][0] != c) {
            while (high - low > 1) {
                if (this.chars[font][mid] > c) {
                    high = mid;
                } else {
                    if (this.chars[font][mid] >= c) {
                        break;
                    }
                    low = mid;
                }
                mid = low + high >> 1;
            }
            if (this.chars[font][mid] != c) {
                mid = 0;
            }
        } else {
            mid = 0;
        }
        return mid;
    }

    /**
     * Uses the same per-character advance as drawText, so the result matches drawText's total
     * width, including spacing after the last glyph.
     */
    public final int measureWidth(final String text, final int font) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += this.glyphs[font][this.glyphIndex(font, text.charAt(i))][2] + this.spacing[font];
        }
        return width;
    }

    /**
     * Splits text into lines no wider than maxWidth, breaking after a space, comma or period where
     * one fits; carriage returns are skipped. A character wider than maxWidth takes a line of its
     * own.
     */
    public final Vector wrapText(final int font, final String text, final int maxWidth) {
        int startIdx = 0;
        int endIdx = 0;
        final int len = text.length();
        int curLineWidth = 0;
        final Vector lines = new Vector();
        int index = 0;
        String line = null;
        int charWidth;
        // endIdx marks the latest break point on the current line: just past a space, comma,
        // period or newline.
        while (endIdx != len && index < len) {
            final char ch;
            if ((ch = text.charAt(index)) == '\r') {
                ++index;
                continue;
            }
            charWidth = this.glyphs[font][this.glyphIndex(font, ch)][2] + this.spacing[font];
            // Allowing any character when curLineWidth is 0 keeps the scan moving, even for a
            // glyph wider than maxWidth.
            if (curLineWidth + charWidth <= maxWidth || curLineWidth == 0) {
                if (ch == ' ' || ch == ',' || ch == '.') {
                    endIdx = index + 1;
                }
                curLineWidth += charWidth;
                if (ch == '\n') {
                    endIdx = index + 1;
                    // Adding maxWidth makes the next character overflow, which forces a break
                    // right after the newline.
                    curLineWidth += maxWidth;
                }
                ++index;
            } else {
                // If a break point exists, the line ends there and scanning rewinds to it;
                // otherwise the line is cut before the current character. Example with 6-pixel
                // advances, maxWidth 20 and text "ab cd": 'c' would reach 24, so "ab" is emitted
                // and scanning restarts at 'c'.
                if (startIdx != endIdx) {
                    line = text.substring(startIdx, endIdx);
                    lines.addElement(line.replace('\n', ' ').trim());
                    startIdx = endIdx;
                    index = endIdx;
                    curLineWidth = 0;
                } else {
                    line = text.substring(startIdx, index);
                    lines.addElement(line.replace('\n', ' ').trim());
                    startIdx = index;
                    endIdx = index;
                    curLineWidth = 0;
                }
            }
        }
        // Text after the last emitted line, up to the scan position, becomes the final line ("cd"
        // in the example above).
        if (index > endIdx) {
            endIdx = index;
        }
        if (startIdx != endIdx) {
            line = text.substring(startIdx, endIdx);
            lines.addElement(line.replace('\n', ' ').trim());
            return lines;
        }
        // Reached when nothing follows startIdx, as with empty text, which yields one empty line.
        line = text.substring(startIdx, index);
        lines.addElement(line.replace('\n', ' ').trim());
        return lines;
    }
}
