package veldator.template;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import veldator.j2me.graphics.SpriteSheet;
import z.veldator.j2me.util.MusicPlayer;
import z.veldator.j2me.util.ResourceLoader;

public final class GameScene2 {
    public static StringBuffer textBuffer = new StringBuffer(32);

    private Image background;

    public static SpriteSheet comboSprite;

    public static SpriteSheet effectSprite;

    public static SpriteSheet transformationSprite;

    public static SpriteSheet hudFont;

    public static SpriteSheet avatarUiSprite;

    private static SpriteSheet enemyAvatarSprite;

    private static SpriteSheet crossSprite;

    public static SpriteSheet featherSprite;

    private SpriteSheet gunnerSprite;

    public static SpriteSheet enemyLifeNumSprite;

    public static SpriteSheet shredBloodSprite;

    private int effectX;

    private int effectY;

    private int effectFrame;

    private boolean effectActive;

    private Animation effectAnim;

    public long time;

    public static int cameraX;

    public static int cameraY;

    public static int viewWidth;

    public static int viewHeight;

    public static boolean cameraLockedX;

    public static int worldX;

    public static int worldY;

    public static int worldWidth;

    public static int worldHeight;

    public PlayerActor hero;

    public Vector sceneObjects;

    public Vector attackingEnemies;

    public int[] enemyOffsets;

    public Vector effectObjects;

    public Vector visibleObjects;

    public TileMap tileMap;

    private int sceneFormat;

    public static Vector particlePool;

    public static Vector activeParticles;

    public static boolean isPlayerOne;

    private boolean bobUp;

    private int shakeState;

    private int savedCameraY;

    private long savedTime;

    public Walker gunner = null;

    public static int sceneState;

    public static int lastKeyCode;

    private int menuIndex;

    public static int levelIndex;

    private long stateStartTime;

    private long stateTime;

    private int hintIndex;

    private int hintState;

    private Animation startAnim;

    private long gameOverTime;

    private int gameOverButton;

    private int specialStep;

    private Animation crossAnim;

    private int titleSlideX;

    private int titleSlidePhase;

    private int bonusCount;

    private int killCount;

    private int flashIndex;

    GameCanvas host;

    private Enemy lastHitObject;

    private long lastHitTime;

    private Spawner cannon = null;

    private Character turret = null;

    private LevelScene gateObject = null;

    public static boolean isEasyMode = false;

    private int weaponType;

    private Animation hudAnim;

    private long lastBlinkTime;

    private boolean blinkOn;

    public static boolean isHighRes;

    public static SpriteSheet stampSprite;

    public static boolean loadingLevel = false;

    public static int turretIndex = 0;

    public static int levelEnterCount = 0;

    private boolean transitionDone = false;

    private boolean timeoutFired = false;

    private int idleTicks = 0;

    public static int eventStage = 0;

    public boolean bannerDone = false;

    public static int slideX = 0;

    int introTicks = 0;

    int fadeStep = 0;

    int fadePixels[];

    int fadeAlpha = 0xff;

    int fadeOffset = 0;

    public boolean showTurretBar = false;

    public boolean showGunnerBar = false;

    private long lastFlashTime;

    boolean questFlashOn = false;

    int questFrame = 0;

    SpriteSheet spriteCache[];

    public static SpriteSheet arrowSprite;

    public static SpriteSheet avatarSprite;

    Vector loadedNames;

    public boolean showCannonBar = false;

    public static Random random = new Random();

    int checkpointX;

    int checkpointY;

    AnimationData[] checkpoints;

    AnimationPlayer checkpointTransition;

    public static int checkpointIndex;

    public static Vector pickups;

    boolean[] flagLookup = {
            false,
            true
    };

    private static int slotRandoms[] = new int[10];

    private static int slotXs[] = new int[10];

    private static int slotYs[] = new int[10];


