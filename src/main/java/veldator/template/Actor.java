package veldator.template;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import veldator.j2me.graphics.SpriteSheet;

/**
 * Base class of every object of a level: the hero, the enemies, the bosses,
 * the pickups and the scenery. It holds the position and motion, the state
 * machine with its animation, the boxes of the current cell, the hit effects
 * and the floating numbers, and reads an object's record of a level file.
 */
public class Actor {
    private static final int SLOTS = 4;
    private static final int TEXTS = 4;

    /** Scene object type (2 hero, 9-13 enemies, 14-17 bosses, -100 the gunner) */
    public int typeId;
    /** Scene object id, matched by links and cut-scene tracks */
    public int id;
    public int state;
    /** State that was left by the last state entry */
    public int actionMode;
    public int subState;

    public SpriteSheet sheet;
    public int animId;
    /** Last result of drawing the animation; -1 once a non-looping one has finished */
    public int frame;
    public boolean looping;
    /** Time the current state and its animation started */
    public long stateStart;

    private int x;
    private int y;
    private int vx;
    private int vy;
    private int ax;
    private int ay;
    /** Direction: 0 up, 1 down, 2 left, 3 right */
    public int facing;
    /** Sprite transform: 0, or 2 mirrored */
    public int flipFlags;

    public int life;
    public boolean isEnemy;
    /** True once the player has come inside the trigger box */
    public boolean visible;
    public boolean hit;
    public boolean removed;

    /** Data of the level file */
    public int[] flags;
    public int[] params;
    public int[] linkedIds;
    /** Trigger box {dx, dy, w, h} relative to the position */
    public short[] bounds;

    /** Hit effects: position {x, y, transform}, animation, free once finished */
    public Animation[] slotAnims;
    public int[][] slotPos;
    public int[] slotKind;
    public boolean[] slotUsed;

    /** Floating numbers: value, world position, start time (-1 when free), text */
    private int[] textValue;
    private int[] textX;
    private int[] textY;
    private long[] textTime;
    private String[] textLabel;
    private int nextText;

    public Actor() {
        this.slotAnims = new Animation[SLOTS];
        this.slotPos = new int[SLOTS][3];
        this.slotKind = new int[SLOTS];
        this.slotUsed = new boolean[SLOTS];
        for (int i = 0; i < SLOTS; i++) {
            // The sprite is passed in when the actor is built, so setting GameScene2.featherSprite
            // later does not reach the slots of existing actors.
            this.slotAnims[i] = new Animation(GameScene2.featherSprite);
            // true marks a free slot. Slots start free; startHitEffect claims one by clearing
            // this, and drawOverlay frees it again once the effect animation returns -1.
            this.slotUsed[i] = true;
        }
        this.textValue = new int[TEXTS];
        this.textX = new int[TEXTS];
        this.textY = new int[TEXTS];
        this.textTime = new long[TEXTS];
        this.textLabel = new String[TEXTS];
        for (int i = 0; i < TEXTS; i++) {
            // -1 marks a free text slot; drawOverlay skips it and sets it back to -1 once the
            // number has expired.
            this.textTime[i] = -1L;
        }
    }

    /**
     * Reads this object's record of a level file, after its type: id, x, y,
     * direction, flags, parameters, trigger box and linked ids.
     */
    public void load(DataInputStream in, int index) throws IOException {
        this.id = in.readShort();
        this.x = in.readShort();
        this.y = in.readShort();
        this.facing = in.readByte();
        // Counts are unsigned bytes, so 0 to 255 entries. Flags are signed bytes, -128 to 127.
        this.flags = new int[in.readUnsignedByte()];
        for (int i = 0; i < this.flags.length; i++) {
            this.flags[i] = in.readByte();
        }
        this.params = readShorts(in);
        this.bounds = new short[4];
        for (int i = 0; i < 4; i++) {
            this.bounds[i] = in.readShort();
        }
        this.linkedIds = readShorts(in);
        // Runs after facing is read, so the transform matches the loaded direction.
        this.refreshSprite();
    }

