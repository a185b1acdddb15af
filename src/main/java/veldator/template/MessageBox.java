package veldator.template;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import veldator.j2me.graphics.BitmapFontRenderer;

/**
 * 通用游戏图形对话框 (MessageBox)
 * 提供多种模式与布局，处理分页滚动、软键输入、背景绘制等场景展示功能
 */
public final class MessageBox {
    // 软键标记位
    private static final int LEFT = 1, RIGHT = 4, CENTER = 8, LEFT_CANCEL = 16, RIGHT_CANCEL = 32;
    // 对话框模式
    private static final int MODE_TEXT_VIEW = 0, MODE_MESSAGE = 1, MODE_SELECT = 2, MODE_INPUT_FILLED = 3, MODE_INPUT_VERIFY = 5, MODE_PROGRESS = 6, MODE_ANIMATED = 7;
    // 布局方式
    private static final int LAYOUT_FULLSCREEN = 0, LAYOUT_MAIN_MENU = 1, LAYOUT_SETTINGS = 2, LAYOUT_TITLE_BAR = 3, LAYOUT_SPLASH = 4, LAYOUT_RESULTS = 5;
    
    // 拥有者画布
    public GameCanvas owner;
    // 当前模式
    public int mode = MODE_TEXT_VIEW;
    // 当前布局
    public int layout = LAYOUT_FULLSCREEN;
    // 字体渲染器
    public BitmapFontRenderer font;
    // 当前文本行
    public char[] text = new char[0], altText = new char[0];
    // 用户输入缓冲
    public StringBuffer entryA = new StringBuffer(), entryB = new StringBuffer();
    // 分行后的文本
    public short[][] lines;
    // 信息行文本
    public char[] infoText = new char[0];
    // 起始坐标与大小
    public int left = 0, top = 0, width = 0, height = 0;
    // 内部边框坐标
    public int innerTop = 0, bottomY = 0, doublePad = 0, margin = 0;
    // 内容区域坐标
    public int contentLeft = 0, contentTop = 0, contentWidth = 0, contentHeight = 0;
    // 用户输入及按钮位置
    public int buttonY = 0;
    // 状态变量
    public int flags, nextAction = 0, scrollDir = -1;
    public boolean scrollable = false, atEnd = false, atStart = true;
    private boolean entryAFocused = true;
    // 滚动与帧计数
    public int scrollOffset = 0, frameCount, visibleLines = 0;
    // 进度条数值与事件循环
    public static int progress;
    private boolean running;
    // 背景图像ID与模式
    public static int bgImage = -1, bgMode = -1;

    private MessageBox(int mode, int layout, char[] lines, char[] title, BitmapFontRenderer font, GameCanvas owner, int flags) {
        init(mode, layout, lines, new char[0], title, font, owner, flags);
    }
    private MessageBox(int mode, int layout, char[] lines, char[] title, BitmapFontRenderer font, GameCanvas owner, int flags, int image, int imgMode) {
        bgImage = image;
        bgMode = imgMode;
        init(mode, layout, lines, new char[0], title, font, owner, flags);
    }

