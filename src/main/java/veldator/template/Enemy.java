/*
 * Drives one enemy. It takes a tier and hit points from its type and the level, then on each frame
 * act runs a numeric state machine (planAttack for types 9, 10, 12 and 13, decide for type 11)
 * that steers toward the player, strikes, reels, retreats and dies. State changes go through the
 * go* methods, which set state, animation id, frame, looping flag and start time, and most of them
 * also zero speed and acceleration. Hits arrive through applySkill, setFixedDamage and the
 * projectile methods, which lower life and set reach, the value shown as float text. On death five
 * pickup targets spawn and slide toward the player, paying a bonus on contact, and non-type-11
 * enemies get one respawn below the view before ending in state 9.
 */
package veldator.template;

import javax.microedition.lcdui.Graphics;
import veldator.j2me.graphics.SpriteSheet;

public class Enemy extends Actor {
    /**
     * One pickup-target animation per slot, on the effect sprite; drawTargets plays index 0 while
     * a target is in flight and index 1 once it is collected.
     */
    Animation[] effects;
    /**
     * Death animation on the effect sprite; drawBody plays it in state 4 for every type except 11.
     */
    Animation bodyAnim;
    /**
     * Stamp-sprite animation drawn at the enemy in state 8 on level 0; it is reset before each
     * recover there so it restarts.
     */
    Animation aura;
    /**
     * Gate for canHit, set again when a recover ends in the airborne state; the constructor starts
     * it true.
     */
    public boolean ready;
    /**
     * Amount of the latest hit, computed by applySkillWithOffset or setFixedDamage and shown as
     * float text by startAttack and goHop.
     */
    protected int reach;
    /**
     * True while the enemy is in its appear phase from think; draw skips the body and holds
     * stateStart at the current time while it is also not visible.
     */
    private boolean waiting;
    /**
     * Idle delay in milliseconds before planAttack may roll for an attack, and also how long a
     * recover lasts before going airborne.
     */
    private long waitMs;
    /**
     * Which axis planAttack's approach state steers on; set before goPrepare, which keeps them,
     * and cleared by goIdle, goSettle and goStrike.
     */
    private boolean chaseX;
    private boolean chaseY;
    /**
     * Set by isInRange to record which reach matched, front (column 2) before back (column 3);
     * goStrike picks animation 3 or 8 from them.
     */
    private boolean nearFront;
    private boolean nearBack;
    /**
     * The next six arrays are indexed by the five pickup-target slots: whether a slot is live, its
     * world position, its stage (0 flying, 1 collected) and a destination offset from the player
     * that initSlots sets to zero.
     */
    private boolean[] active;
    private int[] targetX;
    private int[] targetY;
    private int[] stage;
    private int[] offsetX;
    private int[] offsetY;
    /**
     * Set by goWait; state 10 leaves for idle once timeoutMs has passed since it.
     */
    private long lastHitTime;
    private long timeoutMs;
    /**
     * Counts respawns after the death animation; drawBody allows one, then ends the enemy in state
     * 9.
     */
    private int retryCount;
    /**
     * Chooses what follows the airborne animation: the wait state when true, idle otherwise;
     * goBlocked and the end of the wait clear it.
     */
    public boolean canRetreat;
    /**
     * Time the latest batch of targets spawned, shared by all five slots; moveTargets leaves them
     * still for the first 100 ms after it.
     */
    private long activeSince;
    /**
     * Row of GameConfig.unitTable used for speeds, reaches, hit points and damage; types 9 to 13
     * map to rows 3, 0, 5, 1 and 2, and any other type keeps row 0.
     */
    private int tier;
    /**
     * Full life for the current level; scaleByTime divides by it to get the fraction of life left.
     */
    protected int maxHp;

    /**
     * Reads the shared sprites from GameScene2, so they must be loaded first. Each inherited slot
     * starts with position (-1, -1), kind 0 and the used flag set.
     */
    public Enemy(SpriteSheet enemySprite, int type) {
        this.typeId = type;
        this.sheet = enemySprite;
        this.bodyAnim = new Animation(GameScene2.effectSprite);

        int i;
        for(i = 0; i < super.slotAnims.length; ++i) {
            super.slotPos[i][0] = -1;
            super.slotPos[i][1] = -1;
            super.slotKind[i] = 0;
            super.slotUsed[i] = true;
            super.slotAnims[i] = new Animation(GameScene2.featherSprite);
        }

        // initSlots must run before any frame, since act and draw index the five target arrays it
        // creates.
        this.initSlots();
        this.waiting = true;
        this.waitMs = 2000L;
        this.retryCount = 0;
        switch(this.typeId) {
        case 9:
            this.tier = 3;
            break;
        case 10:
            this.tier = 0;
            break;
        case 11:
            this.tier = 5;
            break;
        case 12:
            this.tier = 1;
            break;
        case 13:
            this.tier = 2;
        }

        // Hit-point column by level: levels 0 to 2 use column 5, levels 3 and 4 column 6, level 5
        // and up column 7; for example levelIndex 4 gives level 1 and maxHp from column 6.
        int level = 0;
        if (GameScene2.levelIndex > 4) {
            level = 2;
        } else if (GameScene2.levelIndex > 2) {
            level = 1;
        }

        this.maxHp = GameConfig.unitTable[this.tier][5 + level];
        this.life = this.maxHp;
        this.canRetreat = false;
        this.timeoutMs = 1000L;
        this.lastHitTime = 0L;
        this.isEnemy = true;
        this.aura = new Animation(GameScene2.stampSprite);
        this.ready = true;
    }

