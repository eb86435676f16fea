/*
 * Steers a sprite toward a MovingSprite chosen by aimAt. On each update after the base class runs,
 * it reports through eventSink when its centre overlaps that target. releaseTarget drops the
 * target only when the id matches.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ChaserSprite extends Sprite {
    MovingSprite target;

    public ChaserSprite(int id) {
        super(id, 3);
        target = null;
        speed = 50;
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
    }

    public final void update(long elapsed) {
        super.update(elapsed);
        if (spawning || bounded) {
            return;
        }

        if (timeLeft < 0) {
            timeLeft = 0;
            if (eventSink != null) {
                eventSink.openNode(5, x + baseWidth / 2, y + baseHeight / 2, false);
            }
        }

        // While a target is held, turnTimer is reset to 1300 on every update. The hit test uses a
        // 4 by 4 box around this sprite's centre.
        if (target != null) {
            turnTimer = 1300L;
            if (target.hitTest(x + baseWidth / 2, y + baseHeight / 2, 4, 4)) {
                eventSink.onTargetSelected(target.id);
            }
        }
    }

    public final void aimAt(MovingSprite target) {
        this.target = target;
        int targetX = target.posX + target.baseWidth / 2;
        int targetY = target.posY + target.baseHeight / 2;
        int dx = Math.abs(x + baseWidth / 2 - targetX);
        int dy = Math.abs(y + baseHeight / 2 - targetY);
        int dist = FixedMath.sqrt(dx * dx + dy * dy);
        // Already on the target's centre: keep the heading rather than divide by zero.
        if (dist == 0) {
            return;
        }
        // The velocity is the offset to the target times 2048, divided by the distance, which
        // gives a unit vector with 11 fraction bits. For example, an offset of (30, 40) at
        // distance 50 gives (1228, 1638).
        velX = (((targetX << 11) - ((x + baseWidth / 2) << 11)) / dist);
        velY = ((targetY << 11) - ((y + baseHeight / 2) << 11)) / dist;
        angle = toAngle(velX);
        direction = super.quadrant();
        super.applyFrame();
    }

    public final void releaseTarget(int id) {
        if (target != null && target.id == id) {
            target = null;
        }
    }
}
