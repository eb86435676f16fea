/*
 * Holds one enemy's cell position and sprite frame, and draws it by setting that frame and
 * position on the shared GameScreen4.pickupSprite; keys and actions are never consumed, and reset
 * and update do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One enemy placed on a cell grid and drawn through the shared GameScreen4.pickupSprite.
 */
public final class Enemy extends Widget {
    
    GameScreen4 view;
    
    int amount;
    
    boolean visible;
    
    int frame;
    
    int growthFrames;
    
    public int cellX;
    
    public int cellY;
    
    public Enemy(final int id) {
        super(id);
        // Only the last assignments count: amount ends at 0 and frame at 0.
        this.amount = 245760;
        this.visible = true;
        this.frame = -1;
        this.amount = 0;
        this.frame = 0;
    }
    
    public final void setBounds(final int cellX, final int cellY, final int width, final int height) {
        // baseLeft and baseTop hold the cell shifted left by 11, so cell 3 gives 6144, while paint
        // positions the sprite at the raw cellX and cellY.
        this.baseLeft = cellX << 11;
        this.baseTop = cellY << 11;
        this.cellX = cellX;
        this.cellY = cellY;
        this.baseWidth = width;
        this.baseHeight = height;
        this.width = width;
        this.height = height;
    }
    
    public final void reset() {
        // do nothing
    }
    
    public final void update() {
        // do nothing
    }
    
    public final void paint(final Graphics graphics) {
        // Nothing is drawn while the shared sprite is null.
        if (GameScreen4.pickupSprite != null) {
            GameScreen4.pickupSprite.setFrame(frame);
            GameScreen4.pickupSprite.setPosition(this.cellX, this.cellY);
            GameScreen4.pickupSprite.paint(graphics);
        }
    }
    
    public final boolean handleKey(final int key) {
        return false;
    }
    
    public final boolean handleAction(final int action) {
        return false;
    }
    
}