    /**
     * Runs no setup: initSlots is skipped, so the target arrays and animations stay null.
     */
    public Enemy() {
    }

    /**
     * Picks the starting state: flag 2 equal to 1 puts the enemy in the appear animation (state
     * 12) and marks it waiting; any other value starts it idle with waiting cleared.
     */
    public final void think(long now) {
        if (super.flags[2] == 1) {
            this.waiting = true;
            this.goAppear(now);
        } else {
            this.waiting = false;
            this.goIdle(now);
        }
    }

    /**
     * Does nothing until canSee reports the player; the camera and view arguments are not read
     * here.
     */
    public void act(long now, Actor player, int camX, int camY, int viewW, int viewH, GameScene2 scene) {
        if(this.canSee(player, now)) {
            switch(super.typeId) {
            case 9:
            case 10:
            case 12:
            case 13:
                this.planAttack(now, player, scene);
                // Only enemies still in play are added to the scene list that findSafeOffset reads
                // to spread attackers apart.
                if(super.state != 9) {
                    scene.attackingEnemies.addElement(this);
                }
                break;
            case 11:
                this.decide(now, player);
            }
            // Motion and the pickup targets update only while the player is seen, and only after
            // the state step.
            super.updateMotion();
            this.moveTargets(player, now);
        }
    }

    /**
     * State machine for type 11. Idle turns into a strike if life is gone, a settle if the player
     * is in reach, or an approach otherwise; the settle (state 13) leads into a strike when its
     * animation ends, and a finished strike spawns the targets and ends in state 9.
     */
    public final void decide(long now, Actor player) {
        switch (super.state) {
            case 0:
                this.faceTarget(player);
                if (this.isDone()) {
                    this.goStrike(now);
                } else if (this.isInRange(player)) {
                    this.goSettle(now);
                } else {
                    this.goPrepare(now);
                }
                break;
            case 1:
                this.faceTarget(player);
                // Moves on one axis only, the one with the larger gap: at dx 30 and dy 10 it
                // zeroes vertical speed and steers horizontally; a tie goes to the horizontal
                // axis.
                if (Math.abs(super.getY() - player.getY()) <= Math.abs(super.getX() - player.getX())) {
                    this.setSpeedY(0);
                    this.alignX(player);
                } else {
                    this.setSpeedX(0);
                    this.alignY(player);
                }
                if (this.isInRange(player)) {
                    this.setSpeedX(0);
                    this.setSpeedY(0);
                    this.goSettle(now);
                }

                this.applyMotion();
                break;
            case 2:
                // A frame of -1 marks a non-looping animation that has finished; the same test
                // ends each one-shot state below.
                if (-1 == super.frame) {
                    this.spawnTargets(player, now);
                    super.state = 9;
                }
                break;
            case 3:
                this.faceTarget(player);
                if (-1 == super.frame) {
                    this.goIdle(now);
                }
                break;
            case 13:
                if (-1 == super.frame) {
                    this.goStrike(now);
                }
        }

    }

