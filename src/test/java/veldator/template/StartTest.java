package veldator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static veldator.template.GameDriver.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * The first start: logo, loading, the language list, the sound question, the title and the main menu; a JAD that
 * turns the games gateway on without its URL offers no more games.
 */
public class StartTest {

    @Test
    public void firstStartLeadsToTheMainMenu() throws Exception {
        // GMG-Mode is on but GMG-URL is missing, so the main menu below has no entry for more
        // games.
        start("--propertiesjad", jad("GMG-Mode: on"));
        waitFor("the logo", () -> GameCanvas.stage == 1, 5000);
        // Timing starts only once stage 1 is seen. The 2900 ms bound allows 100 ms of slack under
        // the three seconds.
        long logo = System.currentTimeMillis();
        assertNotNull(GameCanvas.zedImage);
        waitFor("the end of the logo", () -> GameCanvas.stage == 2, 8000);
        assertTrue("the logo shows for three seconds", System.currentTimeMillis() - logo >= 2900);

        waitFor("the language list", () -> GameCanvas.state == GameCanvas.MENU && GameCanvas.subState == 3, 15000);
        assertEquals("the loading bar is full", GameCanvas.progressMax, GameCanvas.progress);
        assertEquals(Arrays.asList(Mid.langNames), menu());
        choose("ENGLISH");
        waitFor("the sound question", () -> GameCanvas.subState == 4, 2000);
        assertEquals(Arrays.asList("Yes", "No"), menu());
        choose("No");
        waitFor("the title", () -> GameCanvas.subState == 11, 2000);
        // Entry 101 of the text table is the title prompt.
        assertEquals("Press 5", GameCanvas.textTable[101]);
        press(digit(5));
        waitFor("the main menu", () -> GameCanvas.subState == 0, 2000);
        assertEquals(Arrays.asList("Play", "Options", "Help", "About", "Exit"), menu());
    }
}
