/*
 * Draws a string, fetched by stringId, as lines wrapped to the widget's width and centred in its
 * box, clipped to that box. reset must run once the box has its size, since it wraps to baseWidth
 * and checks the lines against baseHeight. paint moves overflowing text up and back down, one step
 * per call, in an endless cycle. The widget takes no keys or actions and starts disabled.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Button extends Widget {
    private boolean scrollOverflow;
    int lineGap;
    private byte font;
    private byte lineHeight;
    private Vector lines;
    private boolean scrollingDown;
    private int scrollOffset, scrollLimit, scrollSpeed, scrollAccum;
    int stringId;

    public Button(int style, int textId) {
        super(-1);
        scrollingDown = true;
        scrollOffset = 0;
        scrollLimit = 0;
        scrollSpeed = 128;
        scrollAccum = 0;
        lineGap = 0;
        scrollOverflow = true;
        lines = new Vector();
        font = (byte) style;
        lineHeight = (byte) BitmapFont.getInstance(-1).getHeight(style);
        stringId = textId;
        enabled = false;
    }

    public final void update() {}

    public final void paint(Graphics g) {
        int lineCount;
        int lineY;
        if (lines != null) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.setClip(baseLeft, baseTop, baseWidth, baseHeight);
            lineCount = lines.size();
            // Fitting text is centred: baseHeight 40, lineHeight 10, no gap and 2 lines give (40 -
            // 20) / 2 = 10, which the next line raises to 20 before the first draw.
            lineY = scrollLimit == 0 ? (baseHeight - (lineHeight + lineGap) * lines.size()) / 2 : -scrollOffset;
            lineY += lineHeight;
            for (int i = 0; i < lineCount; i++) {
                BitmapFont.getInstance(-1).drawText(g, font, (String) lines.elementAt(i), baseLeft + baseWidth / 2, baseTop + lineY, 0);
                lineY += lineHeight + lineGap;
            }
            scrollAccum += scrollSpeed;
            // scrollAccum is fixed-point with 11 fraction bits and is zeroed only at the turning
            // points, so the step grows. With scrollSpeed 128 it is 0 for the first 15 paints, 1
            // from the 16th and 2 from the 32nd.
            int dy = scrollAccum >> 11;
            g.setClip(clipX, clipY, clipW, clipH);
            if (scrollLimit > 0) {
                if (scrollingDown) {
                    if (scrollOffset >= scrollLimit) {
                        scrollAccum = 0;
                        scrollingDown = false;
                    } else {
                        scrollOffset += dy;
                        if (scrollOffset > scrollLimit)
                            scrollOffset = scrollLimit;
                    }
                } else {
                    if (scrollOffset > 0) {
                        scrollOffset -= dy;
                        if (scrollOffset < 0)
                            scrollOffset = 0;
                    } else {
                        scrollAccum = 0;
                        scrollingDown = true;
                    }
                }
            }
        }
    }

    public final boolean handleKey(int keyCode) {
        return false;
    }

    public final boolean handleAction(int actionId) {
        return false;
    }

    public final void reset() {
        lines = BitmapFont.getInstance(-1).wrapText(font, GameScreen2.getString(stringId), baseWidth);
        if (scrollOverflow) {
            int rowH = BitmapFont.getInstance(-1).getHeight(font) + lineGap;
            int totalH = 0;
            totalH = rowH * lines.size();
            // With 5 lines of row height 12 and baseHeight 40, totalH is 60, which overflows, and
            // scrollLimit becomes 20, the furthest the text scrolls up.
            boolean overflow = totalH > baseHeight;
            if (overflow) {
                scrollOffset = 0;
                scrollLimit = totalH - baseHeight;
                scrollingDown = true;
                scrollAccum = 0;
            } else {
                scrollOffset = 0;
                scrollLimit = 0;
            }
        }
    }
}
