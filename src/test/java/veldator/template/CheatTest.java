/*
 * Reaches the main menu from a new game through the pause menu and its confirm, and checks that
 * only one level is open. It then types the four digits and goes through Play and Continue. At the
 * level select, all seven level names must be listed in order.
 */
package veldator.template;

import static org.junit.Assert.assertEquals;
import static veldator.template.GameDriver.*;

import java.util.Arrays;

import org.junit.Test;

/** 0852 typed in the menus opens every level of the level select. */
public class CheatTest {

    @Test
    public void cheatUnlocksEveryLevel() throws Exception {
        start();
        newGame();
        press(SOFT_RIGHT);
        waitFor("the pause menu", () -> GameCanvas.subState == 10, 2000);
        choose("Main menu");
        waitFor("the question", () -> dialog() != null, 2000);
        press(SOFT_LEFT);
        waitFor("the main menu", () -> GameCanvas.state == GameCanvas.MENU && GameCanvas.subState == 0, 5000);
        assertEquals(1, GameCanvas.instance.unlockedLevel);

        // Each digit is its own key press, and unlockedLevel must read 7 right after the fourth,
        // before any menu has changed.
        press(digit(0), digit(8), digit(5), digit(2));
        assertEquals(7, GameCanvas.instance.unlockedLevel);
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> GameCanvas.subState == 0, 2000);
        choose("Play");
        waitFor("the play menu", () -> GameCanvas.subState == 1, 2000);
        choose("Continue");
        waitFor("the level select", () -> GameCanvas.subState == -100, 2000);
        assertEquals(Arrays.asList("The Old Town", "Rooftop Chase", "Harbour", "The Forest", "The Fortress",
                "Dark Valley", "The Last Gate"), menu());
        // The count still reads 7 after moving through the menus, so the cheat lasts past leaving
        // the main menu.
        assertEquals(7, GameCanvas.instance.unlockedLevel);
    }
}