    /**
     * 初始化样式、位置、分页及滚动等参数
     */
    private void init(int mode, int layout, char[] lines, char[] inputLine, char[] title, BitmapFontRenderer font, GameCanvas owner, int flags) {
        this.mode = mode;
        this.layout = layout;
        text = lines;
        altText = inputLine;
        infoText = title;
        this.flags = flags;
        this.font = font;
        this.owner = owner;
        atStart = true;
        atEnd = false;
        scrollOffset = 0;
        GameCanvas.instance.repaintPending = true;
        // 根据布局设置起始和大小
        switch (layout) {
            case LAYOUT_FULLSCREEN: left = 0; top = 20; width = 320 - 2 * left; height = 240 - top - 20; break;
            case LAYOUT_MAIN_MENU: case LAYOUT_SETTINGS: left = GameCanvas.downloading ? 10 : 0; top = 20; width = GameCanvas.downloading ? 300 : (320 - 2 * left); height = 240 - top - 20; break;
            case LAYOUT_TITLE_BAR: left = 0; top = 80; width = 320; height = 80; break;
            case LAYOUT_SPLASH: left = (bgImage == -1) ? 2 : ((bgMode == 1) ? 9 : GameScene2.avatarSprite.getWidth(1)); top = (bgImage == -1) ? 2 : 26; width = (bgImage == -1) ? 236 : (((bgMode == 1) ? 240 : 235) - GameScene2.avatarSprite.getWidth(1) - 4); height = GameScene2.avatarSprite.getHeight(0) - 4; break;
            case LAYOUT_RESULTS: left = 40; top = 30; width = 320 - 2 * left; height = 240 - 2 * top - 20; break;
        }
        bottomY = (layout == LAYOUT_FULLSCREEN) ? (top + height - 2 + 10) : (top + height - 2);
        innerTop = (layout == LAYOUT_FULLSCREEN) ? (top + 2 + 0) : (top + 2);
        margin = 5;
        doublePad = 2 * margin;
        contentLeft = left + 2;
        contentTop = innerTop + margin;
        contentWidth = width - 4;
        contentHeight = height - 4 - 3 * margin - 4;
        // 分页处理
        this.lines = font.wrapText(text, contentWidth);
        int totalHeight = (font.cellWidth + font.cellHeight) * this.lines.length - font.cellHeight;
        scrollDir = -1;
        visibleLines = contentHeight / (font.cellWidth + font.cellHeight);
        if (this.lines.length > 1 && visibleLines < this.lines.length) {
            scrollable = true;
            if (layout == LAYOUT_FULLSCREEN) {
                innerTop += font.cellWidth + font.cellHeight;
                contentTop += font.cellWidth + font.cellHeight;
                contentHeight -= font.cellWidth + font.cellHeight;
            }
        }
        switch (layout) {
            case LAYOUT_SETTINGS: contentTop += (contentHeight - totalHeight - 16 - 8) >> 1; buttonY = contentTop + totalHeight + 8; break;
        }
    }

