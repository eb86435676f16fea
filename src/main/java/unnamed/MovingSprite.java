/*
 * Runs one on-screen object through numbered states. State 5 drops it in from 104 pixels above its
 * spot, and 0 leaves it idle with a lifetime that ends in blinking and removal. States 1, 3 and 4
 * move it for a time set by launch, and 2 hides it. Position is kept both as whole pixels and as
 * 11-bit fixed point, and time counts 2048 units per 1000 of elapsed. Results go back through
 * game.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MovingSprite extends Widget {
    protected byte kind;

    private boolean moving = false;
    private int waitTime = 0;
    private int dirX, dirY;
    private int speed = 400;
    private int travelTime = -1;

    private boolean visible = true;

    protected int targetIndex = -1;
    /**
     * 24576 is 12 × 2048 units of lifetime. blinkTimer times each hidden or shown phase once fewer
     * than 4096 remain.
     */
    private int lifeTime = 24576;
    private int blinkTimer = 0;
    protected byte state;
    GameScreen4 game;

    boolean claimed = false;
    public int posX;
    public int posY;

    /**
     * frontImage and backImage each pack a ResourceCache group in the top byte and an id in the
     * low 24 bits, as unpacked in paint.
     */
    int frontImage;
    int backImage;

    private int fallOffset = 0;
    private int baseY = 0;

    public final boolean isFalling() {
        return state == 5;
    }

    public MovingSprite(int id, int kindCode) {
        super(id);
        kind = (byte) kindCode;
    }

    public final void launch(int targetX, int targetY, int index, int dx, int dy, int wait) {
        targetIndex = index;
        dirX = dx;
        dirY = dy;
        moving = true;
        waitTime = wait;
        // An axis with no movement has no time of its own, so the other axis decides.
        int timeX = Integer.MAX_VALUE;
        int timeY = Integer.MAX_VALUE;
        // Each axis's time is the centre-to-target distance shifted 22 bits, divided by |d| ×
        // speed, which gives 11-bit time. At speed 400 with dx 2048, 100 pixels gives 512, a
        // quarter of 2048. The shift needs distances under 512 pixels to fit an int.
        if (dx != 0) {
            timeX = (Math.abs(targetX - (posX + baseWidth / 2)) << 11 << 11) / (Math.abs(dx) * speed);
        }
        if (dy != 0) {
            timeY = (Math.abs(targetY - (posY + baseHeight / 2)) << 11 << 11) / (Math.abs(dy) * speed);
        }

        // The shorter time ends the trip, so motion stops once either axis reaches its target
        // coordinate.
        travelTime = timeX < timeY ? timeX : timeY;
    }

    public final void setBounds(int x, int y, int width, int height) {
        // positions are kept in fixed point with 11 fraction bits
        baseLeft = x << 11;
        baseTop = y << 11;
        posX = x;
        posY = y;
        baseWidth = width;
        baseHeight = height;
        this.width = width;
        this.height = height;
    }


    public final void reset() {
    }

    public final void update() {
    }

    public final void paint(Graphics graphics) {
        if (!visible || state == 2) {
            return;
        }
        // While falling, the front image is drawn just above the sprite's top and the back image
        // at the landing row saved in baseY, both centred horizontally on the sprite.
        if (state == 5) {
            Image front = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(this.frontImage >> 24, this.frontImage & 0xffffff));
            Image back = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(this.backImage >> 24, this.backImage & 0xffffff));
            graphics.drawImage(front, posX + (baseWidth - front.getWidth()) / 2, posY - front.getHeight(), 0);
            graphics.drawImage(back, posX + (baseWidth - back.getWidth()) / 2, baseY + baseHeight - back.getHeight() / 2, 0);
        }
        // The object itself is drawn with the shared productSprite, using kind as the frame.
        if (GameScreen4.productSprite != null) {
            GameScreen4.productSprite.setPosition(posX, posY);
            GameScreen4.productSprite.setFrame(kind);
            GameScreen4.productSprite.paint(graphics);
        }
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        baseLeft = posX << 11;
        baseTop = posY << 11;
    }

    public final boolean hitTest(int x, int y, int w, int h) {
        return Math.abs(posX + baseWidth / 2 - x) < (w + baseWidth) / 2 && Math.abs(posY + baseHeight / 2 - y) < (h + baseHeight) / 2;
    }

    /**
     * States 1, 3 and 4 start movement and 0 stops it, but 5 leaves moving as it was.
     */
    public final void setState(int newState) {
        state = (byte) newState;
        switch (state) {
            case 0:
                visible = true;
                moving = false;
                break;
            case 4:
                visible = true;
                moving = true;
                break;
            case 3:
                visible = true;
                moving = true;
                break;
            case 1:
                visible = true;
                moving = true;
                break;
            case 2:
                visible = false;
                moving = false;
                break;
            case 5:
                visible = true;
                // fallOffset is a fixed-point offset from baseY that starts 104 pixels above it.
                fallOffset = -212992;
                baseY = posY;
                setPosition(posX, baseY + (fallOffset >> 11));
                break;
        }
    }

    public final void update(long elapsed) {
        if (state == 2) {
            return;
        }

        if (state == 5) {
            // Falls 50 pixels per 1000 of elapsed, so 100 elapsed adds 10240, or 5 pixels. On
            // passing 0, the state is set straight to 0 without going through setState.
            fallOffset = (int) (fallOffset + 50L * (elapsed << 11) / 1000L);
            setPosition(posX, baseY + (fallOffset >> 11));
            if (fallOffset > 0) {
                state = 0;
            }
        }

        if (moving) {
            // During the launch delay, the sprite is hidden and does not move or use up
            // travelTime.
            if (waitTime > 0) {
                waitTime = (int) (waitTime - ((elapsed << 11) / 1000L));
                visible = false;
                return;
            }

            if (waitTime < 0) {
                visible = true;
                waitTime = 0;
            }

            travelTime = (int) (travelTime - ((elapsed << 11) / 1000L));
            // When travel time runs out, state 4 removes the object, and any other moving state
            // hands it to storeShot with the index given to launch.
            if (travelTime <= 0) {
                if (state == 4) {
                    game.removeObject(0, -1, id);
                } else {
                    game.storeShot(id, targetIndex);
                }
            } else {
                // Motion accumulates in baseLeft and baseTop, so fractions of a pixel carry over
                // between updates.
                baseLeft = (int) (baseLeft + ((dirX * speed * elapsed) / 1000L));
                baseTop = (int) (baseTop + ((dirY * speed * elapsed) / 1000L));
                posX = baseLeft >> 11;
                posY = baseTop >> 11;
            }
        }

        if (state == 0) {
            lifeTime = (int) (lifeTime - ((elapsed << 11) / 1000L));
            // In the last 4096 of life the sprite blinks, hidden for 204 units and shown for 409.
            if (lifeTime < 4096 && lifeTime > 0) {
                if (blinkTimer < 0) {
                    if (visible) {
                        blinkTimer = 204;
                    } else {
                        blinkTimer = 409;
                    }

                    visible = !visible;
                } else {
                    blinkTimer = (int) (blinkTimer - ((elapsed << 11) / 1000L));
                }
            }

            if (lifeTime <= 0 && game != null) {
                game.removeObject(0, -1, id);
            }
        }
    }

    public final boolean handleTap(int x, int y) {
        // A tap counts within a full width and height of the centre, a box twice the sprite's
        // size. It is consumed even when the state allows no selection.
        if (Math.abs(posX + baseWidth / 2 - x) < baseWidth && Math.abs(posY + baseHeight / 2 - y) < baseHeight) {
            if (game != null && (state == 0 || state == 5)) {
                game.onTargetSelected(id);
            }

            return true;
        } else {
            return false;
        }
    }

    public final boolean handleKey(int key) {
        return true;
    }

    /**
     * An action selects the object only when idle or falling, but it is always consumed.
     */
    public final boolean handleAction(int action) {
        if (game != null && (state == 0 || state == 5)) {
            game.onTargetSelected(id);
        }

        return true;
    }


}
