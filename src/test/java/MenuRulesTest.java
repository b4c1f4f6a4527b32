/*
 * Checks the shared game helpers against fixed expectations: bit masks, placeholder formatting,
 * reading strings, int arrays and bytes by numeric id from class-path resources, property-text
 * parsing, and the high-score tables. The class setup points MicroEmulator's static class loader
 * at the test class loader before the index is loaded and a file is selected, and the resource
 * lookups rely on that. The properties test swaps that static loader and puts it back. HighScores
 * keeps its state in static fields, so its test resets first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu jobs rest on: masks, text formatting, the resource readers, high scores. */
public class MenuRulesTest {
    @BeforeClass
    public static void resourcesFromTheClassPath() {
        org.microemu.app.util.MIDletResourceLoader.classLoader = MenuRulesTest.class.getClassLoader();
        ResourceLoader.loadIndex();
        ResourceLoader.selectFile(null);
    }

    @Test
    public void masksShowTheItemsWhoseBitIsSet() {
        // Set flags become bits by position: items 0 and 2 give 1 + 4 = 5.
        assertEquals(5, Flags.toMask(new boolean[] {true, false, true}));
        // allSet(n) sets the low n bits, so 3 gives 7 and 32 fills the whole int, giving -1.
        assertEquals(7, Flags.allSet(3));
        assertEquals(-1, Flags.allSet(32));
        // Mask 2 + 8 = 10 keeps b and d; the result pairs the kept items with their original
        // indexes.
        Object[] kept = MaskFilter.splitByMask(new String[] {"a", "b", "c", "d"}, Flags.toMask(new boolean[] {false, true, false, true}));
        assertArrayEquals(new Object[] {"b", "d"}, (Object[]) kept[0]);
        assertArrayEquals(new int[] {1, 3}, (int[]) kept[1]);
        // A zero mask gives an empty array rather than null.
        assertEquals(0, ((Object[]) MaskFilter.splitByMask(new String[] {"a"}, 0)[0]).length);
    }

    @Test(timeout = 10000)
    public void formatFillsNumberedSlotsAndReplaceEveryOccurrence() {
        // Numbered slots take their argument and a null argument leaves nothing; a bare %s loses
        // its percent sign and leaves the s, hence ", s".
        assertEquals("a and , s", StringUtil.format("%0s and %1s, %s", new String[] {"a", null}));
        assertEquals("1x2x3", StringUtil.replace("1|2|3", "|", "x"));
        assertEquals("left 3 plays", StringUtil.replace("left %U plays", "%U", "3"));
        // an argument that holds its own placeholder is put in once
        assertEquals("see %0s and %0s.", StringUtil.format("see %0s.", new String[] {"%0s and %0s"}));
        // Case is ignored for TRUE and "1" also counts; anything else, and null, is false.
        assertTrue(StringUtil.parseBoolean("TRUE") && StringUtil.parseBoolean("1"));
        assertFalse(StringUtil.parseBoolean("yes") || StringUtil.parseBoolean(null));
    }

    @Test
    public void stringsIntArraysAndFilesAreReadByTheirIds() {
        assertEquals("Play", ResourceLoader.getString(570360177));
        assertEquals("Please rotate\nthe phone", ResourceLoader.getString(570360483));
        // Unknown ids give null instead of throwing.
        assertNull(ResourceLoader.getString(0));
        assertNull(ResourceLoader.getString(0x7FFF));
        assertNull(ResourceLoader.getString(570360500));
        // an earlier entry after a later one reopens the grouped file
        assertEquals("Play", ResourceLoader.getString(570360177));
        assertArrayEquals(new int[] {33555072, 33555031, 33555041, 33555007}, ResourceLoader.getIntArray(622002700));
        // An id that is not an array id comes back as a one-element array holding itself.
        assertArrayEquals(new int[] {622002699}, ResourceLoader.getIntArray(622002699));
        assertEquals((byte) 0x89, ResourceLoader.getBytes(33555072)[0]);
        // A missing byte resource gives null.
        assertNull(ResourceLoader.getBytes(33555071));
        assertEquals("English", ResourceLoader.fileTitles[0]);
    }

    @Test(timeout = 10000)
    public void propertiesSkipLinesWithoutAColonKeepAnUnendedLastLineAndPassOnReadErrors() {
        ClassLoader own = org.microemu.app.util.MIDletResourceLoader.classLoader;
        // Every name yields the same fixed text except broken.txt, whose stream fails on its first
        // read.
        org.microemu.app.util.MIDletResourceLoader.classLoader = new ClassLoader(own) {
            @Override
            public InputStream getResourceAsStream(String name) {
                if (name.equals("broken.txt")) {
                    return new InputStream() {
                        @Override
                        public int read() throws IOException {
                            throw new IOException("read failed");
                        }
                    };
                }
                // The blank line and "note" have no colon and are dropped; "b:2" has no line end
                // yet is kept, so two entries.
                return new ByteArrayInputStream("a:1\n\nnote\nb:2".getBytes());
            }
        };
        try {
            java.util.Hashtable<Object, Object> table = new java.util.Hashtable<Object, Object>();
            StreamUtil.loadProperties(table, "/plain.txt");
            assertEquals(2, table.size());
            assertEquals("1", table.get("a"));
            assertEquals("2", table.get("b"));
            try {
                StreamUtil.loadProperties(table, "/broken.txt");
                fail();
            } catch (RuntimeException e) {
                assertTrue(e.getMessage().contains("read failed"));
            }
        } finally {
            // Restored in finally so later resource reads never see the substitute loader.
            org.microemu.app.util.MIDletResourceLoader.classLoader = own;
        }
    }

    @Test
    public void highScoresInsertByRankAndSurviveAWriteAndRead() throws Exception {
        // Set before reset, so the reset runs with this name in place.
        HighScores.saveName = "name";
        HighScores.reset();
        int[] scores = {90, 70, 50, 30, 10};
        // Inserting in falling order leaves each score at its own rank, so the table equals the
        // input.
        for (int s : scores) {
            HighScores.insertScore(s, "s" + s, 0);
        }
        assertArrayEquals(scores, HighScores.highScores);
        // 60 ranks below 70 and above 50; everything below moves down one place and 10 drops off
        // the five-entry table.
        HighScores.insertScore(60, "new", 0);
        assertArrayEquals(new int[] {90, 70, 60, 50, 30}, HighScores.highScores);
        assertEquals("new", HighScores.highScoreNames[2]);
        // With a full table a score must beat the lowest, 30, and table 1 is still empty so any
        // score enters it.
        assertFalse(HighScores.qualifies(30, 0));
        assertTrue(HighScores.qualifies(31, 0) && HighScores.qualifies(1, 1));
        HighScores.insertScore(5, "other", 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        HighScores.writeTo(new DataOutputStream(bytes));
        // Reset between writing and reading, so the matches below can only come from the bytes
        // read back.
        HighScores.reset();
        HighScores.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(new int[] {90, 70, 60, 50, 30}, HighScores.highScores);
        assertEquals("other", HighScores.bestTimeNames[0]);
        assertEquals(5, HighScores.bestTimes[0]);
    }
}
