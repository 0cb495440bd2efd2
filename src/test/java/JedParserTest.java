/*
 * Tests for JedParser and JFTGAL.loadJedFile: each case writes JEDEC text to a fresh temporary
 * file, loads it, and checks either the resulting fuse map and pin count or the exact message of
 * the InvalidFileFormatException that load throws.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JedParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private JedParser load(String text) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes("US-ASCII"));
        JedParser jp = new JedParser();
        jp.load(f.getPath());
        return jp;
    }

    /**
     * Fails the test if the text is accepted; otherwise the message must match exactly.
     */
    private void assertInvalid(String text, String message) throws Exception {
        try {
            load(text);
            fail("accepted: " + text);
        } catch (InvalidFileFormatException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void fuseDefaultFillsWhatNoBlockCovers() throws Exception {
        // QP20 sets 20 pins and QF8 sets 8 fuses. L0002 01 sets fuse 2 to false and fuse 3 to
        // true. F1 fills the six other fuses with true, even though F and QF come after the L
        // block.
        JedParser jp = load("\002 design\n*QP20* L0002 01*F1\n*QF8*\003 0000");
        assertArrayEquals(new boolean[] {true, true, false, true, true, true, true, true}, jp.getBitMap());
        assertEquals(20, jp.getNumPins());
    }

    @Test
    public void malformedFilesAreRefused() throws Exception {
        assertInvalid("QF8*L0 1*\003", "Missing STX");
        assertInvalid("\002*L0 1*\003", "Number of bits not set");
        // The L block writes fuses 2, 3 and 4, but QF4 allows only 0..3.
        assertInvalid("\002*QF4*L0002 101*\003", "Bit out of bounds");
        assertNull(JFTGAL.loadJedFile(new File(tmp.getRoot(), "missing.jed").getPath()));
    }
}
