/*
 * Base for the screen elements. It keeps bounds, the focus, visibility, enabled and selected
 * flags, and parent and listener links. Subclasses supply painting, input handling, reset and
 * update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public boolean focused;
    public int baseLeft;
    public int baseTop;
    public int baseWidth;
    public int baseHeight;
    /**
     * Current bounds; setBounds writes the same values into these and into the base fields.
     */
    public int left;
    public int top;
    public int width;
    public int height;
    public Widget parent;
    public int id;
    public Host listener;
    public boolean skipped;
    public boolean hidden;
    public boolean enabled;
    public boolean selected;

    public abstract void paint(final Graphics graphics);

    public abstract boolean handleKey(final int key);

    public abstract boolean handleAction(final int action);

    public abstract void reset();

    public abstract void update();

    /**
     * A new widget is visible, unselected and enabled, with all bounds at zero.
     */
    public Widget(final int id) {
        this.focused = false;
        this.baseLeft = 0;
        this.baseTop = 0;
        this.baseWidth = 0;
        this.baseHeight = 0;
        this.left = 0;
        this.top = 0;
        this.width = 0;
        this.height = 0;
        this.parent = null;
        this.skipped = false;
        this.hidden = false;
        this.enabled = false;
        this.selected = false;
        this.id = id;
        this.enabled = true;
    }

    public void setBounds(final int left, final int top, final int width, final int height) {
        this.left = left;
        this.baseLeft = left;
        this.top = top;
        this.baseTop = top;
        this.width = width;
        this.baseWidth = width;
        this.height = height;
        this.baseHeight = height;
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    public void setSkipped(final boolean skipped) {
        this.skipped = skipped;
    }

    /**
     * Sends the parent's id and this widget's id to the listener, so a widget with a listener must
     * also have a parent. TileBoard.applyChoice reads them as rowId and choice.
     */
    public final void activate() {
        if (this.listener != null) {
            this.listener.applyChoice(this.parent.id, this.id);
        }
    }
}
