package veldator.template;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import veldator.j2me.graphics.SpriteSheet;

public final class PlayerActor extends Actor {

    public static byte maxTurns = 2;

    private int[] pressedKeys; // only index 0 is used
    private boolean keyPending;
    private boolean keyReleased;

    public static int comboLength = 3;
    private long comboWindow;
    private int comboIndex;
    private boolean comboReady;
    private long comboStartTime;
    private boolean comboDone;

    private int hitCount;
    public int maxHits;
    private Animation[] scoreDigits;
    private Vector carriedItems;
    private boolean dropPending;
    private int aimIndex;
    private BatchFlusher itemPlacer;
    private boolean carryActive;
    private int dropCount;
    private int cooldown;

    private long idleLimit;
    private long lastEventTime;
    private byte pendingAction;
    protected long lastActionTime;
    public static int pendingBonus;
    public static int cashTotal;
    public static int gemTotal;
    public static int keyTotal;
    public static int extraTotal;
    public static byte levelIndex;
    public static byte gemLevelIndex;
    public static byte keyLevelIndex;
    public static boolean keyLevelMaxed;
    public static int energy;
    // sheet to switch back to after the swap
    private SpriteSheet previousLayer;
    public boolean transformed;
    public long transitionStart;
    public int deathCount;

    // direction key of the last tap, 8 when none
    private int lastKey;
    private long lastKeyTime;
    public byte menuIndex;
    public int fuel;

    public static boolean controlsEnabled = true;
    public static boolean doubleScore = false;
    Actor target;

    public PlayerActor(SpriteSheet layer, int actorType) {
        this.typeId = actorType;
        pressedKeys = new int[3];
        pressedKeys[0] = 8;
        this.sheet = layer;
        this.facing = 3; // face right
        this.keyPending = false;
        this.keyReleased = false;
        this.comboWindow = 1000;
        this.comboIndex = 0;
        this.comboReady = false;
        this.comboStartTime = 0;
        this.comboDone = false;

        recordMaxHits();
        scoreDigits = new Animation[3];
        scoreDigits[0] = new Animation(GameScene2.comboSprite);
        scoreDigits[1] = new Animation(GameScene2.comboSprite);
        scoreDigits[2] = new Animation(GameScene2.comboSprite);

        carriedItems = new Vector();
        aimIndex = 0;
        itemPlacer = new BatchFlusher(1);
        carryActive = false;
        dropCount = 0;

        idleLimit = 500;
        lastEventTime = 0;
        pendingAction = -1;

        previousLayer = layer;
        transformed = false;
        resetLevelStats();
        life = GameConfig.spawnXs[levelIndex];
        deathCount = 0;
        maxHits = 0;
        lastKey = 8;

        lastKeyTime = 0;
        fuel = 100;
        menuIndex = 0;
    }

    public final void pressKey(char keyChar) {
        // no new key is taken in states 28 and 29
        if (28 != this.state && 29 != this.state || keyChar == '5' && keyChar == '\u0002') {
            this.pressedKeys[0] = keyChar;
            this.keyPending = true;
            this.keyReleased = false;
        }
    }

    public final void releaseKey(char keyChar) {
        if (keyChar == this.pressedKeys[0]) {
            this.keyReleased = true;
        }
    }

    public final void confirmRelease() {
        this.keyReleased = true;
    }

