/*
 * A boss enemy that advances two independent machines every frame in act: a numbered state that
 * moves the boss through idle, intro, hit, wait, hurt, death, an off-screen retreat, rise and
 * descend, a spin, a drop attack, a break and a swoop back home, and a phase counter that runs
 * head and body sprites drawn over the boss. The drop attack fills rowData when the spin ends,
 * moves the drops in state 12 and tests them against the player while each landing animation
 * plays. Drawing is split across drawBack for drops, drawBody for landing markers, and draw for
 * the boss and phase sprites. initSlots must run before start and the swoop, since both read homeX
 * and homeY.
 */
package veldator.template;

import javax.microedition.lcdui.Graphics;
import veldator.j2me.graphics.SpriteSheet;
import z.veldator.j2me.util.MusicPlayer;

/**
 * Boss enemy driven by a state machine, with a separate phase sequence
 * and an attack that drops several objects towards the player.
 */
public final class LevelScene extends Enemy {
    /**
     * Time when phase 0 or 1 began; tickPhase measures its 6000 ms limits from here.
     */
    private long stateTime;
    /**
     * Phase 0 to 3 drive tickPhase and paintPhase; any other value makes both do nothing.
     */
    private byte phase;
    /**
     * Camera-relative x of the head and body sprites, copied from homeX by start, so it is 0 if
     * initSlots has not run.
     */
    private int startX;
    /**
     * Body sprite y in phases 2 and 3; tickPhase adds 6 per frame in phase 2 until checkTrigger
     * sees it pass the boss.
     */
    private int targetY;
    private Animation headSprite;
    private Animation bodySprite;

    // per drop: x, start y, marker x, target y, unused, speed, draw x, draw y, animation id, stage
    int rowCount;
    /**
     * Column 9 is 0 while falling, 1 during the landing animation and 2 when finished; column 8
     * switches from 5 to 6 on landing; columns 2 and 3 give the marker drawn by drawBody.
     */
    private int[][] rowData = {
        {0,0,0,0,0,0,0,0,0,0},
        {0,0,0,0,0,0,0,0,0,0},
        {0,0,0,0,0,0,0,0,0,0},
        {0,0,0,0,0,0,0,0,0,0},
        {0,0,0,0,0,0,0,0,0,0}
    };
    /**
     * One Animation per row, so each drop's frame timing restarts independently.
     */
    private Animation[] enemySprites;
    private Animation[] effectSprites;
    /**
     * Set by enterHurt; state 6 ends once more than 1000 ms have passed since this time.
     */
    long lastEventTime;

    private int homeX;
    private int homeY;
    /**
     * Chooses intro or retreat below 70% life. From 2, the first idle timeout retreats and leaves
     * 1, the next retreats and leaves 0, the next plays the intro and resets to 2, and the
     * decrement then leaves 1, so afterwards retreat and intro alternate.
     */
    private byte flashCount;

    public LevelScene(SpriteSheet spriteSheet, int id) {
        sheet = spriteSheet;
        typeId = id;
        // The same scoresC[0] value is the full-life base for the 30% and 70% thresholds in act
        // and playCharge.
        life = GameConfig.scoresC[0];
        headSprite = new Animation(spriteSheet);
        bodySprite = new Animation(spriteSheet);
        // Both sprite arrays match rowData's length, so indexing by any row below rowCount stays
        // in bounds.
        enemySprites = new Animation[rowData.length];
        int i = 0;
        do {
            enemySprites[i] = new Animation(spriteSheet);
        } while (++i < enemySprites.length);
        effectSprites = new Animation[rowData.length];
        int j = 0;
        do {
            effectSprites[j] = new Animation(spriteSheet);
        } while (++j < effectSprites.length);
        facing = 2;
        // goIdle(0L) sets stateStart to 0, so the first idle timeout counts from time zero.
        resetState();
        flashCount = 2;
    }

    /** No drops, in the idle state. */
    private void resetState() {
        rowCount = 0;
        goIdle(0L);
    }

    /** Snapshot initial position as "home" for returning after retreat. */
    public final void initSlots() {
        homeX = getX();
        homeY = getY();
    }

    /** Restart phase 0 at the home x position. */
    public final void start(long timestamp) {
        stateTime = timestamp;
        phase = 0;
        startX = homeX;
        headSprite.reset();
    }