    /**
     * State machine for types 9, 10, 12 and 13, skipped once the enemy is gone (state 9). The safe
     * offset is the horizontal spot beside the player this enemy aims for, computed once per call
     * and shared by every branch.
     */
    public final void planAttack(long now, Actor player, GameScene2 scene) {
        if (super.state != 9) {
            int safeOffset = this.findSafeOffset(scene, (PlayerActor) player);
            int chance;
            switch (super.state) {
                case 0:
                    // Sub-state 14 comes from the respawn in state 14: the enemy returns from
                    // below the view, so it closes in vertically first.
                    if (super.subState == 14) {
                        this.faceTarget(player);
                        this.chaseY = true;
                        this.goPrepare(now);
                    } else if (Math.abs(super.getX() - player.getX() - safeOffset) > 5 && Math.abs(super.getY() - player.getY()) < 8) {
                        this.chaseX = true;
                        if (Math.abs(super.getX() - player.getX()) < Math.abs(safeOffset)) {
                            this.goRetreat(now);
                        } else {
                            this.goPrepare(now);
                        }
                    } else {
                        this.faceTarget(player);
                        // Attack roll after waitMs of idling: the chance is 60 plus 5 per level,
                        // capped at 90, so level 3 gives 75 and level 6 or higher gives 90. A
                        // failed roll stays idle and rolls again on the next frame.
                        if (now - super.stateStart > this.waitMs) {
                            chance = 60 + GameScene2.levelIndex * 5;
                            if (chance > 90) {
                                chance = 90;
                            }

                            if (GameScene2.randomRange(1, 100) <= chance) {
                                if (this.isInRange(player)) {
                                    this.goStrike(now);
                                } else {
                                    // Out of reach, it picks one approach axis at even odds.
                                    if (GameScene2.randomRange(1, 100) <= 50) {
                                        this.chaseX = true;
                                    } else {
                                        this.chaseY = true;
                                    }

                                    this.goPrepare(now);
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    this.faceTarget(player);
                    int limit;
                    if (this.chaseX) {
                        // Front reach, falling back to back reach when the row marks front reach
                        // with -1.
                        limit = GameConfig.unitTable[this.tier][2];
                        if (limit == -1) {
                            limit = GameConfig.unitTable[this.tier][3];
                        }

                        // Placed horizontally (within reach and within 5 px of the spot), it
                        // switches to closing the vertical gap. Too close on the wrong side, it
                        // retreats. Otherwise it keeps walking horizontally.
                        if (Math.abs(super.getX() - player.getX()) < limit && Math.abs(super.getX() - player.getX() - safeOffset) < 5) {
                            this.setSpeedX(0);
                            this.alignY(player);
                        } else if (Math.abs(super.getX() - player.getX()) < Math.abs(safeOffset) && Math.abs(super.getX() - player.getX() - safeOffset) < Math.abs(safeOffset)) {
                            this.goRetreat(now);
                        } else {
                            this.setSpeedY(0);
                            this.alignX(player);
                        }
                    }

                    if (this.chaseY) {
                        limit = GameConfig.unitTable[this.tier][4];
                        // Lined up vertically within column 4, it stops vertical motion and either
                        // retreats if too close or starts walking horizontally.
                        if (Math.abs(super.getY() - player.getY()) < limit) {
                            this.setSpeedY(0);
                            if (Math.abs(super.getX() - player.getX()) < Math.abs(safeOffset)) {
                                this.goRetreat(now);
                            } else {
                                this.alignX(player);
                            }
                        } else {
                            this.alignY(player);
                        }
                    }

                    // Strikes only when in reach and on its spot. If the steering left both speeds
                    // at zero while still approaching, it gives up to idle and the roll starts
                    // over.
                    if (this.isInRange(player) && Math.abs(super.getX() - player.getX() - safeOffset) < 5) {
                        this.setSpeedX(0);
                        this.setSpeedY(0);
                        this.goStrike(now);
                    } else if (0 == super.speedX() && 0 == super.speedY() && 1 == super.state) {
                        this.goIdle(now);
                    }

                    this.applyMotion();
                    break;
                case 2:
                    this.faceTarget(player);
                    if (-1 == super.frame) {
                        this.goIdle(now);
                    }
                    break;
                case 3:
                    this.faceTarget(player);
                    if (-1 == super.frame) {
                        this.goIdle(now);
                    }

                    this.applyMotion();
                    break;
                // While dying the targets spawn; spawnTargets returns at once while any slot is
                // live, so calls on later frames add nothing until every slot is free again.
                case 4:
                    this.spawnTargets(player, now);
                    break;
                case 5:
                    this.faceTarget(player);
                    // In the hop (state 5) the enemy first slides until its speed reaches zero,
                    // then waits for the animation to end before dying or recovering.
                    boolean isNear = this.canStrike();
                    if (!isNear) {
                        this.backOff();
                        break;
                    }
                    if (-1 == super.frame) {
                        if (this.isDone()) {
                            this.goDie(now);
                        } else {
                            // On level 0 the aura restarts so it plays from its first frame during
                            // the recover.
                            if (0 == GameScene2.levelIndex) {
                                this.aura.reset();
                            }

                            this.goRecover(now);
                        }
                    }
                    break;
                case 7:
                    this.faceTarget(player);
                    // Retreat: while nearer than the safe offset's size, it walks away from the
                    // player at the speed in column 0; once far enough it idles.
                    if (Math.abs(super.getX() - player.getX()) < Math.abs(safeOffset)) {
                        this.setSpeedY(0);
                        if (super.getX() > player.getX()) {
                            this.setSpeedX(GameConfig.unitTable[this.tier][0]);
                        } else if (super.getX() < player.getX()) {
                            int speed = -1 * GameConfig.unitTable[this.tier][0];
                            this.setSpeedX(speed);
                        }

                        this.applyMotion();
                    } else {
                        this.goIdle(now);
                    }
                    break;
                case 8:
                    // A recover lasts waitMs, then the airborne animation starts and canHit is
                    // allowed again.
                    if (now - super.stateStart > this.waitMs) {
                        this.goAirborne(now);
                        this.ready = true;
                    }
                    break;
                case 10:
                    // The wait state lasts timeoutMs from the hit that set lastHitTime.
                    if (now - this.lastHitTime > this.timeoutMs) {
                        this.canRetreat = false;
                        this.goIdle(now);
                    }
                    break;
                case 11:
                    if (-1 == super.frame) {
                        if (this.canRetreat) {
                            this.goWait(now);
                        } else {
                            this.goIdle(now);
                        }
                    }
                    break;
                case 12:
                    if (-1 == super.frame) {
                        this.goIdle(now);
                    }
                    break;
                // Respawn set up by drawBody: back to idle with sub-state 14, placed at mid view
                // horizontally and 240 px plus one and a half draw heights below cameraY, at full
                // life.
                case 14:
                    super.subState = 14;
                    super.state = 0;
                    this.setY(GameScene2.cameraY + 240 + super.getDrawH(now) * 3 / 2);
                    this.setX(GameScene2.cameraX + GameScene2.viewWidth / 2);
                    this.life = this.maxHp;
            }

        }
    }

    /**
     * Sets vertical speed toward the player from column 1; an equal y leaves the speed unchanged.
     */
    private void alignY(Actor player) {
        if (super.getY() > player.getY()) {
            this.setSpeedY(-1 * GameConfig.unitTable[this.tier][1]);
        } else if (super.getY() < player.getY()) {
            this.setSpeedY(GameConfig.unitTable[this.tier][1]);
        }

    }

    /**
     * Same for the horizontal axis, using column 0.
     */
    private void alignX(Actor player) {
        if (super.getX() > player.getX()) {
            this.setSpeedX(-1 * GameConfig.unitTable[this.tier][0]);
        } else if (super.getX() < player.getX()) {
            this.setSpeedX(GameConfig.unitTable[this.tier][0]);
        }

    }

    /**
     * Strict less-than on both axes, so a gap equal to the range fails.
     */
    public final boolean isNear(Actor player, int rangeX, int rangeY) {
        return Math.abs(super.getX() - player.getX()) < rangeX && Math.abs(super.getY() - player.getY()) < rangeY;
    }

    /**
     * Front reach is tested first, so a player inside both reaches counts as front. Example: with
     * columns 2, 3 and 4 of 20, 40 and 10, dx 30 and dy 5 match the back reach. A miss leaves both
     * flags as they were, so goStrike can use an earlier choice.
     */
    public final boolean isInRange(Actor target) {
        if (Math.abs(super.getX() - target.getX()) < GameConfig.unitTable[this.tier][2] && Math.abs(super.getY() - target.getY()) < GameConfig.unitTable[this.tier][4]) {
            this.nearFront = true;
            this.nearBack = false;
            return true;
        } else if (Math.abs(super.getX() - target.getX()) < GameConfig.unitTable[this.tier][3] && Math.abs(super.getY() - target.getY()) < GameConfig.unitTable[this.tier][4]) {
            this.nearFront = false;
            this.nearBack = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates five empty target slots, each with its own effect animation; an activeSince of -1
     * means no batch has spawned yet.
     */
    private void initSlots() {
        this.activeSince = -1L;
        this.targetX = new int[5];
        this.targetY = new int[5];
        this.stage = new int[5];
        this.active = new boolean[5];
        this.offsetX = new int[5];
        this.offsetY = new int[5];
        this.effects = new Animation[5];

        for(int i = 0; i < 5; ++i) {
            this.offsetX[i] = 0;
            this.offsetY[i] = 0;
            this.active[i] = false;
            this.targetX[i] = 0;
            this.targetY[i] = 0;
            this.stage[i] = 0;
            this.effects[i] = new Animation(GameScene2.effectSprite);
        }

    }

    /**
     * Spawns a full batch or nothing: if any slot is still live it returns; otherwise every slot
     * is activated at once.
     */
    private void spawnTargets(Actor player, long now) {
        short[] playerHit = player.getBodyBox(now);

        int i;
        for(i = 0; i < 5; ++i) {
            if (this.active[i]) {
                return;
            }
        }

        for(i = 0; i < 5; ++i) {
            if (!this.active[i]) {
                this.active[i] = true;
                this.activeSince = now;

                // pick a random spot near the enemy that lies outside the player's hit box
                do {
                    this.targetX[i] = super.getX() + GameScene2.random.nextInt() % 30;
                    // nextInt() % 30 lies in -29..29, so each target lands within 29 px of the
                    // enemy's x and of a point half its draw height above its y.
                    this.targetY[i] = super.getY() - (super.getDrawH(now) >> 1) + GameScene2.random.nextInt() % 30;
                } while(GameScene2.rectsIntersect(player.getX() + playerHit[0], player.getY() + playerHit[1], playerHit[2], playerHit[3], this.targetX[i], this.targetY[i], 1, 1));
            }
        }

    }

    /**
     * Layers are drawn in order: the aura, then the body, then the targets and overlay, so later
     * layers cover earlier ones. State 9 skips the body but still draws targets in flight.
     */
    public void draw(Graphics graphics, long now, int camX, int camY, int viewW, int viewH) {
        if(0 == GameScene2.levelIndex && 8 == super.state) {
            graphics.setClip(0, 0, 320, 240);
            this.aura.draw(graphics, 0, now, super.getX() - camX, super.getDrawY(now) - camY, 0, true);
        }

        if (super.state != 9) {
            // Holding stateStart at now while hidden makes time-based waits count from the first
            // visible frame; returning early also skips the targets and overlay.
            if (this.waiting && !super.visible) {
                super.stateStart = now;
                return;
            }

            // For types other than 11, the dying body is drawn by drawBody instead of from the
            // normal sheet.
            if (4 != super.state || 11 == super.typeId) {
                super.draw(graphics, now, camX, camY, viewW, viewH);
            } else {
                this.drawBody(graphics, now, camX, camY);
            }
        }

        this.drawTargets(graphics, now, camX, camY);
        this.drawOverlay(graphics, now, camX, camY, 200L);
    }

    /**
     * Plays the death effect (index 9 at high resolution, 4 otherwise) at the enemy's position.
     * When it finishes the first time, the enemy goes to the respawn state 14 and the inherited
     * slots are cleared; the second time, it ends in state 9.
     */
    private void drawBody(Graphics graphics, long now, int camX, int camY) {
        int animIndex = 0;
        if (GameScene2.isHighRes) {
            animIndex = 9;
        } else {
            animIndex = 4;
        }

        int result = this.bodyAnim.draw(graphics, animIndex, now, super.getX() - camX, super.getY() - camY, 0, false);
        if (-1 == result) {
            if (this.retryCount < 1) {
                super.state = 14;
                if (this.bodyAnim != null) {
                    this.bodyAnim.reset();

                    for(int i = 0; i < super.slotAnims.length; ++i) {
                        super.slotPos[i][0] = -1;
                        super.slotPos[i][1] = -1;
                        super.slotKind[i] = 0;
                        super.slotUsed[i] = true;
                    }
                }

                ++this.retryCount;
            } else {
                super.state = 9;
            }
        }

    }

    /**
     * Each live target waits 100 ms after spawning, then moves 6 px per axis per call toward the
     * player's position plus its offset, raised by half the player's draw height. A flying target
     * whose 1x1 point falls inside the player's body box pays the tier's bonus column once and
     * switches to stage 1.
     */
    private void moveTargets(Actor player, long now) {
        short[] playerHit = player.getBodyBox(now);

        for(int i = 0; i < 5; ++i) {
            if (this.active[i] && now - this.activeSince > 100L) {
                if (0 == this.stage[i] && GameScene2.rectsIntersect(player.getX() + playerHit[0], player.getY() + playerHit[1], playerHit[2], playerHit[3], this.targetX[i], this.targetY[i], 1, 1)) {
                    PlayerActor.addBonus(GameConfig.unitTable[this.tier][GameConfig.maxLevel]);
                    this.stage[i] = 1;
                    this.effects[i].reset();
                } else {
                    int destX = player.getX() + this.offsetX[i];
                    int destY = player.getY() + this.offsetY[i] - (player.getDrawH(now) >> 1);
                    // With a fixed step, a target within 6 px of the destination can jump past it
                    // and back on later calls.
                    int step = 6;
                    if (this.targetX[i] > destX) {
                        this.targetX[i] -= step;
                    }

                    if (this.targetX[i] < destX) {
                        this.targetX[i] += step;
                    }

                    if (this.targetY[i] > destY) {
                        this.targetY[i] -= step;
                    }

                    if (this.targetY[i] < destY) {
                        this.targetY[i] += step;
                    }
                }
            }
        }

    }

    /**
     * Stage 0 loops animation 0; stage 1 plays animation 1 once and, when draw returns -1, frees
     * the slot so spawnTargets can refill the batch.
     */
    public final void drawTargets(Graphics graphics, long now, int camX, int camY) {
        for(int i = 0; i < 5; ++i) {
            if(this.active[i]) {
                // Resets the clip to the full 320x240 screen before each target.
                graphics.setClip(0, 0, 320, 240);
                if(0 == this.stage[i]) {
                    this.effects[i].draw(graphics, this.stage[i], now, this.targetX[i] - camX, this.targetY[i] - camY, 0, true);
                } else {
                    int result = this.effects[i].draw(graphics, this.stage[i], now, this.targetX[i] - camX, this.targetY[i] - camY, 0, false);
                    if(-1 == result) {
                        this.active[i] = false;
                        this.stage[i] = 0;
                    }
                }
            }
        }

    }

    /**
     * State 12 plays animation 9 once; planAttack sends the enemy to idle when it ends.
     */
    public final void goAppear(long now) {
        this.clearAction();
        super.state = 12;
        super.animId = 9;
        super.frame = 0;
        super.looping = false;
        super.stateStart = now;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
    }

    /**
     * Idle also resets the chase axes, so a later approach starts with no axis chosen; being
     * public and non-final, it can be overridden.
     */
    public void goIdle(long now) {
        this.clearAction();
        this.chaseX = false;
        this.chaseY = false;
        super.state = 0;
        super.animId = 0;
        super.frame = 0;
        super.looping = true;
        super.stateStart = now;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
    }

    public final void goRetreat(long now) {
        this.clearAction();
        super.state = 7;
        super.animId = 1;
        super.frame = 0;
        super.looping = true;
        super.stateStart = now;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
    }

    public final void goRecover(long now) {
        this.clearAction();
        super.state = 8;
        super.animId = 4;
        super.frame = 0;
        super.looping = true;
        super.stateStart = now;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
    }

    /**
     * Unlike the other state changes, this keeps speed, acceleration and the chase flags, so axis
     * choices made just before it stay in effect.
     */
    public void goPrepare(long now) {
        this.clearAction();
        super.state = 1;
        if(super.typeId == 11) {
            super.animId = 0;
        } else {
            super.animId = 1;
        }

        super.frame = 0;
        super.looping = true;
        super.stateStart = now;
    }

    /**
     * Settle (state 13) plays once; type 11 uses animation 1, and other types keep their current
     * animation id.
     */
    public final void goSettle(long now) {
        this.clearAction();
        this.chaseX = false;
        this.chaseY = false;
        super.state = 13;
        if(super.typeId == 11) {
            super.animId = 1;
        }

        super.frame = 0;
        super.looping = false;
        super.stateStart = now;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
    }

    /**
     * Type 11 uses animation 2; other types use 3 or 8 from the last isInRange result, and keep
     * the old animation id if neither flag is set.
     */
    public final void goStrike(long now) {
        this.clearAction();
        this.chaseX = false;
        this.chaseY = false;
        super.state = 2;
        if(super.typeId == 11) {
            super.animId = 2;
        } else if(this.nearFront) {
            super.animId = 3;
        } else if(this.nearBack) {
            super.animId = 8;
        }

        super.frame = 0;
        super.looping = false;
        super.stateStart = now;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
    }

    /**
     * Clears canRetreat, then plays state 3 once.
     */
    public final void goBlocked(long now) {
        this.canRetreat = false;
        this.startAttack(now, false);
    }

    /**
     * State 3 shows reach as float text above the enemy's drawn top, raised by the height of the
     * current cell of the life-number sprite.
     */
    public final void startAttack(long now, boolean loop) {
        this.clearAction();
        super.state = 3;
        if(super.typeId == 11) {
            super.animId = 3;
        } else {
            super.animId = 2;
        }

        super.frame = 0;
        super.looping = loop;
        super.stateStart = now;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        super.showFloatText(this.reach, super.getX(), super.getDrawY(now) - GameScene2.enemyLifeNumSprite.getHeight(GameScene2.enemyLifeNumSprite.getCellValue(0, now, true)), now, null);
    }

    /**
     * Zero or negative life counts as dead.
     */
    public final boolean isDone() {
        return this.life <= 0;
    }

    /** The hop is over once the enemy has stopped sliding back. */
    private boolean canStrike() {
        return 0 == super.speedX();
    }

    /** Slides one step back from the blow, slowing down. */
    private void backOff() {
        this.applyMotion();
        this.setSpeedX(super.speedX() - (super.speedX() > 0 ? 1 : -1));
    }

    /** Pushes the enemy sideways while it reels from a shot. */
    public final void knockBack(int speed) {
        this.setSpeedX(speed);
    }

    public final void dieByProjectile(long now) {
        this.goDie(now);
    }

    public final void hurtByProjectile(long now) {
        this.goBlocked(now);
    }

    public final void applySkill(PlayerActor player) {
        this.applySkillWithOffset(player, 0);
    }

    /**
     * Sets reach to the damage of the player's current action and subtracts it from life; bonus
     * adds extra and the player's combo offset. Types 14, 15 and 17 read the scoresB, scoresA and
     * scoresC tables, and other types read their unitTable row. Example: a default type, not
     * transformed, player not in state 29, with column 8 of 12 and a bonus of 3 loses 15 life.
     */
    public final void applySkillWithOffset(PlayerActor player, int extra) {
        this.reach = 0;
        int index = 0;
        int bonus = extra + player.comboOffset();
        if(player.state != 11) {
            Enemy enemy;
            int factor;
            int base;
            // State 29 selects the stronger columns: index 3 instead of 1 for the score tables, 12
            // instead of 8 for unitTable.
            if(29 == player.state) {
                index = 3;
            } else {
                index = 1;
            }

            switch(super.typeId) {
            case 14:
                if(player.transformed) {
                    enemy = this;
                    base = GameConfig.scoresB[index];
                    factor = 5;
                    enemy.reach = factor * base;
                } else {
                    this.reach = GameConfig.scoresB[index];
                }
                break;
            case 15:
                if(player.transformed) {
                    enemy = this;
                    base = GameConfig.scoresA[index];
                    factor = 5;
                    enemy.reach = factor * base;
                } else {
                    this.reach = GameConfig.scoresA[index];
                }
                break;
            case 17:
                if(player.transformed) {
                    enemy = this;
                    base = GameConfig.scoresC[index];
                    factor = 5;
                    enemy.reach = factor * base;
                } else {
                    this.reach = GameConfig.scoresC[index];
                }
                break;
            default:
                if(29 == player.state) {
                    index = 12;
                } else {
                    index = 8;
                }

                if(player.transformed) {
                    enemy = this;
                    base = GameConfig.unitTable[this.tier][index];
                    // The transformed multiplier grows with keyLevelIndex: index 2 gives 5 times
                    // the base, the same as the fixed factor of the score-table types.
                    factor = PlayerActor.keyLevelIndex + 3;
                    enemy.reach = factor * base;
                } else {
                    this.reach = GameConfig.unitTable[this.tier][index];
                }
            }

            this.reach += bonus;
            this.life -= this.reach;
        } else {
            switch(super.typeId) {
            case 14:
                this.reach = GameConfig.scoresB[4];
                break;
            case 15:
                this.reach = GameConfig.scoresA[4];
                break;
            case 17:
                this.reach = GameConfig.scoresC[4];
                break;
            default:
                this.reach = GameConfig.unitTable[this.tier][13];
            }

            this.reach += bonus;
            this.life -= this.reach;
        }

    }

    /**
     * Applies the given damage directly, without the tables or the bonus.
     */
    public final void setFixedDamage(int damage) {
        this.reach = 0;
        this.reach = damage;
        this.life -= this.reach;
    }

    /**
     * Type 11 dies through its strike, whose end in decide spawns the targets; other types enter
     * state 4.
     */
    public void goDie(long now) {
        if (super.typeId == 11) {
            this.goStrike(now);
        } else {
            this.clearAction();
            super.state = 4;
            super.animId = 4;
            super.frame = 0;
            super.looping = false;
            super.stateStart = now;
            this.setSpeedX(0);
            this.setSpeedY(0);
            this.setAccelX(0);
            this.setAccelY(0);
        }
    }

    /**
     * Facing 2 with flip flag 2 when the player is to the left; otherwise facing 3 unflipped,
     * including when x is equal.
     */
    protected final void faceTarget(Actor player) {
        if(super.getX() > player.getX()) {
            super.facing = 2;
            super.flipFlags = 2;
        } else {
            super.facing = 3;
            super.flipFlags = 0;
        }

    }

    /**
     * Knocked away from the player at speed 4: facing 2 means the player is on the left, so the
     * push is positive. backOff then lowers it by 1 per frame (4, 3, 2, 1, 0) before the state can
     * end. Type 11 just idles.
     */
    public final void goHop(long now) {
        if(super.typeId == 11) {
            this.goIdle(now);
        } else {
            this.clearAction();
            super.state = 5;
            super.animId = 6;
            super.frame = 0;
            super.looping = false;
            super.stateStart = now;
            this.setSpeedX(0);
            this.setSpeedY(0);
            if(2 == super.facing) {
                this.setSpeedX(4);
            } else {
                this.setSpeedX(-4);
            }

            this.setSpeedY(0);
            int cell = GameScene2.enemyLifeNumSprite.getCellValue(0, now, true);
            super.showFloatText(this.reach, super.getX(), super.getDrawY(now) - GameScene2.enemyLifeNumSprite.getHeight(cell), now, null);
        }
    }

    /**
     * Records the hit time that state 10 measures timeoutMs from.
     */
    public void goWait(long now) {
        this.clearAction();
        super.state = 10;
        super.animId = 7;
        super.frame = 0;
        super.looping = true;
        super.stateStart = now;
        this.lastHitTime = now;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
    }

    /**
     * Airborne (state 11) plays once, then leads to wait or idle depending on canRetreat.
     */
    public final void goAirborne(long now) {
        this.clearAction();
        super.state = 11;
        super.animId = 5;
        super.frame = 0;
        super.looping = false;
        super.stateStart = now;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
    }

    /**
     * True when y is within 9 px of laneY, except while type 11 strikes and in states 3, 4, 5 and
     * 9.
     */
    public boolean isInLane(int laneY) {
        if (super.state == 2 && super.typeId == 11) {
            return false;
        }
        if (super.state != 5 && super.state != 4 && super.state != 3 && super.state != 9 && Math.abs(laneY - super.getY()) < 10) {
            return true;
        }
        return false;
    }

    /**
     * Scales value by the fraction of life left: life 30 of 60 turns 10 into 5, and integer
     * division rounds toward zero.
     */
    public final int scaleByTime(int value) {
        return value * this.life / this.maxHp;
    }

    /**
     * Contact test during recover: true only in state 8 with ready set and the player within 9 px
     * on both axes.
     */
    public final boolean canHit(PlayerActor player) {
        if(8 == super.state && this.ready && Math.abs(player.getY() - super.getY()) < 10 && Math.abs(player.getX() - super.getX()) < 10) {
            return true;
        }
        return false;
    }

    /**
     * Finds the horizontal offset from the player where this enemy should stand, kept on screen
     * and apart from others. It collects the offsets of attacking enemies within their own reach
     * of the player into scene.enemyOffsets and sorts them ascending. It starts from this enemy's
     * back reach on its own side, clamped to the 320 px view, then steps past any crowded offset
     * in 20 px steps.
     */
    public final int findSafeOffset(GameScene2 scene, PlayerActor player) {
        int count = 0;
        // Offsets that keep the spot inside the screen: with cameraX 0 and player x 100, the range
        // is -100 to 220.
        int minOffset = -player.getX() + GameScene2.cameraX;
        int maxOffset = 320 + GameScene2.cameraX - player.getX();

        Enemy enemy;
        int i;
        int j;
        int rangeX;
        int rangeY;
        int distY;
        int distX;
        for(i = 0; i < scene.attackingEnemies.size(); ++i) {
            enemy = (Enemy)scene.attackingEnemies.elementAt(i);
            rangeX = GameConfig.unitTable[enemy.tier][3];
            if(rangeX == -1) {
                rangeX = GameConfig.unitTable[enemy.tier][2];
            }

            rangeY = GameConfig.unitTable[enemy.tier][4];
            distY = Math.abs(enemy.getY() - player.getY());
            distX = Math.abs(enemy.getX() - player.getX());
            if(distY < rangeY && distX < rangeX) {
                scene.enemyOffsets[count++] = enemy.getX() - player.getX();
            }
        }

        // Exchange sort, ascending, over the first count entries.
        if(count > 0) {
            for(i = 0; i < count; ++i) {
                for(j = i + 1; j < count; ++j) {
                    if(scene.enemyOffsets[i] > scene.enemyOffsets[j]) {
                        int swap = scene.enemyOffsets[j];
                        scene.enemyOffsets[j] = scene.enemyOffsets[i];
                        scene.enemyOffsets[i] = swap;
                    }
                }
            }
        }

        boolean onLeft = super.getX() < player.getX();
        int offset = GameConfig.unitTable[this.tier][3];
        if(offset == -1) {
            offset = GameConfig.unitTable[this.tier][2];
        }

        int limit = offset;
        // An enemy left of the player aims left, so the offset turns negative.
        if(onLeft) {
            offset = -offset;
        }

        if(offset < minOffset) {
            offset = minOffset;
        }

        if(offset > maxOffset) {
            offset = maxOffset;
        }

        if(0 == count) {
            return offset;
        } else {
            int k;
            int next;
            int shifted;
            // step the offset past other enemies standing close to the same spot
            if(!onLeft) {
                // The right side walks down from the largest offset: each offset within 20 px of
                // the current one is replaced by that offset minus 20, repeated while the result
                // is within 20 px of the player.
                for(k = count; Math.abs(offset - scene.enemyOffsets[k - 1]) < 20; --k) {
                    next = scene.enemyOffsets[k - 1];

                    do {
                        shifted = next - 20;
                        offset = shifted;
                        next = shifted;
                    } while(Math.abs(shifted) < 20);

                    if(k <= 1) {
                        break;
                    }
                }
            } else {
                // The left side walks up from the smallest offset. Example: offset -40 with one
                // enemy at -35 gives -35 + 20 = -15, then 5, then 25, so the result is 25.
                for(k = 0; Math.abs(offset - scene.enemyOffsets[k]) < 20; ++k) {
                    next = scene.enemyOffsets[k];

                    do {
                        shifted = next + 20;
                        offset = shifted;
                        next = shifted;
                    } while(Math.abs(shifted) < 20);

                    if(k >= count - 1) {
                        break;
                    }
                }
            }

            // If stepping pushed the offset beyond the enemy's reach, it jumps to twice the reach
            // toward the side of the screen with more room: with minOffset -100, maxOffset 220 and
            // reach 40, it becomes 80.
            if(Math.abs(offset) > limit) {
                int sign;
                if(Math.abs(minOffset) > Math.abs(maxOffset)) {
                    sign = -1;
                } else {
                    sign = 1;
                }

                offset = limit * 2 * sign;
            }

            return offset;
        }
    }
}