    /**
     * 渲染整个对话框内容
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 320, 240);
        // 根据布局绘制背景
        switch (layout) {
            case LAYOUT_FULLSCREEN: g.setColor(0xff000000); g.fillRect(0, 0, 320, 240); break;
            case LAYOUT_MAIN_MENU: case LAYOUT_SETTINGS: GameCanvas.drawBackground(g); break;
            case LAYOUT_TITLE_BAR: g.setColor(0x00000000); g.fillRect(left, top, width, height); break;
            case LAYOUT_SPLASH: paintBackground(g); break;
            case LAYOUT_RESULTS:
                g.setColor(0x121b);
                g.fillRect(left + 1, top + 1, width - 2, height - 2);
                g.setColor(0x687189);
                g.drawRect(left, top, width, height);
                break;
        }
        if (infoText != null && !infoText.equals("")) font.drawWrappedText(g, infoText, 0, 0, 320, 20, 3);
        g.setClip(contentLeft, contentTop, contentWidth, contentHeight);
        switch (mode) {
            case MODE_TEXT_VIEW: case MODE_MESSAGE: case MODE_SELECT: case MODE_ANIMATED:
                if (scrollable) {
                    int yOffset = contentTop + font.cellWidth + font.cellHeight - (scrollOffset % (font.cellWidth + font.cellHeight));
                    font.drawLines(g, text, lines, contentLeft, yOffset, contentWidth, 1, scrollOffset / (font.cellWidth + font.cellHeight), visibleLines);
                } else {
                    font.drawWrappedText(g, text, contentLeft, contentTop, contentWidth, contentHeight, 3);
                }
                // 游戏示例展示
                if (GameCanvas.downloading && Mid.gmgMode == 2 && Mid.slideCount > 0) {
                    g.setClip(0, 0, 320, 240);
                    g.setColor(0xffff00);
                    if (GameCanvas.pendingLevel < Mid.slideCount && Mid.gameImages[GameCanvas.pendingLevel] != null)
                        g.drawImage(Mid.gameImages[GameCanvas.pendingLevel], (320 - Mid.gameImages[GameCanvas.pendingLevel].getWidth()) >> 1, 20, 0);
                    for (int i = 0; i < 8; i++) {
                        if (GameCanvas.pendingLevel != 0)
                            g.drawLine(1 + i, 120 - i, 1 + i, 120 + i);
                        if (GameCanvas.pendingLevel != Mid.slideCount)
                            g.drawLine(319 - i, 120 - i, 319 - i, 120 + i);
                    }
                }
                break;
            case MODE_INPUT_FILLED:
                font.drawWrappedText(g, text, contentLeft, contentTop, contentWidth, contentHeight, 17);
                g.drawRect(4, buttonY, 311, 15);
                GameCanvas.keyHandler.inputBuffer = entryA;
                font.drawText(g, GameCanvas.keyHandler.inputBuffer.toString(), 4, buttonY, 312, 16, 3);
                break;
            case MODE_INPUT_VERIFY: paintInputFields(g); break;
            case MODE_PROGRESS:
                font.drawWrappedText(g, text, contentLeft, contentTop, contentWidth, contentHeight, 3);
                int blocks = progress / 25;
                g.setColor(0xffffff00);
                for (int i = 0; i < 4; i++) {
                    g.drawRect(140 + i * 8, 150 - i * 5, 5, 5 + i * 5);
                    if (i < blocks) g.fillRect(140 + i * 8, 150 - i * 5, 5, 5 + i * 5);
                }
                break;
        }
        g.setClip(0, 0, 320, 240);
        // 绘制滚动提示边框
        if (scrollable) {
            g.setColor(0xffeeeeaa);
            g.setClip(0, 0, 320, 240);
            for (int i = 0; i < margin; i++) {
                int len = doublePad - 2 * i;
                int startX;
                if (layout == LAYOUT_SPLASH && bgMode == 0)
                    startX = 65 + ((320 - len) >> 1);
                else if ((layout != LAYOUT_SPLASH || bgMode != -1) && layout != LAYOUT_FULLSCREEN && layout != LAYOUT_MAIN_MENU)
                    startX = 65 + ((240 - len) >> 1);
                else
                    startX = (320 - len) >> 1;
                // 上方提示
                if (!atStart) g.drawLine(startX, innerTop + margin - i - 1, startX + len - 1, innerTop + margin - i - 1);
                // 下方提示
                if (!atEnd)   g.drawLine(startX, bottomY - margin + i, startX + len - 1, bottomY - margin + i);
            }
        }
        g.setClip(0, 0, 320, 240);
        // 软键提示
        GameCanvas.drawSoftKeys(g, flags);
    }

    /** 背景渲染 */
    private void paintBackground(Graphics g) {
        if (bgImage != -1) {
            int textH = top + height;
            GameScene2.avatarSprite.drawFrame(g, 0, System.currentTimeMillis(), 0, 0x18, 0, true);
            if (bgMode != 0) {
                int w = 320 - (GameScene2.avatarSprite.getWidth(bgImage) >> 1) - 13 - 80;
                GameScene2.avatarSprite.drawFrame(g, bgImage, System.currentTimeMillis(), w, textH, 0, true);
            } else {
                GameScene2.avatarSprite.drawFrame(g, bgImage, System.currentTimeMillis(), GameScene2.avatarSprite.getWidth(bgImage) >> 1, textH, 0, true);
            }
        } else {
            g.setColor(0);
            g.fillRect(left, top, width, height);
        }
    }

