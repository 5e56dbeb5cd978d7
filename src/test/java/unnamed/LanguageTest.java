/*
 * Checks the text resources and the language switch on one game booted once for the class. The
 * first test calls the private readTextLine by reflection for every line of every section of the
 * two language files that lang.txt names. It fails on an empty line, or on any single read that
 * takes longer than two seconds. The second test opens the second main-menu entry and then its
 * fourth, which brings up page 2, and picks the second language there. It then expects the Spanish
 * text file, changed menu texts and a saved first byte of 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text files and the language page. */
public class LanguageTest {
    // Lines read from each section; 17..25 are the tutorials, counted in tutorialFlags.
    private static final int[] LINES = {32, 26, 29, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 7, 3, 0, 8};

    @BeforeClass
    public static void start() {
        GameDriver.startToMenu(false);
    }

    @Test
    public void everyLineTheGameReadsIsInBothTextFiles() throws Exception {
        Method read = RaceCanvas.class.getDeclaredMethod("readTextLine", String.class, byte.class, byte.class);
        read.setAccessible(true);
        // The reads run on a daemon thread, so a read that never returns fails the test through
        // the timed get below and does not keep the JVM alive.
        ExecutorService reader = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        for (int code = 0; code < 2; ++code) {
            // Line number code of section 0 in lang.txt gives the file suffix; the arguments go in
            // the order path, line, section.
            String file = "/c3d/Resources/text_" + read.invoke(GameDriver.canvas, "/c3d/Resources/lang.txt", (byte) code, (byte) 0) + ".txt";
            for (int section = 0; section < 26; ++section) {
                // Sections 0 to 16 take their counts from LINES, and sections 17 to 25 take theirs
                // from the odd entries of tutorialFlags: section 18 reads index 3.
                int count = section < LINES.length ? LINES[section] : GameData.tutorialFlags[(section - 17) * 2 + 1];
                for (int line = 0; line < count; ++line) {
                    Object[] args = {file, (byte) line, (byte) section};
                    // A missing line makes readTextLine read past the end for ever.
                    String text = (String) reader.submit(() -> read.invoke(GameDriver.canvas, args)).get(2, TimeUnit.SECONDS);
                    assertFalse(file + " section " + section + " line " + line, text.isEmpty());
                }
            }
        }
        reader.shutdown();
    }

    @Test
    public void choosingAnotherLanguageChangesTheTextsAndIsSaved() throws Exception {
        // The copy keeps the English texts, whatever the language change later writes into the
        // live array.
        String[] english = ((String[]) GameDriver.get("menuTexts")).clone();
        GameDriver.choose(1);
        GameDriver.choose(3);
        assertEquals(2, ((Number) GameDriver.get("menuPage")).intValue());
        GameDriver.choose(1);
        assertTrue(RaceCanvas.textPath, RaceCanvas.textPath.endsWith("text_es.txt"));
        String[] spanish = (String[]) GameDriver.get("menuTexts");
        assertFalse(english[7].equals(spanish[7]));
        // The saved record's first byte holds the language, the same byte MenuTest skips before
        // reading the options.
        assertEquals(1, MenuTest.savedRecord().readByte());
    }
}
