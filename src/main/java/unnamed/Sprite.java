package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A simple sprite class which can move in different directions and bounces off with walls
 */
public class Sprite extends Widget implements GameData {

    /**
     * Positions are kept twice: baseLeft/baseTop in fixed point with 11 fraction bits (2048 is one
     * pixel), and x/y as whole pixels shifted down from them. Velocities use the same 2048 scale,
     * and angles are compared in ranges up to 8192.
     */
    public int x, y;
    //Variables for movement speed and direction
    protected int velX, velY, angle, speed;
    protected byte direction;
    protected Frames animation;
    protected int timeLeft;
    private int dropDelay;
    GameScreen4 eventSink;
    protected int imageRef;
    protected boolean active = true, spawning, bounded, stopped;
    byte kind;

    /**
     * dropDelay drains at 2048 per second, so 1024 gives a half-second wait. timeLeft then drains at
     * 400 per second, so 400 lasts one second and also lifts the painted frame while it runs.
     */
    public Sprite(int id, int kind) {
        super(id);
        speed = 40;
        angle = 1024;
        velX = FixedMath.sin(angle);
        velY = FixedMath.cos(angle);
        direction = quadrant();
        spawning = true;
        dropDelay = 1024;
        this.kind = (byte) kind;
        timeLeft = 400;
    }


    public final void setImageRef(int imageRef) {
        this.imageRef = imageRef;
    }

    public final void deactivate() {
        active = false;
    }

    public final void setBounds(int x, int y, int width, int height) {
        // Shift into fixed point. After this, x/y and baseLeft/baseTop describe the same pixel.
        baseLeft = x << 11;
        baseTop = y << 11;
        this.x = x;
        this.y = y;
        baseWidth = width;
        baseHeight = height;
        this.width = width;
        this.height = height;
    }

    public final void setAnimation(Frames animation) {
        this.animation = animation;
        //Apply selected facing frame
        applyFrame();
    }

    /**
     * Hold in direction.
     *
     * @param velX horizontal direction of movement
     * @param velY vertical direction of movement
     */
    public final void hold(int velX, int velY) {
        // stopped turns off random turns and wall bounces. bounded makes the sprite report itself
        // once it leaves the play area.
        bounded = true;
        stopped = true;
        active = true;
        this.velX = velX;
        this.velY = velY;
        speed = 400;
        turnTimer = 5200;
    }

    /**
     * Bounding intersection.
     */
    public final boolean collides(int x, int y, int width, int height) {
        // The caller's x/y is the centre of the other box. The test is strict, so boxes that only
        // touch do not collide.
        return Math.abs((this.x + baseWidth / 2) - x) < (width + baseWidth) / 2 && Math.abs((this.y + baseHeight / 2) - y) < (height + baseHeight) / 2;
    }


    public long turnTimer = 1300;

