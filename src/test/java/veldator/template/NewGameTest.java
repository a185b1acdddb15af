/*
 * Two ordered tests share one game. The first starts with no save, plays through the story dialog
 * and into the first level, and checks the loading bar and the level's title. The second watches
 * the cut-scene and quits, so a saved game exists, then confirms New game and reaches the story
 * and level 0 again. Both read the story's title and text from entries 142 and 143 of the text
 * table.
 */
package veldator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veldator.template.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play with no saved game: the story, then the first level behind its loading bar and its title banner. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    @Test
    public void a_playShowsTheStoryThenLoadsTheFirstLevel() throws Exception {
        start();
        toMainMenu();
        choose("Play");
        waitFor("the story", () -> dialog() != null, 2000);
        assertEquals(GameCanvas.textTable[142], dialogTitle());
        assertEquals(GameCanvas.textTable[143], dialogText());
        final boolean[] loadingBar = new boolean[1];
        // The watcher thread spins and samples the loading flags the whole time the level loads,
        // because the loading bar may show too briefly for the test's own waits to see. It stops
        // once the level exists and its title banner (sceneState 4) is up.
        Thread watch = new Thread(() -> {
            while (GameScene2.sceneState != 4 || GameCanvas.gameLevel == null) {
                loadingBar[0] |= GameCanvas.loading && GameScene2.loadingLevel;
                Thread.yield();
            }
        });
        watch.start();
        press(SOFT_LEFT);
        waitFor("the title banner", () -> GameCanvas.gameLevel != null && GameScene2.sceneState == 4 && !GameCanvas.loading, 10000);
        // The join timeout keeps the test from hanging if the watcher never sees its end
        // condition.
        watch.join(1000);
        assertTrue("the loading bar shows", loadingBar[0]);
        assertEquals(0, GameScene2.levelIndex);
        assertEquals("The Old Town", GameCanvas.textTable[GameCanvas.levelIds[GameScene2.levelIndex]]);
        waitFor("the level", () -> GameScene2.sceneState == 0, 10000);
        assertEquals(2, GameCanvas.gameLevel.hero.typeId);
    }

    @Test
    public void b_newGameAsksFirstWhenAGameIsSaved() throws Exception {
        watchCutScene();
        quitToMainMenu();
        choose("Play");
        // The quit left a saved game, so Play opens the Continue or New game menu (subState 1)
        // instead of going straight to the story.
        waitFor("Continue or New game", () -> GameCanvas.subState == 1, 2000);
        choose("New game");
        waitFor("the confirm", () -> dialog() != null, 2000);
        // New game asks first with text-table entry 20, and the left soft key confirms.
        assertEquals(GameCanvas.textTable[20], dialogText());
        press(SOFT_LEFT);
        waitFor("the story", () -> dialog() != null && dialogText().equals(GameCanvas.textTable[143]), 2000);
        press(SOFT_LEFT);
        waitFor("the first level", () -> GameCanvas.gameLevel != null && GameScene2.levelIndex == 0, 10000);
    }
}
