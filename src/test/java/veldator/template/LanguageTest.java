/*
 * Checks that a language chosen under Options takes effect at once and survives a real restart. A
 * file-backed record store under a fresh id keeps this run's save apart, and the finally block
 * deletes its directory. After the choice the test checks the options menu, text-table entry 36
 * and the language stored in the ud record. It then starts a second JVM on the same store and
 * searches that process's output for the sound question in German.
 */
package veldator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veldator.template.GameDriver.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

/** Options, Language: the texts change at once, and the next start, a real one, speaks that language. */
public class LanguageTest {

    @Test
    public void theChosenLanguageIsUsedAtOnceAndAtTheNextStart() throws Exception {
        // System.nanoTime gives each run its own id and so its own store directory under the
        // user's home.
        String id = "veldator-language-" + System.nanoTime();
        File home = new File(System.getProperty("user.home"), ".microemulator/" + id);
        try {
            start("--rms", "file", "--id", id);
            toMainMenu();
            choose("Options");
            choose("Language");
            waitFor("the language list", () -> GameCanvas.subState == 3, 2000);
            choose("DEUTSCH");
            waitFor("the options", () -> GameCanvas.subState == 2, 2000);
            assertEquals(Arrays.asList("Ton", "Sprache"), menu());
            assertEquals("Willst du das Spiel wirklich beenden?", GameCanvas.textTable[36]);
            assertEquals(2, savedLanguage());

            // The second start runs GameDriver's main in a separate headless JVM with the same
            // classpath and store id, so no static state of this JVM carries over. Its stdout and
            // stderr are merged into the one stream that read collects.
            Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), GameDriver.class.getName(),
                    "--rms", "file", "--id", id).redirectErrorStream(true).start();
            String seen = read(next.getInputStream());
            assertTrue(seen, seen.contains("screen 4 language de [Ja, Nein]"));
        } finally {
            // Sorting the walked paths in reverse order deletes files before the directories
            // holding them, since a directory must be empty to be deleted.
            Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /** The language in the saved user data ("ud"). */
    private static int savedLanguage() throws Exception {
        DataInputStream saved = Mid.openRecord("ud");
        // The record holds three strings and a long ahead of the language int, so they are read
        // and skipped. After choosing DEUTSCH the int is expected to be 2.
        for (int i = 0; i < 3; i++) {
            Mid.readString(saved);
        }
        saved.readLong();
        return saved.readInt();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reading to the end of the stream also waits for the child process to close its output,
        // so the assertion sees everything the second start printed.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
