/*
 * Starts the game with a JAD that describes a three-game slideshow, opens it from the German main
 * menu, and pages through it with RIGHT and LEFT. The titles and texts come from the third entry
 * of each semicolon list. Game 3 has only a URL, so its page is empty, and a closing page follows
 * the games. SOFT_LEFT requests the shown game's URL, and the slideshow then reopens as a new
 * dialog.
 */
package veldator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veldator.template.GameDriver.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * The GMG slideshow pages through the sponsored games in the player's language; a game without a name
 * or description shows them empty, and a page starts at the top of its text.
 */
public class SlideshowTest {

    @Test
    public void slideshowPagesThroughTheGamesAndRequestsTheOneShown() throws Exception {
        // Ten more repeats make the German description too long for one page, so DOWN can scroll
        // it.
        String longer = "Zweites";
        for (int i = 0; i < 10; i++) {
            longer += " Zweitesspielzweitesspielzweitesspiel";
        }
        // Each Name and Desc value holds one entry per language, separated by semicolons, and
        // German is the third: "Eins", "Erstes", "Zwei".
        start("--propertiesjad", jad("GMG-Mode: slideshow", "GMG-Type: wap", "GMG-AppState: open",
                "GMG-URL: http://games.example/all", "GMG-Slide-Amount: 3",
                "GMG-Game1-URL: http://games.example/one", "GMG-Game1-Name: One;Un;Eins;Uno;Uno",
                "GMG-Game1-Desc: First;Premier;Erstes;Primo;Primero",
                "GMG-Game2-URL: http://games.example/two", "GMG-Game2-Name: Two;Deux;Zwei;Due;Dos",
                "GMG-Game2-Desc: Second;Second;" + longer + ";Secondo;Segundo",
                "GMG-Game3-URL: http://games.example/three"));
        toMainMenu("DEUTSCH");
        choose("Mehr Spiele");
        waitFor("the slideshow", () -> dialog() != null, 2000);
        assertEquals("Eins", dialogTitle());
        assertEquals("Erstes", dialogText());
        press(RIGHT);
        assertEquals("Zwei", dialogTitle());
        assertEquals(longer, dialogText());
        press(DOWN);
        assertTrue("the long text scrolls", dialog().scrollOffset > 0);
        press(RIGHT);
        assertEquals("", dialogTitle());
        assertEquals("", dialogText());
        press(RIGHT, RIGHT); // the closing page is the last
        assertEquals("Mehr Spiele", dialogTitle());
        assertEquals("Jetzt weitere Spiele herunterladen?", dialogText());
        // Two LEFT presses from the closing page skip back over the empty third page to the second
        // game, which was scrolled down earlier.
        press(LEFT, LEFT);
        assertEquals("Zwei", dialogTitle());
        assertEquals("its page starts at the top", 0, dialog().scrollOffset);
        // Keeping the shown box lets the later wait tell a reopened slideshow apart from this one.
        MessageBox shown = dialog();
        press(SOFT_LEFT);
        waitFor("the request", () -> requests.size() == 1, 2000);
        assertEquals("http://games.example/two", requests.get(0));
        assertTrue("GMG-AppState open keeps the game", GameCanvas.running);
        waitFor("the slideshow again", () -> dialog() != null && dialog() != shown, 2000);
        // One LEFT in the reopened slideshow shows the first game, so the second request must
        // carry its URL.
        press(LEFT);
        assertEquals("Eins", dialogTitle());
        press(SOFT_LEFT);
        waitFor("the second request", () -> requests.size() == 2, 2000);
        // Requests pile up in the order they were made, so the first one is still the second
        // game's URL.
        assertEquals(Arrays.asList("http://games.example/two", "http://games.example/one"), requests);
    }
}
