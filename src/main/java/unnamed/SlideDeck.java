/*
 * Shows a deck of up to eight sub-screens one page at a time, with a background fill, the parent
 * screen's content, a marker picked by the page, the current page, a "page / count" label and
 * arrows toward neighbouring pages. Pages are added with addItem, and reset must run before
 * painting, since it moves the index from -1 to the first page. Keys 2 and 3 and applyChoice
 * change the index; the key path also starts an arrow nudge that paint decays frame by frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlideDeck extends GameScreen3 implements GameData, Host
{
    /**
     * Fixed capacity of eight; a ninth addItem throws ArrayIndexOutOfBoundsException.
     */
    private GameScreen3[] items;
    private int count;
    private int index;
    /**
     * Fixed-point arrow offsets; 8192 >> 10 is 8 pixels, and taking 200 per paint brings the
     * offset back to zero after about 41 frames.
     */
    private int leftSlide;
    private int rightSlide;
    /**
     * Vertical line the page label and arrows are centred on.
     */
    int labelY;
    Frames marker;
    private boolean navigating;

    public SlideDeck(Host host)
    {
        super(21, host);
        // Stays -1 until reset, so painting before reset would index items[-1].
        this.index = -1;
        this.navigating = false;
        this.items = new GameScreen3[8];
    }

    public final void paint(Graphics g)
    {
        // Painting is skipped while applyChoice is changing the index.
        if (!this.navigating)
        {
            // Fills the whole 176 by 208 area before anything else is drawn.
            g.setColor(7487006);
            g.fillRect(0, 0, 176, 208);
            super.paint(g);

            // Page 0 uses marker frame 0, page 1 draws frames 1 and 2 at two points, pages 2 to 6
            // use frame index + 1, and page 7 draws no marker; positions come from
            // pointSets[index].
            switch (this.index)
            {
                case 0:
                    this.marker.setFrame(0);
                    this.marker.setPosition(pointSets[0][0][0], pointSets[0][0][1]);
                    this.marker.paint(g);
                    break;

                case 1:
                    this.marker.setFrame(1);
                    this.marker.setPosition(pointSets[1][0][0], pointSets[1][0][1]);
                    this.marker.paint(g);
                    this.marker.setFrame(2);
                    this.marker.setPosition(pointSets[1][1][0], pointSets[1][1][1]);
                    this.marker.paint(g);
                    break;

                case 2:
                    this.marker.setFrame(3);
                    this.marker.setPosition(pointSets[2][0][0], pointSets[2][0][1]);
                    this.marker.paint(g);
                    break;

                case 3:
                    this.marker.setFrame(4);
                    this.marker.setPosition(pointSets[3][0][0], pointSets[3][0][1]);
                    this.marker.paint(g);
                    break;

                case 4:
                    this.marker.setFrame(5);
                    this.marker.setPosition(pointSets[4][0][0], pointSets[4][0][1]);
                    this.marker.paint(g);
                    break;

                case 5:
                    this.marker.setFrame(6);
                    this.marker.setPosition(pointSets[5][0][0], pointSets[5][0][1]);
                    this.marker.paint(g);
                    break;

                case 6:
                    this.marker.setFrame(7);
                    this.marker.setPosition(pointSets[6][0][0], pointSets[6][0][1]);
                    this.marker.paint(g);
            }

            this.items[this.index].paint(g);
            // Both arrow images are looked up in the shared cache by key on every paint.
            Image leftArrow = (Image)ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(1, 65536));
            Image rightArrow = (Image)ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(1, 196608));
            // For index 2 of five pages the label reads "3 / 5"; x 88 is half of the 176-pixel
            // width.
            String pageLabel = "" + (this.index + 1) + " / " + this.count;
            BitmapFont.getInstance(0).drawText(g, 0, pageLabel, 88, this.labelY + BitmapFont.getInstance(-1).getHeight(0) / 2, 0);

            // slide offsets are fixed-point values that push the arrows outwards and decay each frame
            if (this.index > 0)
            {
                // The left arrow's right edge sits at x 56, pushed further left by the slide
                // offset.
                g.drawImage(leftArrow, 56 - leftArrow.getWidth() - (this.leftSlide >> 10), this.labelY - leftArrow.getHeight() / 2, 0);
            }

            // Each arrow appears only when a page exists in that direction.
            if (this.index < this.count - 1)
            {
                g.drawImage(rightArrow, 120 + (this.rightSlide >> 10), this.labelY - rightArrow.getHeight() / 2, 0);
            }

            // Offsets decay only while paint runs, so the nudge stops moving when painting is
            // skipped.
            if (this.leftSlide > 0)
            {
                this.leftSlide -= 200;
            }
            else
            {
                this.leftSlide = 0;
            }

            if (this.rightSlide > 0)
            {
                this.rightSlide -= 200;
            }
            else
            {
                this.rightSlide = 0;
            }
        }
    }

    public final void reset()
    {
        super.reset();
        // Returns to the first page and clears both nudges before resetting every added page.
        this.index = 0;
        this.leftSlide = 0;
        this.rightSlide = 0;

        for (int itemIndex = 0; itemIndex < this.count; itemIndex++)
        {
            this.items[itemIndex].reset();
        }
    }

    public final void applyChoice(int source, int direction)
    {
        this.navigating = true;

        // Direction 0 moves back and 2 forward, both clamped to the deck; any other value changes
        // nothing, and no arrow nudge is started here.
        switch (direction)
        {
            case 0:
                if (this.index > 0)
                {
                    --this.index;
                }

            default:
                break;

            case 2:
                if (this.index < this.count - 1)
                {
                    ++this.index;
                }
        }

        this.navigating = false;
    }

    public final void addItem(GameScreen3 item)
    {
        this.items[this.count++] = item;
    }

    /**
     * An overlay, when present, handles all keys; otherwise keys 2 and 3 turn the page and count as
     * handled even at either end of the deck.
     */
    public final boolean handleKey(int key)
    {
        if (super.overlay != null)
        {
            return super.overlay.handleKey(key);
        }
        else
        {
            boolean handled = false;

            if (key == 2)
            {
                if (this.index > 0)
                {
                    --this.index;
                    // Starts the 8-pixel arrow nudge that paint then decays.
                    this.leftSlide = 8192;
                }

                handled = true;
            }

            if (key == 3)
            {
                if (this.index < this.count - 1)
                {
                    ++this.index;
                    this.rightSlide = 8192;
                }

                handled = true;
            }

            return handled;
        }
    }

    /**
     * Action 1 activates the item returned by getChild(1), whatever the current page is.
     */
    public final boolean handleAction(int action)
    {
        if (super.overlay != null)
        {
            return super.overlay.handleAction(action);
        }
        else
        {
            boolean handled = false;

            if (action == 1)
            {
                // The child comes from the parent screen, not from the items array.
                this.getChild(1).activate();
                handled = true;
            }

            return handled;
        }
    }
}
