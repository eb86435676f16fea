/*
 * Shows 15 awards one at a time: keys 2 and 3 move the selection and nudge the arrows, and each
 * newly unlocked award gets its own detail page. unlockAward and setUnlocked work on static state
 * shared by every instance, namely the unlocked flags and a queue of award indices waiting to be
 * shown. reset and applyChoice drain that queue one page at a time, each opening detailPage
 * through loadAward. While a page is attached, keys, actions and overlay painting all go to it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effects extends GameScreen3 implements GameData, Host {
    private Frames board;
    private boolean pageOpen = false;
    private Vector descLines;
    private int awardIndex;
    private int[][] awardPositions;
    private int descHeight;
    /**
     * This is shared by all instances and recreated by each constructor, so an Effects must exist
     * before setUnlocked or unlockAward use it. It holds Integer award indices in unlock order.
     */
    protected static Vector unlockQueue;
    private boolean awardPending = false;
    private static boolean[] unlocked;
    GameScreen3 detailPage;
    private int selectedIndex;
    /**
     * slideLeft and slideRight hold arrow nudges with 10 fraction bits. A value of 8192 draws the
     * arrow 8 pixels out, and each paint takes 200 off, so the arrow settles after 41 paints.
     */
    private int slideLeft;
    private int slideRight;
    int indicatorY;
    private Vector titleLines;

    public Effects(Host host) {
        super(9, host);
        descLines = new Vector();
        unlockQueue = new Vector();
    }

    public final void setBoardView(Frames board) {
        this.board = board;
        // There are 15 awards, indices 0 to 14, matching the "n / 15" counter and the bound of 14
        // on selection.
        awardPositions = new int[15][];
        for (int i = 0; i < 15; i++) {
            awardPositions[i] = new int[]{tileOffsets[i][0], tileOffsets[i][1], board.getFrameWidth(i), board.getFrameHeight(i)};
        }
    }

    /**
     * Replacing the flags also discards any awards still queued from the previous set.
     */
    public static void setUnlocked(boolean[] unlocked) {
        Effects.unlocked = unlocked;
        unlockQueue.removeAllElements();
    }

    /**
     * Action 0 closes the current detail page and, if more unlocks are queued, opens the next one
     * at once, so several unlocks are shown in turn.
     */
    public final void applyChoice(int id, int action) {
        switch (action) {
            case 0:
                pageOpen = false;
                exit();
                if (awardPending) {
                    awardPending = false;
                }
                if (unlockQueue.size() > 0) {
                    awardIndex = ((Integer) unlockQueue.elementAt(0)).intValue();
                    loadAward(awardIndex);
                    unlockQueue.removeElementAt(0);
                    awardPending = true;
                }
                break;
        }
    }

    public final void reset() {
        super.reset();
        slideLeft = 0;
        slideRight = 0;
        // The selection restarts at award 0, so that title is wrapped here at 140 pixels. Any
        // queued unlock opens its detail page straight away.
        titleLines = BitmapFont.getInstance(-1).wrapText(1, GameScreen2.getString(awardTextIds[0]), 140);
        if (unlockQueue.size() > 0) {
            awardIndex = ((Integer) unlockQueue.elementAt(0)).intValue();
            loadAward(awardIndex);
            unlockQueue.removeElementAt(0);
            awardPending = true;
        }
        selectedIndex = 0;
    }

    /**
     * Awards at or past the array length are ignored and negative ones are not checked. An award
     * already unlocked queues nothing, so repeats never add duplicates. setUnlocked must run
     * first.
     */
    public static void unlockAward(int award) {
        if (award >= unlocked.length) {
            return;
        }
        if (!unlocked[award]) {
            unlockQueue.addElement(new Integer(award));
            unlocked[award] = true;
            // award 1 is unlocked once every other award is
            int allUnlocked = 1;
            // Index 1 is skipped in this check, so the call that unlocks the last other award also
            // queues award 1 right after it.
            for (int i = 0; i < unlocked.length; i++) {
                if (i != 1 && !unlocked[i]) {
                    allUnlocked = 0;
                }
            }
            if (allUnlocked != 0) {
                unlockQueue.addElement(new Integer(1));
                unlocked[1] = true;
            }
        }
    }

    public final void paint(Graphics graphics) {
        int x = 0;
        int y = 0;
        graphics.setColor(7487006);
        graphics.fillRect(0, 0, 176, 208);
        super.paint(graphics);
        // Frame 1 is drawn for an unlocked award and frame 0 for a locked one, centred on (88,
        // 61).
        int width = board.getFrameWidth(unlocked[selectedIndex] ? 1 : 0);
        int height = board.getFrameHeight(unlocked[selectedIndex] ? 1 : 0);
        board.setPosition(88 - width / 2, 61 - height / 2);
        board.setFrame(unlocked[selectedIndex] ? 1 : 0);
        board.paint(graphics);

        graphics.setColor(3310562);
        graphics.fillRect(15, 110, 146, 63);
        graphics.setColor(15134715);
        graphics.drawRect(15, 110, 146, 63);

        int lineHeight;
        // The title block is n lines plus 2/5 of a line of gap between each pair, centred in the
        // 63-pixel box and shifted down one line height. With line height 10 and two lines, the
        // block is 24, so the first line sits at 10 + 110 + 19 = 139 and the next 14 lower.
        int top = (lineHeight = BitmapFont.getInstance(-1).getHeight(1)) + 110 + (63 - (titleLines.size() * lineHeight + ((titleLines.size() - 1) * lineHeight << 1) / 5)) / 2;
        for (int i = 0; i < titleLines.size(); i++) {
            BitmapFont.getInstance(-1).drawText(graphics, 1, (String) titleLines.elementAt(i), 88, top + i * lineHeight * 7 / 5, 0);
        }

        Image leftArrow = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(1, 65536));
        Image rightArrow = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(1, 196608));
        String pageLabel = "" + (selectedIndex + 1) + " / " + 15;
        BitmapFont.getInstance(0).drawText(graphics, 0, pageLabel, 88, indicatorY + BitmapFont.getInstance(-1).getHeight(0) / 2, 0);
        // The left arrow ends just left of x 57 and moves further left with its nudge, while the
        // right arrow starts at x 119 and moves right.
        if (selectedIndex > 0) {
            graphics.drawImage(leftArrow, 57 - leftArrow.getWidth() - (slideLeft >> 10) - 1, indicatorY - leftArrow.getHeight() / 2, 0);
        }

        if (selectedIndex < 14) {
            graphics.drawImage(rightArrow, 119 + (slideRight >> 10), indicatorY - rightArrow.getHeight() / 2, 0);
        }

        // The nudges decay per paint, not per unit of time, and a step that falls to zero or below
        // is set back to 0 on the next paint.
        if (slideLeft > 0) {
            slideLeft -= 200;
        } else {
            slideLeft = 0;
        }

        if (slideRight > 0) {
            slideRight -= 200;
        } else {
            slideRight = 0;
        }
    }

    /**
     * Opens the detail page for one award. Its description is the string whose id follows the
     * title's, wrapped at 88 pixels. Child 0 becomes a 176 by 160 panel from y 24, and button
     * child 1 spans x 64 to 112 with its bottom half a frame height above y 184. detailPage must
     * be set before any queued unlock is shown.
     */
    private void loadAward(int awardIndex) {
        this.awardIndex = awardIndex;
        if (descLines != null) {
            descLines.removeAllElements();
        }

        descLines = BitmapFont.getInstance(-1).wrapText(1, GameScreen2.getString(awardTextIds[this.awardIndex] + 1), 88);
        MenuItem button = (MenuItem) detailPage.getChild(1);
        ((TileFrame) detailPage.getChild(0)).setBounds(0, 24, 176, 160);
        button.setBounds(64, 184 - button.frameHeight * 3 / 2, 48, button.frameHeight);
        // The button's frame height is kept for the overlay text layout.
        descHeight = button.frameHeight;
        enter(detailPage);
        pageOpen = true;
    }

    public final void paintOverlay(Graphics graphics) {
        if (pageOpen) {
            overlay.paint(graphics);

            // The icon is placed using frame 0's size but drawn as frame 1, centred in the left 70
            // pixels and within y 24 to 184.
            int height = board.getFrameHeight(0);
            int width = board.getFrameWidth(0);
            board.setFrame(1);
            board.setPosition(0 + (70 - width) / 2, 24 + (160 - height) / 2);
            board.paint(graphics);

            int lineHeight = BitmapFont.getInstance(-1).getHeight(0);
            int top = 24 + (160 - (lineHeight + 2) * descLines.size() - descHeight * 3 / 2) / 2 + lineHeight;
            for (int i = 0; i < descLines.size(); i++) {
                BitmapFont.getInstance(-1).drawText(graphics, 1, (String) descLines.elementAt(i), 70, top, 1);
                top += lineHeight + 2;
            }

            overlay.paintOverlay(graphics);

        } else {
            super.paintOverlay(graphics);
        }
    }

    public final boolean handleKey(int key) {
        boolean handled = false;

        // While a page is attached, every key and action goes to it instead of the award list.
        if (overlay != null) {
            return overlay.handleKey(key);
        }

        // Keys 2 and 3 are consumed even at the first or last award, where the selection does not
        // move.
        if (key == 2) {
            if (selectedIndex > 0) {
                selectedIndex--;
                slideLeft = 8192;
                titleLines = BitmapFont.getInstance(-1).wrapText(1, GameScreen2.getString(awardTextIds[selectedIndex]), 140);
            }

            handled = true;
        }

        if (key == 3) {
            if (selectedIndex < 14) {
                selectedIndex++;
                slideRight = 8192;
                titleLines = BitmapFont.getInstance(-1).wrapText(1, GameScreen2.getString(awardTextIds[selectedIndex]), 140);
            }

            handled = true;
        }

        return handled;
    }

    public final boolean handleAction(int action) {
        boolean handled = false;

        if (overlay != null) {
            return overlay.handleAction(action);
        }

        // Without a page, only action 1 is handled, by activating this screen's child 1.
        if (action == 1) {
            getChild(1).activate();
            handled = true;
        }
        return handled;
    }

}