    public void update(long timeDelta) {
        if (spawning) {
            if (dropDelay > 0) {
                dropDelay -= (timeDelta << 11) / 1000;
                return;
            } else {
                // Spawning ends only once timeLeft goes below zero, and the animation is pinned to
                // x/y at that point.
                timeLeft -= (400 * timeDelta) / 1000;
                if (timeLeft < 0) {
                    spawning = false;
                    animation.setPosition(x, y);
                }
                return;
            }
        }
        //Update animation
        if (animation != null) {
            Frames frames = animation;
            // The overshoot is carried into elapsed so frame timing does not drift. At most one
            // frame advances per update, however long timeDelta is. Without loop the animation
            // stops on its last frame.
            if (frames.elapsed > frames.frameTime) {
                int next;
                if (frames.frameData == null) {
                    if (frames.loop) {
                        next = ++frames.repeatCount % frames.frameCount;
                    } else {
                        frames.repeatCount = next = Math.min(frames.repeatCount + 1, frames.frameCount - 1);
                    }
                } else if (frames.loop) {
                    next = ++frames.repeatCount % frames.frameData.length;
                } else {
                    frames.repeatCount = next = Math.min(frames.repeatCount + 1, frames.frameData.length - 1);
                }
                frames.repeatCount = next;
                frames.frame = frames.frameData == null ? frames.repeatCount : frames.frameData[frames.repeatCount];
                frames.elapsed = frames.elapsed + timeDelta - frames.frameTime;
            } else {
                frames.elapsed += timeDelta;
            }
            if (frames.centered) {
                frames.offsetX = (frames.boxWidth - frames.frames[frames.frame][2]) / 2;
                frames.offsetY = (frames.boxHeight - frames.frames[frames.frame][3]) / 2;
            }
        }
        // A turn is only tried after turnTimer runs out. If the random check fails, the check is
        // retried on each later update until it passes.
        if (turnTimer <= 0 && active && !stopped) {
            if (FixedMath.nextRandom() < 0x66666660) {
                angle = FixedMath.nextRandom() % 8192;
                velX = FixedMath.sin(angle);
                velY = FixedMath.cos(angle);

                byte newDirection = quadrant();
                if (direction != newDirection) {
                    //Redirecting sprite
                    direction = newDirection;
                }
                //Apply selected facing frame
                applyFrame();
                turnTimer = 1300;
            }
        }
        // This counts down in milliseconds on every update, even while stopped, and may go well
        // below zero.
        turnTimer -= timeDelta;
        if (active) {
            // timeDelta is a long, so the product cannot overflow before the cast. Example: velX
            // 2048, speed 40, 50 ms gives 4096, which is two pixels.
            int stepX = (int) (velX * speed * timeDelta / 1000);
            int stepY = (int) (velY * speed * timeDelta / 1000);
            //Apply boundary collision
            if (!stopped && (baseLeft + ((baseWidth / 2) << 11) + stepX <= GameScreen4.fixedFieldBounds[0] || baseTop + ((baseHeight - 8) << 11) + stepY <= GameScreen4.fixedFieldBounds[1] || baseLeft + ((baseWidth / 2) << 11) + stepX >= GameScreen4.fixedFieldBounds[2] || baseTop + ((baseHeight - 8) << 11) + stepY >= GameScreen4.fixedFieldBounds[3])) {
                int xDir = 0;
                // Only the axis whose bound is reached is turned: past the left or top bound the
                // sprite is sent right or down, past the right or bottom bound left or up.
                if (baseLeft + ((baseWidth / 2) << 11) + stepX > GameScreen4.fixedFieldBounds[0] && baseLeft + ((baseWidth / 2) << 11) + stepX < GameScreen4.fixedFieldBounds[2]) {
                    //Do nothing
                } else {
                    if (baseLeft + ((baseWidth / 2) << 11) + stepX >= GameScreen4.fixedFieldBounds[2]) {
                        xDir = -1;
                    } else {
                        xDir = 1;
                    }
                }
                int yDir = 0;
                if (baseTop + ((baseHeight - 8) << 11) + stepY > GameScreen4.fixedFieldBounds[1] && baseTop + ((baseHeight - 8) << 11) + stepY < GameScreen4.fixedFieldBounds[3]) {
                    //Do nothing
                } else {
                    if (baseTop + ((baseHeight - 8) << 11) + stepY >= GameScreen4.fixedFieldBounds[3]) {
                        yDir = -1;
                    } else {
                        yDir = 1;
                    }
                }
                if (xDir != 0) {
                    velX = xDir * Math.abs(velX);
                }
                if (yDir != 0) {
                    velY = yDir * Math.abs(velY);
                }
                // The angle is rebuilt from the flipped velX, and velX/velY are taken from it
                // again, so speed stays the same after the bounce.
                angle = toAngle(velX);
                velX = FixedMath.sin(angle);
                velY = FixedMath.cos(angle);

                turnTimer = 1300;
                direction = quadrant();
                //Apply selected facing frame
                applyFrame();
                // The move is dropped for this update, so the sprite never steps past a bound.
                return;
            }
            baseLeft += stepX;
            baseTop += stepY;
            x = baseLeft >> 11;
            y = baseTop >> 11;

            //Set animation position
            animation.setPosition(x, y);
            // Fires on every update while the sprite is more than its own size outside 0..176 by
            // 0..208.
            if (bounded && (x + baseWidth < 0 || x - baseWidth > 176 || y + baseHeight < 0 || y - baseHeight > 208)) {
                eventSink.removeObject(1, kind, id);
            }

        }

    }

    public final void reset() {
    }

    public final void update() {
    }

    protected final void applyFrame() {
        if (animation == null) {
            return;
        }
        //Apply selected facing frame
        animation.frameData = animFrames[kind][dirOffsets[direction]];
        animation.setPosition(x, y);
    }

    public void paint(Graphics g) {
        //Paint animation
        if (animation != null) {
            if (active) {
                // During the drop, timeLeft falls from 400 to 0, so the frame slides down onto y.
                animation.setPosition(x, y - timeLeft);
            }
            animation.paint(g);
        }
        if (spawning) {
            // imageRef packs the cache group into its top 8 bits and the item into its low 24
            // bits.
            Image image = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(imageRef >> 24, imageRef & 0xffffff));
            g.drawImage(image, x + ((baseWidth - image.getWidth()) / 2), y + baseHeight - (image.getHeight() / 2), 0);
        }
    }

    public final boolean handleAction(int action) {
        return true;
    }

    public final boolean handleKey(int key) {
        return true;
    }

    protected final int toAngle(int velocity) {
        // The argument is a velocity component, not an angle. Its magnitude must stay within
        // inverseTable's length. A negative argument mirrors the result across 8192, and a
        // negative velY then mirrors it across 4096, kept within 0..8191.
        int value = (velocity < 0) ? 8192 - FixedMath.inverseTable[-velocity] : FixedMath.inverseTable[velocity];
        if (velY < 0) {
            value = (4096 - value) & 0x1fff;
        }
        return value;
    }

    protected final byte quadrant() {
        //Lookup by angle range
        if (angle > 1024 && angle <= 7168) {
            if (angle <= 3072) {
                return 0;
            } else if (angle <= 5120) {
                return 3;
            } else if (angle <= 7168) {
                return 2;
            } else {
                return 0;
            }
        }
        return 1;
    }
}
