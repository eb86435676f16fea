package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A workshop in turret slot 0..5; a second one on the same slot sits at slot + 6 (variant 1).
 * Level 0 is an empty lot that a tap builds. A built workshop asks GameScreen4 for its inputs
 * (pathTable[kind] = {input, second input or -1, output}); each complete set that arrives is one
 * queued product (phase), made in delayTable[level] seconds and dropped at hitBoxes[slot][8..9].
 */
public final class Turret extends LevelNode {
    /**
     * Counts every Turret ever constructed; nothing shown here resets it.
     */
    static int nextSerial;
    /**
     * Truck slot capacity for sold units by unit kind, read by StatsView: one unit per slot.
     */
    static int[][] slotCapacity = {{1}, {1}, {1}, {1}};
    static int targetIndex = 0;

    byte phase;
    boolean autoMode;
    int progress;
    private int variant;
    private Turret partner;
    private boolean working = true;
    private int inFlight;
    private int arrived;

    public Turret(int slot, int kind, int rnd, int level) {
        super(slot, kind, (byte) level);
        nextSerial++;
    }

    public final void setVariant(int variant) {
        this.variant = variant;
    }

    public final void link(Turret partner) {
        this.partner = partner;
    }

    /**
     * 0 when the partner is drawn behind this one: the higher level is drawn in front.
     */
    public final int getDepth() {
        return partner != null && partner.level > level ? 1 : 0;
    }

    public final void setWorking(boolean working) {
        this.working = working;
    }

    public final void setSprite(Frames body) {
        attachSprite(body);
        // Frame index is level - 1, so level 1 shows frame 0; an unbuilt lot (level 0) keeps
        // whatever frame the sprite already has.
        if (level > 0) {
            sprite.setFrame(level - 1);
        }
        placeAtSlot(hitBoxRow);
    }

    /**
     * A freshly built workshop starts idle.
     */
    public final void upgradeBody() {
        // Only the first build clears the state; later upgrades keep a queued product and its
        // progress.
        if (level == 1) {
            phase = 0;
            progress = 0;
            autoMode = false;
            inFlight = 0;
            arrived = 0;
        }
    }

    public final void restore(byte phase, boolean auto, int progress) {
        this.phase = phase;
        this.autoMode = auto;
        this.progress = progress;
    }

    public final void startProduction(int count) {
        // Counts single inputs still on the way: 3 batches of a two-input recipe add 6.
        inFlight += count * perProduct();
    }

    public final void onProductArrived() {
        inFlight--;
        // Every perProduct() arrivals queue one product: with two inputs, the 2nd, 4th and 6th
        // arrivals each raise phase by one.
        if (++arrived >= perProduct()) {
            arrived -= perProduct();
            phase++;
        }
    }

    private int perProduct() {
        // 1 when the recipe has no second input (-1 in pathTable), else 2.
        return pathTable[kind][1] == -1 ? 1 : 2;
    }

    private void requestInputs() {
        game.placeShots(id, pathTable[kind][0], pathTable[kind][1], level);
    }

    public void refresh() {
        // Same as LevelNode, but a workshop's cap is its own shop entry and its price row is
        // workshopPrices[kind][level + 1].
        if (level > 0 && level < HighScoreStore.upgradeSteps[kind][0]) {
            upgradable = true;
            if (selector != null) {
                selector.setEnabled(GameScreen4.money >= workshopPrices[kind][level + 1]);
                selector.setSelected(false);
            }
        }
    }

    public void addTier(int amount) {
        // A build or upgrade goes ahead only when it is paid; from level 0 the price is
        // workshopPrices[kind][1].
        if (amount > 0 && !GameScreen4.trySpend(workshopPrices[kind][level + 1])) {
            return;
        }
        super.addTier(amount);
    }

    /**
     * A tap on a lot builds it when the shop allows. From level 4 a tap switches auto mode, which
     * restarts production by itself; below that a tap on an idle workshop starts one batch.
     */
    public boolean onPress(int x, int y) {
        if (!working) {
            return false;
        }
        boolean hit = super.onPress(x, y);
        if (hit) {
            if (level == 0) {
                if (level < HighScoreStore.upgradeSteps[kind][0]) {
                    addTier(1);
                }
            } else if (level >= 4) {
                autoMode = !autoMode;
            } else if (phase == 0 && inFlight == 0) {
                requestInputs();
            }
        }
        return hit;
    }

    public void onTick(long time) {
        if (!working) {
            return;
        }
        super.onTick(time);
        if (level <= 0) {
            return;
        }
        if (phase > 0) {
            // Progress is in seconds times 2048: 500 ms adds 1024, and a 10 s delay ends at 20480.
            progress += (time << 11) / 1000;
            if (progress >= delayTable[level] << 11) {
                progress = 0;
                // One product is done; any further queued product starts again from 0.
                phase--;
                // The product is centred on the drop point hitBoxes[row][8..9].
                game.spawnShot(pathTable[kind][2], hitBoxes[hitBoxRow][8] - GameScreen4.productSprite.boxWidth / 2,
                        hitBoxes[hitBoxRow][9] - GameScreen4.productSprite.boxHeight / 2, 0);
            }
        } else if (autoMode && inFlight == 0) {
            // Auto mode orders the next batch only once the queue is empty and no input is
            // travelling.
            requestInputs();
        }
    }

    public void paint(Graphics g) {
        if (!working) {
            return;
        }
        super.paint(g);
        if (active && level > 0 && phase > 0) {
            // Progress bar of the product being made, drawn like the well's bar.
            int barX = hitBoxes[hitBoxRow][4];
            int barY = hitBoxes[hitBoxRow][5];
            g.setColor(0);
            g.drawRect(barX - 1, barY - 1, 3, 25);
            g.setColor(65280);
            // Fills from the bottom in proportion to progress: halfway gives 12 of the 24 pixels,
            // inside the 3x25 outline.
            int barHeight = 24 * progress / (delayTable[level] << 11);
            g.fillRect(barX, barY + (24 - barHeight), 2, barHeight);
        }
    }
}