    private static int[] readShorts(DataInputStream in) throws IOException {
        int[] values = new int[in.readUnsignedByte()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public final int getObjectId() {
        return this.id;
    }

    /* position and motion */

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final void setSpeedX(int vx) {
        this.vx = vx;
    }

    public final void setSpeedY(int vy) {
        this.vy = vy;
    }

    public final void setAccelX(int ax) {
        this.ax = ax;
    }

    public final void setAccelY(int ay) {
        this.ay = ay;
    }

    public final int speedX() {
        return this.vx;
    }

    public final int speedY() {
        return this.vy;
    }

    /** One step of the velocity; nothing is clamped. */
    public final void applyMotion() {
        this.x += this.vx;
        this.y += this.vy;
    }

    /** Once a frame: the acceleration changes the velocity. */
    public final void updateMotion() {
        this.vx += this.ax;
        this.vy += this.ay;
    }

    /* state machine */

    /** Saves the state being left; every state entry starts with it. */
    public final void clearAction() {
        // setState calls this before writing the new state, so actionMode always holds the state
        // just left.
        this.actionMode = this.state;
    }

    public final void setState(int state, int anim, int animResult, boolean loop, long time, int vx, int vy, int ax, int ay) {
        this.clearAction();
        this.state = state;
        this.animId = anim;
        this.frame = animResult;
        this.looping = loop;
        this.stateStart = time;
        this.setSpeedX(vx);
        this.setSpeedY(vy);
        this.setAccelX(ax);
        this.setAccelY(ay);
        // setState refreshes the transform from facing; playAnimation leaves it as it is.
        this.refreshSprite();
    }

    /** Changes the animation only. */
    public final void playAnimation(int anim, boolean loop, long time) {
        this.animId = anim;
        // Resetting frame clears a -1 left by a finished non-looping animation.
        this.frame = 0;
        this.looping = loop;
        this.stateStart = time;
    }

    /** The sprite is mirrored when facing left and not when facing right. */
    public final void refreshSprite() {
        // Facing up or down keeps the previous transform.
        if (2 == this.facing) {
            this.flipFlags = 2;
        } else if (3 == this.facing) {
            this.flipFlags = 0;
        }
    }

    public void act(long time, Actor player, int x0, int y0, int width, int height, GameScene2 scene) {
    }

    public void act(long time, Actor player) {
    }

    /** True while the player stands inside this object's trigger box. */
    public final boolean isHitBy(Actor player, long time) {
        // The player counts as a 1x1 point at its position.
        return GameScene2.isVisible(this.x + this.bounds[0], this.y + this.bounds[1], this.bounds[2], this.bounds[3], player.x, player.y, 1, 1);
    }

    /** Becomes visible, for good, once the player has come inside the trigger box. */
    public final boolean canSee(Actor player, long time) {
        if (!this.visible) {
            // Once true, this is never tested again and visible stays true.
            this.visible = this.isHitBy(player, time);
        }
        return this.visible;
    }

    /* geometry of the current cell */

    private int cell(long time) {
        return this.sheet.getCellValue(this.animId, time - this.stateStart, this.looping);
    }

    public final int getDrawW(long time) {
        return this.sheet.getWidth(this.cell(time));
    }

    public final int getDrawH(long time) {
        return this.sheet.getHeight(this.cell(time));
    }

    /** Left edge of the drawn cell: the position is its bottom centre. */
    public final int getDrawX(long time) {
        // Width 31 at x 100 gives a left edge of 85, since the integer half is 15.
        return this.x - this.getDrawW(time) / 2;
    }

    public final int getDrawY(long time) {
        return this.y - this.getDrawH(time);
    }

    /** Body box of the current cell, relative to the position and not mirrored. */
    public final short[] getBodyBox(long time) {
        // Null when the sheet has no box table, so callers must check for it.
        return this.sheet.cellBoundsA == null ? null : this.sheet.cellBoundsA[this.cell(time)];
    }

    /** Attack box of the current cell, relative to the position and not mirrored. */
    public final short[] getAttackBox(long time) {
        return this.sheet.cellBoundsB == null ? null : this.sheet.cellBoundsB[this.cell(time)];
    }

    /* drawing */

    public void draw(Graphics g, long time, int camX, int camY, int viewW, int viewH) {
        // The clip is reset to the full 320x240 game area, because earlier drawing may have
        // narrowed it.
        g.setClip(0, 0, 320, 240);
        this.frame = this.sheet.drawFrame(g, this.animId, time - this.stateStart, this.x - camX, this.y - camY, this.flipFlags, this.looping);
    }

    /** Draws the hit effects and the floating numbers, each number for the given time. */
    public final void drawOverlay(Graphics g, long time, int camX, int camY, long duration) {
        g.setClip(0, 0, 320, 240);
        for (int i = 0; i < SLOTS; i++) {
            if (!this.slotUsed[i] && -1 == this.slotAnims[i].draw(g, this.slotKind[i], time, this.slotPos[i][0] - camX, this.slotPos[i][1] - camY, this.slotPos[i][2], false)) {
                this.slotUsed[i] = true;
            }
        }
        SpriteSheet digits = GameScene2.enemyLifeNumSprite;
        for (int i = 0; i < TEXTS; i++) {
            if (-1L == this.textTime[i]) {
                continue;
            }
            long age = time - this.textTime[i];
            // A number lives until its age passes the given duration; its slot is then freed and
            // nothing is drawn.
            if (age > duration) {
                this.textTime[i] = -1L;
                continue;
            }
            String number = Integer.toString(this.textValue[i]);
            int width = 0;
            for (int j = 0; j < number.length(); j++) {
                width += digits.getWidth(number.charAt(j) - '0');
            }
            // Centred on the world x by the summed digit widths. For widths 8+8+8, the left edge
            // is 12 pixels left of x.
            int drawX = this.textX[i] - camX - width / 2;
            // The number rises one pixel per 20 ms of age, so at 500 ms it is 25 pixels above its
            // start.
            int drawY = this.textY[i] - camY - (int) (age / 20L);
            for (int j = 0; j < number.length(); j++) {
                digits.drawSprite(g, number.charAt(j) - '0', drawX, drawY, 0);
                drawX += digits.getWidth(number.charAt(j) - '0');
            }
            if (this.textLabel[i] != null) {
                GameCanvas.font.drawString(g, this.textLabel[i], this.textX[i] - camX, drawY, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    /** Queues a floating number (damage or bonus) at a world position, with an optional text. */
    public final void showFloatText(int value, int x, int y, long time, String label) {
        this.textValue[this.nextText] = value;
        this.textX[this.nextText] = x;
        this.textY[this.nextText] = y;
        this.textTime[this.nextText] = time;
        this.textLabel[this.nextText] = label;
        // Ring of four slots. When all four are showing, the oldest is overwritten: the fifth call
        // reuses slot 0.
        this.nextText = (this.nextText + 1) % TEXTS;
    }

    /**
     * Starts a hit effect at a world point in a free slot: the projectile and
     * the kick effects, or the blow effect, mirrored when asked.
     */
    public final void startHitEffect(int x, int y, boolean mirrored, boolean projectile, boolean kick) {
        // The first free slot is taken. When all four are busy, the new effect is dropped without
        // notice.
        for (int i = 0; i < SLOTS; i++) {
            if (this.slotUsed[i]) {
                this.slotUsed[i] = false;
                this.slotPos[i][0] = x;
                this.slotPos[i][1] = y;
                this.slotPos[i][2] = mirrored ? 2 : 0;
                // Kick takes precedence over projectile: kind 2 kick, 1 projectile, 0 blow.
                this.slotKind[i] = kick ? 2 : projectile ? 1 : 0;
                this.slotAnims[i].reset();
                return;
            }
        }
    }
}