    public GameScene2(int level, GameCanvas canvas) {
        levelEnterCount = 0;
        slideX = 0;
        bannerDone = false;
        isHighRes = GameCanvas.musicEnabled;
        host = canvas;
        levelIndex = level;
        isPlayerOne = 1 == level;
        time = 0L;
        sceneObjects = new Vector();
        attackingEnemies = new Vector();
        enemyOffsets = new int[10];
        effectObjects = new Vector();
        pickups = new Vector();
        ResourceLoader.getInstance();
        GameCanvas.heroPortrait = ResourceLoader.loadImage("heronormal.png");
        ResourceLoader.getInstance();
        GameCanvas.transformedPortrait = ResourceLoader.loadImage("herotransformation.png");
        canvas.refresh();

        try {
            String sceneName = new StringBuffer().append("LEVEL_").append(level).append(".scene").toString();
            DataInputStream stream;
            (stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().readResource(sceneName)))).readInt();
            sceneFormat = stream.readByte();
            short objectCount = stream.readShort();
            canvas.refresh();
            loadBackground(level);
            spriteCache = new SpriteSheet[102];
            loadedNames = new Vector();
            canvas.refresh();
            for (int i = 0; i < objectCount; i++) {
                stream.skipBytes(1);
                short type = stream.readShort();
                try {
                    loadSpriteByType(type);
                    readObject(type, i, stream);
                }
                catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
                if (16 == type) {
                    gunnerSprite = spriteCache[type];
                }
            }
            canvas.refresh();
            readCheckpoints(stream);
            stream.close();
            tileMap = new TileMap(sceneFormat);
            // mark the tiles occupied by solid scenery objects
            for (int i = 0; i < effectObjects.size(); i++) {
                Actor obj;
                if ((obj = (Actor) effectObjects.elementAt(i)).getX() < TileMap.mapCols * TileMap.tileWidth && obj.getY() < TileMap.mapRows * TileMap.tileHeight && obj.typeId != 19 && obj.typeId != 65 && obj.typeId != 67 && obj.typeId != 66 && obj.typeId != 33 && obj.typeId != 56 && obj.typeId != 51 && obj.typeId != 48 && obj.typeId != 90 && obj.typeId != 91 && obj.typeId != 62 && obj.typeId != 74 && obj.typeId != 70 && obj.typeId != 34 && obj.typeId != 1 && obj.typeId != 87 && obj.typeId != 101) {
                    int col = obj.getX() / TileMap.tileWidth;
                    int row = obj.getY() / TileMap.tileHeight;
                    try {
                        TileMap.tileTypes[col + row * TileMap.mapCols] = 1;
                        switch (obj.typeId) {
                            case 23:
                                obj.setX(obj.getX() / TileMap.tileWidth * TileMap.tileWidth);
                                obj.setY(obj.getY() / TileMap.tileHeight * TileMap.tileHeight + 10);
                                TileMap.tileTypes[col + row * TileMap.mapCols - 1] = 1;
                                break;
                            case 24:
                                obj.setX(obj.getX() / TileMap.tileWidth * TileMap.tileWidth);
                                obj.setY(obj.getY() / TileMap.tileHeight * TileMap.tileHeight + 12);
                                TileMap.tileTypes[col + row * TileMap.mapCols - 1] = 1;
                                break;
                            case 37:
                                obj.setY(obj.getY() / TileMap.tileHeight * TileMap.tileHeight + 12);
                                obj.setX(obj.getX() / TileMap.tileWidth * TileMap.tileWidth);
                                TileMap.tileTypes[col + row * TileMap.mapCols - 2] = 1;
                                TileMap.tileTypes[col + row * TileMap.mapCols - 1] = 1;
                                TileMap.tileTypes[col + row * TileMap.mapCols + 1] = 1;
                                break;
                            case 42:
                                TileMap.tileTypes[col + row * TileMap.mapCols - 1] = 1;
                                TileMap.tileTypes[col + row * TileMap.mapCols + 1] = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    catch (RuntimeException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            canvas.refresh();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (isPlayerOne) {
            gunner = new Walker(gunnerSprite, time);
            sceneObjects.addElement(gunner);
        }
        cameraX = 0;
        cameraY = 0;
        viewWidth = 320;
        viewHeight = 240;
        worldX = 0;
        worldY = 0;
        worldHeight = TileMap.mapRows * TileMap.getTileHeight();
        if (level != 5 && level != 6 && level != 1) {
            TileMap.allocCache();
            tileMap.realign();
        }
        visibleObjects = new Vector();
        particlePool = new Vector();
        for (int i = 0; i < 150; i++) {
            int[] durations = isPlayerOne ? GameConfig.durationsB : GameConfig.durationsA;
            Scroller particle = new Scroller(durations[0], durations[1], durations[2], hero.sheet);
            particlePool.addElement(particle);
        }
        activeParticles = new Vector();
        bobUp = true;
        shakeState = 2;
        savedCameraY = cameraY;
        savedTime = time;
        sceneState = 4;
        menuIndex = 0;
        stateTime = 0L;
        hintIndex = 0;
        hintState = 0;
        startAnim = new Animation(hero.sheet);
        crossAnim = new Animation(crossSprite);
        titleSlidePhase = 0;
        titleSlideX = -hudFont.getWidth(hudFont.getCellValue(12, 0L, true));
        bonusCount = 0;
        killCount = 0;
        flashIndex = 0;
        if (cannon != null) {
            for (int i = 0; i < cannon.linkedIds.length; i++) {
                Actor linked = findObjectById(cannon.linkedIds[i]);
                cannon.attach(linked);
            }
        }
        if (isPlayerOne) {
            if (isEasyMode) {
                hero.absorbItems(particlePool);
            }
            else {
                hero.absorbItemsLimited(particlePool, 1);
            }
        }
        else {
            if (isEasyMode) {
                hero.absorbItems(particlePool);
            }
            else {
                hero.absorbItemsLimited(particlePool, 20);
            }
        }
        weaponType = isPlayerOne ? 8 : PlayerActor.controlsEnabled ? 0 : 1;
        hudAnim = new Animation(avatarUiSprite);
        hudAnim.reset();
        lastBlinkTime = time;
        blinkOn = true;
        showTurretBar = false;
        if (isHighRes) {
            effectX = 0;
            effectY = 0;
            effectFrame = 0;
            effectActive = false;
            effectAnim = new Animation(shredBloodSprite);
        }
    }

    public final void release() {
        gunnerSprite = null;
        background = null;
        TileMap.freeCache();
    }

    public final void keyPressed(char key) {
        if (2 == sceneState || 3 == sceneState) {
            return;
        }
        if ('*' == key) {
            if (0 == sceneState) {
                sceneState = 1;
                stateStartTime = 0L;
                stateTime = 0L;
                hintIndex = 0;
                hintState = 0;
                startAnim.reset();
                GameCanvas.timedOut = true;
            }
            else if (1 == sceneState) {
                GameCanvas.timedOut = false;
                sceneState = 0;
            }
        }
        if (0 == sceneState) {
            switch (key) {
                case '7':
                    if (PlayerActor.canAffordKeyLevel() && !hero.transformed) {
                        if (!isPlayerOne) {
                            PlayerActor.spendEnergy();
                            GameCanvas.playMusic(GameCanvas.sfxMove, true);
                            startSpecialAttack();
                        }
                    }
                    break;
                default:
                    hero.pressKey(key);
            }
        }
        else if (1 == sceneState) {
            handleMenuKey(key);
        }
        lastKeyCode = key;
    }

    public final void keyReleased(char key) {
        hero.releaseKey(key);
        lastKeyCode = 8;
    }

    private void handleMenuKey(char key) {
        switch (key) {
            case '\u0001':
                GameCanvas.timedOut = false;
                sceneState = 0;
                break;
            case '\u0005':
            case '2':
                menuIndex--;
                if (0 > menuIndex) {
                    menuIndex = 0;
                    return;
                }
                break;
            case '\u0006':
            case '8':
                menuIndex++;
                if (2 < menuIndex) {
                    menuIndex = 2;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void buySelectedUpgrade() {
        boolean upgraded = false;
        switch (lastKeyCode) {
            case 2:
            case 53:
                switch (menuIndex) {
                    case 0:
                        upgraded = hero.tryUpgradeGems();
                        break;
                    case 1:
                        upgraded = hero.tryUpgradeKeys();
                        break;
                    case 2:
                        upgraded = hero.tryUpgradeCash();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (upgraded) {
            sceneState = 6;
            gameOverTime = 0L;
            gameOverButton = 0;
        }
    }

    public final int update(GameCanvas canvas) {
        levelEnterCount++;
        switch (sceneState) {
            case 0:
                time += 100L;
                if (!GameCanvas.timedOut && GameCanvas.unusedFlag) {
                    if (PlayerActor.currentGemGoal() <= PlayerActor.pendingBonus || PlayerActor.currentKeyGoal() <= PlayerActor.pendingBonus || PlayerActor.currentCashGoal() <= PlayerActor.pendingBonus) {
                        GameCanvas.timedOut = true;
                    }
                }
                if (!timeoutFired && transitionDone) {
                    if (idleTicks > 20 && 0 == levelIndex && -1 == checkpointIndex) {
                        GameCanvas.keyHandler.clear();
                        timeoutFired = true;
                    }
                    idleTicks++;
                }
                // a triggered checkpoint plays its animation instead of the normal game update
                if (-1 != checkpointIndex) {
                    if (null == checkpointTransition) {
                        checkpointTransition = new AnimationPlayer(checkpoints[checkpointIndex], levelIndex, host);
                    }
                    if (!checkpointTransition.update(time)) {
                        transitionDone = true;
                        if (1 == levelIndex) {
                            time = 0L;
                        }
                        if (0 == levelIndex && 0 == eventStage) {
                            GameCanvas.timedOut = true;
                            turret = null;
                            spriteCache[14] = null;
                            if (0 != turretIndex) {
                                sceneObjects.removeElementAt(turretIndex);
                                checkpoints[0].sprites[3] = null;
                            }
                            System.gc();
                        }
                        else if (0 == levelIndex && 1 == eventStage) {
                            GameCanvas.timedOut = true;
                        }
                        else if (1 == levelIndex && 0 == eventStage) {
                            GameCanvas.timedOut = true;
                        }
                        else if (4 == levelIndex && 1 == eventStage) {
                            GameCanvas.exitPending = true;
                        }
                        else if (2 == levelIndex && 0 == eventStage) {
                            showCannonBar = true;
                        }
                        else if (6 == levelIndex && 0 == eventStage) {
                            showTurretBar = true;
                        }
                        eventStage++;
                        cameraX = checkpointX;
                        cameraY = checkpointY;
                        if (isPlayerOne && 1 == checkpointIndex) {
                            endLevel(canvas);
                        }
                        if (6 == levelIndex && 1 == checkpointIndex) {
                            endLevel(canvas);
                        }
                        if (4 == levelIndex && 1 == checkpointIndex) {
                            endLevel(canvas);
                        }
                        checkpointIndex = -1;
                        checkpointTransition = null;
                    }
                    break;
                }
                checkPickups();
                hero.update(time, worldX, worldY, worldWidth, worldHeight, cameraX, cameraY, viewWidth, viewHeight, this, canvas);
                attackingEnemies.removeAllElements();
                for (int i = 0; sceneObjects.size() > i; i++) {
                    Actor obj = (Actor) sceneObjects.elementAt(i);
                    if (17 == obj.typeId) {
                        obj.act(time, hero, cameraX, cameraY, viewWidth, viewHeight, this);
                    }
                    else {
                        obj.act(time, hero, worldX, worldY, worldWidth, worldHeight, this);
                    }
                }
                if (isPlayerOne) {
                    gunner.act(time, hero);
                }
                for (int i = 0; effectObjects.size() > i; i++) {
                    Actor obj;
                    (obj = (Actor) effectObjects.elementAt(i)).act(time, hero);
                }
                for (int i = 0; activeParticles.size() > i; i++) {
                    ((Scroller) activeParticles.elementAt(i)).tick();
                }
                updateCollisions();
                if (!isPlayerOne) {
                    updateCamera();
                }
                updateShake();
                updateVisibleObjects();
                recycleParticles();
                if (isPlayerOne) {
                    scrollWorld();
                }
                if (null != lastHitObject && time - lastHitTime > 2000L) {
                    lastHitObject = null;
                }
                if (isPlayerOne && 60000L - time <= 0L) {
                    sceneState = 7;
                }
                break;
            case 1:
                stateTime += 100L;
                buySelectedUpgrade();
                advanceIntroIndex();
                break;
            case 2:
                keepShaking();
                stateTime += 100L;
                hero.update(stateTime, worldX, worldY, worldWidth, worldHeight, cameraX, cameraY, viewWidth, viewHeight, this, canvas);
                if (isStepDone(GameConfig.levelLayouts[PlayerActor.keyLevelIndex][specialStep])) {
                    if (specialStep < GameConfig.levelLayouts[PlayerActor.keyLevelIndex].length - 1) {
                        specialStep++;
                        onStepStart(GameConfig.levelLayouts[PlayerActor.keyLevelIndex][specialStep]);
                        break;
                    }
                    sceneState = 3;
                    hero.startRunAnim(stateTime);
                }
                break;
            case 3:
                stateTime += 100L;
                hero.update(stateTime, worldX, worldY, worldWidth, worldHeight, cameraX, cameraY, viewWidth, viewHeight, this, canvas);
                if (-1 == hero.frame) {
                    sceneState = 0;
                    if (isPlayerOne) {
                        hero.startBlock(time);
                    }
                    else {
                        hero.startDrop(time);
                    }
                    for (int i = 0; visibleObjects.size() > i; i++) {
                        Actor obj = (Actor) visibleObjects.elementAt(i);
                        if (17 != obj.typeId || ((LevelScene) obj).isRunning()) {
                            if (obj.isEnemy || 15 == obj.typeId || 14 == obj.typeId || 17 == obj.typeId && ((LevelScene) obj).isInLane(hero.getY())) {
                                Enemy enemy;
                                (enemy = (Enemy) obj).hit = true;
                                enemy.life += PlayerActor.getKeyLevelReward();
                                enemy.applySkillWithOffset(hero, PlayerActor.getKeyLevelReward());
                            }
                            if (obj.isEnemy) {
                                Enemy enemy;
                                (enemy = (Enemy) obj).goHop(time);
                            }
                            else if (15 == obj.typeId) {
                                Spawner spawner;
                                if (!(spawner = (Spawner) obj).isDone()) {
                                    spawner.enterSpecial(time);
                                }
                            }
                            else if (14 == obj.typeId) {
                                Character character;
                                if (!(character = (Character) obj).isDone()) {
                                    character.startSkid(time);
                                }
                            }
                            else {
                                LevelScene gate;
                                if (17 == obj.typeId && !(gate = (LevelScene) obj).isDone()) {
                                    gate.enterHurt(time);
                                }
                            }
                        }
                    }
                    stopShake();
                }
                break;
            case 4:
                updateVisibleObjects();
                switch (titleSlidePhase) {
                    case 0:
                        titleSlideX += 30;
                        if (titleSlideX >= 160 - hudFont.getWidth(hudFont.getCellValue(12, 0L, true)) / 2) {
                            titleSlidePhase = 1;
                            titleSlideX = 160 - hudFont.getWidth(hudFont.getCellValue(12, 0L, true)) / 2;
                            stateStartTime = System.currentTimeMillis();
                        }
                        return -1;
                    case 1:
                        if (System.currentTimeMillis() - stateStartTime > 2000L) {
                            titleSlidePhase = 2;
                        }
                        return -1;
                    case 2:
                        titleSlideX += 30;
                        if (titleSlideX >= 320) {
                            GameCanvas.playMusic(GameCanvas.cgMusicId, true);
                            sceneState = 0;
                            if (0 != levelIndex) {
                                GameCanvas.exitPending = true;
                                GameCanvas.unusedFlag = true;
                            }
                            eventStage = 0;
                        }
                        return -1;
                    default:
                        return -1;
                }
            case 5:
                if (!bannerDone || 0 != lastKeyCode) {
                    break;
                }
                MusicPlayer.getInstance().stop();
                return 5;
            case 6:
                stateTime += 100L;
                advanceIntroIndex();
                gameOverTime += 100L;
                if (-1 == gameOverButton) {
                    sceneState = 1;
                }
                break;
            case 7:
                if (0 == lastKeyCode) {
                    return 7;
                }
                break;
            case 8:
                int choice = MessageBox.show(1, 0, GameCanvas.textTable[156].toCharArray(), " ".toCharArray(), GameCanvas.font, canvas, 3);
                if (2 == choice) {
                    sceneState = 0;
                    if (0 != levelIndex) {
                        GameCanvas.exitPending = true;
                        GameCanvas.unusedFlag = true;
                    }
                    eventStage = 0;
                    break;
                }
                sceneState = 0;
                if (0 != levelIndex) {
                    GameCanvas.exitPending = true;
                    GameCanvas.unusedFlag = true;
                }
                eventStage = 0;
                restartLevel();
                break;
            default:
                break;
        }
        return -1;
    }

    public static void endLevel(GameCanvas canvas) {
        GameCanvas.playMusic(GameCanvas.sfxPlay, true);
        sceneState = 5;
        GameCanvas.savePlayerInfo();
    }

    private void drawBackground(Graphics g) {
        if (null != background) {
            g.drawImage(background, 0, 0, 0);
            if (background.getWidth() < 320) {
                // repeat the image to fill the rest of the screen
                g.setClip(background.getWidth(), 0, 320 - background.getWidth(), 240);
                g.drawImage(background, background.getWidth(), 0, 0);
                return;
            }
        }
        else {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
        }
    }

    public final void draw(Graphics g) {
        switch (sceneState) {
            case 0:
                renderWorld(g);
                return;
            case 1:
            case 6:
                drawUpgradeMenu(g);
                return;
            case 2:
                renderStep(g, GameConfig.levelLayouts[PlayerActor.keyLevelIndex][specialStep]);
                return;
            case 3:
                g.setClip(0, 0, 320, 240);
                drawBackground(g);
                if (5 != levelIndex && 6 != levelIndex && 1 != levelIndex) {
                    tileMap.drawMap(g, 0, 0);
                }
                else {
                    tileMap.draw(g, cameraX, cameraY);
                }
                for (int i = 0; visibleObjects.size() > i; i++) {
                    Actor obj = (Actor) visibleObjects.elementAt(i);
                    if (2 == obj.typeId) {
                        obj.draw(g, stateTime, cameraX, cameraY, viewWidth, viewHeight);
                    }
                    else {
                        obj.draw(g, time, cameraX, cameraY, viewWidth, viewHeight);
                    }
                }
                avatarUiSprite.drawFrame(g, 14, time, 320 - avatarUiSprite.getWidth(24), 240 - avatarUiSprite.getHeight(25), 0, true);
                return;
            case 4:
                renderWorld(g);
                hudFont.drawFrame(g, 12, 0L, titleSlideX, 80, 0, true);
                GameCanvas.font.drawTextBox(g, GameCanvas.textTable[GameCanvas.levelIds[levelIndex]], titleSlideX + hudFont.getWidth(12) / 2 - 70, 93, 140, 22, 3);
                return;
            case 5:
                if (!bannerDone) {
                    renderWorld(g);
                    hudFont.drawFrame(g, 12, 0L, 320 - slideX, 80, 0, true);
                    GameCanvas.font.drawTextBox(g, GameCanvas.textTable[levelIndex == 6 ? 201 : 122], 320 + hudFont.getWidth(12) / 2 - 70 - slideX, 93, 140, 22, 3);
                    if (slideX < 160 + hudFont.getWidth(12) / 2) {
                        slideX = 160 + hudFont.getWidth(12) / 2 - slideX > 10 ? slideX + 10 : 160 + hudFont.getWidth(12) / 2;
                    }
                    else if (++introTicks > 20) {
                        bannerDone = true;
                        slideX = 0;
                    }
                }
                else {
                    drawResultScreen(g);
                }
                break;
            case 7:
                drawFade(g);
                break;
            default:
                return;
        }
        showTurretBar = false;
        showCannonBar = false;
    }

    private void drawFade(Graphics g) {
        if (fadeStep < 0xff) {
            renderWorld(g);
            if (null == fadePixels) {
                fadePixels = new int[76800];
                for (int i = 0; i < fadePixels.length; i++) {
                    fadePixels[i] = 0x330000 | fadeAlpha;
                }
            }
            if (fadeStep > 10) {
                shredBloodSprite.drawFrame(g, 0, time, 30, 30, 0, true);
            }
            if (fadeStep > 50) {
                shredBloodSprite.drawFrame(g, 1, time, 90, 100, 0, true);
            }
            if (fadeStep > 100) {
                shredBloodSprite.drawFrame(g, 0, time, 40, 200, 0, true);
            }
            g.drawRGB(fadePixels, 0, 320, 0, 0, 320, 240, true);
            fadePixels = null;
            fadeAlpha = ++fadeStep % 0xff << 24;
            fadeOffset = 0;
        }
        else {
            if (fadeOffset < 160 + hudFont.getWidth(12) / 2) {
                fadeOffset = fadeOffset + 10;
            }
            else {
                fadeOffset = 160 + hudFont.getWidth(12) / 2;
            }
            g.setColor(0x330000);
            g.fillRect(0, 0, 320, 240);
            shredBloodSprite.drawFrame(g, 0, time, 30, 30, 0, true);
            shredBloodSprite.drawFrame(g, 1, time, 90, 100, 0, true);
            shredBloodSprite.drawFrame(g, 0, time, 40, 200, 0, true);
            hudFont.drawFrame(g, 12, 0L, 320 - fadeOffset, 80, 0, true);
            GameCanvas.font.drawTextBox(g, GameCanvas.textTable[108], 320 + hudFont.getWidth(12) / 2 - 70 - fadeOffset, 93, 140, 22, 3);
            GameCanvas.drawSoftKeys(g, 1);
        }
        fadeStep += 10;
    }

    public final void renderWorld(Graphics g) {
        g.setClip(0, 0, 320, 240);
        drawBackground(g);
        if (5 != levelIndex && 6 != levelIndex && 1 != levelIndex) {
            if (isPlayerOne) {
                tileMap.drawMap(g, worldX, 0);
            }
            else {
                tileMap.drawMap(g, 0, 0);
            }
        }
        else {
            tileMap.draw(g, isPlayerOne ? cameraX - worldX : cameraX, cameraY);
        }
        if (null != gateObject) {
            gateObject.drawBack(g, time, cameraX, cameraY);
        }
        if (null != checkpointTransition) {
            checkpointTransition.render(g, cameraX, cameraY, time);
            return;
        }
        for (int i = 0; visibleObjects.size() > i; i++) {
            Actor obj;
            (obj = (Actor) visibleObjects.elementAt(i)).draw(g, time, cameraX, cameraY, viewWidth, viewHeight);
        }
        for (int i = 0; activeParticles.size() > i; i++) {
            ((Scroller) activeParticles.elementAt(i)).paint(g, time, cameraX, cameraY);
        }
        hero.paintDigits(g, time);
        drawHud(g);
        for (int i = 0; pickups.size() > i; i++) {
            pickups.elementAt(i);
        }
        if (isPlayerOne && 4 != sceneState) {
            hudFont.drawFrame(g, 5, time, avatarSprite.getWidth(7) - 10, 240 - hudFont.getHeight(7) - 10, 0, true);
            int x = hudFont.getWidth(7);
            for (int j = 0; (320 - hudFont.getWidth(7) * 2) / hudFont.getWidth(9) >= j; j++) {
                hudFont.drawFrame(g, 9, time, x, 240 - hudFont.getHeight(7) + 4 - 10, 0, true);
                x += hudFont.getWidth(9);
            }
            hudFont.drawFrame(g, 6, time, 320 - avatarSprite.getWidth(5) - 2 - 60, 240 - hudFont.getHeight(7) - 10, 0, true);
            g.setClip(0, 0, 320, 240);
            g.setColor(-16777216);
            g.fillRect(1 + avatarSprite.getWidth(7), 221, (320 - avatarSprite.getWidth(7) - 29) * gunner.life / GameConfig.durationsC[0], 1);
            g.setColor(-4063209);
            g.fillRect(1 + avatarSprite.getWidth(7), 222, (320 - avatarSprite.getWidth(7) - 29) * gunner.life / GameConfig.durationsC[0], 1);
            g.setColor(-65506);
            g.fillRect(1 + avatarSprite.getWidth(7), 223, (320 - avatarSprite.getWidth(7) - 29) * gunner.life / GameConfig.durationsC[0], 1);
            g.setColor(-6750190);
            g.fillRect(1 + avatarSprite.getWidth(7), 224, (320 - avatarSprite.getWidth(7) - 29) * gunner.life / GameConfig.durationsC[0], 3);
            avatarSprite.drawFrame(g, 6, time, -5, 240 - avatarSprite.getHeight(5) + 8, 0, true);
        }
        if (showCannonBar && cannon.life >= 1) {
            hudFont.drawFrame(g, 5, time, avatarSprite.getWidth(7) - 10, 240 - hudFont.getHeight(7) - 10, 0, true);
            int x = hudFont.getWidth(7);
            for (int j = 0; (320 - hudFont.getWidth(7) * 2) / hudFont.getWidth(9) >= j; j++) {
                hudFont.drawFrame(g, 9, time, x, 240 - hudFont.getHeight(7) + 4 - 10, 0, true);
                x += hudFont.getWidth(9);
            }
            hudFont.drawFrame(g, 6, time, 320 - avatarSprite.getWidth(5) - 2 - 60, 240 - hudFont.getHeight(7) - 10, 0, true);
            g.setClip(0, 0, 320, 240);
            g.setColor(-16777216);
            g.fillRect(1 + avatarSprite.getWidth(7), 221, (320 - avatarSprite.getWidth(7) - 29) * cannon.life / GameConfig.scoresA[0], 1);
            g.setColor(-4063209);
            g.fillRect(1 + avatarSprite.getWidth(7), 222, (320 - avatarSprite.getWidth(7) - 29) * cannon.life / GameConfig.scoresA[0], 1);
            g.setColor(-65506);
            g.fillRect(1 + avatarSprite.getWidth(7), 223, (320 - avatarSprite.getWidth(7) - 29) * cannon.life / GameConfig.scoresA[0], 1);
            g.setColor(-6750190);
            g.fillRect(1 + avatarSprite.getWidth(7), 224, (320 - avatarSprite.getWidth(7) - 29) * cannon.life / GameConfig.scoresA[0], 2);
            avatarSprite.drawFrame(g, 7, time, -3, 240 - avatarSprite.getHeight(7) + 13, 0, true);
        }
        if (showTurretBar) {
            hudFont.drawFrame(g, 5, time, avatarSprite.getWidth(7) - 10, 240 - hudFont.getHeight(7) - 10, 0, true);
            int x = hudFont.getWidth(7);
            for (int j = 0; (320 - hudFont.getWidth(7) * 2) / hudFont.getWidth(9) >= j; j++) {
                hudFont.drawFrame(g, 9, time, x, 240 - hudFont.getHeight(7) + 4 - 10, 0, true);
                x += hudFont.getWidth(9);
            }
            hudFont.drawFrame(g, 6, time, 320 - avatarSprite.getWidth(5) - 2 - 60, 240 - hudFont.getHeight(7) - 10, 0, true);
            int barX = avatarSprite.getWidth(7);
            int avatarHeight = avatarSprite.getHeight(7);
            g.setClip(0, 0, 320, 240);
            g.setColor(-16777216);
            g.fillRect(1 + barX, 221, (320 - barX - 29) * turret.life / GameConfig.scoresB[0], 1);
            g.setColor(-4063209);
            g.fillRect(1 + barX, 222, (320 - barX - 29) * turret.life / GameConfig.scoresB[0], 1);
            g.setColor(-65506);
            g.fillRect(1 + barX, 223, (320 - barX - 29) * turret.life / GameConfig.scoresB[0], 1);
            g.setColor(-6750190);
            g.fillRect(1 + barX, 224, (320 - barX - 29) * turret.life / GameConfig.scoresB[0], 3);
            avatarSprite.drawFrame(g, 8, time, -4, 240 - avatarHeight + 2, 0, true);
        }
        if (showGunnerBar) {
            hudFont.drawFrame(g, 5, time, avatarSprite.getWidth(7) - 10, 240 - hudFont.getHeight(7) - 10, 0, true);
            int x = hudFont.getWidth(7);
            for (int j = 0; (320 - hudFont.getWidth(7) * 2) / hudFont.getWidth(9) >= j; j++) {
                hudFont.drawFrame(g, 9, time, x, 240 - hudFont.getHeight(7) + 4 - 10, 0, true);
                x += hudFont.getWidth(9);
            }
            hudFont.drawFrame(g, 6, time, 320 - avatarSprite.getWidth(5) - 2 - 60, 240 - hudFont.getHeight(7) - 10, 0, true);
            g.setClip(0, 0, 320, 240);
            g.setColor(-16777216);
            g.fillRect(1 + avatarSprite.getWidth(7), 221, (320 - avatarSprite.getWidth(7) - 29) * gunner.life / GameConfig.durationsC[0], 1);
            g.setColor(-4063209);
            g.fillRect(1 + avatarSprite.getWidth(7), 222, (320 - avatarSprite.getWidth(7) - 29) * gunner.life / GameConfig.durationsC[0], 1);
            g.setColor(-65506);
            g.fillRect(1 + avatarSprite.getWidth(7), 223, (320 - avatarSprite.getWidth(7) - 29) * gunner.life / GameConfig.durationsC[0], 1);
            g.setColor(-6750190);
            g.fillRect(1 + avatarSprite.getWidth(7), 224, (320 - avatarSprite.getWidth(7) - 29) * gunner.life / GameConfig.durationsC[0], 3);
            avatarSprite.drawFrame(g, 8, time, 0, 240 - avatarSprite.getHeight(8), 0, true);
        }
        if (null != gateObject) {
            gateObject.drawBody(g, time, cameraX, cameraY);
            if (gateObject.hit) {
                int barX = avatarSprite.getWidth(5);
                hudFont.drawFrame(g, 5, time, avatarSprite.getWidth(7) - 14, 240 - hudFont.getHeight(7) - 10, 0, true);
                int x = hudFont.getWidth(7);
                for (int j = 0; (320 - hudFont.getWidth(7) * 2) / hudFont.getWidth(9) >= j; j++) {
                    hudFont.drawFrame(g, 9, time, x, 240 - hudFont.getHeight(7) + 4 - 10, 0, true);
                    x += hudFont.getWidth(9);
                }
                hudFont.drawFrame(g, 6, time, 320 - avatarSprite.getWidth(5) - 2 - 60, 240 - hudFont.getHeight(7) - 10, 0, true);
                g.setClip(0, 0, 320, 240);
                g.setColor(-16777216);
                g.fillRect(1 + barX, 221, (320 - barX - 29) * gateObject.life / GameConfig.scoresC[0], 1);
                g.setColor(-4063209);
                g.fillRect(1 + barX, 222, (320 - barX - 29) * gateObject.life / GameConfig.scoresC[0], 1);
                g.setColor(-65506);
                g.fillRect(1 + barX, 223, (320 - barX - 29) * gateObject.life / GameConfig.scoresC[0], 1);
                g.setColor(-6750190);
                g.fillRect(1 + barX, 224, (320 - barX - 29) * gateObject.life / GameConfig.scoresC[0], 2);
                avatarSprite.drawFrame(g, 6, time, -5, 240 - avatarSprite.getHeight(5) + 8, 0, true);
            }
        }
        if (isHighRes) {
            drawEffect(g);
        }
        if (4 != sceneState) {
            avatarUiSprite.drawFrame(g, 14, time, 320 - avatarUiSprite.getWidth(24), 240 - avatarUiSprite.getHeight(25), 0, true);
        }
    }

    private void startSpecialAttack() {
        sceneState = 2;
        specialStep = 0;
        stateTime = time;
        hero.startWalkAnim(time);
        for (int i = 0; visibleObjects.size() > i; i++) {
            Actor obj;
            if ((obj = (Actor) visibleObjects.elementAt(i)).isEnemy) {
                Enemy enemy;
                (enemy = (Enemy) obj).goBlocked(time);
                showBlowEffectAtMiddle(enemy);
            }
        }
        onStepStart(GameConfig.levelLayouts[PlayerActor.keyLevelIndex][specialStep]);
        startShake();
    }

    private void onStepStart(int step) {
        switch (step) {
            case 0:
                stateStartTime = stateTime;
                flashIndex = 0;
                return;
            case 1:
                stateStartTime = stateTime;
                initSlots();
                return;
            case 2:
                crossAnim.reset();
                stateStartTime = stateTime;
                return;
            case 3:
                crossAnim.reset();
                break;
            default:
                break;
        }
    }

    private boolean isStepDone(int step) {
        switch (step) {
            case 0:
                if (stateTime - stateStartTime > GameConfig.pairs[flashIndex][1]) {
                    stateStartTime = stateTime;
                    flashIndex++;
                    if (flashIndex >= GameConfig.pairs.length) {
                        return true;
                    }
                }
                break;
            case 1:
                if (stateTime - stateStartTime > 1200L) {
                    return true;
                }
                break;
            case 2:
                if (stateTime - stateStartTime > 500L) {
                    return true;
                }
                break;
            case 3:
                if (crossAnim.isStopped()) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void renderStep(Graphics g, int step) {
        switch (step) {
            case 0:
                if (0 == GameConfig.pairs[flashIndex][0]) {
                    g.setColor(0, 0, 0);
                }
                else {
                    g.setColor(0xff, 0xff, 0xff);
                }
                g.setClip(0, 0, 320, 240);
                g.fillRect(0, 0, 320, 240);
                for (int i = 0; visibleObjects.size() > i; i++) {
                    Actor obj = (Actor) visibleObjects.elementAt(i);
                    if (2 == obj.typeId || obj.isEnemy) {
                        obj.draw(g, stateTime, cameraX, cameraY, viewWidth, viewHeight);
                    }
                }
                break;
            case 1:
                g.setClip(0, 0, 320, 240);
                drawBackground(g);
                if (5 != levelIndex && 6 != levelIndex && 1 != levelIndex) {
                    tileMap.drawMap(g, 0, 0);
                }
                else {
                    tileMap.draw(g, cameraX, cameraY);
                }
                for (int i = 0; visibleObjects.size() > i; i++) {
                    Actor obj = (Actor) visibleObjects.elementAt(i);
                    if (2 == obj.typeId) {
                    }
                    obj.draw(g, stateTime, cameraX, cameraY, viewWidth, viewHeight);
                }
                break;
            case 2:
                g.setClip(0, 0, 320, 240);
                drawBackground(g);
                if (5 != levelIndex && 6 != levelIndex && 1 != levelIndex) {
                    tileMap.drawMap(g, 0, 0);
                }
                else {
                    tileMap.draw(g, cameraX, cameraY);
                }
                for (int i = 0; visibleObjects.size() > i; i++) {
                    Actor obj = (Actor) visibleObjects.elementAt(i);
                    if (2 == obj.typeId) {
                    }
                    obj.draw(g, stateTime, cameraX, cameraY, viewWidth, viewHeight);
                }
                crossAnim.drawFrame(g, 0, stateTime, 160, 120, 0, true);
                break;
            case 3:
                g.setClip(0, 0, 320, 240);
                drawBackground(g);
                if (5 != levelIndex && 6 != levelIndex && 1 != levelIndex) {
                    tileMap.drawMap(g, 0, 0);
                }
                else {
                    tileMap.draw(g, cameraX, cameraY);
                }
                for (int i = 0; visibleObjects.size() > i; i++) {
                    Actor obj = (Actor) visibleObjects.elementAt(i);
                    if (2 == obj.typeId) {
                    }
                    obj.draw(g, stateTime, cameraX, cameraY, viewWidth, viewHeight);
                }
                crossAnim.drawFrame(g, 1, stateTime, 160, 120, 0, false);
                break;
            default:
                break;
        }
        avatarUiSprite.drawFrame(g, 14, time, 320 - avatarUiSprite.getWidth(24), 240 - avatarUiSprite.getHeight(25), 0, true);
    }

    private void advanceIntroIndex() {
        if (hintIndex < PlayerActor.comboLength + 1 && -1 == hintState) {
            hintIndex++;
            if (hintIndex >= PlayerActor.comboLength + 1) {
                hintIndex = 0;
            }
            if (hintIndex >= 7) {
                hintIndex = 0;
            }
            hintState = 0;
            startAnim.reset();
        }
    }

    private void drawResultScreen(Graphics g) {
        g.setColor(0, 0, 0);
        g.setClip(0, 0, 320, 240);
        g.fillRect(0, 0, 320, 240);
        drawPanel(g, 40, 220);
        GameCanvas.font.drawText(g, GameCanvas.textTable[157], 160, 2, 17);
        GameCanvas.font.drawText(g, GameCanvas.textTable[46], 4, 48, 20);
        GameCanvas.font.drawText(g, Integer.toString(levelIndex + 1), 316, 48, 24);
        int y = 48 + (GameCanvas.font.cellWidth + 2);
        GameCanvas.font.drawText(g, GameCanvas.textTable[47], 4, y, 20);
        GameCanvas.font.drawText(g, Integer.toString(hero.maxHits), 213, y, 17);
        GameCanvas.font.drawText(g, Integer.toString(getBaseScore()), 316, y, 24);
        y += GameCanvas.font.cellWidth + 2;
        GameCanvas.font.drawText(g, GameCanvas.textTable[49], 4, y, 20);
        GameCanvas.font.drawText(g, Integer.toString(bonusCount + killCount), 213, y, 17);
        GameCanvas.font.drawText(g, Integer.toString(getKillScore()), 316, y, 24);
        y += GameCanvas.font.cellWidth * 2 + 2;
        drawBandPart(g, 0, y, 320);
        y += GameCanvas.font.cellWidth;
        GameCanvas.font.drawText(g, GameCanvas.textTable[50], 4, y, 20);
        GameCanvas.font.drawText(g, Integer.toString(getTotalScore()), 316, y, 24);
        hudFont.drawFrame(g, 5, time, 0, 210, 0, true);
        drawBandPart(g, hudFont.getWidth(hudFont.getCellValue(5, time, true)), 214, 320 - hudFont.getWidth(hudFont.getCellValue(5, time, true)) - hudFont.getWidth(hudFont.getCellValue(6, time, true)));
        hudFont.drawFrame(g, 6, time, 320 - hudFont.getWidth(hudFont.getCellValue(6, time, true)), 210, 0, true);
        GameCanvas.drawSoftKeys(g, 1);
    }

    private int getBaseScore() {
        return hero.maxHits * 30;
    }

    private int getDeathPenalty() {
        return 50 * hero.deathCount;
    }

    private int getKillScore() {
        return 5 * bonusCount + 200 * killCount;
    }

    private int getTotalScore() {
        int total = getBaseScore() - getDeathPenalty() + getKillScore();
        if (total < 0) {
            total = 0;
        }
        return total;
    }

    private void drawUpgradeMenu(Graphics g) {
        g.setColor(0, 0, 0);
        g.setClip(0, 0, 320, 240);
        g.fillRect(0, 0, 320, 240);
        int boxWidth = hudFont.getWidth(hudFont.getCellValue(10, time, true)) - 2;
        drawPanel(g, -10, 278);
        hudFont.drawFrame(g, 12, time, (320 - hudFont.getWidth(hudFont.getCellValue(12, time, true))) / 2, 0, 0, true);
        GameCanvas.font.drawTextBox(g, GameCanvas.textTable[53], 90, 11, 140, 22, 3);

        if (6 == sceneState && 0 == menuIndex) {
            hudFont.drawFrame(g, 13, stateTime, (320 - boxWidth) / 2, 65, 0, true);
        }
        else if (PlayerActor.gemsRemaining() > 0 && 0 == menuIndex && (53 == lastKeyCode || 2 == lastKeyCode)) {
            hudFont.drawFrame(g, 13, stateTime, (320 - boxWidth) / 2, 65, 0, true);
        }
        else {
            hudFont.drawFrame(g, 10, time, (320 - boxWidth) / 2, 65, 0, true);
        }
        if (6 == sceneState && 1 == menuIndex) {
            hudFont.drawFrame(g, 13, stateTime, (320 - boxWidth) / 2, 95, 0, true);
        }
        else if (PlayerActor.keysRemaining() > 0 && 1 == menuIndex && (53 == lastKeyCode || 2 == lastKeyCode)) {
            hudFont.drawFrame(g, 13, stateTime, (320 - boxWidth) / 2, 95, 0, true);
        }
        else {
            hudFont.drawFrame(g, 10, time, (320 - boxWidth) / 2, 95, 0, true);
        }
        if (6 == sceneState && 2 == menuIndex) {
            hudFont.drawFrame(g, 13, stateTime, (320 - boxWidth) / 2, 125, 0, true);
        }
        else if (PlayerActor.cashRemaining() > 0 && 2 == menuIndex && (53 == lastKeyCode || 2 == lastKeyCode)) {
            hudFont.drawFrame(g, 13, stateTime, (320 - boxWidth) / 2, 125, 0, true);
        }
        else {
            hudFont.drawFrame(g, 10, time, (320 - boxWidth) / 2, 125, 0, true);
        }

        hudFont.drawFrame(g, 2, stateTime, (320 - boxWidth) / 2 - hudFont.getWidth(hudFont.getCellValue(2, time, true)), 65 + menuIndex * 10 + menuIndex * 20 - 13, 0, true);
        hudFont.drawFrame(g, 2, stateTime, (320 + boxWidth) / 2 + hudFont.getWidth(hudFont.getCellValue(2, time, true)), 65 + menuIndex * 10 + menuIndex * 20 - 13, 2, true);
        GameCanvas.font.drawText(g, GameCanvas.textTable[39], (320 - boxWidth) / 2 + 1, 56, 0);
        if (PlayerActor.gemLevelIndex == GameConfig.spawnDelays.length) {
            GameCanvas.font.drawText(g, new StringBuffer().append("L").append(GameCanvas.textTable[200]).toString(), (320 - boxWidth) / 2 + 1 + boxWidth, 56, 8);
        }
        else {
            GameCanvas.font.drawText(g, new StringBuffer().append("L").append(Integer.toString(PlayerActor.gemLevelIndex + 1)).toString(), (320 - boxWidth) / 2 + 1 + boxWidth, 56, 8);
        }
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(Integer.toString(PlayerActor.gemsRemaining()));
        textBuffer.append("/");
        textBuffer.append(Integer.toString(PlayerActor.currentGemGoal()));
        GameCanvas.font.drawText(g, textBuffer.toString(), (320 - boxWidth) / 2 + 1 + boxWidth, 67, 40);
        drawBand(g, (320 - boxWidth) / 2 + 1, 66, hero.scaleGems(boxWidth));
        GameCanvas.font.drawText(g, GameCanvas.textTable[40], (320 - boxWidth) / 2 + 1, 86, 0);
        if (PlayerActor.keyLevelMaxed) {
            GameCanvas.font.drawText(g, new StringBuffer().append("L").append(GameCanvas.textTable[200]).toString(), (320 - boxWidth) / 2 + 1 + boxWidth, 86, 8);
        }
        else {
            GameCanvas.font.drawText(g, new StringBuffer().append("L").append(Integer.toString(PlayerActor.keyLevelIndex + 1)).toString(), (320 - boxWidth) / 2 + 1 + boxWidth, 86, 8);
        }
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(Integer.toString(PlayerActor.keysRemaining()));
        textBuffer.append("/");
        textBuffer.append(Integer.toString(PlayerActor.currentKeyGoal()));
        GameCanvas.font.drawText(g, textBuffer.toString(), (320 - boxWidth) / 2 + 1 + boxWidth, 97, 40);
        drawBand(g, (320 - boxWidth) / 2 + 1, 96, hero.scaleKeys(boxWidth));
        GameCanvas.font.drawText(g, GameCanvas.textTable[41], (320 - boxWidth) / 2 + 1, 116, 0);
        if (PlayerActor.levelIndex == GameConfig.levelLayouts.length - 1) {
            GameCanvas.font.drawText(g, new StringBuffer().append("L").append(GameCanvas.textTable[200]).toString(), (320 - boxWidth) / 2 + 1 + boxWidth, 116, 8);
        }
        else {
            GameCanvas.font.drawText(g, new StringBuffer().append("L").append(Integer.toString(PlayerActor.levelIndex + 1)).toString(), (320 - boxWidth) / 2 + 1 + boxWidth, 116, 8);
        }
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(Integer.toString(PlayerActor.cashRemaining()));
        textBuffer.append("/");
        textBuffer.append(Integer.toString(PlayerActor.currentCashGoal()));
        GameCanvas.font.drawText(g, textBuffer.toString(), (320 - boxWidth) / 2 + 1 + boxWidth, 127, 40);
        drawBand(g, (320 - boxWidth) / 2 + 1, 126, hero.scaleCash(boxWidth));
        if (6 == sceneState) {
            gameOverButton = hudFont.drawFrame(g, 14, gameOverTime, 160, 65 + menuIndex * 10 + menuIndex * 20 - 12, 0, false);
        }
        if (0 != menuIndex && 1 != menuIndex && 2 == menuIndex) {
            g.setClip(0, 0, 320, 240);
        }

        GameCanvas.font.drawText(g, Integer.toString(PlayerActor.pendingBonus), 175, 155, 0);
        // blink the hint text: on for 500 ms, off for the next 500 ms
        if (stateTime - lastBlinkTime < 500L) {
            blinkOn = true;
        }
        else if (stateTime - lastBlinkTime < 1000L) {
            blinkOn = false;
        }
        if (stateTime - lastBlinkTime > 1000L) {
            lastBlinkTime = stateTime;
        }
        if (blinkOn) {
            GameCanvas.font.drawTextBox(g, GameCanvas.textTable[42], 5, 239 - GameCanvas.font.cellWidth, 310, 240, 33);
        }
        GameCanvas.drawSoftKeys(g, 4);
    }

    private static void drawBand(Graphics g, int x, int y, int width) {
        g.setColor(12062208);
        g.fillRect(x, y, width, 2);
        g.setColor(15340032);
        g.fillRect(x, y + 2, width, 2);
        g.setColor(9768192);
        g.fillRect(x, y + 2 + 2, width, 4);
        g.setColor(5834752);
        g.fillRect(x, y + 2 + 2 + 4, width, 2);
    }

    private void drawBandPart(Graphics g, int x, int y, int width) {
        drawTiledSprite(g, hudFont, x, y, width, time);
    }

    public static void drawTiledSprite(Graphics g, SpriteSheet sheet, int x, int y, int width, long frameTime) {
        int tileWidth = sheet.getWidth(sheet.getCellValue(9, frameTime, true));
        int count = width % tileWidth != 0 ? width / tileWidth + 1 : width / tileWidth;
        for (int j = 0; count > j; j++) {
            sheet.drawFrame(g, 9, frameTime, x + j * tileWidth, y, 0, true);
        }
    }

    public static void drawPanel(Graphics g, int y, int height) {
        g.setClip(0, 0, 320, 240);
        g.setColor(12360);
        g.fillRect(0, y, 320, height);
    }

    private void drawHud(Graphics g) {
        int lifeWidth = (PlayerActor.currentLevelIndex() + 1) * 26 * hero.life / GameConfig.spawnXs[PlayerActor.currentLevelIndex()];
        int energyWidth = (PlayerActor.getKeyLevelIndex() + 1) * 25 * PlayerActor.energy / GameConfig.spawnPoints[PlayerActor.getKeyLevelIndex()][0];
        g.setClip(0, 0, 320, 240);
        drawHealthBar(g, 97, 7, lifeWidth, true, 3064320, 3997440, 2398464, 1799168);
        // low energy while transformed: flash white, then hide the bar briefly
        if (hero.transformed && PlayerActor.energy <= 10 && time - lastFlashTime < 500L) {
            drawHealthBar(g, 97, 13, energyWidth, true, 16777215, 16777215, 16777215, 16777215);
        }
        else if (hero.transformed && PlayerActor.energy <= 10 && time - lastFlashTime >= 1000L) {
            lastFlashTime = time;
        }
        else {
            drawHealthBar(g, 97, 13, energyWidth, true, 45247, 60415, 35993, 26995);
        }
        if (null != lastHitObject) {
            if (!questFlashOn) {
                questFlashOn = false;
                drawHealthBar(g, 240 + (40 - lastHitObject.scaleByTime(40)) - 25, 28, lastHitObject.scaleByTime(40), true, 3064320, 3997440, 2398464, 1799168);
                hudFont.drawFrame(g, 22, time, 258, 14, 0, true);
                int avatarFrame = 0;
                if (lastHitObject.life < 1) {
                    questFlashOn = true;
                    questFrame = 0;
                }
                switch (lastHitObject.typeId) {
                    case 9:
                        avatarFrame = 1;
                        break;
                    case 10:
                        avatarFrame = 0;
                        break;
                    case 11:
                        avatarFrame = 5;
                        break;
                    case 12:
                        avatarFrame = 2;
                        break;
                    case 13:
                        avatarFrame = 3;
                        break;
                    default:
                        break;
                }
                enemyAvatarSprite.drawFrame(g, avatarFrame, time, 269 + enemyAvatarSprite.getWidth(avatarFrame), 25, 0, true);
            }
            if (questFlashOn) {
                if (questFrame > 10) {
                    questFlashOn = false;
                }
                else if (questFrame % 4 == 1) {
                    hudFont.drawFrame(g, 22, time, 258, 14, 0, true);
                    int avatarFrame = 0;
                    if (lastHitObject.life < 1) {
                        questFlashOn = true;
                    }
                    switch (lastHitObject.typeId) {
                        case 9:
                            avatarFrame = 1;
                            break;
                        case 10:
                            avatarFrame = 0;
                            break;
                        case 11:
                            avatarFrame = 5;
                            break;
                        case 12:
                            avatarFrame = 2;
                            break;
                        case 13:
                            avatarFrame = 3;
                            break;
                        default:
                            break;
                    }
                    enemyAvatarSprite.drawFrame(g, avatarFrame, time, 269 + enemyAvatarSprite.getWidth(avatarFrame), 25, 0, true);
                }
                questFrame++;
            }
        }
        drawStatusHud(g);
        Image portrait;
        if (hero.transformed) {
            portrait = GameCanvas.transformedPortrait;
        }
        else {
            portrait = GameCanvas.heroPortrait;
        }
        g.drawImage(portrait, 14, 8, 0);
    }

    public final void setWeaponType(int type) {
        weaponType = type;
        hudAnim.reset();
    }

    private void drawStatusHud(Graphics g) {
        g.setClip(0, 0, 320, 240);
        if (isPlayerOne) {
            drawAmmo(g);
            avatarUiSprite.drawFrame(g, 12, time, 320 - avatarUiSprite.getWidth(23) - 40, 20, 0, true);
            GameCanvas.font.drawText(g, Integer.toString((int) (60000L - time) / 1000), 253, 45, 0);
        }
        else if (0 != hero.menuIndex) {
            if (1 == hero.menuIndex) {
                drawAmmo(g);
            }
            else if (2 == hero.menuIndex) {
                int fuelHeight = 52 * hero.fuel / 100;
                if (isEasyMode) {
                    fuelHeight = 52;
                }
                g.setColor(12747008);
                g.fillRect(10, 113 - fuelHeight, 3, fuelHeight);
                g.setColor(16754944);
                g.fillRect(12, 113 - fuelHeight, 5, fuelHeight);
                g.setColor(16773888);
                g.fillRect(17, 113 - fuelHeight, 3, fuelHeight);
                g.setColor(16754944);
                g.fillRect(20, 113 - fuelHeight, 2, fuelHeight);
                g.setColor(12747008);
                g.fillRect(22, 113 - fuelHeight, 1, fuelHeight);
                g.setColor(2564901);
                g.fillRect(23, 113 - fuelHeight, 1, fuelHeight);
            }
        }
        if (hero.hasNoItems()) {
            hudAnim.drawFrame(g, 15, time, 0, 0, 0, true);
        }
        else {
            hudAnim.drawFrame(g, weaponType, time, 0, 0, 0, false);
        }
        GameCanvas.font.drawText(g, Integer.toString(PlayerActor.pendingBonus), 92, 40, 0);
    }

    private void drawAmmo(Graphics g) {
        int count = hero.itemsRemainder(10);
        for (int i = 0; count > i; i++) {
            if (isPlayerOne) {
                avatarUiSprite.drawFrame(g, 9, 0L, 11, 110 - i * 5, 0, false);
            }
            else {
                avatarUiSprite.drawFrame(g, 10, 0L, 11, 110 - i * 5, 0, false);
            }
        }
        if (isEasyMode) {
            return;
        }
        GameCanvas.font.drawText(g, Integer.toString(hero.itemCount()), 30, 68, 0);
    }

    private static void drawHealthBar(Graphics g, int x, int y, int width, boolean withEnd, int color1, int color2, int color3, int color4) {
        g.setColor(0, 0, 0);
        g.fillRect(x, y - 1, width, 1);
        g.setColor(color1);
        g.fillRect(x, y, width, 1);
        g.setColor(color2);
        g.fillRect(x, y + 1, width, 1);
        g.setColor(color3);
        g.fillRect(x, y + 2, width, 2);
        g.setColor(color4);
        g.fillRect(x, y + 4, width, 1);
        if (withEnd) {
            g.setColor(0, 0, 0);
            g.fillRect(x + width, y - 1, 1, 7);
        }
        g.setColor(0, 0, 0);
        g.fillRect(x, y + 5, width, 1);
    }

    private void updateCamera() {
        int count = 0;
        boolean found = false;
        int averageX = 0;
        for (int i = 0; visibleObjects.size() > i; i++) {
            Actor obj;
            if ((obj = (Actor) visibleObjects.elementAt(i)).isEnemy && 9 != obj.state && obj.hit) {
                averageX = (averageX * count + obj.getX()) / (count + 1);
                count++;
                found = true;
            }
        }
        // follow the hero, or the midpoint between the hero and the enemies he hit
        int targetX = !found ? hero.getX() + (0 == hero.flipFlags ? 40 : -40) : hero.getX() + averageX >> 1;
        if (cameraLockedX || found || (cameraX + viewWidth / 2 <= hero.getX() || 3 != hero.facing) && (cameraX + viewWidth / 2 >= hero.getX() || 2 != hero.facing)) {
            cameraLockedX = true;
            if (cameraX + viewWidth / 2 < targetX - 6) {
                cameraX += 6;
            }
            else if (cameraX + viewWidth / 2 < targetX) {
                cameraX = targetX - viewWidth / 2;
            }
            if (cameraX + viewWidth / 2 > targetX + 6) {
                cameraX -= 6;
            }
            else if (cameraX + viewWidth / 2 > targetX) {
                cameraX = targetX - viewWidth / 2;
            }
            if (cameraX + viewWidth / 2 == targetX) {
                cameraLockedX = false;
            }
            if (cameraX < worldX) {
                cameraX = worldX;
            }
            else if (cameraX + viewWidth > worldX + worldWidth) {
                cameraX = worldX + worldWidth - viewWidth;
            }
        }
        if (worldHeight >= viewHeight) {
            if (cameraY + viewHeight * 17 / 32 < hero.getY() - 6) {
                cameraY += 6;
            }
            else if (cameraY + viewHeight * 17 / 32 >= hero.getY()) {
                if (cameraY + viewHeight * 17 / 32 > hero.getY() + 6) {
                    cameraY -= 6;
                }
                else if (cameraY + viewHeight * 17 / 32 > hero.getY()) {
                    cameraY = hero.getY() - viewHeight * 17 / 32;
                }
            }
            else {
                cameraY = hero.getY() - viewHeight * 17 / 32;
            }
            if (cameraY < worldY) {
                cameraY = worldY;
            }
            else if (cameraY + viewHeight > worldY + worldHeight) {
                cameraY = worldY + worldHeight - viewHeight;
            }
        }
    }

    public final void startShake() {
        if (2 == shakeState) {
            bobUp = true;
            shakeState = 0;
            savedCameraY = cameraY;
            savedTime = time;
        }
    }

    private void updateShake() {
        if (0 == shakeState) {
            cameraY = bobUp ? cameraY - 3 : cameraY + 3;
            bobUp = !bobUp;
            if (time - savedTime > 1000L) {
                shakeState = 2;
                cameraY = savedCameraY;
            }
        }
    }

    private void keepShaking() {
        if (0 == shakeState) {
            cameraY = bobUp ? cameraY - 3 : cameraY + 3;
            bobUp = !bobUp;
        }
    }

    private void stopShake() {
        shakeState = 2;
        cameraY = savedCameraY;
    }

    private void loadBackground(int level) {
        switch (level) {
            case 0:
                background = null;
                break;
            case 1:
                background = null;
                break;
            case 2:
                background = null;
                break;
            case 3:
                background = null;
                break;
            case 4:
                background = null;
                break;
            case 5:
                ResourceLoader.getInstance();
                background = ResourceLoader.loadImage("bg3.png");
                break;
            case 6:
                ResourceLoader.getInstance();
                background = ResourceLoader.loadImage("bg4.png");
                break;
            case 7:
                ResourceLoader.getInstance();
                background = ResourceLoader.loadImage("bg4.png");
                break;
            default:
                background = null;
                break;
        }
    }

    public static void loadSprites() {
        comboSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("combo.zif"), 0, -1, true);
        effectSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("effect.ajo"), 0, true);
        transformationSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("transformation.zif"), 0, -1, true);
        hudFont = GameCanvas.spriteSheet;
        arrowSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("arrow.zif"), 0, -1, true);
        crossSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("cross.zif"), 0, -1, true);
        featherSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("feather.zif"), 0, -1, true);
        enemyLifeNumSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("enemy_life_num.zif"), 0, -1, true);
        avatarSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("avatar.ajo"), 0, true);
        avatarUiSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("avatarui.zif"), 0, -1, true);
        enemyAvatarSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("enemyavatar.ajo"), 0, true);
        shredBloodSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("shredblood.zif"), 0, -1, true);
        if (0 == levelIndex) {
            stampSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("stamp_pics.zif"), 0, -1, true);
        }
    }

    private void loadSpriteByType(int type) {
        String key = new Integer(type).toString();
        if (loadedNames.size() > 0) {
            for (int i = 0; loadedNames.size() > i; i++) {
                if (loadedNames.elementAt(i).equals(key)) {
                    return;
                }
            }
        }
        loadedNames.addElement(key);
        if (spriteCache[type] == null && SceneModels.names[type] != "TrailerCamera") {
            if (isHighRes) {
                for (int i = 0; i < GameConfig.modelNames.length; i++) {
                    if (GameConfig.modelNames[i].equals(SceneModels.names[type] + ".zif")) {
                        spriteCache[type] = new SpriteSheet(ResourceLoader.getInstance().readResource(GameConfig.deadModelNames[i]), 0, -1, true);
                        return;
                    }
                }
            }
            if (SceneModels.names[type].equals("timedoor")) {
                spriteCache[type] = new SpriteSheet(ResourceLoader.getInstance().readResource("timedoor.zif"), 0, -1, true);
            }
            else if (!SceneModels.names[type].equals("hero") && !SceneModels.names[type].equals("tsz") && !SceneModels.names[type].equals("bang_monster") && !SceneModels.names[type].equals("enemy01") && !SceneModels.names[type].equals("fatmonster") && !SceneModels.names[type].equals("flydragon") && !SceneModels.names[type].equals("flymonster") && !SceneModels.names[type].equals("nazi") && !SceneModels.names[type].equals("dragon") && !SceneModels.names[type].equals("devil") && !SceneModels.names[type].equals("boss2")) {
                if (SceneModels.names[type].equals("effect")) {
                    spriteCache[type] = effectSprite;
                }
                else {
                    spriteCache[type] = new SpriteSheet(ResourceLoader.getInstance().readResource(new StringBuffer().append(SceneModels.names[type]).append(".zif").toString()), 0, true);
                }
            }
            else {
                spriteCache[type] = new SpriteSheet(ResourceLoader.getInstance().readResource(new StringBuffer().append(SceneModels.names[type]).append(".ajo").toString()), 0, true);
            }
        }
    }

    private void readObject(int type, int index, DataInputStream stream) {
        try {
            switch (type) {
                case 0: {
                    Pickup pickup;
                    (pickup = new Pickup(spriteCache[type], type)).load(stream, index);
                    pickup.tick(time);
                    pickups.addElement(pickup);
                    return;
                }
                case 1:
                case 3:
                case 4:
                case 5:
                case 16:
                case 18:
                case 19:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 58:
                case 60:
                case 61:
                case 62:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                case 70:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 82:
                case 84:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                case 93:
                case 94:
                case 95:
                case 96:
                case 97:
                case 98:
                case 99:
                case 100:
                case 101: {
                    Pickup pickup;
                    (pickup = new Pickup(spriteCache[type], type)).load(stream, index);
                    pickup.tick(time);
                    effectObjects.addElement(pickup);
                    return;
                }
                case 2:
                    hero = new PlayerActor(spriteCache[type], type);
                    hero.load(stream, index);
                    if (isPlayerOne) {
                        hero.startBlock(time);
                        return;
                    }
                    hero.startDrop(time);
                    return;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13: {
                    Enemy enemy;
                    (enemy = new Enemy(spriteCache[type], type)).load(stream, index);
                    enemy.think(time);
                    sceneObjects.addElement(enemy);
                    return;
                }
                case 14:
                    turret = new Character(spriteCache[type], type);
                    turret.load(stream, index);
                    turret.goPrepare(0L);
                    turretIndex = sceneObjects.size();
                    sceneObjects.addElement(turret);
                    return;
                case 15:
                    cannon = new Spawner(spriteCache[type], type);
                    cannon.load(stream, index);
                    cannon.goPrepare(0L);
                    sceneObjects.addElement(cannon);
                    return;
                case 17:
                    gateObject = new LevelScene(spriteCache[type], type);
                    gateObject.load(stream, index);
                    gateObject.goIdle(0L);
                    gateObject.initSlots();
                    gateObject.start(0L);
                    sceneObjects.addElement(gateObject);
                    return;
                default: {
                    Actor obj;
                    (obj = new Actor()).load(stream, index);
                    break;
                }
            }
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    public final void updateVisibleObjects() {
        visibleObjects.removeAllElements();
        if (0 != levelIndex || 5 != sceneState || bannerDone) {
            visibleObjects.addElement(hero);
        }
        // objects are kept sorted by their y so that lower ones are drawn on top
        for (int i = 0; sceneObjects.size() > i; i++) {
            boolean inserted = false;
            Actor obj;
            if ((!(obj = (Actor) sceneObjects.elementAt(i)).isEnemy || 9 != obj.state) && (obj.typeId == -100 || obj.canSee(hero, time) || 12 == obj.state) && (isVisible(cameraX, cameraY, viewWidth, viewHeight, obj.getDrawX(time), obj.getDrawY(time), obj.getDrawW(time), obj.getDrawH(time)) || obj.state == 3 || obj.state == 5 || obj.state == 11 || obj.typeId == -100 || obj.canSee(hero, time))) {
                for (int j = 0; visibleObjects.size() > j; j++) {
                    Actor other = (Actor) visibleObjects.elementAt(j);
                    if (obj.getY() < other.getY()) {
                        visibleObjects.insertElementAt(obj, j);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    visibleObjects.addElement(obj);
                }
            }
        }
        for (int i = 0; effectObjects.size() > i; i++) {
            boolean inserted = false;
            Actor obj = (Actor) effectObjects.elementAt(i);
            if (isVisible(cameraX, cameraY, viewWidth, viewHeight, obj.getDrawX(time), obj.getDrawY(time), obj.getDrawW(time), obj.getDrawH(time))) {
                for (int j = 0; visibleObjects.size() > j; j++) {
                    Actor other = (Actor) visibleObjects.elementAt(j);
                    if (obj.getY() < other.getY() && 87 != obj.typeId || 87 == other.typeId) {
                        visibleObjects.insertElementAt(obj, j);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    visibleObjects.addElement(obj);
                }
            }
        }
    }

    private void startEffect() {
        if (!effectActive && 0 == randomRange(0, 1)) {
            effectX = randomRange(0, 0 + cameraX + 320);
            effectY = randomRange(0, 240);
            effectFrame = randomRange(0, 1);
            effectActive = true;
            effectAnim.reset();
        }
    }

    private void drawEffect(Graphics g) {
        if (effectActive && -1 == effectAnim.drawFrame(g, effectFrame, time, effectX, effectY, 0, false)) {
            effectActive = false;
        }
    }

    private void updateCollisions() {
        if (isPlayerOne) {
            if (hero.isVulnerable() && gunner.isAirborne() && collides(gunner, hero)) {
                hero.applyDamage(-100);
                if (hero.canContinue()) {
                    hero.startHurt(time);
                }
                else {
                    hero.startFailAnim(time);
                }
            }
            if (gunner.isJumping()) {
                for (int i = 0; activeParticles.size() > i; i++) {
                    Scroller particle = (Scroller) activeParticles.elementAt(i);
                    if (particleHits(particle, gunner)) {
                        showShotEffect(particle, gunner);
                        gunner.launch(time);
                        if (gunner.isFinished()) {
                            killCount++;
                            MusicPlayer.getInstance().stop();
                            endLevel(GameCanvas.instance);
                        }
                        particlePool.addElement(particle);
                        activeParticles.removeElementAt(i);
                        i--;
                    }
                }
            }
            updateSprites();
            return;
        }
        boolean hitCounted = false;
        for (int i = 0; sceneObjects.size() > i; i++) {
            Actor obj = (Actor) sceneObjects.elementAt(i);
            Enemy target;
            if (14 == obj.typeId) {
                if (null == turret) {
                    continue;
                }
                updateTurretHit();
                target = turret;
            }
            else if (15 == obj.typeId) {
                updateCannonHit();
                target = cannon;
            }
            else if (17 == obj.typeId) {
                updateGateHit();
                target = gateObject;
            }
            else {
                Enemy enemy = (Enemy) obj;
                if ((53 == lastKeyCode || 2 == lastKeyCode) && hero.isBusy() && enemy.isInRange(hero) && collides(hero, enemy)) {
                    hero.resetToIdle(time);
                    enemy.goRecover(time);
                }
                else if (hero.isAttacking() && enemy.isInLane(hero.getY()) && collides(hero, obj)) {
                    enemy.hit = true;
                    lastHitObject = enemy;
                    lastHitTime = time;
                    if (28 != hero.state && 29 != hero.state) {
                        if (32 == hero.state) {
                            showBlowEffectAtMiddle(enemy);
                        }
                        else {
                            showBlowEffect(hero, enemy);
                        }
                    }
                    else {
                        showKickEffect(enemy);
                    }
                    if (isHighRes) {
                        startEffect();
                    }
                    hero.setComboDone(true);
                    if (!hitCounted) {
                        hero.incrementHits();
                        hitCounted = true;
                    }
                    enemy.applySkill(hero);
                    boolean dead = enemy.isDone();
                    if (dead) {
                        bonusCount++;
                    }
                    if (dead) {
                        enemy.goDie(time);
                        continue;
                    }
                    if (hero.transformed) {
                        startShake();
                    }
                    if (11 == hero.state) {
                        startShake();
                        enemy.canRetreat = true;
                        enemy.goHop(time);
                    }
                    else if (16 != hero.state && 27 != hero.state) {
                        if (32 == hero.state) {
                            enemy.ready = false;
                        }
                        else if (hero.isLastComboStep()) {
                            startShake();
                            enemy.goHop(time);
                        }
                        else {
                            enemy.goBlocked(time);
                        }
                    }
                    else {
                        enemy.goHop(time);
                    }
                }
                if (hero.canBeHitAt(enemy.getY()) && 2 == obj.state && collides(obj, hero)) {
                    hero.applyDamage(obj.typeId);
                    if (hero.canContinue()) {
                        hero.startKnockback(time);
                    }
                    else {
                        hero.startFailAnim(time);
                    }
                }
                target = enemy;
            }
            resolveProjectileHits(target);
        }
        updateSprites();
    }

    private void resolveProjectileHits(Enemy target) {
        if (target.isInLane(hero.getY())) {
            for (int i = 0; activeParticles.size() > i; i++) {
                Scroller particle = (Scroller) activeParticles.elementAt(i);
                if (particleHits(particle, target)) {
                    target.hit = true;
                    if (target.typeId != 15 && target.typeId != 17 && target.typeId != 14) {
                        lastHitObject = target;
                        lastHitTime = time;
                    }
                    showShotEffect(particle, target);
                    target.setFixedDamage(particle.damage);
                    boolean dead = target.isDone();
                    switch (target.typeId) {
                        case 11:
                            if (dead) {
                                target.dieByProjectile(time);
                                break;
                            }
                            target.hurtByProjectile(time);
                            break;
                        case 14:
                            if (dead) {
                                checkpointIndex = 1;
                                turret.startBlock(time);
                                break;
                            }
                            turret.startSkid(time);
                            break;
                        case 15:
                            if (dead) {
                                cannon.goDie(time);
                                break;
                            }
                            cannon.enterSpecial(time);
                            break;
                        case 17:
                            if (dead) {
                                gateObject.goDie(time);
                                break;
                            }
                            gateObject.enterHurt(time);
                            break;
                        default:
                            if (dead) {
                                target.goDie(time);
                            }
                            else {
                                target.goBlocked(time);
                            }
                            target.knockBack(target.facing == 2 ? 3 : -3);
                            break;
                    }
                    if (dead) {
                        killCount++;
                    }
                }
            }
        }
    }

    private void updateTurretHit() {
        if (hero.isAttacking() && turret.isInLane(hero.getY()) && collides(hero, turret)) {
            if (hero.transformed) {
                startShake();
            }
            turret.applySkill(hero);
            if (turret.isDone()) {
                killCount++;
                checkpointIndex = 1;
                turret.startBlock(time);
            }
            else {
                turret.startSkid(time);
            }
        }
        if (hero.canBeHitAt(turret.getY()) && turret.isAttackActive() && collides(turret, hero)) {
            hero.applyDamage(turret.typeId);
            if (hero.canContinue()) {
                hero.startKnockback(time);
                return;
            }
            hero.startFailAnim(time);
        }
    }

    private void updateCannonHit() {
        if (hero.isAttacking() && cannon.isInLane(hero.getY()) && collides(hero, cannon)) {
            if (hero.transformed) {
                startShake();
            }
            if (28 != hero.state && 29 != hero.state) {
                showBlowEffect(hero, cannon);
            }
            else {
                showKickEffect(cannon);
            }
            cannon.applySkill(hero);
            if (cannon.isDone()) {
                killCount++;
                cannon.goDie(time);
            }
            else {
                cannon.enterSpecial(time);
            }
        }
        if (hero.canBeHitAt(cannon.getY()) && cannon.isAttackActive() && collides(cannon, hero)) {
            hero.applyDamage(cannon.typeId);
            if (hero.canContinue()) {
                hero.startKnockback(time);
                return;
            }
            if (3 == cannon.state) {
                startShake();
                hero.startFall(time);
                if (cannon.isDefeated()) {
                    cannon.enterDie(time);
                    return;
                }
            }
            else {
                hero.startFailAnim(time);
            }
        }
    }

    private void updateGateHit() {
        if (hero.isAttacking() && gateObject.isNearLane(hero.getY()) && collides(hero, gateObject)) {
            showBlowEffectBack(hero, gateObject);
        }
        if (11 == hero.state && gateObject.isAtRest()) {
            gateObject.launch(time, worldY);
        }
        if (hero.isAttacking() && gateObject.isInLane(hero.getY()) && collides(hero, gateObject)) {
            if (28 != hero.state && 29 != hero.state) {
                showBlowEffect(hero, gateObject);
            }
            else {
                showKickEffect(gateObject);
            }
            if (hero.transformed) {
                startShake();
            }
            gateObject.applySkill(hero);
            if (gateObject.isDone()) {
                killCount++;
                gateObject.goDie(time);
                checkpointIndex = 1;
            }
            else {
                gateObject.enterHurt(time);
            }
        }
        if (hero.canBeHitAt(gateObject.getY()) && gateObject.isRunning() && collides(gateObject, hero)) {
            hero.applyDamage(gateObject.typeId);
            if (hero.canContinue()) {
                hero.startKnockback(time);
                return;
            }
            hero.startFailAnim(time);
        }
    }

    public static Actor findById(Vector list, int id) {
        for (int i = 0; list.size() > i; i++) {
            Actor obj;
            if ((obj = (Actor) list.elementAt(i)).id == id) {
                return obj;
            }
        }
        return null;
    }

    private void updateSprites() {
        for (int i = 0; effectObjects.size() > i; i++) {
            Pickup pickup;
            if ((pickup = (Pickup) effectObjects.elementAt(i)).state == 9 && pickup.typeId == 42) {
                checkLever(pickup);
            }
            if (hero.isAttacking() && pickup.isNear(hero.getY()) && collides(hero, pickup)) {
                pickup.takeHit();
                if (pickup.isDone()) {
                    pickup.startAttack(time);
                }
                else {
                    pickup.wake(time);
                }
            }
            if (hero.isMovingState() && bodiesOverlap(hero, pickup) && isPlayerOne) {
                switch (pickup.typeId) {
                    case 46:
                        hero.absorbItemsLimited(particlePool, 1);
                        pickup.reset();
                        break;
                    case 88:
                        hero.life -= 5;
                        hero.startFailAnim(time);
                        pickup.wake(time);
                        break;
                    default:
                        break;
                }
            }
            if (isPlayerOne && gunner.isStatic() && pickup.inView(time, cameraX, cameraY, viewWidth, viewHeight) && bodiesOverlap(gunner, pickup)) {
                switch (pickup.typeId) {
                    case 88:
                        gunner.launch(time);
                        pickup.wake(time);
                        break;
                    default:
                        break;
                }
            }
            if (pickup.isNear(hero.getY())) {
                for (int j = 0; activeParticles.size() > j; j++) {
                    Scroller particle = (Scroller) activeParticles.elementAt(j);
                    if (particleHits(particle, pickup) && !particle.active) {
                        particle.active = true;
                        pickup.takeHit();
                        if (pickup.isDone()) {
                            pickup.startAttack(time);
                        }
                        else {
                            pickup.wake(time);
                        }
                    }
                }
            }
        }
    }

    private void checkLever(Pickup lever) {
        if ((lastKeyCode == 2 || lastKeyCode == 53) && !hero.transformed && bodiesOverlap(hero, lever) && ((Pickup) findById(effectObjects, lever.partnerId)).tryCollect(hero, time)) {
            hero.kick(time);
        }
    }

    private boolean collides(Actor attacker, Actor target) {
        short[] attackBox = attacker.getAttackBox(time);
        short[] bodyBox = target.getBodyBox(time);
        if (attackBox != null && bodyBox != null) {
            return boxesOverlap(attackBox, bodyBox, attacker, target);
        }
        return false;
    }

    private boolean particleHits(Scroller particle, Actor target) {
        short[] frame = particle.animationFrames(time);
        short[] bodyBox = target.getBodyBox(time);
        if (null != frame && null != bodyBox) {
            if (isVisible(particle.getX() + flipX(frame[0], frame[2], particle.getDirection()), particle.getY() + frame[1], frame[2], frame[3], target.getX() + flipX(bodyBox[0], bodyBox[2], target.flipFlags), target.getY() + bodyBox[1], bodyBox[2], bodyBox[3])) {
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean bodiesOverlap(Actor first, Actor second) {
        short[] firstBox = first.getBodyBox(time);
        short[] secondBox = second.getBodyBox(time);
        if (firstBox != null && secondBox != null) {
            return boxesOverlap(firstBox, secondBox, first, second);
        }
        return false;
    }

    private static boolean boxesOverlap(short[] firstBox, short[] secondBox, Actor first, Actor second) {
        if (isVisible(first.getX() + flipX(firstBox[0], firstBox[2], first.flipFlags), first.getY() + firstBox[1], firstBox[2], firstBox[3], second.getX() + flipX(secondBox[0], secondBox[2], second.flipFlags), second.getY() + secondBox[1], secondBox[2], secondBox[3])) {
            return true;
        }
        return false;
    }

    public static boolean boxOverlapAt(short[] box, short[] otherBox, int x, int facing, int y, Actor other) {
        if (isVisible(x + flipX(box[0], box[2], facing), y + box[1], box[2], box[3], other.getX() + flipX(otherBox[0], otherBox[2], other.flipFlags), other.getY() + otherBox[1], otherBox[2], otherBox[3])) {
            return true;
        }
        return false;
    }

    private void showBlowEffect(PlayerActor player, Enemy target) {
        short[] attackBox = player.getAttackBox(time);
        target.startHitEffect(target.getX(), player.getY() + attackBox[1] + attackBox[3] / 2, 2 == player.facing, false, false);
    }

    private void showBlowEffectBack(PlayerActor player, Enemy target) {
        short[] attackBox = player.getAttackBox(time);
        target.startHitEffect(target.getX(), player.getY() + attackBox[1] + attackBox[3] / 2, 2 != player.facing, false, false);
    }

    private void showBlowEffectAtMiddle(Enemy enemy) {
        enemy.startHitEffect(enemy.getX(), enemy.getY() - enemy.getDrawH(time) / 2, 2 == hero.facing, false, false);
    }

    private void showKickEffect(Enemy enemy) {
        enemy.startHitEffect(enemy.getDrawX(time) + enemy.getDrawW(time) * GameConfig.patterns[1][0][0] / GameConfig.patterns[1][0][1], enemy.getDrawY(time) + enemy.getDrawH(time) * GameConfig.patterns[1][1][0] / GameConfig.patterns[1][1][1], false, false, true);
    }

    private void showShotEffect(Scroller particle, Actor target) {
        short[] frame = particle.animationFrames(time);
        short[] bodyBox = target.getBodyBox(time);
        int y;
        if ((y = particle.getY() + frame[1] - frame[3] / 2) > target.getY()) {
            y = target.getY();
        }
        if (y < target.getY() - bodyBox[3]) {
            y = target.getY() - bodyBox[3];
        }
        if (isPlayerOne) {
            target.startHitEffect(target.getX() + target.getDrawW(time) / 2 - 30, y, true, true, false);
        }
        else if (false == particle.reverse) {
            target.startHitEffect(target.getX(), y, true, true, false);
        }
        else {
            target.startHitEffect(target.getX(), y, false, true, false);
        }
    }

    private void recycleParticles() {
        int i = 0;
        while (i < activeParticles.size()) {
            Scroller particle = (Scroller) activeParticles.elementAt(i);
            if (particle.isSpent(cameraX, viewWidth)) {
                particle.reset(GameConfig.durationsA[0], GameConfig.durationsA[1], GameConfig.durationsA[2], hero.sheet);
                particlePool.addElement(particle);
                activeParticles.removeElementAt(i);
                continue;
            }
            i++;
        }
        if (isEasyMode && hero.hasNoItems()) {
            hero.absorbItems(particlePool);
        }
    }

    private void scrollWorld() {
        if (worldX > -(worldWidth - viewWidth)) {
            worldX -= 6;
            for (int i = 0; effectObjects.size() > i; i++) {
                Actor obj;
                (obj = (Actor) effectObjects.elementAt(i)).setX(obj.getX() - 6);
            }
        }
        if (cameraY + viewHeight * 17 / 32 < hero.getY()) {
            cameraY += 6;
        }
        if (cameraY + viewHeight * 17 / 32 > hero.getY()) {
            cameraY -= 6;
        }
        if (cameraY < worldY) {
            cameraY = worldY;
        }
        if (cameraY + viewHeight > worldY + worldHeight - TileMap.tileHeight) {
            cameraY = worldY + worldHeight - viewHeight - TileMap.tileHeight;
        }
    }

    public static boolean rectsIntersect(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        return isVisible(x1, y1, width1, height1, x2, y2, width2, height2);
    }

    public static boolean isVisible(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        if (0 != width1 && 0 != height1 && 0 != width2 && 0 != height2) {
            if (y2 + height2 >= y1 && y2 <= y1 + height1 && x2 + width2 >= x1 && x2 <= x1 + width1) {
                return true;
            }
            return false;
        }
        return false;
    }

    // mirrors a box offset when facing left
    private static int flipX(int offset, int width, int facing) {
        if (2 == facing) {
            return -offset - width;
        }
        return offset;
    }

    public static int randomRange(int min, int max) {
        if (max < min) {
            int swap = min;
            min = max;
            max = swap;
        }
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    private void checkPickups() {
        for (int i = 0; pickups.size() > i; i++) {
            Actor pickup;
            if (boxesOverlap((pickup = (Actor) pickups.elementAt(i)).bounds, hero.getBodyBox(time), pickup, hero)) {
                int length = checkpoints.length;
                for (int j = 0; j < length; j++) {
                    if (checkpoints[j].tracks[0].objectId == pickup.getObjectId()) {
                        checkpoints[j].tracks[0].objectId = -1;
                        checkpointIndex = j;
                        checkpointX = cameraX;
                        checkpointY = cameraY;
                        return;
                    }
                }
            }
        }
    }

    private Actor findObjectById(int id) {
        if (hero.getObjectId() == id) {
            return hero;
        }
        for (int i = 0; sceneObjects.size() > i; i++) {
            Enemy enemy;
            if ((enemy = (Enemy) sceneObjects.elementAt(i)).getObjectId() == id) {
                return enemy;
            }
        }
        for (int i = 0; effectObjects.size() > i; i++) {
            Pickup pickup;
            if ((pickup = (Pickup) effectObjects.elementAt(i)).getObjectId() == id) {
                return pickup;
            }
        }
        return null;
    }

    private void readCheckpoints(DataInputStream stream) {
        try {
            checkpoints = new AnimationData[stream.readByte()];
            stream.readByte();
            checkpointIndex = -1;
            if (checkpoints.length > 0) {
                for (int i = 0; checkpoints.length > i; i++) {
                    checkpoints[i] = new AnimationData();
                    checkpoints[i].duration = stream.readShort();
                    byte trackCount;
                    if ((trackCount = stream.readByte()) > 0) {
                        checkpoints[i].tracks = new Zone[trackCount];
                        checkpoints[i].sprites = new Animation[trackCount];
                        for (int j = 0; trackCount > j; j++) {
                            checkpoints[i].tracks[j] = new Zone();
                            checkpoints[i].tracks[j].objectId = stream.readShort();
                            Actor obj;
                            if ((obj = findObjectById(checkpoints[i].tracks[j].objectId)) != null) {
                                checkpoints[i].tracks[j].typeId = obj.typeId;
                                checkpoints[i].sprites[j] = new Animation(obj.sheet);
                            }
                            else {
                                checkpoints[i].tracks[j].typeId = 0;
                            }
                            byte cellCount;
                            if ((cellCount = stream.readByte()) > 0) {
                                checkpoints[i].tracks[j].cells = new GameState[cellCount];
                                for (int k = 0; cellCount > k; k++) {
                                    checkpoints[i].tracks[j].cells[k] = new GameState();
                                    checkpoints[i].tracks[j].cells[k].setFrame(stream.readShort());
                                    checkpoints[i].tracks[j].cells[k].setAnimation(stream.readByte());
                                    checkpoints[i].tracks[j].cells[k].setX(stream.readShort());
                                    checkpoints[i].tracks[j].cells[k].setY(stream.readShort());
                                    checkpoints[i].tracks[j].cells[k].setLives(stream.readShort());
                                    byte flagByte = stream.readByte();
                                    checkpoints[i].tracks[j].cells[k].setFlipped(flagLookup[flagByte & 1]);
                                    checkpoints[i].tracks[j].cells[k].setEventId(stream.readShort());
                                    checkpoints[i].tracks[j].cells[k].setEventX(stream.readByte());
                                    checkpoints[i].tracks[j].cells[k].setEventY(stream.readByte());
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    private static void initSlots() {
        for (int i = 0; 10 > i; i++) {
            slotXs[i] = i * 20;
            slotYs[i] = random.nextInt() % 100 * 240 / 100;
            int slotRandom = randomRange(0, 1);
            slotRandoms[i] = slotRandom;
        }
    }

    public static void forceGameOver() {
        sceneState = 7;
    }

    private void restartLevel() {
        hero.setupFrom(GameConfig.offsets[levelIndex]);
        cameraX = GameConfig.offsets[levelIndex];
        updateCamera();
    }

    public final void unlockAll() {
        PlayerActor.pendingBonus += 10000;
    }
}
