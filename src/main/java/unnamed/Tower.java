package unnamed;

/**
 * A farm animal (kinds 0 and 1). It walks at random and, when hungry, goes to the grass patch
 * GameScreen4 gives it and eats there. Every MEAL eaten lays one product (slotIndex[kind]). An
 * animal that is not fed in time runs away.
 */
public final class Tower extends Sprite {

    /**
     * The goal resource each animal on the field counts for, by kind; variant is the column.
     */
    static int[][] resourceTable = {{17}, {18}};
    /**
     * The column of resourceTable used for every animal; each row has only column 0.
     */
    static int variant = 0;

    // Food amounts use the grass scale, 2048 per unit; fed drops by one unit per second.
    private static final int FULL = 40 << 11;
    /**
     * With fed dropping one unit a second, a full animal turns hungry after 20 seconds and starves
     * after 40; at EAT_RATE a meal takes 2 seconds.
     */
    private static final int MEAL = 20 << 11;
    private static final int EAT_RATE = 10 << 11;
    private final boolean restored;
    private Enemy food;
    private boolean eating;
    private int fed = FULL;
    private int eaten;

    public Tower(int id, int kind, boolean restored) {
        super(id, kind);
        this.restored = restored;
        if (restored) {
            // Loaded from a save: no drop-in, and its resource is already in the saved counts.
            spawning = false;
            timeLeft = 0;
        }
    }

    public final void update(long timeDelta) {
        super.update(timeDelta);
        if (spawning || bounded) {
            return;
        }
        // Below zero ends the landing; a restored animal adds no resource, since the save already
        // counts it.
        if (timeLeft < 0) {
            timeLeft = 0;
            if (!restored) {
                GameScreen4.addResource(resourceTable[kind][variant], 1);
            }
            // Hints 0..2 are the animals' own (no fixed place, like the helpers' 4 and 5): landed,
            // hungry, ran away. Each opens once (HighScoreStore.hintsShown).
            eventSink.openNode(0, x + baseWidth / 2, y + baseHeight / 2, false);
        }
        // timeDelta is in milliseconds: 1000 takes 2048, one unit; 50 takes 102.
        fed -= (timeDelta << 11) / 1000;
        if (fed <= 0) {
            // Starved: it runs off the field the way it faces; Sprite reports it gone
            // (removeObject) once it is off the screen.
            eventSink.openNode(2, x + baseWidth / 2, y + baseHeight / 2, false);
            stopEating();
            hold(velX, velY);
            return;
        }
        if (food == null) {
            // Hungry from 20 units down; until setFood gives a patch, the hint and the request
            // repeat every frame.
            if (fed <= FULL - MEAL) {
                eventSink.openNode(1, x + baseWidth / 2, y + baseHeight / 2, false);
                eventSink.assignTower(id);
            }
            return;
        }
        turnTimer = 1300L;
        int foodX = food.cellX + food.baseWidth / 2;
        int foodY = food.cellY + food.baseHeight / 2;
        if (!eating) {
            // Arrival is tested against the patch centre; until then it keeps steering there.
            if (collides(foodX, foodY, 4, 4)) {
                eating = true;
                active = false;
                animation.frameData = animFrames[kind][rowSpans[kind][direction]];
                animation.setPosition(x, y);
            } else {
                aimAt(foodX, foodY);
            }
            return;
        }
        // Long arithmetic on timeDelta; 50 ms takes 20480 * 50 / 1000 = 1024, half a unit.
        int bite = (int) (EAT_RATE * timeDelta / 1000);
        // Never takes more than the patch holds.
        if (bite > food.amount) {
            bite = food.amount;
        }
        food.amount -= bite;
        fed += bite;
        eaten += bite;
        // Food beyond a meal carries over; each meal drops one product at the animal's bottom
        // centre.
        if (eaten >= MEAL) {
            eaten -= MEAL;
            eventSink.spawnShot(slotIndex[kind], x + (baseWidth - GameScreen4.productSprite.boxWidth) / 2, y + baseHeight - GameScreen4.productSprite.boxHeight, 0);
        }
        // Stops when full or when the patch is empty; once hungry again it asks for a new one.
        if (fed >= FULL || food.amount <= 0) {
            stopEating();
        }
    }

    public final void setFood(Enemy grass) {
        food = grass;
        eating = false;
        aimAt(grass.cellX + grass.baseWidth / 2, grass.cellY + grass.baseHeight / 2);
    }

    /**
     * Only the patch this animal is going for matters; other ids are ignored.
     */
    public final void onFoodRemoved(int foodId) {
        if (food != null && food.id == foodId) {
            stopEating();
        }
    }

    private void stopEating() {
        food = null;
        eating = false;
        active = true;
        applyFrame();
    }

    private void aimAt(int targetX, int targetY) {
        int dx = Math.abs(x + baseWidth / 2 - targetX);
        int dy = Math.abs(y + baseHeight / 2 - targetY);
        int dist = FixedMath.sqrt(dx * dx + dy * dy);
        // A target at its own centre would divide by zero, so the old heading is kept.
        if (dist == 0) {
            return;
        }
        velX = ((targetX << 11) - ((x + baseWidth / 2) << 11)) / dist;
        velY = ((targetY << 11) - ((y + baseHeight / 2) << 11)) / dist;
        angle = toAngle(velX);
        direction = quadrant();
        applyFrame();
    }
}