    /** 输入字段渲染 */
    private void paintInputFields(Graphics g) {
        font.drawWrappedText(g, text, contentLeft, contentTop - 40, contentWidth, contentHeight, 17);
        g.drawRect(4, buttonY - 40, 311, 15);
        if (entryAFocused) GameCanvas.keyHandler.inputBuffer = entryA;
        font.drawText(g, entryA.toString(), 4, buttonY - 40, 312, 16, 3);
        if (!entryAFocused) GameCanvas.drawCheckerboard(g, 4, buttonY - 40, 311, 15);
        font.drawWrappedText(g, altText, contentLeft, contentTop + 40, contentWidth, contentHeight, 17);
        g.drawRect(4, buttonY + 40, 311, 15);
        if (!entryAFocused) GameCanvas.keyHandler.inputBuffer = entryB;
        String masked = "";
        for (int i = 0; i < entryB.length(); i++) masked = masked + "X";
        font.drawText(g, masked, 4, buttonY + 40, 312, 16, 3);
        if (entryAFocused) GameCanvas.drawCheckerboard(g, 4, buttonY + 40, 311, 15);
    }

    /**
     * 静态方法：显示普通文本对话框
     */
    public static int show(int mode, int layout, char[] lines, char[] title, BitmapFontRenderer font, GameCanvas owner, int flags) {
        progress = z.veldator.j2me.util.MusicPlayer.getInstance().volume;
        owner.dialog = new MessageBox(mode, layout, lines, title, font, owner, flags);
        owner.dialog.runLoop();
        int selection = owner.dialog.nextAction;
        owner.dialog = null;
        System.gc();
        return selection;
    }
    /**
     * 静态方法：显示带背景图的对话框
     */
    public static int showImage(int mode, int layout, char[] lines, char[] title, BitmapFontRenderer font, GameCanvas owner, int flags, int image, int imgMode) {
        owner.dialog = new MessageBox(mode, layout, lines, title, font, owner, flags, image, imgMode);
        bgImage = image;
        bgMode = imgMode;
        owner.dialog.runLoop();
        int selection = owner.dialog.nextAction;
        owner.dialog = null;
        System.gc();
        return selection;
    }

    /** 单帧逻辑更新 */
    private void update() {
        if (mode == MODE_ANIMATED) frameCount++;
        handleInput();
        if (scrollable) {
            if (scrollDir == 1) scrollBack();
            else if (scrollDir == 2) scrollForward();
        }
        switch (mode) {
            case MODE_INPUT_FILLED: case MODE_INPUT_VERIFY: {
                int limit = entryAFocused ? 2 : 4;
                if (GameCanvas.keyHandler.inputBuffer.length() == 0)
                    flags = RIGHT;
                else if (GameCanvas.keyHandler.inputBuffer.length() < limit)
                    flags = CENTER;
                else if (GameCanvas.keyHandler.inputBuffer.length() >= limit)
                    flags = LEFT | CENTER;
                break;
            }
        }
    }

