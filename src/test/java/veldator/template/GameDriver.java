package veldator.template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts the real MIDlet in MicroEmulator, headless and in this JVM, and
 * plays it the way a player does: by pressing keys on the game canvas.
 * Each test class runs in a JVM of its own, since the game keeps its state
 * in statics.
 */
public final class GameDriver {
    /**
     * Codes passed straight to keyPressed: negative ones for arrows, select and soft keys, while
     * digits use their character codes (see digit).
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** URLs that the MIDlet asked the device to open */
    public static final List<String> requests = new ArrayList<String>();

    private GameDriver() {
    }

    /** Starts the MIDlet; extra arguments go to MicroEmulator (e.g. --propertiesjad file). */
    public static void start(String... args) throws Exception {
        // Added before the MIDlet starts, so no request is missed; only the text after the prefix
        // is kept. Each start adds another listener.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                String prefix = "handle the following URL: ";
                if (text != null && text.indexOf(prefix) >= 0) {
                    // Messages come from emulator threads, so additions are locked on the list;
                    // readers should lock it too.
                    synchronized (requests) {
                        requests.add(text.substring(text.indexOf(prefix) + prefix.length()));
                    }
                }
            }
        });
        // The MIDlet runs in this JVM's class loader, so tests read and set the same statics as
        // the game; 320 by 240 matches the size screen() paints.
        List<String> all = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--resizableDevice", "320", "240"));
        all.addAll(Arrays.asList(args));
        // The MIDlet class is the last argument, after any extra options.
        all.add("veldator.template.Mid");
        Headless.main(all.toArray(new String[0]));
        // start returns only once the game loop is running, or throws after 10 s.
        waitFor("the game loop", () -> GameCanvas.running, 10000);
    }

    /** A later start in a JVM of its own (arguments as for start): prints the first menu screen it reaches. */
    public static void main(String[] args) {
        // Any failure is printed, not thrown, so the JVM always reaches System.exit.
        try {
            start(args);
            waitFor("a menu", () -> GameCanvas.state == GameCanvas.MENU, 15000);
            System.out.println("screen " + GameCanvas.subState + " language " + Mid.langCodes[Mid.languageIndex] + " " + menu());
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
        System.exit(0); // the emulator's threads would keep this JVM alive
    }

    /** A JAD holding the given "Name: value" lines, for --propertiesjad. */
    public static String jad(String... lines) throws IOException {
        File file = File.createTempFile("veldator", ".jad");
        file.deleteOnExit();
        // The required attributes come first and the given lines follow, one per line; the file is
        // written as UTF-8 and deleted when the JVM exits.
        StringBuilder text = new StringBuilder("MIDlet-Name: Veldator\nMIDlet-Vendor: Veldator\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Veldator, /x/zed.png, veldator.template.Mid\n");
        for (String line : lines) {
            text.append(line).append('\n');
        }
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.toString().getBytes("UTF-8"));
        out.close();
        return file.getPath();
    }

    /**
     * Polls every 10 ms and checks the condition before the deadline, so one that already holds
     * returns at once, even with 0 ms. The error reports state, screen and scene.
     */
    public static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state
                        + ", screen " + GameCanvas.subState + ", scene " + GameScene2.sceneState + ")");
            }
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key, and lets the game handle it. */
    public static void press(int key) throws Exception {
        // A 60 ms hold plus the 250 ms pause in hold: each press takes at least 310 ms.
        hold(key, 60);
    }

    public static void hold(int key, long millis) throws Exception {
        GameCanvas.instance.keyPressed(key);
        Thread.sleep(millis);
        GameCanvas.instance.keyReleased(key);
        // The pause after release lets the game loop handle the key before the next step reads its
        // state.
        Thread.sleep(250);
    }

    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    /** The key code of a digit key. */
    public static int digit(int n) {
        // digit(5) is 53, the character code of '5'.
        return '0' + n;
    }

    public static MessageBox dialog() {
        return GameCanvas.instance.dialog;
    }

    public static String dialogText() {
        // Fails with a NullPointerException when no dialog is open.
        return new String(dialog().text);
    }

    public static String dialogTitle() {
        return new String(dialog().infoText);
    }

    /** The texts of the menu on screen */
    public static List<String> menu() {
        List<String> items = new ArrayList<String>();
        for (short id : GameCanvas.currentIds) {
            // Screen 3 is the language list, whose ids index the language names, not the text
            // table.
            items.add(GameCanvas.subState == 3 ? Mid.langNames[id] : GameCanvas.textTable[id]);
        }
        return items;
    }

    /** Moves the menu cursor to the item with the given text and selects it. */
    public static void choose(String item) throws Exception {
        List<String> items = menu();
        int target = items.indexOf(item);
        // Throws before any key is pressed when the text is not on screen; otherwise steps one
        // press at a time, reading the cursor back each time.
        if (target < 0) {
            throw new AssertionError(item + " is not in the menu " + items);
        }
        while (cursor() < target) {
            press(DOWN);
        }
        while (cursor() > target) {
            press(UP);
        }
        press(SELECT);
    }

    public static int cursor() throws Exception {
        // listView is private, so it is read by reflection on every call.
        java.lang.reflect.Field list = GameCanvas.class.getDeclaredField("listView");
        list.setAccessible(true);
        return ((MenuList) list.get(GameCanvas.instance)).cursor;
    }

    /** From a first start: English, no sound, the title, and the main menu. */
    public static void toMainMenu() throws Exception {
        toMainMenu("ENGLISH");
    }

    /** The same in the given language (as the language list names it). */
    public static void toMainMenu(String language) throws Exception {
        waitFor("the language list", () -> GameCanvas.state == GameCanvas.MENU && GameCanvas.subState == 3, 15000);
        choose(language);
        waitFor("the sound question", () -> GameCanvas.subState == 4, 2000);
        // Texts are taken from the table rather than written out, so the choice holds in any
        // language.
        choose(GameCanvas.textTable[22]);
        waitFor("the title", () -> GameCanvas.subState == 11, 2000);
        // 5 leaves the title for the main menu.
        press(digit(5));
        waitFor("the main menu", () -> GameCanvas.subState == 0, 2000);
    }

    /** Play, from a first start: the story, then the first level once its banner has gone. */
    public static GameScene2 newGame() throws Exception {
        toMainMenu();
        choose(GameCanvas.textTable[1]);
        waitFor("the story", () -> dialog() != null, 2000);
        press(SOFT_LEFT);
        // sceneState 0 means the level's banner has gone.
        waitFor("the first level", () -> GameCanvas.gameLevel != null && GameScene2.sceneState == 0, 15000);
        return GameCanvas.gameLevel;
    }

    /** Closes the dialogs of a cut-scene until it has played. */
    public static void watchCutScene() throws Exception {
        // First waits for a cut-scene to begin (checkpointIndex leaving -1), then closes each
        // dialog until the index is -1 again.
        waitFor("the cut-scene", () -> GameScene2.checkpointIndex != -1, 5000);
        while (GameScene2.checkpointIndex != -1) {
            if (dialog() != null) {
                press(SOFT_LEFT);
            }
            Thread.sleep(50);
        }
    }

    /** In a level: the pause menu, Main menu and its confirm, which saves the progress. */
    public static void quitToMainMenu() throws Exception {
        // Waits for a standing hero and no cut-scene before pausing.
        waitFor("the hero to stand", () -> GameCanvas.gameLevel.hero.state == 0 && GameScene2.checkpointIndex == -1, 5000);
        press(SOFT_RIGHT);
        waitFor("the pause menu", () -> GameCanvas.subState == 10, 2000);
        choose(GameCanvas.textTable[153]);
        waitFor("the confirm", () -> dialog() != null, 2000);
        press(SOFT_LEFT);
        waitFor("the main menu", () -> GameCanvas.gameLevel == null && GameCanvas.subState == 0, 5000);
    }

    /** Level k through the level select, with every level opened by the cheat; returns once it plays. */
    public static GameScene2 playLevel(int k) throws Exception {
        newGame();
        watchCutScene();
        quitToMainMenu();
        // The cheat digits, then SOFT_RIGHT; the wait brings back the main menu before Continue.
        press(digit(0), digit(8), digit(5), digit(2), SOFT_RIGHT);
        waitFor("the main menu", () -> GameCanvas.subState == 0, 2000);
        return continueAt(k);
    }

    /** From the main menu with a saved game: Play, Continue, level k (the first one after its story); returns once it plays. */
    public static GameScene2 continueAt(int k) throws Exception {
        choose(GameCanvas.textTable[1]);
        waitFor("Continue or New game", () -> GameCanvas.subState == 1, 2000);
        choose(GameCanvas.textTable[19]);
        waitFor("the level select", () -> GameCanvas.subState == -100, 2000);
        choose(GameCanvas.textTable[GameCanvas.levelIds[k]]);
        // Only level 0 opens with a story dialog.
        if (0 == k) {
            waitFor("its story", () -> dialog() != null, 2000);
            press(SOFT_LEFT);
        }
        // levelIndex is checked too, so a level left over from earlier does not end the wait.
        waitFor("level " + k, () -> GameCanvas.gameLevel != null && GameScene2.levelIndex == k && GameScene2.sceneState == 0, 15000);
        return GameCanvas.gameLevel;
    }

    /** Stands beside the target on its line, facing it, and hits once it can be hit (in either form), until the condition holds. */
    public static void fight(Enemy target, Callable<Boolean> until) throws Exception {
        PlayerActor hero = GameCanvas.gameLevel.hero;
        // Gives up after 60 s, reporting the target's state and life.
        long end = System.currentTimeMillis() + 60000;
        while (!until.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the fight goes on: state " + target.state + ", life " + target.life);
            }
            // The hero is kept at 100 life so the target cannot end the fight first.
            hero.life = 100;
            // Hits only in hero states 0 or 15 with the target on a hittable line; otherwise polls
            // every 50 ms.
            if ((hero.state == 0 || hero.state == 15) && target.isInLane(target.getY())) {
                // 24 pixels left of the target and turned toward it; refreshSprite shows the move
                // before the hit.
                hero.setX(target.getX() - 24);
                hero.setY(target.getY());
                hero.facing = 3;
                hero.refreshSprite();
                press(digit(5));
            } else {
                Thread.sleep(50);
            }
        }
    }

    /** Holds a key until the condition holds. */
    public static void holdUntil(int key, String what, Callable<Boolean> condition, long millis) throws Exception {
        GameCanvas.instance.keyPressed(key);
        // The key is released even when the wait times out, so a failed test leaves no key held.
        try {
            waitFor(what, condition, millis);
        } finally {
            GameCanvas.instance.keyReleased(key);
            Thread.sleep(250);
        }
    }

    /** A cut-scene's dialog says the text, over the level (a black box, or a portrait's panel); then the cut-scene plays to its end. */
    public static void cutSceneSays(int text) throws Exception {
        waitFor("the cut-scene's dialog", () -> dialog() != null, 5000);
        if (!GameCanvas.textTable[text].equals(dialogText())) {
            throw new AssertionError("the cut-scene says " + dialogText());
        }
        // Lets the dialog be painted before the pixel at x 5, y 40 is read.
        Thread.sleep(300);
        int box = screen()[40 * 320 + 5] & 0xFFFFFF;
        // Black for the plain box, 0x505860 for a portrait's panel; any other colour means the
        // dialog is not drawn over the level.
        if (box != 0 && box != 0x505860) {
            throw new AssertionError("the dialog is not on the screen: " + Integer.toHexString(box));
        }
        watchCutScene();
    }

    /**
     * Walks right from the start of a level into its first cut-scene, which says the text; then stops walking
     * (the dialog drops the keys waiting to be handled when it opens, the release among them).
     */
    public static void walkIntoCutScene(int text) throws Exception {
        waitFor("the hero to stand", () -> GameCanvas.gameLevel.hero.state == 0, 3000);
        holdUntil(RIGHT, "the cut-scene", () -> GameScene2.checkpointIndex == 0, 10000);
        cutSceneSays(text);
        // The dialog dropped the release of RIGHT, so one more press and release stops the walk.
        press(RIGHT);
        waitFor("the hero to stand", () -> GameCanvas.gameLevel.hero.state == 0, 3000);
    }

    /** The screen as the canvas paints it, row by row. */
    public static int[] screen() throws Exception {
        Image image = Image.createImage(320, 240);
        // Painting can throw while the game thread changes its state; seven tries are made, then
        // the exception goes out.
        for (int tries = 0;; tries++) {
            try {
                GameCanvas.instance.paint(image.getGraphics());
                break;
            } catch (RuntimeException busy) {
                if (tries > 5) {
                    throw busy;
                }
            }
        }
        int[] pixels = new int[320 * 240];
        // Rows of 320, so the pixel at (x, y) is at y * 320 + x.
        image.getRGB(pixels, 0, 320, 0, 0, 320, 240);
        return pixels;
    }

}