    public final void update(long time, int leftBound, int topBound, int rightBound, int bottomBound, int interactMinX, int interactMinY, int interactMaxX, int interactMaxY, GameScene2 sess, GameCanvas audio) {
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        this.updateEnergyTimer(time);
        this.processInput(time, sess);
        this.finishInputWindow(time);
        switch (this.state) {
            case 0:
                if (8 == this.pressedKeys[0] && time - this.lastActionTime > 3000L) {
                    this.startIdleAnim(time);
                    return;
                }
                break;
            case 1:
                if (!this.moveByKey(leftBound, topBound, rightBound, bottomBound, 4, 4, 6, 6)) {
                    this.resetToIdle(time);
                }
                return;
            case 2: // combo
                if (-1 == this.frame) {
                    GameCanvas.playMusic(GameCanvas.sfxHit, false);
                    if (this.comboReady) {
                        if (!this.comboDone) {
                            this.recordMaxHits();
                        }
                        this.comboReady = false;
                        ++this.comboIndex;
                        if (this.comboIndex > comboLength - 1) {
                            this.comboIndex = 0;
                        }

                        switch (this.comboIndex) {
                            case 0:
                                this.animId = 2;
                                break;
                            case 1:
                                this.animId = 7;
                                break;
                            case 2:
                                this.animId = 8;
                                break;
                            case 3:
                                this.animId = 9;
                                break;
                            case 4:
                                this.animId = 14;
                                break;
                            case 5:
                                this.animId = 16;
                                break;
                            case 6:
                                this.animId = 17;
                                break;
                        }

                        this.frame = 0;
                        this.stateStart = time;
                        this.comboStartTime = time;
                        this.comboDone = false;
                        this.scoreDigits[0].reset();
                        this.scoreDigits[1].reset();
                        this.scoreDigits[2].reset();
                        return;
                    }

                    this.resetToIdle(time);
                }

                return;
            case 3:
                if (GameScene2.isPlayerOne) {
                    if (time - this.lastActionTime > 333L) {
                        this.startBlock(time);
                    }
                } else if (-1 == this.frame) {
                    this.resetToIdle(time);
                }

                return;
            case 4:
                if (GameScene2.isPlayerOne) {
                    if (this.getDrawY(time) < 240) {
                        this.applyMotion();
                    } else {
                        GameScene2.forceGameOver();
                    }
                } else if (-1 == this.frame) {
                    GameScene2.forceGameOver();
                }

                return;
            case 5:
                this.applyMotion();
                boolean onGround;
                if (onGround = this.hasLanded()) {
                    this.resetToIdle(time);
                }

                return;
            case 6:
                if (-1 == this.frame) {
                    if (this.carryActive && !this.carriedItems.isEmpty()) {
                        this.cycleAim();
                        this.startCarry(time);
                    } else if (this.dropPending && !this.carriedItems.isEmpty()) {
                        this.cycleAim();
                        this.startCarry(time);
                        this.dropPending = false;
                    } else {
                        this.startWalkCarry(time);
                    }

                    ++this.dropCount;
                    if (this.dropCount == 5 && !this.carriedItems.isEmpty()) {
                        this.cooldown = 20;
                        this.resetToIdle(time);
                    }
                }

                return;
            case 7:
                if (-1 == this.frame) {
                    this.cycleAim();
                    this.startCarry(time);
                }

                return;
            case 8:
                if (-1 == this.frame) {
                    this.resetToIdle(time);
                }

                return;
            case 9:
                this.moveByKey(interactMinX, interactMinY, interactMaxX, interactMaxY, 8, 8, 12, 8);
                return;
            case 10:
                this.checkIdle(time);
                return;
            case 11:
                if (-1 == this.frame) {
                    this.resetToIdle(time);
                }
                return;
            case 13:
                if (-1 == this.frame) {
                    sess.startShake();
                    this.startDrop(time);
                }
                return;
            case 14:
                if (-1 == this.frame) {
                    this.startPickup(time);
                }
                return;
            case 16:
                if (-1 == this.frame) {
                    this.startPickup(time);
                }
                return;
            case 17:
                this.moveByKey(leftBound, topBound, rightBound, bottomBound, 4, 4, 6, 6);
                return;
            case 18:
                if (-1 == this.frame) {
                    this.resetToIdle(time);
                    this.setX(target.getX());
                    int standY;
                    if (35 == target.typeId) {
                        standY = target.getY() + target.getDrawH(time);
                    } else {
                        standY = target.getY();
                    }

                    this.setY(standY + 20);
                    this.updateCamera();
                }
                return;
            case 19:
                if (-1 == this.frame) {
                    this.cycleAim();
                    this.startCount(time);
                }
                return;
            case 20:
                if (-1 == this.frame) {
                    this.startBurst(time);
                }
                return;
            case 21:
                if (-1 == this.frame) {
                    this.startBlock(time);
                }
                return;

            case 24:
                if (-1 == this.frame) {
                    this.resetToIdle(time);
                }

                return;
            case 26:
                this.moveByFacing(leftBound, topBound, rightBound, bottomBound, 6, 6, 6, 6);
                if (-1 == this.frame) {
                    this.startHitAnim(time);
                }
                return;
            case 27:
                this.moveByFacing(leftBound, topBound, rightBound, bottomBound, 6, 6, 6, 6);
                if (-1 == this.frame) {
                    this.resetToIdle(time);
                }
                return;
            case 28:
                if (-1 == this.frame) {
                    this.startFinishAnim(time);
                }
                // falls through

            case 29:
                // while fire is held, fuel drains every 12th frame
                if ((53 == this.pressedKeys[0] || 2 == this.pressedKeys[0]) && 0 == GameScene2.levelEnterCount % 12) {
                    if (!GameScene2.isEasyMode) {
                        this.fuel -= 5;
                    }

                    if (this.fuel <= 0 && !GameScene2.isEasyMode) {
                        this.fuel = 0;
                        this.resetToIdle(time);
                    }

                    this.lastActionTime = time;
                }
                return;
            case 30:
                if (-1 == this.frame) {
                    this.startIdleAnim(time);
                }
                return;
            case 31:
                if (8 != this.pressedKeys[0]) {
                    break;
                } else {
                    if (-1 == this.frame) {
                        if (this.actionMode == 6) {
                            this.startCarry(time);
                        } else {
                            this.resetToIdle(time);
                        }
                    }
                    return;
                }
            case 32:
                if (-1 == this.frame) {
                    this.resetToIdle(time);
                }
                return;
            default:
                return;
        }

        this.onMoveStart(time);
    }

    private void updateCamera() {
        // centre the camera horizontally on the player
        GameScene2.cameraX = this.getX() - 160;
        GameScene2.worldX = target.bounds[2];
        if (GameScene2.cameraX < GameScene2.worldX) {
            GameScene2.cameraX = GameScene2.worldX;
        }
        GameScene2.worldWidth = target.bounds[3] - target.bounds[2];
    }