    /** 处理输入事件 */
    private void handleInput() {
        if (GameCanvas.keyHandler == null) return;
        while (GameCanvas.keyHandler.hasPending) {
            scrollDir = -1;
            char key = GameCanvas.keyHandler.nextKey();
            switch (GameCanvas.keyHandler.pendingKind) {
                case 0:
                    switch (key) {
                        // 确认键
                        case '\0': case '\u0002': case '5':
                            if (layout == LAYOUT_MAIN_MENU && key == '\0' && flags == RIGHT) break;
                            switch (mode) {
                                case MODE_INPUT_VERIFY:
                                    // 模式验证切换或确认
                                    if ((flags & LEFT) == LEFT && entryAFocused) {
                                        entryAFocused = false;
                                        GameCanvas.keyHandler.inputBuffer.toString();
                                        GameCanvas.keyHandler.inputBuffer = new StringBuffer();
                                    } else if ((flags & LEFT) == LEFT && !entryAFocused) {
                                        GameCanvas.keyHandler.inputBuffer.toString();
                                        running = false;
                                    }
                                    break;
                                case MODE_TEXT_VIEW: case MODE_INPUT_FILLED: case MODE_ANIMATED:
                                    if (key == '\0') {
                                        if (mode == MODE_ANIMATED && frameCount < 50) break;
                                        // 首选确定或退出
                                        if ((flags & LEFT) == LEFT) {
                                            running = false;
                                            break;
                                        }
                                        if ((flags & RIGHT_CANCEL) == RIGHT_CANCEL) {
                                            running = false;
                                            nextAction = 2;
                                            break;
                                        }
                                    }
                                    // 未到末尾时先滚动，否则退出
                                    if (scrollable && scrollOffset < (lines.length - visibleLines) * (font.cellWidth + font.cellHeight)) {
                                        scrollDir = 2;
                                        scrollForward();
                                        break;
                                    }
                                    if (mode == MODE_ANIMATED && frameCount < 50) break;
                                    if ((flags & LEFT) == LEFT) running = false;
                                    if ((flags & LEFT_CANCEL) == LEFT_CANCEL) running = false;
                                    break;
                                case MODE_MESSAGE:
                                    nextAction = 1;
                                    running = false;
                                    break;
                                case MODE_PROGRESS:
                                    nextAction = 1;
                                    running = false;
                                    break;
                            }
                            break;
                        // 返回/取消
                        case '\u0001':
                            switch (mode) {
                                case MODE_INPUT_FILLED:
                                    backspace(false);
                                    break;
                                case MODE_INPUT_VERIFY:
                                    backspace(true);
                                    break;
                                case MODE_MESSAGE:
                                    nextAction = 2;
                                    running = false;
                                    break;
                                case MODE_TEXT_VIEW: case MODE_ANIMATED:
                                    if ((mode == MODE_ANIMATED && frameCount < 50) || !((flags & RIGHT) == RIGHT || (flags & LEFT_CANCEL) == LEFT_CANCEL ||
                                            (flags & 0x80) == 0x80 || (flags & 0x100) == 0x100))
                                        break;
                                    running = false;
                                    nextAction = 1;
                                    break;
                            }
                            break;
                        // 上方向导航
                        case '\u0005': case '2':
                            switch (mode) {
                                case MODE_INPUT_VERIFY:
                                    if (!entryAFocused) entryAFocused = true;
                                    break;
                                default:
                                    if (scrollable) {
                                        scrollDir = 1;
                                        scrollBack();
                                    }
                                    break;
                            }
                            break;
                        // 下方向导航
                        case '\u0006': case '8':
                            switch (mode) {
                                case MODE_INPUT_VERIFY:
                                    if ((flags & LEFT) == LEFT && entryAFocused) {
                                        entryAFocused = false;
                                        GameCanvas.keyHandler.inputBuffer.toString();
                                        GameCanvas.keyHandler.inputBuffer = new StringBuffer();
                                    }
                                    break;
                                default:
                                    if (scrollable) {
                                        scrollDir = 2;
                                        scrollForward();
                                    }
                                    break;
                            }
                            break;
                        // 删除
                        case '\t':
                            switch (mode) {
                                case MODE_INPUT_FILLED:
                                    backspace(false);
                                    break;
                                case MODE_INPUT_VERIFY:
                                    backspace(true);
                                    break;
                            }
                            break;
                        // 左方向
                        case '\u0003': case '4':
                            // 上一页
                            if (GameCanvas.downloading && GameCanvas.pendingLevel > 0 && Mid.gmgMode == 2 && Mid.slideCount > 0) {
                                GameCanvas.pendingLevel--;
                                if (GameCanvas.pendingLevel == Mid.slideCount) {
                                    infoText = GameCanvas.textTable[15].toCharArray(); 
                                    if (!Mid.isWap) text = GameCanvas.replaceAll(GameCanvas.textTable[176], "$MGINFOURL", Mid.gmgUrl).toCharArray();
                                    else text = GameCanvas.textTable[Mid.appOpen ? 179 : 177].toCharArray();
                                } else {
                                    text = Mid.gameDescs[GameCanvas.pendingLevel][Mid.languageIndex].toCharArray();
                                    infoText = Mid.gameNames[GameCanvas.pendingLevel][Mid.languageIndex].toCharArray();
                                }
                                scrollable = false;
                                init(mode, layout, text, altText, infoText, font, owner, flags);
                            }
                            // 音量调节
                            switch (mode) {
                                case MODE_PROGRESS:
                                    if (progress > 0) {
                                        progress = (progress / 25 - 1) * 25;
                                        if (progress <= 0) {
                                            z.veldator.j2me.util.MusicPlayer.getInstance().stop();
                                            z.veldator.j2me.util.MusicPlayer.getInstance().volume = 0;
                                        } else {
                                            z.veldator.j2me.util.MusicPlayer.getInstance().volume = progress;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // 右方向
                        case '\u0004': case '6':
                            // 下一页
                            if (GameCanvas.downloading && GameCanvas.pendingLevel < Mid.slideCount && Mid.gmgMode == 2 && Mid.slideCount > 0) {
                                GameCanvas.pendingLevel++;
                                if (GameCanvas.pendingLevel == Mid.slideCount) {
                                    infoText = GameCanvas.textTable[15].toCharArray();
                                    if (!Mid.isWap) text = GameCanvas.replaceAll(GameCanvas.textTable[176], "$MGINFOURL", Mid.gmgUrl).toCharArray();
                                    else text = GameCanvas.textTable[Mid.appOpen ? 179 : 177].toCharArray();
                                } else {
                                    text = Mid.gameDescs[GameCanvas.pendingLevel][Mid.languageIndex].toCharArray();
                                    infoText = Mid.gameNames[GameCanvas.pendingLevel][Mid.languageIndex].toCharArray();
                                }
                                scrollable = false;
                                init(mode, layout, text, altText, infoText, font, owner, flags);
                            }
                            // 音量调节
                            switch (mode) {
                                case MODE_PROGRESS:
                                    if (progress < 100) {
                                        if (progress == 0) {
                                            System.currentTimeMillis();
                                            Mid.soundOn = true;
                                            progress = (progress / 25 + 1) * 25;
                                            z.veldator.j2me.util.MusicPlayer.getInstance().volume = progress;
                                        } else {
                                            progress = (progress / 25 + 1) * 25;
                                            z.veldator.j2me.util.MusicPlayer.getInstance().volume = progress;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                    break;
                case 1:
                    scrollDir = -1;
                    break;
            }
        }
        GameCanvas.keyHandler.pendingKind = -100;
    }

    /** 输入删除处理 */
    private void backspace(boolean entryB) {
        if (GameCanvas.keyHandler.inputBuffer.length() > 0) {
            GameCanvas.keyHandler.inputBuffer.deleteCharAt(GameCanvas.keyHandler.inputBuffer.length() - 1);
        } else {
            if (entryB && !entryAFocused) {
                entryAFocused = true;
            } else {
                running = false;
            }
        }
    }

    /** 向前滚动 */
    private void scrollForward() {
        atStart = false;
        scrollOffset += 2;
        if (scrollOffset >= (lines.length - visibleLines) * (font.cellWidth + font.cellHeight) + 2 && lines.length + 3 >= visibleLines) {
            scrollOffset = (lines.length - visibleLines) * (font.cellWidth + font.cellHeight) + 2;
            atEnd = true;
        }
    }
    /** 向后滚动 */
    private void scrollBack() {
        atEnd = false;
        scrollOffset -= 2;
        if (scrollOffset < 0) {
            scrollOffset = 0;
            atStart = true;
        }
    }

    /**
     * 主事件循环：处理更新、绘制、输入及后台任务
     */
    private void runLoop() {
        GameCanvas.keyHandler.clear();
        GameCanvas.lastTime = System.currentTimeMillis();
        GameCanvas.accumulator = 0;
        running = true;
        while (running && GameCanvas.running) {
            // 假设0.1秒一帧
            GameCanvas.updatedThisFrame = false;
            GameCanvas.accumulator += owner.computeDelta();
            while (GameCanvas.accumulator > 100 && running) {
                GameCanvas.updatedThisFrame = true;
                update();
                GameCanvas.accumulator -= 100;
            }
            if (GameCanvas.updatedThisFrame) {
                ((Canvas) owner).repaint();
                ((Canvas) owner).serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        GameCanvas.keyHandler.clear();
    }
}
