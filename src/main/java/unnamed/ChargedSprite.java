/*
 * A wandering sprite that the player charges by tapping. Each tap raises stage, which lowers speed
 * in proportion. If tapping stops, stage falls back one step every (2 + power) seconds. Reaching
 * maxStage launches it: it stops moving and a 13-second fuse runs, and the drawn position shakes
 * during the last 3 seconds. When the fuse ends, the sprite is sent moving left, marked done and
 * released through eventSink. All timers count 2048 units per second. configure must run before
 * any tap or launch, because maxStage starts at 0 and divides the speed formula.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChargedSprite extends Sprite {
    /**
     * Indexes into params for the running part and the shaking end part of the fuse; the two are
     * added for the full length.
     */
    private static byte FUSE_INDEX = 2, END_INDEX = 3;
    protected boolean launched = false;
    public boolean reusable = false;
    protected boolean done = false;
    /**
     * stage runs from -1 (uncharged) up to maxStage (launched).
     */
    private byte power, stage = -1, maxStage;
    private int idleTime;
    /**
     * 0x5000 + 0x1800 = 26624 units, which is 13 seconds at 2048 per second; shaking starts at
     * 0x1800, the last 3 seconds.
     */
    private int[] params = {12, 500, 0x5000, 0x1800};
    /**
     * jitterX and jitterY hold the current shake offset, added to both the base position and the
     * label.
     */
    private int labelX = 0, labelY = 0, stageTimer = 0, fuse = 0, cooldown = 0, shakeTimer = 0, jitterX = 0, jitterY = 0;
    public boolean ready;
    boolean targeted;

    public ChargedSprite(int id, int type) {
        super(id, type);
        speed = params[0];
        idleTime = 0;
        ready = false;
    }

    public final void setLaunched(boolean enable) {
        stage = enable ? maxStage : -1;
        launched = enable;
        if (launched) {
            //Update speed
            speed = ((2048 - ((stage << 11) / maxStage)) * params[0]) / 2048;
            fuse = params[FUSE_INDEX] + params[END_INDEX];
        }
    }

    public final boolean handleTap(int x, int y) {
        // The hit test compares distance from the box centre strictly against half the size, so a
        // tap exactly on the edge misses.
        if (!done && !spawning && Math.abs(this.x + baseWidth / 2 - x) < baseWidth / 2 && Math.abs(this.y + baseHeight / 2 - y) < baseHeight / 2 && eventSink != null) {
            if (!launched) {
                GameScreen4.hudShown = true;
                //Cycle through power levels
                ++stage;
                // The timer restarts only once it has run out, so rapid taps do not postpone the
                // next decay. For example, power 1 gives 3 << 11 = 6144, three seconds.
                if (stageTimer <= 0) {
                    stageTimer = (2 + power) << 11;
                }
                if (stage == maxStage) {
                    //Launch
                    launched = true;
                    ready = false;
                    // With maxStage 3, stage 1 gives (2048 - 682) * 12 / 2048 = 8, and stage 3
                    // gives 0.
                    speed = ((2048 - ((stage << 11) / maxStage)) * params[0]) / 2048;
                    active = false;
                    fuse = params[FUSE_INDEX] + params[END_INDEX];
                }
            } else {
                if (!reusable) {
                    GameScreen4.fireRequested = true;
                }
                // After launch, a tap hands the catch to eventSink with this kind's slotIndex and
                // returns its answer.
                if (eventSink != null) {
                    return eventSink.catchCreep(id, this.x, this.y, slotIndex[kind]);
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public final void update(long timeDelta) {
        // The base update is skipped while launched, unless spawning, so a launched sprite neither
        // moves nor animates.
        if (!launched || spawning) {
            super.update(timeDelta);
        }
        if (!spawning) {
            // Sprite.update ends spawning once timeLeft goes negative; clamping it to 0 makes this
            // notice fire only on that one update.
            if (timeLeft < 0) {
                timeLeft = 0;
                if (launched) {
                    active = false;
                }

                if (eventSink != null) {
                    eventSink.openNode(0x10, x + baseWidth / 2, y + baseHeight / 2, false);
                }
            }
            // ready turns true after 1500 ms of accumulated update time, and only while active.
            if (!ready && idleTime < 1500) {
                idleTime += timeDelta;
            } else if (active) {
                ready = true;
                idleTime = 0;
            }
            //Cooldown
            cooldown -= (timeDelta << 11) / 1000;
            if (!launched && !done) {
                if (stage >= 0) {
                    if (stageTimer >= 0) {
                        stageTimer -= (timeDelta << 11) / 1000;
                    }
                    // Each expiry drops one stage; at -1 the sprite is uncharged and speed returns
                    // to params[0].
                    if (stage >= 0 && stageTimer <= 0) {
                        //Downgrade charge
                        --stage;
                        //Reset timer
                        stageTimer = ((2 + power) << 11);
                        if (stage >= 0) {
                            animation.setFrame(stage);
                        }
                    }
                }
                //Update speed
                if (stage >= 0) {
                    speed = ((2048 - ((stage << 11) / maxStage)) * params[0]) / 2048;
                } else {
                    speed = params[0];
                }
            }
            if (launched) {
                ready = false;
                fuse -= (timeDelta << 11) / 1000;

                if (fuse <= params[END_INDEX]) {
                    if (shakeTimer <= 0) {
                        //Adjust interval based on time
                        shakeTimer = fuse < (1 << 11) ? 128 : 512;

                        //Shake effect
                        jitterX = jitterX == 0 ? (-4) + (FixedMath.nextRandom() % 8) : 0;
                        jitterY = jitterY == 0 ? (-4) + (FixedMath.nextRandom() % 8) : 0;

                        baseLeft = (x + jitterX) << 11;
                        baseTop = (y + jitterY) << 11;
                        animation.setPosition(x + jitterX, y + jitterY);
                    } else {
                        shakeTimer -= (timeDelta << 11) / 1000;
                    }
                }
                // hold sets stopped, so the sprite moves left at speed 400 without bouncing, and
                // bounded makes Sprite.update ask for removal once it leaves the screen; done then
                // blocks further taps and charging.
                if (fuse <= 0) {
                    //Reset
                    active = true;
                    ready = true;
                    hold(-2048, 0);
                    angle = toAngle(velX);
                    direction = quadrant();
                    stopped = true;
                    stage = -1;
                    launched = false;
                    done = true;

                    applyFrame();

                    if (eventSink != null) {
                        eventSink.releaseCreep(id);
                    }
                }
                // This notice is sent on every launched update, including the one where the fuse
                // ends.
                if (eventSink != null) {
                    eventSink.openNode(0x12, x + baseWidth / 2, y + baseHeight / 2, false);
                }
            }
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (!spawning) {
            // All instances share creepSprite, so each one sets its frame and position just before
            // painting the label.
            if (GameScreen4.creepSprite != null && stage >= 0) {
                //Update animation
                GameScreen4.creepSprite.setFrame(stage);
                //Set label position
                GameScreen4.creepSprite.setPosition(x + labelX + jitterX, y + labelY + jitterY);
                //Paint label
                GameScreen4.creepSprite.paint(g);
            }
            // The upper 8 bits and lower 24 bits of imageRef select the cached image, which is
            // drawn centred and bottom-aligned over the label.
            Image image = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(imageRef >> 24, imageRef & 0xffffff));
            g.drawImage(image, x + ((baseWidth - image.getWidth()) / 2), y + baseHeight - image.getHeight(), 0);
        }
    }

    public final void configure(int power) {
        //Position label
        labelX = (baseWidth - GameScreen4.creepSprite.boxWidth) / 2;
        labelY = (baseHeight - GameScreen4.creepSprite.boxHeight) / 2;
        // Each stage from 0 to maxStage has one label frame.
        maxStage = (byte) (GameScreen4.creepSprite.frameCount - 1);
        this.power = (byte) power;
    }
}
