/*
 * Models one upgradable node on a map: it holds a tier, draws its sprite and, while it can be
 * upgraded, a selector button whose enabled state depends on the player's money. The setup order
 * matters: attachSprite and setSelector must come before placeAtSlot, which reads both to lay the
 * node and its selector out from a hitBoxes row. refresh, also run on every onTick, recomputes
 * whether the tier can grow and whether the cost is affordable. A press on the selector goes
 * through addTier, which updates the tier, notifies the game through applyUpgrade and switches the
 * sprite frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class LevelNode extends Widget implements GameData
{
    protected Frames sprite;
    /**
     * Upgrade button, drawn and hit-tested only while the node is upgradable.
     */
    protected MenuItem selector;
    /**
     * Receives applyUpgrade calls from addTier; may be null, in which case tier changes are
     * silent.
     */
    GameScreen4 game;
    /**
     * Row index into hitBoxes, kept even when it is out of range and placeAtSlot did nothing.
     */
    protected int hitBoxRow;
    /**
     * Current tier; 0 means nothing built yet, and the sprite frame shown is tier - 1.
     */
    protected byte level;
    protected boolean active;
    protected boolean upgradable;
    /**
     * Selects the limit row kind + 6 in upgradeSteps and the cost table spawnRules[kind].
     */
    protected int kind;
    /**
     * Pixel top-left of the node, used by contains and the hit tests; baseLeft and baseTop hold
     * the same point in fixed point.
     */
    public int posX;
    public int posY;

    public LevelNode(int id, int kind, byte tier)
    {
        super(id);
        this.active = true;
        this.level = tier;
        this.kind = kind;
        // No selector exists yet here, so this call can only set upgradable.
        this.refresh();
    }

    public void refresh()
    {
        // A tier is upgradable only when it is above 0 and below the limit for this kind, read
        // from row kind + 6; upgradable is only ever set true here, and addTier clears it.
        if (this.level > 0 && this.level < HighScoreStore.upgradeSteps[this.kind + 6][0])
        {
            this.upgradable = true;

            if (this.selector != null)
            {
                // The cost of the next step is read at index level - 1, so tier 1 reads
                // spawnRules[kind][0][0]; level 0 never reaches here.
                if (GameScreen4.money >= spawnRules[this.kind][this.level - 1][0])
                {
                    this.selector.setEnabled(true);
                }
                else
                {
                    this.selector.setEnabled(false);
                }

                // Since onTick calls refresh, a highlight set by contains lasts only until the
                // next tick.
                this.selector.setSelected(false);
            }
        }
    }

    public final void setSelector(MenuItem selector)
    {
        this.selector = selector;
        this.refresh();
    }

    public void placeAtSlot(int hitBoxRow)
    {
        this.hitBoxRow = hitBoxRow;

        // A row past the end of hitBoxes leaves position, sprite and selector untouched.
        if (this.hitBoxRow < hitBoxes.length)
        {
            this.posX = hitBoxes[this.hitBoxRow][0];
            // Raising posY by the current frame's height makes the sprite's bottom edge sit on the
            // hitbox y.
            int offset = this.sprite.getFrameHeight(this.sprite.frame);
            this.posY = hitBoxes[this.hitBoxRow][1] - offset;
            // Shifting left by 11 gives fixed point with 11 fraction bits, e.g. posX 10 becomes
            // 20480.
            this.baseLeft = this.posX << 11;
            this.baseTop = this.posY << 11;
            // Requires selector and sprite (attachSprite) to be attached beforehand.
            this.selector.setPosition(hitBoxes[this.hitBoxRow][2], hitBoxes[this.hitBoxRow][3]);
            this.sprite.setPosition(this.posX, this.posY);
        }
    }

    public final void attachSprite(Frames frames)
    {
        this.sprite = frames;
        // The sprite's box becomes the node's size for contains, isHit and onPress.
        this.baseWidth = this.sprite.boxWidth;
        this.baseHeight = this.sprite.boxHeight;
        this.sprite.setFrame(this.sprite.frame);
    }

    public final void reset()
    {
    }

    public final void update()
    {
    }

    public void paint(Graphics g)
    {
        if (this.active)
        {
            if (this.sprite != null)
            {
                this.sprite.paint(g);

                // The selector is painted only for a built node that can still be upgraded.
                if (this.upgradable && this.level != 0)
                {
                    this.selector.paint(g);
                }
            }
        }
    }

    public final boolean handleKey(int key)
    {
        return true;
    }

    public boolean handleAction(int action)
    {
        return true;
    }

    public final void setBounds(int x, int y, int width, int height)
    {
        this.baseLeft = x << 11;
        this.baseTop = y << 11;
        this.posX = x;
        this.posY = y;
        this.baseWidth = width;
        this.baseHeight = height;
        this.width = width;
        this.height = height;
    }

    public void onTick(long time)
    {
        this.refresh();
    }

    public final boolean isHit(int x, int y)
    {
        // The point is shifted by (8, 6) and compared with the node centre within a third of (16 +
        // width) or (12 + height); with posX 100 and width 30 the centre is 115, the limit 15, so
        // x from 93 to 121 hits.
        return Math.abs(this.posX + this.baseWidth / 2 - (x + 8)) < (16 + this.baseWidth) / 3 && Math.abs(this.posY + this.baseHeight / 2 - (y + 6)) < (12 + this.baseHeight) / 3;
    }

    public void addTier(int amount)
    {
        // Cleared first so refresh decides anew from the new tier; at tier 0 or at the limit it
        // stays false.
        this.upgradable = false;

        // Nothing happens when a non-positive amount meets tier 0, so the game is not told.
        if (amount > 0 || this.level > 0)
        {
            // a non-positive amount resets the tier
            this.level = (byte)(amount > 0 ? this.level + amount : 0);

            if (this.game != null)
            {
                // The game is told about the change before refresh recomputes the selector
                // state.
                this.game.applyUpgrade(this.id, this.hitBoxRow, this.level);
            }

            this.refresh();

            // Kind 2 keeps its frame whatever the tier.
            if (this.level > 0 && this.kind != 2)
            {
                this.sprite.setFrame(this.level - 1);
            }
        }
    }

    public final boolean contains(int x, int y)
    {
        if (!this.active)
        {
            return false;
        }
        else
        {
            // The selector highlight tracks the point only while an upgrade is offered.
            if (this.selector != null && this.upgradable)
            {
                if (this.selector.containsPoint(x, y))
                {
                    this.selector.setSelected(true);
                }
                else
                {
                    this.selector.setSelected(false);
                }
            }

            // Bounds are strict, so a point on the node's edge is outside.
            if (this.posX < x && this.posX + this.baseWidth > x && this.posY < y && this.posY + this.baseHeight > y)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    public boolean onPress(int x, int y)
    {
        if (!this.active)
        {
            return false;
        }
        else if (this.selector != null && this.upgradable && this.selector.isHit(x, y))
        {
            // The upgrade consumes the press, and false tells the caller the node itself was not
            // hit.
            this.selector.setSelected(false);
            this.addTier(1);
            return false;
        }
        else
        {
            // Both tier branches use the isHit test; a negative tier, reachable only if the byte
            // sum in addTier wraps past 127, falls through to false.
            if (this.level == 0 && Math.abs(this.posX + this.baseWidth / 2 - (x + 8)) < (16 + this.baseWidth) / 3 && Math.abs(this.posY + this.baseHeight / 2 - (y + 6)) < (12 + this.baseHeight) / 3)
            {
                return true;
            }

            if (this.level > 0 && Math.abs(this.posX + this.baseWidth / 2 - (x + 8)) < (16 + this.baseWidth) / 3 && Math.abs(this.posY + this.baseHeight / 2 - (y + 6)) < (12 + this.baseHeight) / 3)
            {
                return true;
            }

            return false;
        }
    }

    public final byte getTier()
    {
        return this.level;
    }
}
