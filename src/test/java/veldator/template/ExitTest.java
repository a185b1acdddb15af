/*
 * Chooses Exit from the main menu twice. On the question, SOFT_RIGHT closes it and the game loop
 * keeps running, while SOFT_LEFT ends the MIDlet.
 */
package veldator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static veldator.template.GameDriver.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Exit asks first: No goes back to the main menu, OK ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksThenNoStaysAndOkEndsTheMidlet() throws Exception {
        // The emulator runs headless in this JVM, so the MIDlet's shutdown can be seen through its
        // static fields.
        start();
        toMainMenu();
        choose("Exit");
        waitFor("the question", () -> dialog() != null, 2000);
        assertEquals("Exit", dialogTitle());
        assertEquals("Do you really want to quit?", dialogText());
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> dialog() == null && GameCanvas.subState == 0, 2000);
        assertTrue(GameCanvas.running);

        choose("Exit");
        waitFor("the question", () -> dialog() != null, 2000);
        press(SOFT_LEFT);
        // The end is noticed when Mid.instance turns null. Only after that are the loop flag and
        // the emulator's current MIDlet checked.
        waitFor("the end of the MIDlet", () -> Mid.instance == null, 2000);
        assertFalse("the game loop has stopped", GameCanvas.running);
        assertTrue("the device is back to its launcher", MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
