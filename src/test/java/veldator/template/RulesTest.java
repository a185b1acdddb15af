/*
 * Feeds characters straight to GameCanvas's private checkCheat by reflection. A sequence holding a
 * wrong character must leave unlockedLevel at 1. The correct sequence typed afterwards must raise
 * it to 7, so a mismatch resets the code's progress rather than blocking it.
 */
package veldator.template;

import static org.junit.Assert.assertEquals;
import static veldator.template.GameDriver.start;

import java.lang.reflect.Method;

import org.junit.Test;

/** Rules the issue 7 jobs rest on, beyond what their own tests go through. */
public class RulesTest {

    @Test
    public void aWrongKeyBreaksTheCheat() throws Exception {
        start();
        Method key = GameCanvas.class.getDeclaredMethod("checkCheat", char.class);
        key.setAccessible(true);
        for (char c : "08152".toCharArray()) {
            key.invoke(GameCanvas.instance, c);
        }
        assertEquals("the 1 broke the code", 1, GameCanvas.instance.unlockedLevel);
        for (char c : "0852".toCharArray()) {
            key.invoke(GameCanvas.instance, c);
        }
        assertEquals("typed afresh, the code unlocks", 7, GameCanvas.instance.unlockedLevel);
    }
}
