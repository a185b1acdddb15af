package veldator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veldator.template.GameDriver.*;

import java.util.Arrays;

import org.junit.Test;

/** Issue 7b: the GMG slideshow pages through the sponsored games in the player's language. */
public class SlideshowTest {

    @Test
    public void slideshowPagesThroughTheGamesAndRequestsTheOneShown() throws Exception {
        start("--propertiesjad", jad("GMG-Mode: slideshow", "GMG-Type: wap", "GMG-AppState: open",
                "GMG-URL: http://games.example/all", "GMG-Slide-Amount: 2",
                "GMG-Game1-URL: http://games.example/one", "GMG-Game1-Name: One;Un;Eins;Uno;Uno",
                "GMG-Game1-Desc: First;Premier;Erstes;Primo;Primero",
                "GMG-Game2-URL: http://games.example/two", "GMG-Game2-Name: Two;Deux;Zwei;Due;Dos",
                "GMG-Game2-Desc: Second;Second;Zweites;Secondo;Segundo"));
        toMainMenu("DEUTSCH");
        choose("Mehr Spiele");
        waitFor("the slideshow", () -> dialog() != null, 2000);
        assertEquals("Eins", dialogTitle());
        assertEquals("Erstes", dialogText());
        press(RIGHT);
        assertEquals("Zwei", dialogTitle());
        assertEquals("Zweites", dialogText());
        press(RIGHT, RIGHT); // the closing page is the last
        assertEquals("Mehr Spiele", dialogTitle());
        assertEquals("Jetzt weitere Spiele herunterladen?", dialogText());
        press(LEFT);
        assertEquals("Zwei", dialogTitle());
        MessageBox shown = dialog();
        press(SOFT_LEFT);
        waitFor("the request", () -> requests.size() == 1, 2000);
        assertEquals("http://games.example/two", requests.get(0));
        assertTrue("GMG-AppState open keeps the game", GameCanvas.running);
        waitFor("the slideshow again", () -> dialog() != null && dialog() != shown, 2000);
        press(LEFT);
        assertEquals("Eins", dialogTitle());
        press(SOFT_LEFT);
        waitFor("the second request", () -> requests.size() == 2, 2000);
        assertEquals(Arrays.asList("http://games.example/two", "http://games.example/one"), requests);
    }
}
