/*
 * Starts a game, watches its cut-scene and quits to the main menu, which saves the progress. It
 * then opens the level select through Continue and checks its items against the names looked up
 * through levelIds. A screen pixel tells the locked second level from the first, and only the
 * first level starts, after its story dialog.
 */
package veldator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static veldator.template.GameDriver.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Play with a saved game, Continue: the level select, where a locked level shows its lock and does not start. */
public class ContinueTest {

    @Test
    public void continueOpensTheLevelSelect() throws Exception {
        start();
        newGame();
        watchCutScene();
        quitToMainMenu();
        choose("Play");
        waitFor("Continue or New game", () -> GameCanvas.subState == 1, 2000);
        choose("Continue");
        waitFor("the level select", () -> GameCanvas.subState == -100, 2000);
        List<String> names = new ArrayList<String>();
        for (short id : GameCanvas.levelIds) {
            names.add(GameCanvas.textTable[id]);
        }
        assertEquals(names, menu());
        assertEquals(7, names.size());

        press(DOWN);
        // The pixel at row 140, column 160 of the 320-wide, row-major screen is read, and the mask
        // drops its alpha byte before the compare.
        assertEquals("the lock over the second level", 0x704828, screen()[140 * 320 + 160] & 0xFFFFFF);
        press(SELECT);
        Thread.sleep(500);
        assertNull("a locked level does not start", GameCanvas.gameLevel);
        press(UP);
        assertEquals("the first level has none", 0x406030, screen()[140 * 320 + 160] & 0xFFFFFF);
        press(SELECT);
        waitFor("its story", () -> dialog() != null, 2000);
        press(SOFT_LEFT);
        waitFor("the first level", () -> GameCanvas.gameLevel != null && GameScene2.levelIndex == 0, 10000);
    }
}