    public final void draw(Graphics g, long time, int width, int height, int cx, int cy) {
        super.draw(g, time, width, height, cx, cy);
        this.drawOverlay(g, time, width, height, 2000L);
    }

    public final void paintDigits(Graphics g, long time) {
        if (2 != this.state) {
            return;
        }

        if (this.hitCount <= 2) {
            return;
        }

        int digit1 = this.hitCount / 10 % 10;
        int digit2 = this.hitCount % 10;
        g.setClip(0, 0, 320, 240);
        this.scoreDigits[0].draw(g, 10, time, 155, 140, 0, true);
        this.scoreDigits[1].draw(g, digit1, time, 235, 140, 0, false);
        this.scoreDigits[2].draw(g, digit2, time, 255, 140, 0, false);
    }

    // moves one step in the direction of the held key; false when no direction key is held
    private boolean moveByKey(int leftBound, int topBound, int rightBound, int bottomBound, int stepUp, int stepDown, int stepLeft, int stepRight) {
        switch (this.pressedKeys[0]) {
            case 3:
            case 52:
                if (!GameScene2.isPlayerOne) {
                    this.facing = 2;
                    this.refreshSprite();
                }
                if (TileMap.tileTypeAt(this.getX() - stepLeft, this.getY()) == 1) {
                    return true;
                } else if (this.getX() > leftBound) {
                    this.setX(this.getX() - stepLeft);
                }
                break;
            case 4:
            case 54:
                if (!GameScene2.isPlayerOne) {
                    this.facing = 3;
                    this.refreshSprite();
                }
                if (TileMap.tileTypeAt(this.getX() + stepRight, this.getY()) == 1) {
                    return true;
                } else if (this.getX() < leftBound + rightBound) {
                    this.setX(this.getX() + stepRight);
                }
                break;
            case 5:
            case 50:
                if (TileMap.tileTypeAt(this.getX(), this.getY() - stepUp) == 1) {
                    return true;
                } else if (this.getY() > topBound) {
                    this.setY(this.getY() - stepUp);
                }
                break;
            case 6:
            case 56:
                if (TileMap.tileTypeAt(this.getX(), this.getY() + stepDown) == 1) {
                    return true;
                } else if (this.getY() < topBound + bottomBound) {
                    this.setY(this.getY() + stepDown);
                }
                break;
            default:
                return false;
        }

        return true;
    }

    // moves one step in the facing direction
    private void moveByFacing(int leftBound, int topBound, int rightBound, int bottomBound, int stepUp, int stepDown, int stepLeft, int stepRight) {
        int newPos;
        switch (this.facing) {
            case 0:
                if (TileMap.tileTypeAt(this.getX(), this.getY() - stepUp) == 1) {
                    return;
                } else {
                    if (this.getY() > topBound) {
                        newPos = this.getY() - stepUp;
                        this.setY(newPos);
                    }
                    return;
                }
            case 1:
                if (TileMap.tileTypeAt(this.getX(), this.getY() + stepDown) == 1) {
                    return;
                } else {
                    if (this.getY() < topBound + bottomBound) {
                        newPos = this.getY() + stepDown;
                        this.setY(newPos);
                    }

                    return;
                }
            case 2:
                if (TileMap.tileTypeAt(this.getX() - stepLeft, this.getY()) == 1) {
                    return;
                } else {
                    if (this.getX() > leftBound) {
                        newPos = this.getX() - stepLeft;
                        this.setX(newPos);
                    }

                    return;
                }
            case 3:
                if (TileMap.tileTypeAt(this.getX() + stepRight, this.getY()) == 1) {
                    return;
                } else {
                    if (this.getX() < leftBound + rightBound) {
                        newPos = this.getX() + stepRight;
                        this.setX(newPos);
                    }

                    return;
                }
        }
    }

    private void onMoveStart(long time) {
        switch (this.pressedKeys[0]) {
            case 2:
            case 53:
                if (0 == menuIndex && time - lastEventTime > 200) {
                    startSeek(time);
                }

                return;
            case 3:
            case 52:
                this.facing = 2;
                if (time - this.lastActionTime <= 0L) {
                    return;
                }
                break;
            case 4:
            case 54:
                this.facing = 3;
                if (time - this.lastActionTime <= 0L) {
                    return;
                }
                break;
            case 5:
            case 50:
                if (time - this.lastActionTime <= 0L) {
                    return;
                }
                // goes up
                break;
            case 6:
            case 56:
                if (time - this.lastActionTime <= 0L) {
                    return;
                }
                // goes down
                break;
            default:
                return;
        }

        this.startBeginMove(time);
    }

    // fire held longer than idleLimit since the press
    private void checkIdle(long time) {
        switch (this.pressedKeys[0]) {
            case 2:
            case 53:
                if (time - this.lastEventTime > this.idleLimit) {
                    this.startThrow(time);
                }
            default:
        }
    }

