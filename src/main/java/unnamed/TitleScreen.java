/*
 * Title menu screen built on GameScreen3. paint fills the background, places four corner images
 * and the logo, lets the parent draw its children, then adds two arrows and a greeting line. Left
 * and right keys cycle the selected entry through titleMenuOrder with wrap-around and set child
 * 2's label to match. Each press kicks the matching arrow outward 8 px, and update moves it back a
 * step per frame. Confirm actions pass the chosen entry to the listener; reset restarts the title
 * music.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//menu principale

public final class TitleScreen extends GameScreen3
{
    int logoImageId; // logo separato su risorsa cache
    protected long lastFrameTime = -1L; // -1 = non ancora avviato (timestamp ms)
    private int selectedIndex = 0; //indice nell'array

    /**
     * 8192 means 8 px (8192 >> 10); update takes 200 off each call, so a kick lasts about 41
     * frames.
     */
    private int leftArrowShift; // [fixed point 22.10] spostamento freccia sinistra
    private int rightArrowShift;

    int arrowY; // y centrale delle frecce

    public TitleScreen(Host hostScreen)
    {
        super(0, hostScreen);
    }

    public final void reset()
    {
        lastFrameTime = -1L;
        selected = true;
        super.reset();
        // Clears any pause stop flags first, then forces channel 0 to start sound 1 again even if
        // it is already current.
        GameScreen.resumeSounds();
        GameScreen.queueMusic(1, true);
    }

    public final void paint(Graphics g)
    {
        //CORNER
        Image imgTopLeft = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(3, 262144));  // top left
        Image imgTopRight = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(3, 393216)); // top right
        Image imgBottomLeft = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(3, 196608)); // bottom left
        Image imgBottomRight = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(3, 327680)); // bottom right

        g.setColor(12161362);
        g.fillRect(0, 0, 176, 208);

        g.drawImage(imgTopLeft, 0, 0, 0);
        g.drawImage(imgTopRight, 176 - imgTopRight.getWidth(), 0, 0);
        // The bottom corners are placed directly under the top corners' heights.
        g.drawImage(imgBottomLeft, 0, imgTopLeft.getHeight(), 0);
        g.drawImage(imgBottomRight, 176 - imgBottomRight.getWidth(), imgTopRight.getHeight(), 0);

        Image imgLogo = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(logoImageId >> 24, logoImageId & 0x00FFFFFF)); // logo
        Image imgLeft = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(1, 65536)); // freccia sx
        Image imgRight = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(1, 196608)); // freccia dx

        if (imgLogo != null)
            g.drawImage(imgLogo, 176 - imgLogo.getWidth() >> 1, 208 - imgLogo.getHeight(), 0);

        // Drawn after the logo, so child widgets appear over it.
        super.paint(g);

        //Frecce di scrolling
        g.drawImage(imgLeft, 20 - imgLeft.getWidth() -(leftArrowShift >> 10), arrowY - imgLeft.getHeight() / 2, 0);
        g.drawImage(imgRight, 156 + (rightArrowShift >> 10), arrowY - imgLeft.getHeight() / 2, 0);

        // Greeting centred at x 88, half the 176 px width, three font heights below the header.
        BitmapFont.getInstance(-1).drawText(g, 1, GameScreen2.getString(38) + HighScoreStore.getSelectedName() + "!", 88, 0 + GameScreen2.headerHeight + (BitmapFont.getInstance(-1).getHeight(0) * 3), 0);
    }

    /**
     * lastFrameTime only records the latest time; the arrow return goes by calls, not by elapsed
     * time.
     */
    public final void update(long currentTime)
    {
        if (lastFrameTime == -1L)
        {
            lastFrameTime = currentTime - 1L;
        }

        lastFrameTime = currentTime;

        if (leftArrowShift > 0)
            leftArrowShift -= 200;
        else
            leftArrowShift = 0;
        if (rightArrowShift > 0)
            rightArrowShift -= 200;
        else
            rightArrowShift = 0;
    }

    public final boolean handleKey(int keyCode)
    {
        // An open overlay takes all keys before the menu does.
        if (super.overlay != null)
            return super.overlay.handleKey(keyCode);

        if (keyCode == 2)
        {
            // Adding length - 1 steps back without going negative. Example: length 4, index 0
            // gives 3.
            selectedIndex = (selectedIndex + (GameData.titleMenuOrder.length - 1)) % GameData.titleMenuOrder.length;
            ((MenuItem) getChild(2)).setLabelId(GameData.menuLabelIds[selectedIndex]);
            // Stepping left kicks only the left arrow and cancels the right one.
            leftArrowShift = 8192;
            rightArrowShift = 0;
            return true;
        }
        if (keyCode == 3)
        {
            // Wraps forward. Example: length 4, index 3 gives 0.
            selectedIndex = ++selectedIndex % GameData.titleMenuOrder.length;
            ((MenuItem) getChild(2)).setLabelId(GameData.menuLabelIds[selectedIndex]);
            leftArrowShift = 0;
            rightArrowShift = 8192;
            return true;
        }
        return false;
    }

    public final boolean handleAction(int softKey)
    {
        boolean handled = false;

        if (super.overlay != null)
            return super.overlay.handleAction(softKey);

        // Codes 6 and 0 confirm the current entry, and 6 is the index GameScreen also sends for
        // the 5 key.
        if (softKey == 6 || softKey == 0)
        {
            listener.applyChoice(0, GameData.titleMenuOrder[selectedIndex]);
            handled = true;
        }

        if (softKey == 1)
        {
            // Code 1 jumps to the last entry, applies it at once and updates the label to match.
            selectedIndex = GameData.titleMenuOrder.length - 1;
            listener.applyChoice(0, GameData.titleMenuOrder[selectedIndex]);
            ((MenuItem) getChild(2)).setLabelId(GameData.menuLabelIds[selectedIndex]);
            handled = true;
        }

        return handled;
    }
}
