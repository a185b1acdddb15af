package veldator.template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import z.veldator.j2me.util.ResourceLoader;

/**
 * The core game canvas — the central hub of the J2ME game.
 * Coordinates all game states, rendering, input handling, and game logic.
 */
public final class GameCanvas extends Canvas {
    static final int GAME_WIDTH = 320;
    static final int GAME_HEIGHT = 240;

    public static final byte SPLASH = 0;
    public static final byte MENU = 1;
    public static final byte GAME = 2;
    private static final byte PAUSED = 3;

    private static final byte C_GAME = 0;
    private static final byte C_PAUSED = 1;

    private static final int STAGE_LOAD = 0;
    private static final int STAGE_SPLASH = 1;
    private static final int STAGE_TITLE = 2;

    private static final int MAX_HISTORY_SIZE = 100;

    public static int letterboxOffset;
    public static Image downArrow;

    public static boolean musicEnabled = false;
    public MessageBox dialog = null;

    public static byte state = SPLASH;
    public static byte subState = 0;
    public static byte subMode = C_GAME;
    public static byte savedMode;

    static Image zedImage;
    public static int zedHeight;

    public static long stateTime;
    /** Stage 0: load logo, 1: display logo, 2: finish loading */
    public static int stage = STAGE_LOAD;
    public static int reservedValue = 126;

    public static String[] textTable;

    public static z.veldator.j2me.util.KeyInputBuffer keyHandler = new z.veldator.j2me.util.KeyInputBuffer("A^B^C^D^E^F^G^H^I^J^K^L^M^N^O^P^Q^R^S^T^U^V^W^X^Y^Z");

    public static veldator.j2me.graphics.BitmapFontRenderer font;
    public static Image menuBackground;
    public static Image splashImage;
    public static Image heroPortrait;
    public static Image transformedPortrait;
    public static int progress = 0;
    public static int progressMax = 0;
    public static boolean loading = false;

    public static int softKeys = 0;

    public static final short[][] menuItems =
    {
        {1, 2, 15, 5, 16, 17},
        {19, 18},
        {4, 3},
        Mid.indices,
        {21, 22},
        {142, 24},
        {7, 8, 9},
        new short[0],
        new short[0],
        new short[0],
        {149, 151, 150, 153},
        {12, 13, 14},
        new short[0],
        new short[0],
        new short[0]
    };

    public static short[] levelIds =
    {
        37, 38, 51, 52, 103, 104, 105
    };

    public static short[] dialogIds =
    {
        55, 56, 57, 58, 59, 61
    };

    public static short[] defaultIds =
    {
        1, 2, 5, 16, 17
    };

    public static short[] currentIds;

    /** Navigation history: 10 bytes per entry (subState, softKeys, selected index, scroll offset) */
    public byte[] history = new byte[MAX_HISTORY_SIZE];
    public int historyIndex = -1;
    public int[] layout = new int[4];

    public int difficulty = 1;
    public int unlockedLevel = 1;
    public int currentLevel = -1;
    public int savedRecord = -1;

    public static GameScene2 gameLevel;
    public static veldator.j2me.graphics.SpriteSheet spriteSheet;
    private Image menuBar;
    private veldator.j2me.graphics.SpriteSheet iconSprites;
    private Image logoTop;
    private Image logoBottom;
    private Image[] levelImages;

    public static GameCanvas instance;

    public static int bgMusicId, cgMusicId;
    public static int sfxPlay, sfxCancel, sfxBack, sfxMove, sfxHit;

    public boolean menuLoaded = false;
    private MenuList listView;
    public static boolean suppressMusic = false;
    public boolean subLoaded = false;
    public int[] scores;
    public static boolean paused = false;
    public boolean repaintPending = false;

    public static long pausedTime = 0L;
    /** True once the splash frame has been drawn */
    boolean drawReady = false;

    public static long elapsedTime = 0L;
    private static int idleCounter;

    public static int levelIndex = 0;
    public boolean resumeFlag = false;

    /** Index into the cheat code */
    public int keyIndex = 0;
    public boolean cheatDone = false;
    public char[] cheatCode = {'0', '8', '5', '2'};

    public static boolean running = false;
    public static boolean updatedThisFrame = false;
    public static long totalTime = 0L;
    public static int accumulator;
    static long fps;
    public static boolean timedOut = false;
    int idleFrames = 0;
    public static boolean unusedFlag = false;
    public static boolean exitPending = false;
    public static long lastTime;
    public static int pendingLevel;
    public static boolean downloading = false;

    private static void loadMusicIds() {
        bgMusicId = z.veldator.j2me.util.MusicPlayer.getInstance().addClip("bg.mid");
        cgMusicId = z.veldator.j2me.util.MusicPlayer.getInstance().addClip("cg.mid");
        sfxPlay = -1;
        sfxCancel = -1;
        sfxBack = -1;
        sfxMove = -1;
        sfxHit = -1;
    }

    public GameCanvas() {
        instance = this;
        setFullScreen(true);
        // Optional decorative asset
        try {
            downArrow = ResourceLoader.getInstance().loadImage("down.png");
        } catch (RuntimeException e) {
        }
        // Centre the 320x240 game area vertically
        letterboxOffset = (getHeight() - GAME_HEIGHT) / 2;
        if (letterboxOffset < 0) {
            letterboxOffset = 0;
        }
        stage = STAGE_LOAD;
        subMode = C_GAME;
        state = SPLASH;
        subState = 11;
        currentLevel = -1;
        savedRecord = -1;
        PlayerActor.resetProgress();
    }

    private void setFullScreen(boolean isFullScreen) {
        super.setFullScreenMode(isFullScreen);
    }

    public final void refresh() {
        if (loading) {
            repaint();
            serviceRepaints();
            progress++;
        }
    }

    private void loadZed() {
        loading = true;
        progressMax = 2;
        progress = 0;
        refresh();
        zedImage = ResourceLoader.getInstance().loadImage("zed.png");
        zedHeight = zedImage.getHeight();
        refresh();
        loading = false;
    }

    private static void freeZed() {
        zedImage = null;
        System.gc();
    }

    private void loadCommonAssets() {
        loading = true;
        progressMax = 2;
        progress = 0;
        String[] fontFiles = { "fontm.ajo" };
        ResourceLoader.getInstance();
        font = new veldator.j2me.graphics.BitmapFontRenderer(ResourceLoader.getInstance().readResource("fontm.ajo"), 0);
        ResourceLoader.getInstance();
        progress = progressMax;
        spriteSheet = new veldator.j2me.graphics.SpriteSheet(ResourceLoader.getInstance().readResource("ingamemenu.zif"), 0, -1, true);
        loadMusicIds();
        z.veldator.j2me.util.MusicPlayer.getInstance().setVolume(50);
        loading = false;
    }