    private void startFinishAnim(long time) {
        this.clearAction();
        this.lastActionTime = time;

        this.state = 29;
        this.animId = 38;
        this.frame = 0;
        this.looping = true;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    final void startFailAnim(long time) {
        this.clearAction();
        this.state = 28;
        this.animId = 37;
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    final void startKnockback(long time) {
        this.clearAction();
        this.state = 26;
        this.animId = 35; // animation id
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    private void startHitAnim(long time) {
        this.clearAction();
        this.state = 27;
        this.animId = 36; // animation id
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    public final void startWalkAnim(long time) {
        this.clearAction();
        this.state = 22;
        this.animId = 31;
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    public final void startRunAnim(long time) {
        this.clearAction();
        this.state = 23;
        this.animId = 33;
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    private void startIdleAnim(long time) {
        this.lastActionTime = time;
        this.setState(31, 42, 0, false, time, 0, 0, 0, 0);
    }

    public final void kick(long time) {
        this.setState(32, 40, 0, false, time, 0, 0, 0, 0);
    }

    public final void resetToIdle(long time) {
        this.clearAction();
        this.state = 0;
        this.animId = 0;
        this.frame = 0;
        this.looping = true; // loop
        this.stateStart = time;
        this.pressedKeys[0] = 8;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
        this.lastActionTime = time;
        this.lastKey = 8;
    }

    public final void startInteract(long time, Actor panel) {
        this.clearAction();
        target = panel;
        this.state = 18;
        this.animId = 24;
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.pressedKeys[0] = 8;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    public final void startDefeat(long time) {
        this.clearAction();
        this.state = 24;
        this.animId = 39;
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.pressedKeys[0] = 8;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    private void startBeginMove(long time) {
        this.clearAction();
        this.state = 1;
        this.animId = 34;
        this.frame = 0;
        this.looping = true;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    private void startCombo(long time) {
        this.clearAction();
        this.state = 2;
        this.animId = 2;
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
        this.comboIndex = 0;
        this.comboReady = false;
        this.comboStartTime = time;
        this.comboDone = false;
        this.recordMaxHits();
        this.scoreDigits[0].reset();
        this.scoreDigits[1].reset();
        this.scoreDigits[2].reset();
    }

    public final void startHurt(long time) {
        this.clearAction();
        if (GameScene2.isPlayerOne) {
            this.lastActionTime = time;
            this.animId = 43;
        } else {
            this.animId = 3;
        }

        this.state = 3;
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    public final boolean checkDead() {

        if (this.life <= 0) {
            ++this.deathCount;
            return true;
        }
        return false;
    }

    /** After a hit: false once the hero's life has run out, which ends the round. */
    public final boolean canContinue() {
        if (this.checkDead()) {
            GameScene2.forceGameOver();
            return false;
        }
        return true;
    }

    /** The states whose attack box hurts what it touches. */
    public final boolean isAttacking() {
        return 2 == this.state || 11 == this.state || 16 == this.state || 27 == this.state || 28 == this.state || 29 == this.state || 32 == this.state;
    }

    private boolean hasLanded() {
        return -1 == this.frame;
    }

    public final void setupFrom(int startX) {
        this.setX(startX);
        this.resetLevelStats();
    }

    // damage depends on its source; difficulty above 2 and above 4 picks a stronger column
    public final void applyDamage(int damageType) {
        int bonus = 0;
        if (GameScene2.levelIndex > 4) {
            bonus = 2;
        } else if (GameScene2.levelIndex > 2) {
            bonus = 1;
        }

        switch (damageType) {
            case -100:
                this.life -= GameConfig.durationsC[2];
                return;
            case 9:
                this.life -= GameConfig.unitTable[3][9 + bonus];
                return;
            case 10:
                this.life -= GameConfig.unitTable[0][9 + bonus];
                return;
            case 11:
                this.life -= GameConfig.unitTable[5][9 + bonus];
                return;
            case 12:
                this.life -= GameConfig.unitTable[1][9 + bonus];
                return;
            case 13:
                this.life -= GameConfig.unitTable[2][9 + bonus];
                return;
            case 14:
                this.life -= GameConfig.scoresB[2];
                return;
            case 15:
                this.life -= GameConfig.scoresA[2];
                return;
            case 17:
                this.life -= GameConfig.scoresC[2];
                return;
            default:
                this.life -= GameConfig.unitTable[0][9];
                return;
        }
    }

    public final void startDying(long time) {
        GameCanvas.playMusic(GameCanvas.sfxCancel, false);

        this.clearAction();
        this.state = 4;
        if (GameScene2.isPlayerOne) {
            this.animId = 44;
        } else {
            this.animId = 5;
        }

        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.setSpeedX(0);
        if (GameScene2.isPlayerOne) {
            this.setSpeedY(5);
        } else {
            this.setSpeedY(0);
        }

        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    public final void startFall(long time) {
        this.clearAction();
        this.state = 5;
        this.animId = 4;
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        int xVelocity;
        if (2 == this.facing) {
            xVelocity = 4;
        } else if (3 == this.facing) {
            xVelocity = -4;
        } else {
            xVelocity = -4;
        }

        this.setSpeedX(xVelocity);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    private void startCarry(long time) {
        if (this.actionMode != 6) {
            this.dropCount = 1;
        }

        this.clearAction();
        this.state = 6;
        this.animId = 11;
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    private void startCarryMove(long time) {
        this.clearAction();
        this.state = 7;
        this.animId = 10;
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
        this.aimIndex = 0;
        this.carryActive = true;
    }

    private void startWalkCarry(long time) {
        this.clearAction();
        this.state = 8;
        this.animId = 12;
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    public final void startBlock(long time) {
        this.clearAction();
        this.state = 9;
        this.animId = 15;
        this.frame = 0;
        this.looping = true;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
        this.pendingAction = -1;
    }

    private void startSeek(long time) {
        this.clearAction();
        this.state = 10;
        this.animId = 18;
        this.frame = 0;
        this.looping = true;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    final void startDrop(long time) {
        GameCanvas.playMusic(GameCanvas.sfxHit, false);

        this.clearAction();
        this.state = 11;
        this.animId = 21;
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    private void startThrow(long time) {
        this.clearAction();
        this.state = 12;
        this.animId = 20;
        this.frame = 0;
        this.looping = true;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    private void startCollect(long time) {
        this.clearAction();
        this.state = 13;
        this.animId = 19;
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    // switches to the session's swap sheet; previousLayer keeps the current one
    private void startSwap(long time) {
        this.clearAction();
        this.previousLayer = this.sheet;
        this.sheet = GameScene2.transformationSprite;
        this.state = 14;
        this.animId = 0;
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    private void startPickup(long time) {
        this.clearAction();
        this.state = 15;
        this.animId = 1;
        this.frame = 0;
        this.looping = true;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    private void startGrabAlt(long time) {
        GameCanvas.playMusic(GameCanvas.sfxHit, false);

        this.clearAction();
        this.state = 16;
        this.animId = 2;
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    private void startRelease(long time) {
        this.clearAction();
        this.state = 17;
        this.animId = 1;
        this.frame = 0;
        this.looping = true;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();

    }

    private void startPrepare(long time) {
        this.clearAction();
        this.state = 19;
        this.animId = 27;
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    private void startCount(long time) {
        this.clearAction();
        this.state = 20;
        this.animId = 28;
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    private void startBurst(long time) {
        this.clearAction();
        this.state = 21;
        this.animId = 29;
        this.frame = 0;
        this.looping = false;
        this.stateStart = time;
        this.setSpeedX(0);
        this.setSpeedY(0);
        this.setAccelX(0);
        this.setAccelY(0);
        this.refreshSprite();
    }

    public final void incrementHits() {
        ++this.hitCount;
    }

    private void recordMaxHits() {
        if (this.hitCount > this.maxHits) {
            this.maxHits = this.hitCount;
        }
        this.hitCount = 0;
    }

    public final void setComboDone(boolean value) {
        this.comboDone = value;
    }

    public final boolean isLastComboStep() {
        return comboLength - 1 == this.comboIndex && 0 == this.menuIndex;
    }

    public final void absorbItems(Vector items) {
        for (int i = 0; i < 10; ++i) {
            this.carriedItems.addElement(items.elementAt(0));
            items.removeElementAt(0);
        }
    }

    public final void absorbItemsLimited(Vector items, int maxItems) {
        if (GameScene2.isPlayerOne && this.carriedItems.size() > 0) {
            return;
        }
        int count = maxItems;

        for (int i = 0; i < count; ++i) {
            this.carriedItems.addElement(items.elementAt(0));
            items.removeElementAt(0);
        }
    }

    public final boolean hasNoItems() {
        return this.carriedItems.isEmpty();
    }

    public final int itemCount() {
        return this.carriedItems.size();
    }

    public final int itemsRemainder(int perRow) {
        if (0 == this.carriedItems.size()) {
            return 0;
        } else {
            int remainder = this.carriedItems.size() % perRow;
            return 0 == remainder ? perRow : remainder;
        }
    }

    // handles a newly pressed key according to the current state
    private void processInput(long time, GameScene2 sess) {
        if (!this.keyPending) {
            return;
        }

        switch (this.state) {
            case 0:
            case 31:
            case 1:
                this.handleAction(time, sess);
                break;
            case 2:
                this.checkComboWindow(time);
                break;
            case 9:
                if (3 == this.pressedKeys[0] || 52 == this.pressedKeys[0]) {
                    this.pendingAction = 0;
                    this.playAnimation(23, true, time);
                } else if (4 == this.pressedKeys[0] || 54 == this.pressedKeys[0]) {
                    this.pendingAction = 1;
                    this.playAnimation(22, true, time);
                } else if (5 == this.pressedKeys[0] || 50 == this.pressedKeys[0]) {
                    this.pendingAction = 2;
                    this.playAnimation(25, true, time);
                }

                if (6 == this.pressedKeys[0] || 56 == this.pressedKeys[0]) {
                    this.pendingAction = 3;
                    this.playAnimation(26, true, time);
                    break;
                }

                if ((2 == this.pressedKeys[0] || 53 == this.pressedKeys[0]) && this.carriedItems.size() > 0) {
                    this.startPrepare(time);
                }
                break;
            case 6:
                if (2 != this.pressedKeys[0] && 53 != this.pressedKeys[0]) {
                    break;
                } else {
                    this.carryActive = true;
                    this.dropPending = true;
                    break;
                }
            case 15:
                switch (this.pressedKeys[0]) {
                    case 2:
                    case 53:
                        this.startGrabAlt(time);
                        break;
                    case 3:
                    case 52:
                        this.facing = 2;
                        this.startRelease(time);
                        break;
                    case 4:
                    case 54:
                        this.facing = 3;
                        this.startRelease(time);
                        break;
                    case 5:
                    case 50:
                        this.startRelease(time);
                        break;
                    case 6:
                    case 56:
                        this.startRelease(time);
                        break;
                    case 49:
                        this.sheet = this.previousLayer; // restore the normal sheet
                        this.transformed = false;
                        this.resetToIdle(time);
                }
                break;
            case 7:
                if (2 != this.pressedKeys[0] && 53 != this.pressedKeys[0]) {
                    break;
                } else {
                    this.carryActive = true;
                    break;
                }
            case 25:
                if (53 != this.pressedKeys[0] && 2 != this.pressedKeys[0]) {
                    this.resetToIdle(time);
                    break;
                } else {
                    this.startKnockback(time);
                    break;
                }

            case 30:
                // the key stays pending
                this.lastEventTime = time;
                this.pressedKeys[0] = this.pressedKeys[0];
                return;
            default:
                break;
        }

        this.lastEventTime = time;
        this.keyPending = false;
    }

    // handles the release of the current key
    private void finishInputWindow(long time) {
        if (!this.keyReleased) {
            return;
        }
        switch (this.state) {
            case 29:
            case 28:
                if ((53 == this.pressedKeys[0] || 2 == this.pressedKeys[0])) {
                    this.resetToIdle(time);
                }
                break;
            case 0:
            case 31:
                // a short tap on fire starts the combo
                if ((53 == this.pressedKeys[0] || 2 == this.pressedKeys[0]) && time - this.lastEventTime < 200L && 0 == this.menuIndex) {
                    this.startCombo(time);
                }
                if (52 == this.pressedKeys[0] || 3 == this.pressedKeys[0]) {
                    this.facing = 2;
                    this.refreshSprite();
                }

                if (54 == this.pressedKeys[0] || 4 == this.pressedKeys[0]) {
                    this.facing = 3;
                    this.refreshSprite();
                }
                break;
            case 1:
                this.resetToIdle(time);
                break;
            case 9:
                if (-1 != this.pendingAction) {
                    this.pendingAction = -1;
                    this.playAnimation(15, true, time);
                }
                break;
            case 10:
                this.resetToIdle(time);
                break;

            case 17:
                this.startPickup(time);
                break;
            case 12:
                this.startCollect(time);
                break;
            case 6:
                this.carryActive = false;
                break;
            case 7:
                this.carryActive = false;
                break;

            default:
                break;
        }

        this.keyReleased = false;
        this.pressedKeys[0] = 8;
    }

    private void handleAction(long currentTime, GameScene2 sess) {

        if (8 == this.lastKey) {
            this.rememberKey(currentTime);
        } else if (this.lastKey == this.pressedKeys[0] && currentTime - this.lastKeyTime < 1500L) {
            // a second tap on the same direction within 1.5 s only turns
            switch (this.lastKey) {
                case 56:
                case 6:
                    this.facing = 1;
                    break;
                case 54:
                case 4:
                    this.facing = 3;
                    break;
                case 52:
                case 3:
                    this.facing = 2;
                    break;
                case 50:
                case 5:
                    this.facing = 0;
            }

            return;
        } else {
            this.lastKey = 8;
        }

        switch (this.pressedKeys[0]) {
            case 2:
            case 53: // 5
                if (1 == this.menuIndex && 0 == this.cooldown && !this.carriedItems.isEmpty()) {
                    this.startCarryMove(currentTime);
                } else if (2 == this.menuIndex && (this.fuel > 0 || GameScene2.isEasyMode) && controlsEnabled) {
                    this.startFailAnim(currentTime);

                }

                return;
            case 3:
            case 52: // 4
                this.facing = 2;
                this.refreshSprite();
                this.lastActionTime = currentTime;
                return;
            case 4:
            case 54: // 6
                this.facing = 3;
                this.refreshSprite();
                this.lastActionTime = currentTime;
                return;
            case 5:
            case 50: // 2
                this.lastActionTime = currentTime;
                return;
            case 6:
            case 56: // 8
                this.lastActionTime = currentTime;
                return;
            case 49: // 1
                if (energy > 0) {
                    this.transformed = true;
                    this.transitionStart = currentTime;
                    this.startSwap(currentTime);
                    GameCanvas.playMusic(GameCanvas.sfxMove, false);
                    return;
                }
            case 51: // 3
            default:
                return;

            case 57: // 9
                this.menuIndex++;
                if (this.menuIndex >= maxTurns) {
                    this.menuIndex = 0;
                }

                this.sendChoice(sess);
        }
    }

    // uses one energy per second while swapped; back to the normal sheet when empty
    private void updateEnergyTimer(long currentTime) {
        if (this.transformed) {
            if (currentTime - this.transitionStart > 1000L) {
                --energy;
                if (energy <= 0) {
                    energy = 0;
                    this.sheet = this.previousLayer; // restore the normal sheet
                    this.transformed = false;
                    this.resetToIdle(currentTime);
                }

                this.transitionStart = currentTime;
            }
        }
    }

    public final void resetLayer() {
        this.sheet = this.previousLayer; // restore the normal sheet
        this.transformed = false;
    }

    private void sendChoice(GameScene2 sess) {
        if (controlsEnabled) {
            if (0 == this.menuIndex) {
                sess.setWeaponType(2);
            } else if (1 == this.menuIndex) {
                sess.setWeaponType(3);
            } else {
                if (2 != this.menuIndex) {
                    return;
                }

                sess.setWeaponType(4);
            }

        } else if (0 == this.menuIndex) {
            sess.setWeaponType(5);
        } else if (1 == this.menuIndex) {
            sess.setWeaponType(6);
        } else {
            if (2 != this.menuIndex) {
                return;
            }

            sess.setWeaponType(7);
        }
    }

    private void rememberKey(long currentTime) {
        switch (this.pressedKeys[0]) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 50:
            case 52:
            case 54:
            case 56:
                this.lastKey = this.pressedKeys[0];
                this.lastKeyTime = currentTime;
                break;
            default:
        }
    }

    private void checkComboWindow(long currentTime) {
        switch (this.pressedKeys[0]) {
            case 2:
            case 53:
                if (!this.comboReady && currentTime - this.comboStartTime < this.comboWindow) {
                    this.comboReady = true;
                }
                break;
            case 3:
            case 52:
                this.facing = 2;
                this.startBeginMove(currentTime);
                return;
            case 4:
            case 54:
                this.facing = 3;
                this.startBeginMove(currentTime);
                return;
            case 5:
            case 50:
                this.startBeginMove(currentTime);
                return;
            case 6:
            case 56:
                this.startBeginMove(currentTime);
                return;
            default:
                break;
        }
    }

    private void cycleAim() {
        ++this.aimIndex;
        if (this.aimIndex > 2) {
            this.aimIndex = 0;
        }

        int yOffset;
        if (0 == this.aimIndex) {
            yOffset = -4;
        } else if (1 == this.aimIndex) {
            yOffset = 0;
        } else {
            yOffset = 4;
        }

        if (GameScene2.isPlayerOne) {
            this.itemPlacer.flushBatch(this.getX(), this.getY() + yOffset, this.carriedItems, false);
        } else if (3 == this.facing) {
            this.itemPlacer.flushBatch(this.getX(), this.getY() + yOffset, this.carriedItems, true);
        } else if (2 == this.facing) {
            this.itemPlacer.flushBatch(this.getX(), this.getY() + yOffset, this.carriedItems, false);
        }

    }

    public final boolean isBusy() {
        return this.state == 3 || this.state == 0 || this.state == 31 ? false : true;
    }

    public final boolean canBeHitAt(int distance) {
        return this.state != 4
                && this.state != 3
                && Math.abs(distance - this.getY()) < 10
                && this.state != 14
                && this.state != 15
                && this.state != 16
                && this.state != 17
                && this.state != 26
                && this.state != 27
                && this.state != 5;
    }

    public final boolean isVulnerable() {
        return this.state != 4
                && this.state != 3
                && this.state != 14
                && this.state != 15
                && this.state != 16
                && this.state != 17
                && this.state != 26
                && this.state != 27
                && this.state != 5;
    }

    public final boolean tryUpgradeCash() {
        if (pendingBonus > 0 && levelIndex < GameConfig.thresholds.length) {
            if (pendingBonus >= 50) {
                cashTotal += 50;
                pendingBonus -= 50;
                if (pendingBonus < 0) {
                    pendingBonus = 0;
                }
            } else {
                cashTotal += pendingBonus;
                pendingBonus = 0;
            }

            if (cashRemaining() >= GameConfig.thresholds[levelIndex]) {
                levelIndex++;
                this.life = GameConfig.spawnXs[levelIndex];
                energy = GameConfig.spawnPoints[levelIndex][0];
                return true;
            }
        }
        return false;
    }

    public final boolean tryUpgradeGems() {
        if (pendingBonus > 0 && gemLevelIndex < GameConfig.pointTiers.length) {
            if (pendingBonus >= 50) {
                gemTotal += 50;
                pendingBonus -= 50;
                if (pendingBonus < 0) {
                    pendingBonus = 0;
                }
            } else {
                gemTotal += pendingBonus;
                pendingBonus = 0;
            }

            if (gemsRemaining() >= GameConfig.pointTiers[gemLevelIndex]) {
                gemLevelIndex++;
                comboLength++;
                return true;
            }
        }
        return false;
    }

    public final boolean tryUpgradeKeys() {
        if (pendingBonus <= 0 || keyLevelIndex >= GameConfig.speedTiers.length || keyLevelMaxed) {
            return false;
        }
        if (pendingBonus >= 50) {
            keyTotal += 50;
            pendingBonus -= 50;
            if (pendingBonus < 0) {
                pendingBonus = 0;
            }
        } else {
            keyTotal += pendingBonus;
            pendingBonus = 0;
        }

        if (keysRemaining() >= GameConfig.speedTiers[keyLevelIndex]) {
            if (keyLevelIndex < GameConfig.speedTiers.length - 1) {
                keyLevelIndex++;
            } else {
                keyLevelMaxed = true;
            }

            return true;
        }
        return false;
    }

    public static int cashRemaining() {
        int spent = 0;
        for (int i = 0; i < levelIndex && levelIndex < GameConfig.thresholds.length; i++) {
            spent += GameConfig.thresholds[i];
        }
        if (levelIndex >= GameConfig.thresholds.length) {
            return GameConfig.thresholds[GameConfig.thresholds.length - 1]; // clamp to last
        }
        return cashTotal - spent;
    }

    public static int gemsRemaining() {
        int spent = 0;
        for (int i = 0; i < gemLevelIndex && gemLevelIndex < GameConfig.pointTiers.length; i++) {
            spent += GameConfig.pointTiers[i];
        }
        if (gemLevelIndex >= GameConfig.pointTiers.length) {
            return GameConfig.pointTiers[GameConfig.pointTiers.length - 1]; // clamp to last
        }
        return gemTotal - spent;
    }

    public static int keysRemaining() {
        int spent = 0;
        for (int i = 0; i < keyLevelIndex && keyLevelIndex < GameConfig.speedTiers.length; i++) {
            spent += GameConfig.speedTiers[i];
        }
        if (keyLevelIndex > GameConfig.speedTiers.length) {
            return GameConfig.speedTiers[GameConfig.speedTiers.length - 1]; // clamp to last
        }
        return keyTotal - spent;
    }

    public final int scaleCash(int maxValue) {
        if (levelIndex < GameConfig.thresholds.length) {
            return maxValue * cashRemaining() / GameConfig.thresholds[levelIndex];
        }
        return maxValue;
    }

    public final int scaleGems(int maxValue) {
        if (gemLevelIndex < GameConfig.pointTiers.length) {
            return maxValue * gemsRemaining() / GameConfig.pointTiers[gemLevelIndex];
        }
        return maxValue;
    }

    public static int currentGemGoal() {
        if (gemLevelIndex < GameConfig.pointTiers.length) {
            return GameConfig.pointTiers[gemLevelIndex];
        }
        return GameConfig.pointTiers[GameConfig.pointTiers.length - 1];
    }

    public static int currentKeyGoal() {
        if (keyLevelIndex < GameConfig.speedTiers.length) {
            return GameConfig.speedTiers[keyLevelIndex];
        }
        return GameConfig.speedTiers[GameConfig.speedTiers.length - 1];
    }

    public static int currentCashGoal() {
        if (levelIndex < GameConfig.thresholds.length) {
            return GameConfig.thresholds[levelIndex];
        }
        return GameConfig.thresholds[GameConfig.thresholds.length - 1];
    }

    public final int scaleKeys(int maxValue) {
        if (keyLevelIndex < GameConfig.speedTiers.length) {
            return maxValue * keysRemaining() / GameConfig.speedTiers[keyLevelIndex];
        }
        return maxValue;
    }

    public static int currentLevelIndex() {
        if (levelIndex >= GameConfig.thresholds.length) {
            return GameConfig.thresholds.length - 1;
        }
        return levelIndex;
    }

    public static int getKeyLevelIndex() {
        if (keyLevelIndex >= GameConfig.speedTiers.length) {
            return GameConfig.speedTiers.length - 1;
        }
        return keyLevelIndex;
    }

    public static void addBonus(int value) {
        if (doubleScore) {
            PlayerActor.pendingBonus += value * 2;
        } else {
            PlayerActor.pendingBonus += value;
        }
    }

    public final int comboOffset() {
        return this.comboIndex * 4;
    }

    public static int getKeyLevelReward() {
        if (keyLevelIndex < GameConfig.speedTiers.length) {
            return GameConfig.spawnPoints[keyLevelIndex][1];
        }
        return GameConfig.spawnPoints[GameConfig.speedTiers.length - 1][1];
    }

    public static boolean canAffordKeyLevel() {
        return energy >= GameConfig.speeds[keyLevelIndex];
    }

    public static void spendEnergy() {
        energy -= GameConfig.speeds[keyLevelIndex];
    }

    protected final boolean isMovingState() {
        return 1 == this.state || 9 == this.state;
    }

    public final boolean isIdle() {
        return 0 == this.state;
    }

    public final void resetLevelStats() {
        this.life = GameConfig.spawnXs[levelIndex];
        energy = GameConfig.spawnPoints[levelIndex][0];
    }

    public static void resetProgress() {
        pendingBonus = 0;
        levelIndex = 0;
        gemLevelIndex = 0;
        keyLevelIndex = 0;
        cashTotal = 0;
        gemTotal = 0;
        keyTotal = 0;
        extraTotal = 0;
        keyLevelMaxed = false;
        energy = GameConfig.spawnPoints[keyLevelIndex][0];

    }

    public final boolean isCooldownReady() {
        return this.cooldown == 0;
    }
}
