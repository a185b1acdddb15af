/*
 * Walks from the main menu through the Help submenu's two entries and the About item, checking
 * each dialog's title and text. The long story is also checked for scrolling. Holding down for a
 * second must move scrollOffset by at least 10, and the offset must stay put once the key is
 * released. Each dialog closes with the right soft key. That returns to subState 5 for the Help
 * entries and to 0 for About.
 */
package veldator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static veldator.template.GameDriver.*;

import java.util.Arrays;

import org.junit.Test;

/** Help > Story, Help > Controls and About: dialogs that scroll when their text is long and close with Back. */
public class HelpTest {

    @Test
    public void helpAndAboutShowTheirTextsScrollAndCloseWithBack() throws Exception {
        start("--propertiesjad", jad());
        toMainMenu();
        choose("Help");
        assertEquals(Arrays.asList("Story", "Controls"), menu());

        choose("Story");
        waitFor("the story", () -> dialog() != null, 2000);
        assertEquals("Story", dialogTitle());
        assertTrue(dialogText(), dialogText().startsWith("Veldator returns to his home town after long years away.\nMonsters"));
        assertTrue("the story is longer than its box", dialog().scrollable);
        hold(DOWN, 1000);
        int scrolled = dialog().scrollOffset;
        assertTrue("holding down scrolls: " + scrolled, scrolled >= 10);
        // The 300 ms pause gives any scrolling still under way time to show, so an unchanged
        // offset proves the scroll follows the held key.
        Thread.sleep(300);
        assertEquals("releasing down stops", scrolled, dialog().scrollOffset);
        press(SOFT_RIGHT);
        waitFor("the help menu", () -> dialog() == null && GameCanvas.subState == 5, 2000);

        choose("Controls");
        waitFor("the controls", () -> dialog() != null, 2000);
        assertEquals("Controls", dialogTitle());
        assertTrue(dialogText(), dialogText().startsWith("4 or Left / 6 or Right: walk\n2 or Up"));
        press(SOFT_RIGHT);
        waitFor("the help menu", () -> dialog() == null && GameCanvas.subState == 5, 2000);

        // This right soft key leaves the Help menu for the main menu before About is chosen.
        press(SOFT_RIGHT);
        choose("About");
        waitFor("about", () -> dialog() != null, 2000);
        assertEquals("About", dialogTitle());
        assertEquals("Veldator V.1.0.0\n\nA Veldator game.\nCode and design: the Veldator team.\nArt and music: placeholders.",
                dialogText());
        // About's text fits its box, so unlike the story it must not be scrollable.
        assertFalse(dialog().scrollable);
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> dialog() == null && GameCanvas.subState == 0, 2000);
    }
}