    public final boolean isAtRest() {
        // True only when both the phase and the state machine are at 0.
        return (0 == phase && 0 == state);
    }

    /**
     * Enters phase 2; the body sprite moves down from this Y.
     */
    public final void launch(long timestamp, int flightY) {
        // The body starts one head-frame height below flightY, using the same frame height
        // paintPhase uses as the head's y.
        targetY = flightY + headSprite.getFrameHeight(13, timestamp, true);
        phase = 2;
        headSprite.reset();
        bodySprite.reset();
    }

    /* State transition helpers */
    private void enterWait() { phase = 3; bodySprite.reset(); }
    private void enterIdle(long t) { stateTime = t; phase = 1; }
    /**
     * Non-looping, so act returns to idle once draw reports frame -1.
     */
    private void playIntro(long timestamp) { super.setState(1, 1, 0, false, timestamp, 0, 0, 0, 0); }
    public final void goIdle(long timestamp) {
        // Set before setState because act's idle and wait timeouts measure from stateStart.
        this.stateStart = timestamp;
        super.setState(0, 0, 0, true, timestamp, 0, 0, 0, 0);
    }
    private void playHit(long timestamp) { super.setState(2, 7, 0, false, timestamp, 0, 0, 0, 0); }
    public final void goWait(long timestamp) {
        this.stateStart = timestamp;
        super.setState(3, 9, 0, true, timestamp, 0, 0, 0, 0);
    }
    private void playLoop(long timestamp) { super.setState(3, 9, 0, true, timestamp, 0, 0, 0, 0); }
    /**
     * State 6 holds for just over one second and then enters the looping wait animation.
     */
    public final void enterHurt(long timestamp) {
        lastEventTime = timestamp;
        super.setState(6, 10, 0, true, timestamp, 0, 0, 0, 0);
        // The floating text sits above the boss draw y by the height of the current life-number
        // cell.
        showFloatText(reach, getX(), getDrawY(timestamp)
            - GameScene2.enemyLifeNumSprite.getHeight(
                GameScene2.enemyLifeNumSprite.getCellValue(0, timestamp, true)),
            timestamp, null);
    }
    /**
     * State 4 leads to warn (state 5), which stops the music and sets state 9; act has no case for
     * 9, so the boss stays there.
     */
    public final void goDie(long timestamp) { super.setState(4, 8, 0, false, timestamp, 0, 0, 0, 0); }
    private void playWarn(long timestamp) { super.setState(5, 11, 0, false, timestamp, 0, 0, 0, 0); }
    private void playRetreat(long timestamp) {
        // Moves right 3 per applyMotion until its draw x passes screenW + 320.
        super.setState(7, 0, 0, true, timestamp, 0, 0, 0, 0);
        setSpeedX(3);
    }
    private void playSwoop(long timestamp, int screenW) {
        super.setState(8, 0, 0, true, timestamp, 0, 0, 0, 0);
        setSpeedX(-3);
        setY(homeY);
        // Starts half its own width past screenW + 320 at home height and moves left; state 8
        // snaps to homeX once x drops below it.
        setX(screenW + 320 + getDrawW(timestamp) / 2);
    }
    private void playRise(long timestamp, int screenH) {
        super.setState(99, 2, 0, true, timestamp, 0, 0, 0, 0);
        // State 99 moves left from screenH + 100 until its right edge, x plus half width, is left
        // of screenW.
        setY(screenH + 100);
        setSpeedX(-3);
    }
    private void playDescend(long timestamp, int screenW, int screenH) {
        super.setState(10, 3, 0, true, timestamp, 0, 0, 0, 0);
        // Starts at screenW + 160 and moves down 3 per step; once y exceeds screenH + 100, state
        // 10 starts the spin.
        setX(screenW + 160);
        setY(screenH);
        setSpeedY(3);
    }
    private void playSpin(long timestamp) { super.setState(11, 4, 0, false, timestamp, 0, 0, 0, 0); }
    private void playCharge(long timestamp) {
        // Integer threshold: with scoresC[0] = 1000 the limit is 300, so life 299 gives five drops
        // and life 300 gives three.
        this.rowCount = life < 30 * GameConfig.scoresC[0] / 100 ? 5 : 3;
        super.setState(12, 3, 0, true, timestamp, 0, 0, 0, 0);
    }
    private void playBreak(long timestamp) {
        super.setState(13, 3, 0, true, timestamp, 0, 0, 0, 0);
        // Moves up 3 per step; state 13 starts the swoop when y falls below screenH.
        setSpeedY(-3);
    }

