/*
 * Pauses a level in two ways: by the right soft key, and by hideNotify as on an incoming call.
 * Both must reach the pause menu (subState 10, subMode 1) with the same four items. The test goes
 * through Sound, Help and Resume. It then quits to the main menu and checks that pendingBonus
 * round-trips through the splayer record into the next level.
 */
package veldator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veldator.template.GameDriver.*;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

/** The pause menu: by the soft key or an incoming call; Resume, Sound, Help, and Main menu, which saves the hero; the first level plays again. */
public class PauseTest {

    /**
     * Runs the given trigger and checks that it leads to the pause menu with its four items in
     * order.
     */
    static void pausedBy(Runnable pause) throws Exception {
        pause.run();
        waitFor("the pause menu", () -> GameCanvas.subState == 10 && GameCanvas.subMode == 1, 2000);
        assertEquals(Arrays.asList("Resume", "Help", "Sound", "Main menu"), menu());
    }

    @Test
    public void thePauseMenu() throws Exception {
        start();
        GameScene2 level = newGame();
        watchCutScene();
        pausedBy(() -> GameCanvas.instance.keyPressed(SOFT_RIGHT));
        // level.time is read before and after a 300 ms sleep, and an unchanged value shows the
        // paused level's clock has stopped.
        long time = level.time;
        Thread.sleep(300);
        assertEquals("the level stands still", time, level.time);
        choose("Resume");
        waitFor("the level again", () -> GameCanvas.subMode == 0 && level.time > time, 2000);

        pausedBy(() -> GameCanvas.instance.hideNotify());
        // showNotify brings the game back to the foreground, and the pause menu must still be up
        // for the next choice.
        GameCanvas.instance.showNotify();
        choose("Sound");
        waitFor("the sound question", () -> GameCanvas.subState == 4, 2000);
        choose("Yes");
        waitFor("back in the pause menu", () -> GameCanvas.subState == 10, 2000);
        assertTrue(Mid.soundOn);
        choose("Help");
        waitFor("the controls", () -> dialog() != null, 2000);
        assertEquals(GameCanvas.textTable[144], dialogTitle());
        press(SOFT_RIGHT);
        waitFor("back in the pause menu", () -> dialog() == null && GameCanvas.subState == 10, 2000);
        choose("Resume");

        PlayerActor.pendingBonus = 123;
        quitToMainMenu();
        // The splayer record begins with the pending bonus as an int.
        DataInputStream hero = Mid.openRecord("splayer");
        assertEquals("the hero's progress is saved", 123, hero.readInt());
        PlayerActor.pendingBonus = 0;
        continueAt(0);
        assertEquals("the next level reads it back", 123, PlayerActor.pendingBonus);
        watchCutScene();
        // Wakes the first scene object, puts it into recovery and takes a screenshot, checking
        // only that none of this raises an error.
        Enemy enemy = (Enemy) GameCanvas.gameLevel.sceneObjects.elementAt(0);
        enemy.visible = true;
        enemy.goRecover(GameCanvas.gameLevel.time);
        Thread.sleep(300);
        screen();
    }
}