    private void loadMenu() {
        if (menuLoaded) {
            return;
        }
        loading = true;
        progressMax = 5;
        progress = 0;
        refresh();
        String[] menuFiles = { "m_bg.png", "menu.mid" };
        ResourceLoader.getInstance();
        refresh();
        menuBackground = ResourceLoader.getInstance().loadImage("m_bg.png");
        ResourceLoader.getInstance();
        refresh();
        splashImage = ResourceLoader.getInstance().loadImage("splash.png");
        refresh();
        listView = new MenuList();
        progress = progressMax;
        menuBar = ResourceLoader.getInstance().loadImage("menubar.png");
        logoTop = ResourceLoader.getInstance().loadImage("mm_logo_1.png");
        logoBottom = ResourceLoader.getInstance().loadImage("mm_logo_2.png");
        refresh();
        levelImages = new Image[levelIds.length];
        for (int i = 0; i < levelIds.length; i++) {
            levelImages[i] = ResourceLoader.getInstance().loadImage("level" + Integer.toString(i + 1) + ".png");
        }
        progress = progressMax - 1;
        refresh();
        menuLoaded = true;
        loading = false;
        if (!suppressMusic) {
            playMusic(bgMusicId, true);
        }
    }

    private void unloadMenu() {
        levelImages = null;
        menuBar = null;
        logoTop = null;
        logoBottom = null;
        menuBackground = null;
        splashImage = null;
        System.gc();
        menuLoaded = false;
    }

    private void loadSub() {
        if (subLoaded) {
            return;
        }
        loading = true;
        progressMax = 2;
        progress = 0;
        refresh();
        progress = progressMax;
        refresh();
        subLoaded = true;
        loading = false;
    }

    private void closeGame() {
        gameLevel.release();
        gameLevel = null;
        System.gc();
        Thread.yield();
        subLoaded = false;
    }

    private static void loadLanguage(int lang) {
        Mid.languageIndex = lang;
        Mid.saveState();
        textTable = loadStringTable("lang" + Mid.langCodes[Mid.languageIndex] + ".dat");
    }

    private static String[] loadStringTable(String filename)
    {
        Vector strings;
        String[] strArray = null;
        try {
            byte[] itemsStr = ResourceLoader.getInstance().readResource(filename);
            strings = new Vector();
            int chr;
            ByteArrayInputStream bytis = new ByteArrayInputStream(itemsStr);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((chr = bytis.read()) != -1)
            {
                baos.write(chr);
                if (chr == 10)
                {
                    strings.addElement(new String(baos.toByteArray(), "UTF-8"));
                    baos.reset();
                }
            }
            if (baos.size() > 0)
            {
                strings.addElement(new String(baos.toByteArray(), "UTF-8"));
            }
            strArray = new String[strings.size()];
            for (int i = 0; i < strings.size(); i++)
            {
                strArray[i] = (String) strings.elementAt(i);
                if (strArray[i].endsWith("\r\n"))
                {
                    strArray[i] = strArray[i].substring(0, strArray[i].length() - 2);
                }
                strArray[i] = replaceAll(strArray[i], "^", "\n");
            }
        }
        catch (Exception ioe)
        {
            return null;
        }

        strArray[145] = strArray[199];

        return strArray;
    }

    private void loadSaveGame()
    {
        DataInputStream dis = null;
        dis = Mid.openRecord("sg");
        try {
            setMusicEnabled(dis.readBoolean());

            unlockedLevel = Math.max(unlockedLevel, dis.readByte()); // keeps levels the cheat opened
            difficulty = dis.readByte();
            currentLevel = dis.readByte();
            savedRecord = dis.readInt();
        }
        catch (Exception e)
        {
            setMusicEnabled(false);
            currentLevel = -1;
            savedRecord = 0;
            saveGame();
        }
    }

    private static void loadPlayerInfo() {
        DataInputStream dis = Mid.openRecord("splayer");
        try {
            PlayerActor.pendingBonus = dis.readInt();
            PlayerActor.cashTotal = dis.readInt();
            PlayerActor.gemTotal = dis.readInt();
            PlayerActor.keyTotal = dis.readInt();
            PlayerActor.extraTotal = dis.readInt();
            PlayerActor.levelIndex = dis.readByte();
            PlayerActor.gemLevelIndex = dis.readByte();
            PlayerActor.comboLength = PlayerActor.gemLevelIndex + 3;
            PlayerActor.keyLevelIndex = dis.readByte();
            PlayerActor.keyLevelMaxed = dis.readByte() == 1;
            PlayerActor.maxTurns = dis.readByte();
        } catch (Exception e) { System.out.println("Note: Didn't find player info record. Default player attributes is used."); }
        gameLevel.hero.resetLevelStats();
        PlayerActor.energy = GameConfig.spawnPoints[PlayerActor.keyLevelIndex][0];
    }

