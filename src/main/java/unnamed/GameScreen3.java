/*
 * Groups child widgets into one focusable container: children sit in a Vector, focusIndex names
 * the selected one, and a parallel Vector of four-int link arrays gives each child's previous and
 * next neighbour for navigate. reset shifts every child by the container's base position and
 * update shifts them back, so the two must be called in pairs, which enter and exit do for an
 * overlay screen. An overlay takes keys and actions before the focused child and is drawn by
 * paintOverlay, not paint. Scrolling moves children by scrollY, and layoutChildren marks any child
 * not fully inside the container's height as skipped so paint leaves it out.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameScreen3 extends Widget {
    
    // screen shown on top of this one; it gets input and is drawn first
    public GameScreen3 overlay;
    
    public Vector children;
    
    /**
     * One int[4] per child at the same index: slot 1 holds the previous child and slot 3 the next,
     * while slots 0 and 2 stay -1.
     */
    private Vector links;
    
    /**
     * -1 means no child has focus; navigate then returns false and handleAction activates nothing.
     */
    public int focusIndex;
    
    /**
     * Distance each scroll step moves the children; at 0 navigate does not scroll.
     */
    public int scrollY;
    
    /**
     * Read only when a child is added: with wrap set, the last child links forward to child 0 and
     * child 0 links back to the last.
     */
    public boolean wrap;
    
    public GameScreen3(int id, Host host) {
        super(id);
        this.children = new Vector();
        this.links = new Vector();
        this.focusIndex = -1;
        this.scrollY = 0;
        this.wrap = false;
        this.listener = host;
        this.overlay = null;
    }
    
    /**
     * Any current overlay is exited first, so its update runs and undoes the offset its reset
     * added, before the new overlay is reset.
     */
    public final void enter(GameScreen3 screen) {
        if (overlay != null) this.exit();
        this.overlay = screen;
        this.overlay.reset();
    }
    
    public final void exit() {
        if (this.overlay != null) {
            this.overlay.update();
            this.overlay = null;
        }
    }
    
    public final void unfocus() {
        if (this.focusIndex > -1) {
            this.getChild(this.focusIndex).setSelected(false);
            this.focusIndex = -1;
        }
    }
    
    /**
     * Links the new child after the previous last child. For the third child, prevLast=1 and
     * newIndex=2, so links[1][3] becomes 2.
     */
    public final void add(Widget widget) {
        // size - 1 is clamped to 0 so the first child, added to an empty list, links to itself
        // instead of to -1.
        int prevLast = this.children.size() - 1 > 0 ? this.children.size() - 1 : 0;
        this.children.addElement(widget);
        widget.listener = this.listener;
        widget.parent = this;
        int newIndex = this.children.size() - 1 > 0 ? this.children.size() - 1 : 0;
        if (this.wrap) {
            this.links.addElement(new int[] { -1, prevLast, -1, 0 });
            ((int[])this.links.elementAt(0))[1] = newIndex;
        } else {
            // Without wrap the last child's next link points to itself and child 0's previous link
            // to 0, so navigating past either end returns to the old focus and navigate reports
            // false.
            this.links.addElement(new int[] { -1, prevLast, -1, newIndex });
            ((int[])this.links.elementAt(0))[1] = 0;
        }
        ((int[])this.links.elementAt(prevLast))[3] = newIndex;
    }
    
    public void reset() {
        for (int i = 0; i < this.children.size(); i++) {
            final Widget widget;
            // If nothing has focus yet, focus goes to the first enabled child without its focused
            // flag, selected to match the container; children whose focused flag is set are
            // selected as well.
            if ((widget = (Widget)this.children.elementAt(i)).enabled && this.focusIndex == -1 && !widget.focused) {
                this.focusIndex = i;
                widget.setSelected(this.selected);
            }
            if (widget.focused) {
                widget.setSelected(true);
            }
            // Offsets are added before the child's own reset, so a nested container passes the
            // absolute position on to its own children.
            widget.baseLeft += this.baseLeft;
            widget.baseTop += this.baseTop;
            widget.reset();
        }
        this.layoutChildren();
    }
    
    public void update() {
        for (int i = 0; i < this.children.size(); i++) {
            final Widget widget;
            (widget = (Widget)this.children.elementAt(i)).update();
            // Children update before the offset is removed, mirroring reset, so a nested container
            // subtracts the same absolute value it added.
            widget.baseLeft -= this.baseLeft;
            widget.baseTop -= this.baseTop;
        }
    }
    
    /**
     * Per-frame tick with the current time in milliseconds; screens that animate override it.
     */
    public void update(long now) {
    }
    
    public final void focus(int index) {
        // Out-of-range indices and the current focus are ignored.
        if (index > -1 && index < this.children.size() && index != this.focusIndex) {
            if (this.focusIndex != -1) {
                ((Widget)this.children.elementAt(this.focusIndex)).setSelected(false);
            }
            this.focusIndex = index;
            ((Widget)this.children.elementAt(this.focusIndex)).setSelected(true);
        }
    }
    
    public final Widget getChild(int index) {
        if (index > -1 && index < this.children.size()) {
            return (Widget)this.children.elementAt(index);
        }
        return null;
    }
    
    public final void setSelected(boolean selected) {
        this.selected = selected;
        if (this.focusIndex != -1 && this.focusIndex < this.children.size()) {
            ((Widget)this.children.elementAt(this.focusIndex)).setSelected(selected);
        }
    }
    
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Only the enabled field is assigned, without calling setEnabled, so a nested container's
        // own children keep their state, unlike setHidden and setSkipped, which recurse.
        for (int i = 0; i < this.children.size(); i++) {
            ((Widget)this.children.elementAt(i)).enabled = enabled;
        }
    }
    
    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
        for (int i = 0; i < this.children.size(); i++) {
            ((Widget)this.children.elementAt(i)).setHidden(hidden);
        }
    }
    
    public final void setSkipped(boolean skipped) {
        this.skipped = skipped;
        for (int i = 0; i < this.children.size(); i++) {
            ((Widget)this.children.elementAt(i)).setSkipped(this.skipped);
        }
    }
    
    private void layoutChildren() {
        for (int i = 0; i < this.children.size(); i++) {
            final Widget widget;
            // A child counts only if it is fully inside vertically: with top 100 and height 200, a
            // child at top 280 with height 40 ends at 320 and is skipped. Horizontal position is
            // not checked.
            if ((widget = (Widget)this.children.elementAt(i)).baseTop >= this.baseTop && widget.baseTop + widget.baseHeight <= this.baseTop + this.baseHeight) {
                widget.setSkipped(false);
            } else {
                widget.setSkipped(true);
            }
            if (widget instanceof GameScreen3) {
                ((GameScreen3)widget).layoutChildren();
            }
        }
    }
    
    private void scrollUp() {
        for (int i = 0; i < this.children.size(); i++) {
            final Widget widget;
            (widget = (Widget)this.children.elementAt(i)).baseTop -= this.scrollY;
            if (this.children.elementAt(i) instanceof GameScreen3) {
                ((GameScreen3)this.children.elementAt(i)).scrollUp();
            }
        }
        this.layoutChildren();
    }
    
    private void scrollDown() {
        for (int i = 0; i < this.children.size(); i++) {
            final Widget widget;
            (widget = (Widget)this.children.elementAt(i)).baseTop += this.scrollY;
            if (this.children.elementAt(i) instanceof GameScreen3) {
                ((GameScreen3)this.children.elementAt(i)).scrollDown();
            }
        }
        this.layoutChildren();
    }
    
    /**
     * Moves focus along the links in the given direction (1 back, 3 forward), skipping disabled
     * children. Returns false when focus is unchanged.
     */
    public final boolean navigate(int direction) {
        boolean moved = false;
        if (this.focusIndex == -1) return false;
        // size + 1 steps bound the search so a cycle of disabled children ends instead of looping
        // forever.
        int stepsLeft = this.children.size() + 1;
        int oldFocus = this.focusIndex;
        ((Widget)this.children.elementAt(this.focusIndex)).setSelected(false);
        Widget target;
        do {
            this.focusIndex = ((int[]) this.links.elementAt(this.focusIndex))[direction];
            if (this.focusIndex > -1 && this.focusIndex < this.children.size()) {
                target = (Widget)this.children.elementAt(this.focusIndex);
            } else {
                // A link outside the children ends the loop; stepsLeft set to 0 makes the
                // condition fail before target.enabled is read on null.
                target = null;
                stepsLeft = 0;
            }
        } while (stepsLeft-- > 0 && !target.enabled);
        if (target != null && target.enabled && this.focusIndex != oldFocus) {
            target.setSelected(true);
            // Scrolling is guarded by scrollY > 0 because with a step of 0 these loops could never
            // bring the target inside.
            if (this.scrollY > 0) {
                while (target.baseTop < this.baseTop) {
                    this.scrollDown();
                    this.layoutChildren();
                }
                while (target.baseTop + target.baseHeight > this.baseTop + this.baseHeight) {
                    this.scrollUp();
                    this.layoutChildren();
                }
            }
            moved = true;
        } else {
            // Focus returns to the old child when no enabled child was found or the links led back
            // to it, as at a non-wrapping end.
            this.children.elementAt(this.focusIndex = oldFocus);
            ((Widget)this.children.elementAt(oldFocus)).setSelected(true);
        }
        return moved;
    }
    
    /**
     * The overlay is not drawn here; callers draw it with paintOverlay after paint.
     */
    public void paint(Graphics graphics) {
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); i++) {
                final Widget widget;
                if (!(widget = (Widget)this.children.elementAt(i)).skipped && !widget.hidden) {
                    widget.paint(graphics);
                }
            }
        }
    }

    public void paintOverlay(Graphics graphics) {
        if (overlay != null) {
            overlay.paint(graphics);
            // Nested overlays draw in turn, each after the one beneath it.
            overlay.paintOverlay(graphics);
        }
    }

    public boolean handleKey(int key) {
        boolean handled = false;
        // When an overlay exists, it gets the key in place of the focused child.
        if (this.overlay == null && this.focusIndex != -1) {
            handled = ((Widget)this.children.elementAt(this.focusIndex)).handleKey(key);
        }
        if (this.overlay != null) {
            handled = this.overlay.handleKey(key);
        }
        // Keys nobody handled move focus: 2 and 4 go to the previous child, 3 and 5 to the next,
        // and the key counts as handled even if focus does not move.
        if (!handled) {
            if (key == 2 || key == 4) {
                this.navigate(1);
                handled = true;
            }
            if (key == 3 || key == 5) {
                this.navigate(3);
                handled = true;
            }
        }
        return handled;
    }
    
    public boolean handleKeyRepeat(int key) {
        // A repeat is treated the same as a first press.
        return this.handleKey(key);
    }
    
    public boolean handleAction(int action) {
        boolean handled = false;
        if (this.overlay != null) {
            boolean overlayHandled;
            if (overlayHandled = this.overlay.handleAction(action)) {
                handled = overlayHandled;
            }
        }
        // Without a focused child only the overlay's result is returned.
        if (this.focusIndex == -1) return handled;
        if (!handled && this.focusIndex != -1) {
            final Widget widget = (Widget)this.children.elementAt(this.focusIndex);
            // Only action 6 activates the focused child; other actions stay unhandled unless the
            // overlay took them.
            if ((action == 6 ? 1 : 0) != 0) {
                ((Widget)this.children.elementAt(this.focusIndex)).activate();
                handled = true;
            }
        }
        return handled;
    }
    
}
