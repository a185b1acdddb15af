/*
 * Drives the game from a JAD whose GMG keys put the more-games offer at boot. It checks that the
 * offer appears between the sound question and the title, and that the main menu gains no item for
 * it. The test then sets the exit location by hand and checks that leaving shows the same offer
 * before the quit question. The left soft key on that question closes the game.
 */
package veldator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static veldator.template.GameDriver.*;

import org.junit.Test;

/** With GMG-Location boot the offer shows at start-up, with exit on leaving. */
public class GatewayPromptTest {

    @Test
    public void offerShowsAtStartUpAndAtExit() throws Exception {
        String offer = "Find more great games at http://games.example/more";
        start("--propertiesjad", jad("GMG-Mode: on", "GMG-Location: boot", "GMG-URL: http://games.example/more"));
        waitFor("the language list", () -> GameCanvas.subState == 3, 15000);
        choose("ENGLISH");
        waitFor("the sound question", () -> GameCanvas.subState == 4, 2000);
        choose("No");
        // Answering the sound question brings up the offer while subState still holds the sound
        // screen's 4, as the next assert checks.
        waitFor("the offer", () -> dialog() != null, 2000);
        assertEquals(4, GameCanvas.subState);
        assertEquals(offer, dialogText());
        press(SOFT_RIGHT);
        waitFor("the title", () -> dialog() == null && GameCanvas.subState == 11, 2000);
        press(digit(5));
        waitFor("the main menu", () -> GameCanvas.subState == 0, 2000);
        assertFalse("boot has no menu item", menu().contains("More games"));

        Mid.gmgLocation = 2; // as GMG-Location: exit sets it
        choose("Exit");
        waitFor("the offer", () -> dialog() != null, 2000);
        assertEquals(offer, dialogText());
        // Dismissing the exit offer leads on to the quit question instead of closing the game at
        // once.
        press(SOFT_RIGHT);
        waitFor("the quit question", () -> {
            MessageBox box = dialog();
            return box != null && new String(box.text).equals("Do you really want to quit?");
        }, 2000);
        press(SOFT_LEFT);
        waitFor("the game to close", () -> Mid.instance == null, 3000);
    }
}