    private void saveGame() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(musicEnabled);
            dos.writeByte(unlockedLevel);
            dos.writeByte(difficulty);
            dos.writeByte(currentLevel);
            dos.writeInt(savedRecord);
            Mid.writeRecord("sg", baos);
            dos.close();
            baos.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void createPlayerRecord() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(0);
            dos.writeInt(0);
            dos.writeInt(0);
            dos.writeInt(0);
            dos.writeInt(0);
            dos.writeByte(0);
            dos.writeByte(0);
            dos.writeByte(0);
            dos.writeByte(0);
            dos.writeByte(PlayerActor.maxTurns);
            Mid.writeRecord("splayer", baos);
            dos.close();
            baos.close();
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    public static void savePlayerInfo() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(PlayerActor.pendingBonus);
            dos.writeInt(PlayerActor.cashTotal);
            dos.writeInt(PlayerActor.gemTotal);
            dos.writeInt(PlayerActor.keyTotal);
            dos.writeInt(PlayerActor.extraTotal);
            dos.writeByte(PlayerActor.levelIndex);
            dos.writeByte(PlayerActor.gemLevelIndex);
            dos.writeByte(PlayerActor.keyLevelIndex);
            dos.writeByte(PlayerActor.keyLevelMaxed ? 1 : 0);
            dos.writeByte(PlayerActor.maxTurns);
            Mid.writeRecord("splayer", baos);
            dos.close();
            baos.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Loads the high score table and inserts the given score where it fits */
    private void loadRecords(int currentScore)
    {
        scores = new int[5];
        try
        {
            DataInputStream dis = Mid.openRecord("sr");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            if (dis != null)
            {
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = dis.readInt();
                    if (currentScore > scores[i]) {
                        int temp = scores[i];
                        scores[i] = currentScore;
                        currentScore = temp;
                    }
                    dos.writeInt(scores[i]);
                }
                Mid.writeRecord("sr", baos);
            }
            dos.close();
            baos.close();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public final void showNotify() {
        paused = false;
        repaintPending = true;
        if (gameLevel != null) {
            gameLevel.time = pausedTime;
        }
        if (Mid.soundOn && !loading && state == MENU) {
            playMusic(bgMusicId, true);
        }
    }

    public final void hideNotify()
    {
        try
        {
            if (gameLevel != null && gameLevel.hero != null)
            {
                gameLevel.hero.confirmRelease();
            }
            if (gameLevel != null) {
                pausedTime = gameLevel.time;
            }
            if (listView != null)
            {
                listView.pendingScroll = -1;
            }
            if (dialog != null)
            {
                dialog.scrollDir = -1;
            }
            paused = true;

            if (Mid.soundOn) {
                z.veldator.j2me.util.MusicPlayer.getInstance().stop();
            }

            pauseGame();

            keyHandler.clear();
        }
        catch (RuntimeException re)
        {
        }
    }

    public final void paint(Graphics g) {
        if (letterboxOffset > 0) {
            // Black bars outside the play area
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), letterboxOffset);
            g.fillRect(0, getHeight() - letterboxOffset, getWidth(), letterboxOffset);
            g.translate(0, letterboxOffset);
        }
        drawState(g);
        if (letterboxOffset > 0) {
            g.translate(0, -letterboxOffset);
        }
        // Optional decorative arrows
        if (letterboxOffset > 0) {
            g.setClip(0, 0, getWidth(), getHeight());
            if (downArrow != null) {
                int arrowY = letterboxOffset - (downArrow.getHeight() - 9);
                g.drawImage(downArrow, 0, arrowY, 0);
                g.drawRegion(downArrow, 0, 0, downArrow.getWidth(), downArrow.getHeight(),
                        Sprite.TRANS_MIRROR_ROT180, 0, getHeight() - letterboxOffset - 7,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawState(Graphics g)
    {
        if (state == SPLASH) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
        }

        if (!running) {
            g.setColor(0x000000);
            g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
            return;
        }
        if (loading) {
            drawProgress(g);
            return;
        }
        if (dialog != null && (!paused && !repaintPending || dialog.layout != 4)) {
            dialog.paint(g);
            return;
        }
        repaintPending = false;
        switch (state) {
            case SPLASH:
                drawSplash(g);
                return;
            case MENU:
                if (subState == 11) {
                    drawTitleScreen(g);
                    return;
                }
                drawMenu(g);
                return;
            case GAME:
                drawGame(g);
                break;
            default:
                break;
        }
    }

    private static void drawTitleScreen(Graphics g) {
        g.drawImage(splashImage, 0, 0, 0);
        if (elapsedTime % 1000L > 500L) {
            font.drawText(g, textTable[101], 0, 230, 310, 240, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private void drawSplash(Graphics g) {
        drawReady = false;
        g.setColor(0x000000);
        g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
        switch (stage) {
            case STAGE_LOAD:
                g.setColor(0x111111);
                g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                break;
            case STAGE_SPLASH:
                g.drawImage(zedImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case STAGE_TITLE:
                g.setColor(0x111111);
                g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                break;
            default:
                break;
        }
        drawReady = true;
    }

    private void drawMenu(Graphics g) {
        drawBackground(g);
        if (0 == subState || -100 == subState) {
            g.setClip(0, 0, 320, 240);
            g.drawImage(logoBottom, (320 - logoBottom.getWidth()) / 2, 70, 0);
            g.drawImage(logoTop, (320 - logoTop.getWidth()) / 2, 20, 0);
        }
        if (-100 == subState) {
            // Level select: band, level preview and frame corners
            GameScene2.drawPanel(g, 100, 286);
            spriteSheet.drawFrame(g, 5, 0L, 0, 90, 0, true);
            GameScene2.drawTiledSprite(g, spriteSheet, spriteSheet.getWidth(spriteSheet.getCellValue(5, 0L, true)), 94,
                    320 - spriteSheet.getWidth(spriteSheet.getCellValue(5, 0L, true)) - spriteSheet.getWidth(spriteSheet.getCellValue(6, 0L, true)), 0L);
            spriteSheet.drawFrame(g, 6, 0L, 320 - spriteSheet.getWidth(spriteSheet.getCellValue(6, 0L, true)), 90, 0, true);
            int imageX = (320 - levelImages[listView.cursor].getWidth()) / 2;
            int imageW = levelImages[listView.cursor].getWidth();
            int imageH = levelImages[listView.cursor].getHeight();
            g.setClip(0, 0, 320, 240);
            g.drawImage(levelImages[listView.cursor], imageX, 110, 0);
            if (listView.cursor >= unlockedLevel) {
                spriteSheet.drawFrame(g, 31, 0L, imageX + imageW / 2 - spriteSheet.getWidth(44) / 2,
                        110 + imageH / 2 - spriteSheet.getHeight(44) / 2, 0, true);
            }
            spriteSheet.drawFrame(g, 26, 0L, imageX, 110, 0, true);
            spriteSheet.drawFrame(g, 27, 0L, imageX + imageW, 110, 0, true);
            spriteSheet.drawFrame(g, 28, 0L, imageX + imageW, 110 + imageH, 0, true);
            spriteSheet.drawFrame(g, 29, 0L, imageX, 110 + imageH, 0, true);
        }
        g.setClip(0, 0, 320, 240);
        // Draw title
        if (subState == 3) {
            font.drawText(g, Mid.langKeys[Mid.languageIndex], 0, 0, 320, 20, Graphics.HCENTER | Graphics.VCENTER);
        } else if (-100 != subState && 0 != subState && -101 != subState) {
            font.drawText(g, textTable[subState], 0, 0, 320, 20, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawList(g, listView);
        drawSoftKeys(g, (-100 == subState && listView.cursor >= unlockedLevel) ? 4 : softKeys);
    }

    // Tile the menu background
    public static void drawBackground(Graphics g) {
        if (menuBackground != null) {
            for (int y = 0; y < 240; y += menuBackground.getHeight()) {
                for (int x = 0; x < 320; x += menuBackground.getWidth()) {
                    g.drawImage(menuBackground, x, y, 0);
                }
            }
        }
    }

    public static void drawSoftKeys(Graphics g, int keys)
    {
        if ((subMode == C_PAUSED && subState != -101) || (instance.dialog != null && instance.dialog.mode == 7)) {
            g.setColor(0x000000);
            g.fillRect(0, 220, 320, 20);
            if (instance.dialog != null && instance.dialog.mode == 7) {
                if (instance.dialog.frameCount < 50)
                    return;
            }
        }
        font.selectPage(0);
        // Left
        if ((keys & 0xa) == 10)
        {
            font.drawText(g, textTable[169], 2, 230, Graphics.LEFT | Graphics.VCENTER);
        }
        else if ((keys & 1) == 1)
        {
            font.drawText(g, textTable[117], 2, 230, Graphics.LEFT | Graphics.VCENTER);
        }
        else if ((keys & 0x20) == 0x20)
        {
            font.drawText(g, textTable[28], 2, 230, Graphics.LEFT | Graphics.VCENTER);
        }
        else if ((keys & 0x40) == 0x40)
        {
            font.drawText(g, textTable[21], 2, 230, Graphics.LEFT | Graphics.VCENTER);
        }
        // Right
        if ((keys & 4) == 4)
        {
            font.drawText(g, textTable[32], 318, 230, Graphics.RIGHT | Graphics.VCENTER);
        }
        else if ((keys & 1) == 1 && (keys & 0x20) == 0x20)
        {
            font.drawText(g, textTable[28], 318, 230, Graphics.RIGHT | Graphics.VCENTER);
        }
        else if ((keys & 2) == 2)
        {
            font.drawText(g, textTable[31], 318, 230, Graphics.RIGHT | Graphics.VCENTER);
        }
        else if ((keys & 0x08) == 0x08)
        {
            font.drawText(g, textTable[33], 318, 230, Graphics.RIGHT | Graphics.VCENTER);
        }
        else if ((keys & 0x0010) == 0x0010)
        {
            font.drawText(g, textTable[30], 318, 230, Graphics.RIGHT | Graphics.VCENTER);
        }
        else if ((keys & 0x10) == 0x0010)
        {
            font.drawText(g, textTable[30], 318, 230, Graphics.RIGHT | Graphics.VCENTER);
        }
        else if ((keys & 0x80) == 0x0080)
        {
            font.drawText(g, textTable[17], 318, 230, Graphics.RIGHT | Graphics.VCENTER);
        }
        else if ((keys & 0x100) == 0x0100)
        {
            font.drawText(g, textTable[202], 318, 230, Graphics.RIGHT | Graphics.VCENTER);
        }
    }

    private static void drawProgress(Graphics g) {
        if (GameScene2.loadingLevel)
        {
            // Level loading screen with a striped progress bar
            g.setColor(0x360006);
            g.fillRect(0, 0, 320, 240);
            g.setColor(0x7C0008);
            g.fillRect(0, 120, progress * 320 / progressMax, 2);
            g.setColor(0xE50017);
            g.fillRect(0, 122, progress * 320 / progressMax, 2);
            g.setColor(0xB60012);
            g.fillRect(0, 124, progress * 320 / progressMax, 2);
            g.setColor(0x810009);
            g.fillRect(0, 126, progress * 320 / progressMax, 2);
            g.setColor(0x6B0006);
            g.fillRect(0, 128, progress * 320 / progressMax, 2);
            g.setColor(0x470002);
            g.fillRect(0, 130, progress * 320 / progressMax, 3);
            spriteSheet.drawFrame(g, 5, fps, 0, 128, 0, true);
            spriteSheet.drawFrame(g, 6, fps, 320 - spriteSheet.getWidth(5), 128, 0, true);
            spriteSheet.drawFrame(g, 5, fps, 0, 110, 0, true);
            spriteSheet.drawFrame(g, 6, fps, 320 - spriteSheet.getWidth(5), 110, 0, true);
            int tileCount = (320 - spriteSheet.getWidth(5) * 2) / spriteSheet.getWidth(9);
            for (int i = 0; i <= tileCount; ++i) {
                spriteSheet.drawFrame(g, 9, fps, spriteSheet.getWidth(7) + spriteSheet.getWidth(9) * i, 104 + spriteSheet.getHeight(9), 0, true);
                spriteSheet.drawFrame(g, 9, fps, spriteSheet.getWidth(7) + spriteSheet.getWidth(9) * i, 122 + spriteSheet.getHeight(9), 0, true);
            }
            font.drawText(g, textTable[123], 160, 125, Graphics.HCENTER | Graphics.VCENTER);
            // Level name caption
            font.drawText(g, textTable[levelIds[levelIndex]], 160, 80, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }

        g.setColor(0x000000);
        g.fillRect(0, 0, 320, 240);
        g.setClip(4, 234, 312, 4);
        g.setColor(0xFF9900);
        g.fillRect(4, 234, 312, 4);
        g.setColor(0x000000);
        g.fillRect(5, 235, 320, 2);
        g.setColor(0xFF9900);
        g.fillRect(5, 235, progress * 320 / progressMax, 2);
    }

    private void drawList(Graphics g, MenuList list) {
        int y = list.getOffset();
        for (int i = list.firstVisible; i <= list.lastVisible; i++)
        {
            g.setClip(MenuList.originX, 20 + MenuList.arrowSize + 3, MenuList.viewWidth, 180 - MenuList.arrowSize + 3);
            drawItem(g, i, y, list.enabled ? i == list.cursor : false);
            y += MenuList.itemStep(i);
        }
        list.paint(g);
    }

    // Draw item at index i
    private void drawItem(Graphics g, int i, int y, boolean isMain) {
        switch (listView.type) {
            case 0:
                drawItemText(g, i, y, isMain);
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                drawScore(g, i, y);
                break;
            default:
                break;
        }
    }

    private void drawItemText(Graphics g, int i, int y, boolean isMain) {
        if (isMain) {
            // Selection highlight
            if (subState == 10) {
                char[] s_texframe = textTable[currentIds[i]].toCharArray();
                int offtex = 0;
                try {
                    g.setClip(0, 0, 320, 240);
                    GameScene2.hudFont.drawFrame(g, 16, 0L, 160 - GameScene2.hudFont.getWidth(19) / 2, y - 6, 0, true);
                    GameScene2.hudFont.drawFrame(g, 2, System.currentTimeMillis(), 160 - GameScene2.hudFont.getWidth(GameScene2.hudFont.getCellValue(2, 0L, true)) - 45, y - 12, 0, true);
                    GameScene2.hudFont.drawFrame(g, 1, System.currentTimeMillis(), 205, y - 12, 0, true);
                }
                catch (RuntimeException re) {
                    re.printStackTrace();
                }
            } else if (-101 == subState) {
                int w = font.measureText(textTable[currentIds[i]].toCharArray());
                GameScene2.hudFont.drawFrame(g, 16, 0L, 160 - GameScene2.hudFont.getWidth(19) / 2, y - 6, 0, true);
                GameScene2.hudFont.drawFrame(g, 2, System.currentTimeMillis(), 160 - GameScene2.hudFont.getWidth(GameScene2.hudFont.getCellValue(2, 0L, true)) - w / 2, y - 12, 0, true);
                GameScene2.hudFont.drawFrame(g, 1, System.currentTimeMillis(), 160 + w / 2, y - 12, 0, true);
            }
            else {
                g.setClip(0, 0, 320, 240);
                if (null == menuBar) {
                    char[] s_texftor = textTable[currentIds[i]].toCharArray();
                    int offtex = 0;
                    GameScene2.hudFont.drawFrame(g, 16, 0L, 160 - GameScene2.hudFont.getWidth(19) / 2, y - 6, 0, true);
                    GameScene2.hudFont.drawFrame(g, 2, System.currentTimeMillis(), 160 - GameScene2.hudFont.getWidth(GameScene2.hudFont.getCellValue(2, 0L, true)) - 45, y - 12, 0, true);
                    GameScene2.hudFont.drawFrame(g, 1, System.currentTimeMillis(), 205, y - 12, 0, true);
                } else {
                    g.drawImage(menuBar, (320 - menuBar.getWidth()) / 2, y - 6, 0);
                }
            }
        }

        font.selectPage(1);
        if (subState == 3) {
            font.drawText(g, Mid.langNames[currentIds[i]], 160, y, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        drawItemIcon(g, i, y, isMain);
    }

    private void drawItemIcon(Graphics g, int i, int y, boolean isMain) {
        int icon = -1;
        switch (currentIds[i]) {
            case 1:
                icon = isMain ? 0 : 1;
                break;
            case 4:
                icon = isMain ? 4 : 5;
                break;
            case 5:
                icon = isMain ? 8 : 9;
                break;
            case 6:
                icon = isMain ? 6 : 7;
                break;
            case 16:
                icon = isMain ? 10 : 11;
                break;
            case 17:
                icon = isMain ? 12 : 13;
                break;
            case 28:
                icon = isMain ? 12 : 13;
                break;
            default:
                break;
        }
        if (-1 != icon && iconSprites != null) {
            iconSprites.drawFrame(g, icon, 0L, (320 - iconSprites.getWidth(iconSprites.getCellValue(icon, 0L, true))) / 2, y, 0, true);
            return;
        }
        String info = textTable[currentIds[i]];
        int x = (320 - font.measureText(info.toCharArray())) / 2;
        info.toCharArray();
        font.drawText(g, info, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawScore(Graphics g, int i, int y)
    {
        String strScore = (i + 1) + ".   " + scores[i];
        font.drawText(g, strScore, 32, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x11111111);
        g.drawLine(32, y + MenuList.itemSizes[i] + 2, 288, y + MenuList.itemSizes[i] + 2);
    }

    private void drawGame(Graphics g) {
        switch (subMode) {
            case C_GAME:
                if (gameLevel != null) {
                    gameLevel.draw(g);
                    return;
                }
                break;
            case C_PAUSED:
                gameLevel.renderWorld(g);
                g.setClip(0, 0, 320, 240);
                drawPauseFrame(g);
                font.drawText(g, textTable[subState == 4 ? 150 : 10], 160, (240 - layout[3]) / 2 + 15, Graphics.HCENTER);
                drawList(g, listView);
                drawSoftKeys(g, softKeys);
                break;
            default:
                break;
        }
    }

    private static void setMusicEnabled(boolean e) {
        musicEnabled = e;
    }

    private static void drawDialogFrame(Graphics g, int width, int height) {
        int w = width, h = height;
        g.setClip(0, 0, 320, 240);
        g.setColor(0x1E0000);
        g.fillRect((320 - w) / 2, (240 - h) / 2, w, h);
        // Corners
        spriteSheet.drawFrame(g, 15, fps, (320 - w) / 2, (240 - h) / 2, 0, true);
        spriteSheet.drawFrame(g, 23, fps, 320 - (320 - w) / 2, (240 - h) / 2, 0, true);
        spriteSheet.drawFrame(g, 25, fps, (320 - w) / 2, 240 - (240 - h) / 2, 0, true);
        spriteSheet.drawFrame(g, 24, fps, 320 - (320 - w) / 2, 240 - (240 - h) / 2, 0, true);
        // Top strip
        g.setColor(0xA9A0A9);
        g.fillRect((320 - w) / 2, (240 - h) / 2, w, 1);
        g.setColor(0x4B4448);
        g.fillRect((320 - w) / 2, (240 - h) / 2 + 1, w, 1);
        g.setColor(0x61595D);
        g.fillRect((320 - w) / 2, (240 - h) / 2 + 2, w, 1);

        // Left side
        g.setColor(0xA9A0A9);
        g.fillRect((320 - w) / 2, (240 - h) / 2, 1, h);
        g.setColor(0x4B4448);
        g.fillRect((320 - w) / 2 + 1, (240 - h) / 2, 1, h);
        g.setColor(0x61595D);
        g.fillRect((320 - w) / 2 + 2, (240 - h) / 2, 1, h);

        // Right side
        g.setColor(0xA9A0A9);
        g.fillRect(320 - (320 - w) / 2, (240 - h) / 2, 1, h);
        g.setColor(0x4B4448);
        g.fillRect(320 - (320 - w) / 2 - 1, (240 - h) / 2 + 1, 1, h);
        g.setColor(0x61595D);
        g.fillRect(320 - (320 - w) / 2 - 2, (240 - h) / 2 + 2, 1, h);

        // Bottom strip
        g.setColor(0xA9A0A9);
        g.fillRect((320 - w) / 2, 240 - (240 - h) / 2, w, 1);
        g.setColor(0x4B4448);
        g.fillRect((320 - w) / 2, 240 - (240 - h) / 2 - 1, w, 1);
        g.setColor(0x61595D);
        g.fillRect((320 - w) / 2, 240 - (240 - h) / 2 - 2, w, 1);
    }

    private void drawPauseFrame(Graphics g)
    {
        drawDialogFrame(g, layout[2], layout[3]);
    }

    /** Fills the given area with a one-pixel checkerboard pattern */
    public static void drawCheckerboard(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.setColor(0xFF9B9B9B);
        int py = y;
        for (int row = 0; row < height; row++) {
            int px = x;
            for (int col = 0; col < width; col++) {
                switch (row % 2) {
                    case 0:
                        if (col % 2 == 0) {
                            g.fillRect(px, py, 1, 1);
                        }
                        break;
                    default:
                        if (col % 2 == 1) {
                            g.fillRect(px, py, 1, 1);
                        }
                        break;
                }
                px++;
            }
            py++;
        }
        g.setColor(0x000000);
        g.setClip(0, 0, 320, 240);
    }

    /** Advance the global elapsed time (100 ms per update) */
    private void update() {
        elapsedTime += 100L;
        processKeys();
        switch (state) {
            case SPLASH:
                updateStage();
                return;
            case MENU:
                if (subState == 11) {
                    tickIdle();
                    return;
                }
                updateMenu();
                return;
            case GAME:
                switch (subMode) {
                    case C_GAME:
                        int result = gameLevel.update(this);
                        if (result == 5) { // level won
                            closeGame();
                            suppressMusic = true;
                            loadMenu();
                            suppressMusic = false;
                            if (currentLevel + 1 < levelIds.length) {
                                if (unlockedLevel < currentLevel + 2) {
                                    unlockedLevel++;
                                }
                                levelIndex = currentLevel + 1;
                                saveGame();
                                startLevel(currentLevel + 1);
                                if (unlockedLevel == 1) {
                                    unlockedLevel = 2;
                                }
                                return;
                            }
                            System.out.println("*_*");
                        } else {
                            if (result != 7) { // 7: quit
                                return;
                            }
                            closeGame();
                            loadMenu();
                        }
                        setState(MENU);
                        changeScreen((byte) -100, 5, 0);
                        return;
                    default:
                        return;
                }
            case PAUSED:
                return;
            default:
                break;
        }
    }

    private void tickIdle() {
        if (idleCounter++ > 100) {
            changeScreen((byte) 0, 1, 0);
        }
    }

    private static void advanceStage(int delta) {
        stateTime = elapsedTime;
        stage += delta;
    }

    private void updateStage() {
        switch (stage) {
            case STAGE_LOAD:
                loadZed();
                advanceStage(1);
                return;
            case STAGE_SPLASH:
                if (drawReady && elapsedTime - stateTime > 3000L) {
                    advanceStage(1);
                    return;
                }
                break;
            case STAGE_TITLE:
                freeZed();
                loadCommonAssets();
                loadMenu();
                GameScene2.loadSprites();
                if (Mid.languageIndex != -1) {
                    loadLanguage(Mid.languageIndex);
                    changeScreen((byte) 4, 1, 0);
                } else { // no language chosen yet: show language selection
                    Mid.languageIndex = 0;
                    loadLanguage(Mid.languageIndex);
                    changeScreen((byte) 3, 1, 0);
                }
                state = MENU;
                break;
            default:
                break;
        }
    }

    private void updateMenu() {
        listView.update(elapsedTime);
    }

    private static void setState(byte newState) {
        state = newState;
    }

    private void setSubMode(byte newSubMode, long time) {
        subMode = newSubMode;
    }

    private void changeScreen(byte newSubState, int keys, int listType)
    {
        if (newSubState == 10) {
            newSubState = 10;
        }
        keyHandler.clear();

        // clear the back stack when returning to the main menu
        if (newSubState == 0)
            historyIndex = -1;
        // the title screen counts its idle time afresh
        if (newSubState == 11)
            idleCounter = 0;

        if (newSubState != 13 && newSubState != 14 && newSubState != 15 &&
                newSubState != subState && (keys & 4) == 4 && subState != 10) {
            pushHistory();
        } else if (4 == newSubState && subState != 3) {
            pushHistory();
        }
        subState = newSubState;
        softKeys = keys;
        int count;
        int h;
        if (listType == 3) {
            count = 5;
            h = font.cellHeight;
        } else {
            loadMenuItems();
            count = currentIds.length;
            h = font.cellHeight;
        }
        int[] itemHeights = new int[count];
        for (int i = 0; i < count; i++) {
            if (i == 5 && count == 7 && listType == 1) {
                itemHeights[i] = h / 4;
            }
            else {
                itemHeights[i] = h;
            }
        }
        listView.setItems(listType, layout, itemHeights, 8, true, 0);
    }

    private void popHistory(int listType, boolean last)
    {
        if (!last) {
            int i = historyIndex * 10;
            if (history[i] == 10)
            {
                history[i] = 10;
            }
            subState = history[i++];
            softKeys = history[i++];
            listView.cursor = readInt(history, i);
            listView.offset = readInt(history, i + 4);
            --historyIndex;
            loadMenuItems();
            listView.setItemsFilled(listType, layout, currentIds.length,
                font.cellHeight, 8, true, 0, listView.cursor, listView.offset);
            return;
        }
        changeScreen((byte) 0, 1, 0);
    }

    private void loadMenuItems()
    {
        short[] ids;
        switch (subState)
        {
            case -101:
                ids = dialogIds;
                break;
            case -100:
                ids = levelIds;
                break;
            case 0:
                if (Mid.sFlagOne && Mid.gmgLocation == 1) {
                    ids = menuItems[subState];
                    break;
                }
                ids = defaultIds;
                break;
            case 3:
                ids = Mid.indices;
                break;
            case 12:
                ids = menuItems[subState];
                break;
            default:
                ids = menuItems[subState];
                break;
        }
        currentIds = ids;
        switch (subState) {
            case -101:
                layout[0] = 0;
                layout[1] = 0;
                layout[2] = 320;
                layout[3] = 240;
                break;
            case -100:
                layout[0] = 0;
                layout[1] = 176;
                layout[2] = 320;
                layout[3] = 40;
                break;
            case 0:
                layout[0] = 0;
                layout[1] = 90;
                layout[3] = 120;
                layout[2] = 320;
                break;
            case 10:
                layout[0] = 85;
                layout[1] = 50;
                layout[2] = 150;
                layout[3] = 140;
                break;
            default:
                layout[0] = 0;
                layout[1] = 20;
                layout[2] = 320;
                layout[3] = 200;
                break;
        }
    }

    private void pushHistory()
    {
        if (historyIndex >= 9) {
            return;
        }
        historyIndex++;
        int i = historyIndex * 10;
        history[i] = subState;
        i++;
        history[i] = (byte) softKeys;
        i++;
        // save selected index
        writeInt(history, i, listView.cursor);
        // save scroll position
        writeInt(history, i + 4, listView.offset);
    }

    private static void writeInt(byte[] array, int offset, int num)
    {
        array[offset + 0] = (byte) ((num & 0xFF000000) >> 24);
        array[offset + 1] = (byte) ((num & 0x00FF0000) >> 16);
        array[offset + 2] = (byte) ((num & 0x0000FF00) >> 8);
        array[offset + 3] = (byte) ((num & 0x000000FF));
    }

    private static int readInt(byte[] array, int offset)
    {
        int num = 0;
        num = ((array[offset] & 0x000000FF) << 24) |
            ((array[offset + 1] & 0x000000FF) << 16) |
            ((array[offset + 2] & 0x000000FF) << 8) |
            (array[offset + 3] & 0x000000FF);
        return num;
    }

    public static void playMusic(int num, boolean playBGM) {
        if (Mid.soundOn && num != -1) {
            z.veldator.j2me.util.MusicPlayer.getInstance().stop();
            z.veldator.j2me.util.MusicPlayer.getInstance().playClip(num);
        }
    }

    private void startNewGame() {
        levelIndex = 0;
        showIntro();
    }

    private void startLevel(int lvl) {
        z.veldator.j2me.util.MusicPlayer.getInstance().stop();
        loading = true;
        GameScene2.loadingLevel = true;
        progress = 0;
        progressMax = 10;
        currentLevel = lvl;
        unloadMenu();
        refresh();

        gameLevel = new GameScene2(levelIndex, this);
        setState(GAME);
        setSubMode(C_GAME, elapsedTime);
        loadSub();
        loadPlayerInfo();
        progress = progressMax;
        refresh();
        refresh();

        GameScene2.loadingLevel = false;
        loading = false;
    }

    private void showIntro() {
        MessageBox.show(0, 1, textTable[143].toCharArray(), textTable[142].toCharArray(), font, this, 1);
        startLevel(0);
    }

    public final void keyPressed(int keyCode)
    {
        keyHandler.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        keyHandler.keyReleased(keyCode);
    }

    public final void pointerPressed(int x, int y) {}

    public final void pointerReleased(int x, int y) {}

    public final void pointerDragged(int x, int y) {}

    /**
     * Drains the key event queue: kind 0 events go to the cheat check and the
     * key handler, kind 1 events to the key action handler.
     */
    private void processKeys()
    {
        if (keyHandler == null) {
            return;
        }
        while (keyHandler.hasPending)
        {
            char key = keyHandler.nextKey();

            switch (keyHandler.pendingKind)
            {
                case 0:
                    checkCheat(key);
                    onKeyPressed(key);
                    break;
                case 1:
                    onKeyReleased(key);
                    break;
                default:
                    continue;
            }
            // Reset to invalid event kind
            keyHandler.pendingKind = -100;
        }
    }

    private void onKeyReleased(char event)
    {
        switch (state)
        {
            case MENU:
                listView.clearPending();
                return;
            case GAME:
                forwardKeyRelease(event);
                break;
            default:
                break;
        }
    }

    private static void forwardKeyRelease(char key)
    {
        gameLevel.keyReleased(key);
    }

    private void onKeyPressed(char key) {
        switch (state) {
            case SPLASH:
                setStageTitle();
                return;
            case MENU:
                handleMenuKey(key);
                break;
            case GAME:
                if (subMode != C_PAUSED) {
                    handleGameKey(key);
                    return;
                }
                handleMenuKey(key);
                break;
            case PAUSED:
                return;
            default:
                return;
        }
    }

    private static void setStageTitle() {
        stage = STAGE_TITLE;
    }

    private void handleMenuKey(char key)
    {
        listView.onKey(key, elapsedTime);

        if (subState == 11) {
            if (key == '5' || key == '\u0002') {
                changeScreen((byte) 0, 1, 0);
            }
            return;
        }
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                if (listView.type != 1 && listView.type != 3) {
                    handleMenuCommand(currentIds[listView.cursor]);
                }
                break;
            case '\u0001':
                if (-101 == subState) {
                    subMode = C_GAME;
                    return;
                }
                if (subState == 4) {
                    if (historyIndex < 0 || history[historyIndex * 10] == 11) {
                        return;
                    }
                    popHistory(0, false);
                    return;
                }
                switch (state)
                {
                    case MENU:
                        if (historyIndex >= 0)
                        {
                            popHistory(0, resumeFlag);
                            resumeFlag = false;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case '\u0003':
            case '4':
                return;
            case '\u0004':
            case '6':
                return;
            case '\u0005':
            case '2':
                return;
            case '\u0006':
            case '8':
                return;
            default:
                break;
        }
    }

    private void handleMenuCommand(int command)
    {
        if (subState == 3) { // language selection
            loadLanguage(listView.cursor);
            if (historyIndex < 0) {
                changeScreen((byte) 4, 1, 0);
                return;
            }
            if (history[historyIndex * 10] == 11 && Mid.gmgLocation == 0) {
                promptUpgrade(0);
            }
            popHistory(0, false);
            return;
        }
        int level;
        switch (command) {
            case 1:
                loadAndContinue();
                return;
            case 2:
                changeScreen((byte) 2, 5, 0);
                return;
            case 3:
                changeScreen((byte) 3, 5, 0);
                return;
            case 4:
                changeScreen((byte) 4, 5, 0);
                return;
            case 5:
                changeScreen((byte) 5, 5, 0);
                return;
            case 9:
                showHighScores();
                return;
            case 15:
                promptUpgrade(0);
                return;
            case 16:
                showAbout();
                return;
            case 17:
                confirmExit();
                return;
            case 18:
                if (MessageBox.show(1, 0, textTable[20].toCharArray(), textTable[18].toCharArray(), font, this, 5) == 1) {
                    resetGame();
                    return;
                }
                return;
            case 19:
                showLevelSelect();
                return;
            case 21:
                enableSound();
                return;
            case 22:
                disableSound();
                return;
            case 24:
                showControls();
                return;
            case 28:
                resumeFromPause();
                return;
            case 29:
                quitToMainMenu();
                return;
            case 37:
                levelIndex = 0;
                showIntro();
                return;
            case 38:
                if (unlockedLevel > 1) {
                    levelIndex = 1;
                    level = 1;
                    break;
                }
                return;
            case 51:
                if (unlockedLevel > 2) {
                    levelIndex = 2;
                    level = 2;
                    break;
                }
                return;
            case 52:
                if (unlockedLevel > 3) {
                    levelIndex = 3;
                    level = 3;
                    break;
                }
                return;
            case 54:
                closeGame();
                loadMenu();
                setState(MENU);
                changeScreen((byte) 0, 1, 0);
                return;
            case 103:
                if (unlockedLevel > 4) {
                    levelIndex = 4;
                    level = 4;
                    break;
                }
                return;
            case 104:
                if (unlockedLevel > 5) {
                    levelIndex = 5;
                    level = 5;
                    break;
                }
                return;
            case 105:
                if (unlockedLevel > 6) {
                    levelIndex = 6;
                    level = 6;
                    break;
                }
                return;
            case 142:
                showStory();
                return;
            case 149:
                resumeFromPause();
                return;
            case 150:
                changeScreen((byte) 4, 5, 0);
                return;
            case 151:
            {
                System.out.print("5");
                MessageBox.show(0, 0, textTable[145].toCharArray(), textTable[144].toCharArray(), font, this, 4);
                byte oldState = subMode;
                subMode = C_GAME;
                repaint();
                serviceRepaints();
                subMode = oldState;
                return;
            }
            case 153:
            {
                if (MessageBox.show(1, 0, textTable[175].toCharArray(), textTable[17].toCharArray(), font, this, 3) == 1) {
                    quitToMainMenu();
                    return;
                }
                byte oldState = subMode;
                subMode = C_GAME;
                repaint();
                serviceRepaints();
                subMode = oldState;
                return;
            }
            default:
                return;
        }
        startLevel(level);
    }

    private void confirmExit() {
        if (Mid.gmgLocation == 2) {
            promptUpgrade(0);
        }
        if (MessageBox.show(1, 1, textTable[36].toCharArray(), textTable[17].toCharArray(), font, this, 3) == 1) {
            running = false;
            return;
        }
        changeScreen((byte) 0, 1, 0);
    }

    private void promptUpgrade(int idx) {
        pendingLevel = idx;
        if (Mid.sFlagTwo) {
            if (!Mid.isWap) {
                MessageBox.show(0, 1, replaceAll(textTable[176], "$MGINFOURL", "www.games.example").toCharArray(),
                        textTable[15].toCharArray(), font, this, getPlatformFlags());
                finishPurchase();
                return;
            }
            try {
                if (MessageBox.show(1, 1, textTable[178].toCharArray(), textTable[15].toCharArray(), font, this, getPlatformFlags()) == 1) {
                    launchUrl();
                    promptUpgrade(0);
                    return;
                }
                finishPurchase();
                return;
            } catch (Exception ex) {
                finishPurchase();
                return;
            }
        }
        if (Mid.sFlagOne) {
            downloading = true;
            if (!Mid.isWap) {
                if (Mid.gmgMode == 2) {
                    for (int i = 0; i < Mid.slideCount; i++) {
                        if (Mid.gameImages[i] == null) {
                            try {
                                Mid.gameImages[i] = Image.createImage("/gmgimages/" + Mid.gameImageUrls[i]);
                            } catch (IOException e) {
                            }
                        }
                    }
                    if (Mid.slideCount > 0) {
                        MessageBox.show(1, 1, Mid.gameDescs[0][Mid.languageIndex].toCharArray(),
                                Mid.gameNames[0][Mid.languageIndex].toCharArray(), font, this, getPlatformFlags());
                    } else {
                        MessageBox.show(0, 1, replaceAll(textTable[176], "$MGINFOURL", Mid.gmgUrl).toCharArray(),
                                textTable[15].toCharArray(), font, this, getPlatformFlags());
                    }
                } else {
                    MessageBox.show(0, 1, replaceAll(textTable[176], "$MGINFOURL", Mid.gmgUrl).toCharArray(),
                            textTable[15].toCharArray(), font, this, getPlatformFlags());
                }
                for (int i = 0; i < Mid.slideCount; i++) {
                    Mid.gameImages[i] = null;
                }
                finishPurchase();
            } else {
                try {
                    int dialogResult;
                    if (Mid.gmgMode == 2) {
                        for (int i = 0; i < Mid.slideCount; i++) {
                            if (Mid.gameImages[i] == null) {
                                try {
                                    Mid.gameImages[i] = Image.createImage("/gmgimages/" + Mid.gameImageUrls[i]);
                                } catch (IOException ioe) {
                                }
                            }
                        }
                        if (Mid.slideCount > 0 && idx < Mid.slideCount) {
                            dialogResult = MessageBox.show(1, 1, Mid.gameDescs[idx][Mid.languageIndex].toCharArray(),
                                    Mid.gameNames[idx][Mid.languageIndex].toCharArray(), font, this, getPlatformFlags());
                        } else {
                            dialogResult = MessageBox.show(1, 1, textTable[Mid.appOpen ? 179 : 177].toCharArray(),
                                    textTable[15].toCharArray(), font, this, getPlatformFlags());
                        }
                        for (int i = 0; i < Mid.slideCount; i++) {
                            Mid.gameImages[i] = null;
                        }
                    } else {
                        dialogResult = MessageBox.show(1, 1, textTable[Mid.appOpen ? 179 : 177].toCharArray(),
                                textTable[15].toCharArray(), font, this, getPlatformFlags());
                    }
                    if (dialogResult == 1) {
                        launchUrl();
                        promptUpgrade(pendingLevel);
                    } else {
                        finishPurchase();
                    }
                } catch (Exception ex) {
                    finishPurchase();
                }
            }
            downloading = false;
        }
    }

    private static int getPlatformFlags() {
        if (Mid.sFlagTwo) {
            if (!Mid.isWap) {
                return 4;
            }
            return 5;
        }
        if (Mid.sFlagOne) {
            if (Mid.gmgLocation == 0) {
                if (!Mid.isWap) {
                    return 256;
                }
                return 66;
            }
            if (Mid.gmgLocation == 2) {
                if (!Mid.isWap) {
                    return 128;
                }
                return 192;
            }
            if (!Mid.isWap) {
                return 4;
            }
            return 5;
        }
        return 4;
    }

    private void finishPurchase() {
        if (Mid.sFlagTwo) {
            if (Mid.gmgLocation == 1) {
                changeScreen((byte) 0, 1, 0);
            }
        } else if (Mid.gmgLocation == 1) {
            changeScreen((byte) 0, 1, 0);
        }
    }

    private void resetGame() {
        // New game: progress is reset to level 1
        difficulty = 1;
        unlockedLevel = 1;
        savedRecord = -1;
        currentLevel = -1;
        saveGame();
        createPlayerRecord();
        pushHistory();
        startNewGame();
    }

    private void showLevelSelect() {
        changeScreen((byte) -100, 5, 0);
    }

    private void loadAndContinue() {
        loadSaveGame();
        if (currentLevel == -1) {
            resetGame();
            return;
        }
        changeScreen((byte) 1, 5, 0);
    }

    private void showHighScores() {
        loadRecords(-1);
        changeScreen((byte) 9, 4, 3);
    }

    private void showAbout() {
        MessageBox.show(0, 1, (String.valueOf(textTable[0]) + " V." + Mid.version + textTable[148]).toCharArray(),
            textTable[16].toCharArray(), font, this, 4);
    }

    private void showControls() {
        System.out.print("111111111");
        MessageBox.show(0, 1, textTable[145].toCharArray(), textTable[144].toCharArray(), font, this, 4);
    }

    private void showStory() {
        System.out.print("22222222");
        MessageBox.show(0, 1, textTable[143].toCharArray(), textTable[142].toCharArray(), font, this, 4);
    }

    private void disableSound() {
        Mid.soundOn = false;
        z.veldator.j2me.util.MusicPlayer.getInstance().stop();
        if (historyIndex >= 0) {
            if (history[historyIndex * 10] == 11 && Mid.gmgLocation == 0) {
                promptUpgrade(0);
            }
            popHistory(0, false);
            return;
        }
        if (Mid.gmgLocation == 0) {
            promptUpgrade(0);
        }
        changeScreen((byte) 11, 1, 0);
    }

    private void enableSound() {
        Mid.soundOn = true;
        if (state == MENU)
        {
            playMusic(bgMusicId, true);
        }
        long tmp = System.currentTimeMillis();
        if (historyIndex >= 0) {
            if (history[historyIndex * 10] == 11 && Mid.gmgLocation == 0) {
                promptUpgrade(0);
            }
            popHistory(0, false);
            return;
        }
        if (Mid.gmgLocation == 0) {
            promptUpgrade(0);
        }
        changeScreen((byte) 11, 1, 0);
    }

    private static void resumeFromPause() {
        subMode = savedMode;
        if (Mid.soundOn) {
            playMusic(bgMusicId, true);
        }
    }

    private void quitToMainMenu()
    {
        saveGame();
        savePlayerInfo();
        closeGame();
        loadMenu();
        state = MENU;
        subMode = C_GAME;
        resumeFlag = true;
        changeScreen((byte) 0, 1, 0);
    }

    private void handleGameKey(char keyCode)
    {
        if (GameScene2.checkpointIndex != -1) {
            return;
        }
        switch (keyCode) {
            case '\u0001':
                if ((GameScene2.sceneState == 0 || GameScene2.sceneState == 2 || GameScene2.sceneState == 3) && dialog == null) {
                    pauseGame();
                }
                break;
            default:
                break;
        }
        gameLevel.keyPressed(keyCode);
    }

    private void pauseGame() {
        if (gameLevel != null && 5 != GameScene2.sceneState && 7 != GameScene2.sceneState && 4 != GameScene2.sceneState && dialog == null) {
            if (Mid.soundOn)
            {
                z.veldator.j2me.util.MusicPlayer.getInstance().stop();
            }
            subMode = C_PAUSED;
            changeScreen((byte) 10, 1, 0);
        }
    }

    private void checkCheat(char key) {
        if (!cheatDone && Mid.flagDefault) {
            if (key == cheatCode[keyIndex]) {
                keyIndex++;
                if (keyIndex == cheatCode.length) {
                    keyIndex = 0; // cheat code entered
                    if (gameLevel != null) {
                        gameLevel.unlockAll();
                    }
                    unlockedLevel = levelIds.length;
                    return;
                }
            } else {
                keyIndex = 0;
            }
            return;
        }
    }

    /** Main loop: fixed 100 ms update steps, repaint after each batch of updates. */
    public final void runGameLoop() {
        keyHandler.clear();
        lastTime = System.currentTimeMillis();
        accumulator = 0;

        running = true;
        while (running) {
            updatedThisFrame = false;
            accumulator = (int) (accumulator + computeDelta());
            while (accumulator >= 100 && running) {
                updatedThisFrame = true;
                if (unusedFlag && ++idleFrames > 300) {
                    timedOut = true;
                    unusedFlag = false;
                }
                update();
                accumulator -= 100;
            }
            try {
                if (updatedThisFrame && running) {
                    repaint();
                    serviceRepaints();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(20L);
            }
            catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        keyHandler.clear();
    }

    final long computeDelta()
    {
        long currentTime = System.currentTimeMillis();
        long step = currentTime - lastTime;
        if (step != 0L) {
            fps = 1000L / step;
        }
        lastTime = currentTime;

        totalTime += step;

        if (step < 200L)
        {
            return step;
        }

        return 200L;
    }

    public static final String replaceAll(String s, String tmp, String actual)
    {
        if (s.length() == 0) {
            return s;
        }
        int index;
        int tmplen = tmp.length();
        if (tmplen == 0) {
            return s;
        }

        StringBuffer sb = new StringBuffer();

        while ((index = s.indexOf(tmp)) != -1) {
            if (index != 0)
            {
                sb.append(s.substring(0, index - tmplen + tmp.length()) + actual);
            } else {
                sb.append(actual);
            }
            s = s.substring(index + tmplen);
        }
        sb.append(s);

        return sb.toString();
    }

    public static String[] splitString(String inputStr, char delim)
    {
        Vector v = new Vector();
        int start = 0;
        int index = inputStr.indexOf(delim);

        while (index >= 0)
        {
            String s = inputStr.substring(start, index);

            if (s.equals("")) s = null;

            v.addElement(s);
            start = index + 1;
            index = inputStr.indexOf(delim, start);
        }

        String s = inputStr.substring(start, inputStr.length());

        if (s.equals("")) s = null;

        v.addElement(s);

        String splitStr[] = new String[v.size()];

        for (int i = 0; i < splitStr.length; i++)
        {
            splitStr[i] = (String) v.elementAt(i);
        }
        return splitStr;
    }

    private static void launchUrl() throws Exception {
        ((MIDlet) Mid.instance).platformRequest(getPromoUrl());
        if (!Mid.appOpen || Mid.sFlagTwo) {
            running = false;
        }
    }

    private static String getPromoUrl() {
        if (!Mid.isWap) {
            return "";
        }
        if (Mid.gmgMode == 0) {
            return Mid.infoUrl;
        }
        if (Mid.gmgMode == 1) {
            return Mid.gmgUrl;
        }
        if (Mid.gmgMode == 2) {
            if (pendingLevel == Mid.slideCount) {
                return Mid.gmgUrl;
            }
            return Mid.gameUrls[pendingLevel];
        }
        return "";
    }
}
