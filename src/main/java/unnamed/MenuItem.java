/*
 * Draws one menu entry from a vertical image strip held in the resource cache and handles its
 * keys. A type 0 item draws one frame; types 1 to 3 draw a left cap, a repeated middle piece and a
 * right cap across their width. Unless the frame is locked, enabled and selected pick the frame.
 * Selector types 2 and 3 keep a list of option strings and a selected index that left and right
 * keys move, with arrows showing where it can still go. setFrames must supply the image and size
 * before any image is drawn; position and size live in the inherited Widget fields.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// menu item ogni voce del menu
// itemType:
// 0 = singolo bottone
// 1 = bottone largo
// 2 = selettore con frecce (label = opzione selezionata)
// 3 = selettore con frecce (label fissa)

public final class MenuItem extends Widget
{
    /**
     * Packed cache key: the top byte and the low 24 bits are passed separately to
     * ResourceCache.findCacheIndex; it is -1 until setFrames runs, and no image is drawn when the
     * lookup fails.
     */
    private int imageId;
    protected String label;
    protected int labelId;
    protected int frameWidth;
    protected int frameHeight;
    /**
     * Turns a state frame (0 normal, 1 selected, 3 disabled, or whatever setFrameIndex gave) into
     * a row inside each group of frameStep rows in the strip.
     */
    private byte[] frameMap;
    /**
     * Rows per piece group: wide and selector items read the middle piece frameStep rows below the
     * left cap and the right cap 2*frameStep rows below it.
     */
    private byte frameStep = -1;
    private byte frameIndex = 0;
    /**
     * While true, paint keeps the frameIndex given by setFrameIndex instead of deriving it from
     * enabled and selected.
     */
    boolean frameLocked = false;
    protected byte itemType = 0;
    private Vector options;
    protected int selectedIndex;
    private int arrowWidth;
    private int arrowHeight;
    private int fontId = 0;

    /**
     * Types 2 and 3 get an empty option list here, which addOption, setSelectedIndex and the
     * selector parts of paint and handleKey read.
     */
    public MenuItem(int id, int labelId, byte type, int fontId)
    {
        super(id);
        this.label = GameScreen2.getString(labelId);
        this.labelId = labelId;
        this.itemType = type;
        this.fontId = fontId;
        frameLocked = false;
        imageId = -1;
        if (this.itemType == 2 || this.itemType == 3)
            options = new Vector();
    }

    /**
     * Copies image, frame layout, geometry, listener and font from source, and places the copy at
     * the source's base position under a new id, label id and type.
     */
    public MenuItem(MenuItem source, int id, int labelId, byte type)
    {
        super(id);
        imageId = source.imageId;
        this.itemType = type;
        this.label = source.label;
        this.labelId = labelId;
        this.frameMap = source.frameMap;
        this.frameHeight = source.frameHeight;
        this.frameWidth = source.frameWidth;
        this.frameStep = source.frameStep;
        this.baseLeft = source.baseLeft;
        this.baseTop = source.baseTop;
        this.baseHeight = source.baseHeight;
        this.baseWidth = source.baseWidth;
        this.left = source.baseLeft;
        this.top = source.baseTop;
        this.height = source.baseHeight;
        this.width = source.baseWidth;
        this.listener = source.listener;
        this.fontId = source.fontId;
        frameLocked = false;
    }

    public final void addOption(String optionStr)
    {
        if (itemType == 2 || itemType == 3)
        {
            options.addElement(optionStr);
        }
    }

    public final void setSelectedIndex(int selectedIndexValue)
    {
        // Values out of range, including any value while the list is empty, leave the selection as
        // it was.
        if (selectedIndexValue > -1 && selectedIndexValue < this.options.size())
            selectedIndex = selectedIndexValue;
    }

    /**
     * The strip height is divided by frameStep, and by 3 more for types 1 to 3, whose strip stacks
     * left, middle and right groups; only type 0 also takes frameWidth as its width, the others
     * keep the width already set.
     */
    public final void setFrames(int imageId, byte[] frameMap, byte frameStep, int frameWidth, int stripHeight)
    {
        this.imageId = imageId;
        this.frameMap = frameMap;
        this.frameStep = frameStep;
        // Example: total 90, step 5, type 1 gives 90/(5*3) = 6 px per frame; height and frameHeight
        // take the same value.
        this.frameHeight = this.baseHeight = stripHeight / (frameStep * (itemType == 1 || itemType == 2 || itemType == 3 ? 3 : 1));
        this.height = this.baseHeight;
        this.frameWidth = frameWidth;
        
        if (this.itemType == 0)
        {
            this.baseWidth = frameWidth;
            this.width = this.baseWidth;
        }
    }

    /**
     * Has effect only while frameLocked is true; otherwise the next paint recomputes the frame.
     */
    public final void setFrameIndex(int index)
    {
        if (frameLocked)
            frameIndex = (byte) index;
    }

    public final void setLabel(String labelValue)
    {
        this.label = labelValue;
    }

    public final void setLabelId(int labelIdValue)
    {
        this.labelId = labelIdValue;
    }

    /**
     * Moves both the base rectangle that paint uses and the current one that the hit tests use.
     */
    public final void setPosition(int x, int y)
    {
        this.left = this.baseLeft = x;
        this.top = this.baseTop = y;
    }

    public final void paint(Graphics g)
    {
        if (skipped)
            return;

        // Enabled gives frame 0, enabled and selected gives 1, disabled gives 3.
        if (!frameLocked)
            frameIndex = enabled ? (selected ? (byte) 1 : (byte) 0) : (byte) 3;

        int cacheIndex = ResourceCache.findCacheIndex(imageId >> 24, imageId & 0x00FFFFFF);
        Image img = cacheIndex == -1 ? null : (Image) ResourceCache.cachedItems.elementAt(cacheIndex);

        if (img != null)
        {
            // For type 0 this is the whole button; for the other types it is the left cap.
            g.drawRegion(img,
                    0,
                    baseHeight * frameMap[frameIndex],
                    frameWidth,
                    baseHeight,
                    Sprite.TRANS_NONE,
                    baseLeft,
                    baseTop,
                    0);

            if (itemType == 1 || itemType == 2 || itemType == 3)
            {
                // The extra tile covers widths that are not a multiple of frameWidth, and the clip
                // trims the overflow. Example: baseWidth 95, frameWidth 10 gives (95-20)/10+1 = 8
                // tiles, or 80 px drawn into a 75 px interior.
                int repeatCount = (baseWidth - (frameWidth << 1)) / frameWidth + 1;

                g.setClip(baseLeft + frameWidth, baseTop, baseWidth - (frameWidth << 1), baseHeight);

                for (int i = 0; i < repeatCount; i++)
                {
                    g.drawRegion(img,
                            0,
                            baseHeight * (frameStep + frameMap[frameIndex]),
                            frameWidth,
                            baseHeight,
                            Sprite.TRANS_NONE,
                            baseLeft + frameWidth * (i + 1),
                            baseTop,
                            0);
                }
                // Restores the full 176x208 clip, the same screen area TitleScreen fills, so the
                // right cap and later drawing are not cut off.
                g.setClip(0, 0, 176, 208);
                g.drawRegion(img,
                        0,
                        baseHeight * ((frameStep << 1) + frameMap[frameIndex]),
                        frameWidth,
                        baseHeight,
                        Sprite.TRANS_NONE,
                        baseLeft + baseWidth - frameWidth,
                        baseTop,
                        0);
            }
        }

        // The option text replaces label, but the call below draws label only when labelId is -1;
        // otherwise it draws the string for labelId.
        if (itemType == 2)
            label = (String) options.elementAt(selectedIndex);

        if (label != null)
        {
            // Text is centred on x, and y adds one font height to the vertical centring. Example:
            // baseTop 50, baseHeight 20, font height 10 gives y = 50+10+5 = 65.
            BitmapFont.getInstance(0).drawText(g, fontId, labelId == -1 ? label : GameScreen2.getString(labelId),
                    baseLeft + baseWidth / 2, baseTop + BitmapFont.getInstance(0).getHeight(fontId) +
                    (baseHeight - BitmapFont.getInstance(0).getHeight(fontId)) / 2, 0);
        }

        if (itemType == 2 || itemType == 3)
        {
            // The arrow images come from fixed cache keys, the same ones TitleScreen uses; their
            // size is read again on each paint.
            Image imgLeftArrow = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(1, 65536));
            Image imgRightArrow = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(1, 196608));

            arrowHeight = imgLeftArrow.getHeight();
            arrowWidth = imgLeftArrow.getWidth();

            // Each arrow shows only in a direction where the selection can still move.
            if (selectedIndex > 0)
            {
                g.drawImage(imgLeftArrow, baseLeft + arrowWidth, baseTop +
                        (baseHeight - arrowHeight) / 2, 0);
            }
            if (selectedIndex < this.options.size() - 1)
            {
                g.drawImage(imgRightArrow, baseLeft + baseWidth - (arrowWidth << 1), baseTop +
                        (baseHeight - arrowHeight) / 2, 0);
            }
        }
    }

    public final void reset()
    {
    }

    public final void update()
    {
    }

    /**
     * Receives key indexes as GameScreen queues them, where 2 is also sent for the 4 key and 3 for
     * the 6 key. The selection stops at the ends without wrapping, yet the key still counts as
     * handled there.
     */
    public final boolean handleKey(int keyCode)
    {
        if (itemType == 2 || itemType == 3)
        {
            if (keyCode == 2)
            {
                if (selectedIndex > 0)
                    --selectedIndex;
                return true;
            }
            if (keyCode == 3)
            {
                if (selectedIndex < this.options.size() - 1)
                    ++selectedIndex;
                return true;
            }
        }
        return false;
    }

    public final boolean handleAction(int act)
    {
        return false;
    }

    /**
     * Tests the current rectangle, not the base one; disabled or skipped items never match, and
     * the right and bottom edges are exclusive.
     */
    public final boolean containsPoint(int px, int py)
    {
        return !enabled || skipped ? false : px >= left && px < left + width && py >= top && py < top + height;
    }

    public final boolean isHit(int tx, int ty)
    {
        return enabled && !skipped && tx >= left && tx < left + width && ty >= top && ty < top + height ? true : false;
    }
}