    /** Roll new positions for all drops; the first one targets the given actor. */
    private void layoutRows(long timestamp, int screenW, int screenH, Actor target) {
        // Drops other than the first land between screenH + 180 and screenH + 230.
        int minY = screenH + 240 - 60;
        int maxY = screenH + 240 - 10;
        // The first drop's x and landing y copy the target's current position, so one drop is
        // aimed at it.
        rowData[0][0] = target.getX();
        rowData[0][1] = GameScene2.randomRange(screenH - 100, screenH);
        rowData[0][2] = rowData[0][0];
        rowData[0][3] = target.getY();
        rowData[0][4] = 0;
        rowData[0][5] = GameScene2.randomRange(12, 15);
        rowData[0][6] = rowData[0][0];
        rowData[0][7] = rowData[0][1];
        rowData[0][8] = 5;
        rowData[0][9] = 0;
        for (int i = 1; i < rowCount; i++) {
            // The other drops are spread across the 320 px right of screenW, inset by half the
            // width of frame 5.
            rowData[i][0] = GameScene2.randomRange(
                screenW + enemySprites[0].getFrameWidth(5, timestamp, true) / 2,
                screenW + 320 - enemySprites[0].getFrameWidth(5, timestamp, true) / 2);
            rowData[i][1] = GameScene2.randomRange(screenH - 100, screenH);
            rowData[i][2] = rowData[i][0];
            rowData[i][3] = GameScene2.randomRange(minY, maxY);
            rowData[i][4] = 0;
            rowData[i][5] = GameScene2.randomRange(12, 15);
            rowData[i][6] = rowData[i][0];
            rowData[i][7] = rowData[i][1];
            rowData[i][8] = 5;
            rowData[i][9] = 0;
        }
        int i = 0;
        // All five sprites are reset and set to loop, including rows beyond rowCount, so the
        // falling animation repeats.
        do {
            enemySprites[i].reset();
            enemySprites[i].loop = true;
        } while (++i < enemySprites.length);
        int j = 0;
        do {
            effectSprites[j].reset();
            effectSprites[j].loop = true;
        } while (++j < effectSprites.length);
    }

    /** Move each drop until it lands; once all are finished, switch state. */
    private void updateRows(long timestamp, Actor target) {
        // Stays true only if every live row is already finished; with rowCount 0 the break starts
        // at once.
        boolean allDone = true;
        int i = 0;
        for (; i < rowCount; i++) {
            switch (rowData[i][9]) {
                case 0:
                    allDone = false;
                    // A drop falls by its speed of 12 to 15 per frame; from screenH - 100 to a
                    // target of screenH + 200 at speed 12 takes 25 frames, after which y is
                    // clamped to the target and the one-shot landing animation begins.
                    if (rowData[i][7] > rowData[i][3]) {
                        rowData[i][7] = rowData[i][3];
                        rowData[i][8] = 6;
                        rowData[i][9] = 1;
                        enemySprites[i].reset();
                        enemySprites[i].loop = false;
                    } else {
                        int[] ds = rowData[i];
                        ds[7] = ds[7] + rowData[i][5];
                    }
                    break;
                case 1:
                    allDone = false;
                    // currentFrame -1 marks the finished landing animation; allDone is still false
                    // this frame, so the break starts one frame later.
                    if (-1 == enemySprites[i].currentFrame) {
                        rowData[i][9] = 2;
                    }
                    // Damage is checked only during landing, never while falling.
                    updateRow(timestamp, target, rowData[i], enemySprites[i]);
                    break;
                default:
                    break;
            }
        }
        if (allDone) {
            playBreak(timestamp);
        }
    }

    /** Draw the drops that are still active. */
    private void drawRows(Graphics g, long timestamp, int posX, int posY) {
        for (int i = 0; i < rowCount; i++) {
            // Finished drops are skipped; the others draw at columns 6 and 7 minus the camera
            // offset.
            if (rowData[i][9] != 2) {
                enemySprites[i].draw(g, rowData[i][8], timestamp,
                    rowData[i][6] - posX, rowData[i][7] - posY, 0);
            }
        }
    }

