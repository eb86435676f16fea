/*
 * A sprite that keeps speed 30 until setTarget hands it a ChargedSprite. It then moves at speed 80
 * toward the target's centre, re-aiming on each update. On touching the target it deactivates it,
 * clears its ready flag, switches to a carrying animation and turns itself inactive. release with
 * the target's id undoes this. A negative timeLeft is reset to 0 and reported through eventSink at
 * the sprite's centre.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DragCursor extends Sprite implements GameData {
    ChargedSprite target = null;
    private boolean dragging = false;
    private int dragTimer = 0;

    public DragCursor(int id) {
        super(id, 2);
        speed = 30;
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    public final void update(long dt) {
        super.update(dt);
        // While spawning or bounded, only the superclass update runs.
        if (spawning || bounded)
            return;

        if (super.timeLeft < 0) {
            super.timeLeft = 0;
            if (eventSink != null)
                eventSink.openNode(4, x + baseWidth / 2, y + baseHeight / 2, false);
        }

        if (target != null && !target.spawning && !dragging) {
            turnTimer = 1300L;
            aimAtTarget();
            applyFrame();
            if (target.collides(x + baseWidth / 2, y + baseHeight / 2, baseWidth, baseHeight)) {
                target.deactivate();
                target.ready = false;
                dragging = true;
                super.active = false;
                // Directions 0 to 2 take the animation row from rowSpans[kind][1]; the others take
                // it from rowSpans[kind][0].
                animation.frameData = GameData.animFrames[kind][GameData.rowSpans[kind][direction <= 2 ? 1 : 0]];
                animation.setPosition(x, y);
                animation.frameTime = 240;
            }
        }
        if (dragging) {
            if (dragTimer < 0) dragTimer = 12288;
            // dragTimer counts down by (dt << 11) / 1000 per update and is reloaded with 12288
            // once it drops below zero, so one full cycle lasts 6000 units of dt.
            dragTimer = (int) (dragTimer - (dt << 11) / 1000L);
        }
    }

    public final void setTarget(ChargedSprite sprite) {
        // sprite must not be null, because aimAtTarget reads its position straight away.
        target = sprite;
        speed = 80;
        dragging = false;
        aimAtTarget();
    }

    public final void release(int id) {
        if (target != null && target.id == id) {
            target = null;
            speed = 30;
            dragging = false;
            super.active = true;
        }
    }

    private void aimAtTarget() {
        int tx = target.x + target.baseWidth / 2;
        int ty = target.y + target.baseHeight / 2;
        int dx = Math.abs(x + baseWidth / 2 - tx);
        int dy = Math.abs(y + baseHeight / 2 - ty);
        int dist = FixedMath.sqrt(dx * dx + dy * dy);
        // Already on the target's centre: keep the heading rather than divide by zero.
        if (dist == 0) {
            return;
        }
        // Velocity points from this centre toward the target centre. Offsets are shifted left 11
        // bits before dividing by dist.
        velX = ((tx << 11) - (x + baseWidth / 2 << 11)) / dist;
        velY = ((ty << 11) - (y + baseHeight / 2 << 11)) / dist;
        angle = toAngle(velX);
        direction = super.quadrant();
        super.applyFrame();
    }
}
