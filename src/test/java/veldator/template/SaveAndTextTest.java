/*
 * Loads each language's string table through GameCanvas's private static loadStringTable, invoked
 * by reflection with a null target. Every table must have 203 entries with no carriage returns or
 * carets, and entry 148 must begin with two newlines. Entry 16 of the French table must hold an
 * accented capital, which only reading the file as UTF-8 yields.
 */
package veldator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;

import org.junit.Test;

/** What the menus rest on: the string tables load clean. */
public class SaveAndTextTest {

    @Test
    public void everyStringTableLoadsItsLinesWithoutLineEndsAndWithCaretsAsNewLines() throws Exception {
        Method load = GameCanvas.class.getDeclaredMethod("loadStringTable", String.class);
        load.setAccessible(true);
        for (String code : Mid.langCodes) {
            String[] table = (String[]) load.invoke(null, "lang" + code + ".dat");
            assertEquals(code, 203, table.length);
            for (int i = 0; i < table.length; i++) {
                assertFalse(code + " " + i + ": " + table[i], table[i].indexOf('\r') >= 0 || table[i].indexOf('^') >= 0);
            }
            assertEquals(code, "\n\n", table[148].substring(0, 2));
        }
        String[] french = (String[]) load.invoke(null, "langfr.dat");
        assertEquals("read as UTF-8", "\u00c0 propos", french[16]);
    }
}