    public final void drawBody(Graphics g, long timestamp, int posX, int posY) {
        if (state != 12) {
            return;
        }
        for (int i = 0; i < rowCount; i++) {
            // Markers show only for falling drops, at the landing point stored in columns 2 and 3.
            if (0 == rowData[i][9]) {
                effectSprites[i].draw(g, 17, timestamp,
                    rowData[i][2] - posX, rowData[i][3] - posY, 0);
            }
        }
    }

    private void updateRow(long timestamp, Actor target, int[] row, Animation sprite) {
        // The hit box is the cellBoundsB entry for the frame of column 8 at the time elapsed since
        // this sprite's start.
        short[] bomb = sheet.cellBoundsB[sheet.getCellValue(
            row[8], timestamp - sprite.startTime, sprite.loop)];
        short[] hitbox = target.getBodyBox(timestamp);
        // The cast requires the target to be a PlayerActor; any other Actor throws
        // ClassCastException.
        PlayerActor player = (PlayerActor) target;
        // The player's vulnerability is judged at the drop's landing y, column 3.
        if (player.canBeHitAt(row[3]) && GameScene2.boxOverlapAt(bomb, hitbox, row[6], 0, row[7], target)) {
            player.applyDamage(super.typeId);
            boolean hit = player.checkDead();
            if (hit) {
                player.startDying(timestamp);
                return;
            }
            player.startKnockback(timestamp);
        }
    }

    /** Per-frame update: runs the state machine when ready. */
    public final void act(long timestamp, Actor target, int screenW, int screenH, int screenWidth, int screenHeight, GameScene2 chunk) {
        // When the target cannot be seen, neither the state nor the phase advances this frame.
        if (!canSee(target, timestamp)) {
            return;
        }
        switch (state) {
            case 0:
                // Below 70% life the idle timeout is 1000 ms and chooses intro or retreat;
                // otherwise it is 2000 ms and always plays the intro.
                if (life < 70 * GameConfig.scoresC[0] / 100) {
                    if (timestamp - stateStart > 1000L) {
                        if (0 == flashCount) {
                            playIntro(timestamp);
                            flashCount = 2;
                        } else {
                            playRetreat(timestamp);
                        }
                        flashCount = (byte) (flashCount - 1);
                    }
                } else if (timestamp - stateStart > 2000L) {
                    playIntro(timestamp);
                }
                break;
            case 1:
                // frame is written by draw, so transitions waiting for -1 need draw to keep
                // running.
                if (-1 == frame) {
                    goIdle(timestamp);
                }
                break;
            case 2:
                if (-1 == frame) {
                    goWait(timestamp);
                }
                break;
            case 3:
                if (timestamp - stateStart > 3000L) {
                    goIdle(timestamp);
                }
                break;
            case 4:
                if (-1 == frame) {
                    playWarn(timestamp);
                }
                break;
            case 5:
                if (-1 == frame) {
                    MusicPlayer.getInstance().stop();
                    state = 9;
                }
                break;
            case 6:
                if (timestamp - lastEventTime > 1000L) {
                    playLoop(timestamp);
                }
                break;
            case 7:
                applyMotion();
                if (getDrawX(timestamp) > screenW + 320) {
                    playRise(timestamp, screenH);
                }
                break;
            case 8:
                applyMotion();
                if (getX() < homeX) {
                    setX(homeX);
                    goIdle(timestamp);
                }
                break;
            case 10:
                applyMotion();
                if (getY() > screenH + 100) {
                    playSpin(timestamp);
                }
                break;
            case 11:
                if (-1 == frame) {
                    playCharge(timestamp);
                    layoutRows(timestamp, screenW, screenH, target);
                }
                break;
            case 12:
                updateRows(timestamp, target);
                break;
            case 13:
                applyMotion();
                if (getY() < screenH) {
                    playSwoop(timestamp, screenW);
                }
                break;
            case 99:
                applyMotion();
                if (getX() + getDrawW(timestamp) / 2 < screenW) {
                    playDescend(timestamp, screenW, screenH);
                }
                break;
        }
        // The phase machine and its trigger run after the state switch in every visible frame,
        // whatever the state.
        tickPhase(timestamp);
        checkTrigger(timestamp);
        updateMotion();
    }

