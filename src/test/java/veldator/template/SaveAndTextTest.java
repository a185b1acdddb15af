package veldator.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** What the menus rest on: the saved user data comes back through its encryption, and the string tables load clean. */
public class SaveAndTextTest {

    @Test
    public void aSavedUserRecordComesBackThroughXtea() throws Exception {
        // the layout of Mid.saveState: three strings, the time, the language (none chosen: -1)
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        out.write(Mid.encodeString("ABC123"));
        out.write(Mid.encodeString(""));
        out.write(Mid.encodeString("tag"));
        out.writeLong(0x8123456789ABCDEFL);
        out.writeInt(-1);
        byte[] plain = record.toByteArray();

        byte[] stored = Mid.encrypt(plain);
        assertEquals("whole 8-byte blocks", 0, stored.length % 8);
        assertFalse("stored encrypted", Arrays.equals(plain, Arrays.copyOf(stored, plain.length)));
        byte[] back = Mid.decrypt(stored);
        assertArrayEquals(plain, Arrays.copyOf(back, plain.length));

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(back));
        assertEquals("ABC123", Mid.readString(in));
        assertEquals("", Mid.readString(in));
        assertEquals("tag", Mid.readString(in));
        assertEquals(0x8123456789ABCDEFL, in.readLong());
        assertEquals(-1, in.readInt());
    }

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
