/*
 * With GMG-Mode on and GMG-Location set to menu, the main menu gains a More games item between
 * Options and Help. Without WAP the item only shows the URL in a dialog that the right soft key
 * closes. With isWap set by hand it instead asks to close the game. A yes ends the midlet and
 * leaves exactly one request, for the configured URL, in the driver's requests list.
 */
package veldator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static veldator.template.GameDriver.*;

import java.util.Arrays;

import org.junit.Test;

/** "More games" in the main menu, from a JAD with GMG-Mode on. */
public class MoreGamesTest {

    @Test
    public void moreGamesShowsTheUrlAndRequestsItOverWap() throws Exception {
        String url = "http://games.example/more";
        start("--propertiesjad", jad("GMG-Mode: on", "GMG-Location: menu", "GMG-URL: " + url));
        toMainMenu();
        assertEquals(Arrays.asList("Play", "Options", "More games", "Help", "About", "Exit"), menu());
        choose("More games");
        waitFor("the dialog", () -> dialog() != null, 2000);
        assertEquals("More games", dialogTitle());
        assertEquals("Find more great games at " + url, dialogText());
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> dialog() == null && GameCanvas.subState == 0, 2000);

        Mid.isWap = true; // as GMG-Type: wap sets it
        choose("More games");
        waitFor("the question", () -> dialog() != null, 2000);
        assertEquals("Download more games now? The game will close.", dialogText());
        press(SOFT_LEFT);
        waitFor("the game to close", () -> Mid.instance == null, 3000);
        assertFalse(GameCanvas.running);
        waitFor("the request", () -> requests.size() > 0, 2000);
        assertEquals(Arrays.asList(url), requests);
    }
}