    /** In phase 2, once targetY passes this enemy's Y, enter the wait phase and play the hit animation. */
    private void checkTrigger(long timestamp) {
        // This calls playHit whatever the current state is; state 2 then leads to wait (state 3),
        // which returns to idle after 3000 ms.
        if (2 == phase && targetY > getDrawY(timestamp)) {
            enterWait();
            playHit(timestamp);
        }
    }

    public final void draw(Graphics g, long timestamp, int posX, int posY, int x, int y) {
        g.setClip(0, 0, 320, 240);
        // The value returned by drawFrame is stored in frame for act's end-of-animation checks.
        frame = sheet.drawFrame(g,
            animId,
            timestamp - stateStart,
            getX() - posX,
            getY() - posY,
            flipFlags,
            looping);
        // draw the head and body sprites of the current phase
        paintPhase(g, timestamp, posX, posY);
        drawOverlay(g, timestamp, posX, posY, 200L);
    }

    /** Draw the active drops while in state 12. */
    public final void drawBack(Graphics g, long timestamp, int posX, int posY) {
        if (12 == state) {
            drawRows(g, timestamp, posX, posY);
        }
    }

    /** Advance the phase timers one frame. */
    private void tickPhase(long timestamp) {
        boolean finished = false;
        // Cycle: phase 0 lasts 6000 ms and goes to 1; phase 1 lasts 6000 ms and restarts 0 via
        // start; launch starts phase 2; phase 3 goes to 1 once the body animation stops.
        switch (phase) {
            case 0:
                if (timestamp - stateTime > 6000L) {
                    finished = true;
                } else {
                    return;
                }
                break;
            case 1:
                if (timestamp - stateTime > 6000L) {
                    start(timestamp);
                }
                return;
            case 2:
                targetY += 6;
                return;
            case 3:
                if (bodySprite.isStopped()) {
                    finished = true;
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        if (!finished) {
            return;
        }
        enterIdle(timestamp);
    }

    /* Renders the current phase. */
    private void paintPhase(Graphics g, long timestamp, int posX, int posY) {
        switch (phase) {
            case 0:
                g.setClip(0, 0, 320, 240);
                // The head's y is its own frame height, not offset by posY, so it stays fixed on
                // screen while x follows the camera.
                headSprite.draw(g, 13, timestamp, startX - posX, headSprite.getFrameHeight(13, timestamp, true), 0, true);
                break;
            case 1:
                break;
            case 2:
                g.setClip(0, 0, 320, 240);
                headSprite.draw(g, 14, timestamp, startX - posX, headSprite.getFrameHeight(13, timestamp, true), 0, true);
                bodySprite.draw(g, 15, timestamp, startX - posX, targetY - posY, 0, true);
                break;
            case 3:
                g.setClip(0, 0, 320, 240);
                headSprite.draw(g, 14, timestamp, startX - posX, headSprite.getFrameHeight(13, timestamp, true), 0, true);
                // Animation 16 does not loop, so isStopped eventually lets tickPhase leave phase
                // 3.
                bodySprite.draw(g, 16, timestamp, startX - posX, targetY - posY, 0, false);
                break;
        }
    }

    /** True when not in states 0, 1, 2, 4, 5, 6, 7 or 8 and within 20 px of the given y. */
    public final boolean isInLane(int y) {
        // Of the states this class sets, 3, 9, 10, 11, 12, 13 and 99 pass, and the distance must
        // be under 20.
        if (state != 1 && state != 4 && state != 5 && state != 0 && state != 6
            && state != 2 && state != 7 && state != 8 && Math.abs(y - getY()) < 20) {
            return true;
        }
        return false;
    }

    /** True when in state 0 or 1 and within 20 px of the given y. */
    public final boolean isNearLane(int y) {
        // The y distance must also be strictly below 20.
        if ((1 != state && 0 != state) || Math.abs(y - getY()) >= 20) {
            return false;
        }
        return true;
    }

    public final boolean isRunning() {
        // True only during the intro animation, state 1.
        return (1 == state);
    }
}
