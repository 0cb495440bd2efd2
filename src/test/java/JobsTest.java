/*
 * Runs the programmer jobs end to end through GALProgrammer and the jd2xx class. That class keeps
 * the GAL as rows in the text file named by jd2xx.chip. It reads the file on open and writes it
 * back on close, so closing one programmer and starting another acts as a later run on the same
 * chip. Tests change the chip by appending "row bits" lines. open puts each line into a map, so a
 * later line replaces any earlier line for the same row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs as JFTGAL joins the parts, on a copy of the stand-in's sample GAL16V8B.
 */
public class JobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File chip;

    @Before
    public void insertSampleChip() throws Exception {
        // A fresh copy per test keeps one test's writes out of the next. The property must be set
        // before the programmer opens the device.
        chip = tmp.newFile("chip.txt");
        Files.copy(Paths.get("stubs/gal16v8b-blank.chip"), chip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("jd2xx.chip", chip.getPath());
    }

    @After
    public void unplug() throws Exception {
        // Closing flushes the rows. Clearing jd stops start from closing the same device again in
        // the next test.
        JFTGAL.jd.close();
        JFTGAL.jd = null;
    }

    /** One run of the program: the previous one, if any, is closed so its writes reach the chip file. */
    private GALProgrammer start(String interfaceName, String device) throws Exception {
        if (JFTGAL.jd != null) JFTGAL.jd.close();
        GALProgrammer galp = new GALProgrammer(JFTGAL.getProgrammerInterface(interfaceName));
        galp.initHardware();
        assertTrue(galp.selectGAL(device));
        return galp;
    }

    private String jed(String fields) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), ("\002*" + fields + "*\003").getBytes("US-ASCII"));
        return f.getPath();
    }

    /**
     * 2194 matches the QF2194 fuse count used here. All true is the erased state, since the chip
     * reports 1 for any bit never written.
     */
    private static boolean[] allSetBut(int... fuses) {
        boolean[] bits = new boolean[2194];
        Arrays.fill(bits, true);
        for (int f : fuses) bits[f] = false;
        return bits;
    }

    @Test
    public void infoShowsTheSampleChipsSignature() throws Exception {
        String pes = start("FTSynced", "16V8A").getPES().toString();
        assertTrue(pes.contains("GAL type: 0x1a (16V8A/B/C/D/Z/ZD)"));
        assertTrue(pes.contains("Vendor: 0xa1 (Lattice)"));
        assertTrue(pes.contains("Programming time (ms): 10"));
        assertTrue(pes.contains("Programming VPP (V): 16.5"));
    }

    @Test
    public void signatureCheckFollowsTheChosenDevice() throws Exception {
        // checkPES compares the chip's signature with the selected device. It passes for 16V8A and
        // fails after switching to 16V8. The 22V10 cannot be selected here at all.
        GALProgrammer galp = start("FTSynced", "16V8A");
        assertTrue(galp.checkPES());
        assertTrue(galp.selectGAL("16V8"));
        assertFalse(galp.checkPES());
        assertFalse(galp.selectGAL("22V10"));
    }

    @Test
    public void readPutsEachRowBitAtItsFuse() throws Exception {
        // fuse = column * 32 + row in the array, then the UES row 32 from 2056 and the config row 60
        Files.write(chip.toPath(), "0 10\n3 0\n32 10\n60 0\n".getBytes("US-ASCII"), StandardOpenOption.APPEND);
        // Row 0 "10" clears column 1, row 0, giving fuse 32. Row 3 "0" gives fuse 3. UES row "10"
        // clears its second bit, 2056 + 1 = 2057. Config row "0" clears config bit 0, which maps
        // to fuse 2048.
        assertArrayEquals(allSetBut(32, 3, 2057, 2048), start("FTSynced", "16V8A").readFuses());
    }

    @Test
    public void eraseSetsEveryFuseAndKeepsTheSignature() throws Exception {
        // Erasing addresses row 63, which clears every row except the signature row 58. So the
        // zeros put in rows 5 and 60 are gone while the type still reads back.
        Files.write(chip.toPath(), "5 0000\n60 00\n".getBytes("US-ASCII"), StandardOpenOption.APPEND);
        GALProgrammer galp = start("FTSynced", "16V8A");
        galp.eraseFuses();
        assertArrayEquals(allSetBut(), galp.readFuses());
        assertEquals(GALPES.GAL_TYPE_16V8A, galp.readPES().GALType);
    }

    @Test
    public void writtenFileVerifiesInALaterRun() throws Exception {
        // F0 makes every fuse not listed false, so the written image differs from the erased one.
        boolean[] bits = JFTGAL.loadJedFile(jed("QF2194*F0*L0000 1101*L2048 1011*L2190 1011"));
        GALProgrammer galp = start("FTSynced", "16V8A");
        galp.eraseFuses();
        galp.writeFuses(bits);
        assertArrayEquals(bits, galp.readFuses());

        galp = start("FTSynced", "16V8A");
        assertArrayEquals(bits, galp.readFuses());
        // This JED differs only at fuse 3, so a readback that matched it would mean the bits were
        // not really compared.
        assertFalse(Arrays.equals(galp.readFuses(), JFTGAL.loadJedFile(jed("QF2194*F0*L0000 1100*L2048 1011*L2190 1011"))));
    }

    @Test
    public void asyncInterfaceDoesTheSameJobs() throws Exception {
        boolean[] bits = JFTGAL.loadJedFile(jed("QF2194*F1*L0100 0010*L2060 0*L2192 01"));
        GALProgrammer galp = start("FTAsync", "16V8A");
        assertTrue(galp.checkPES());
        galp.eraseFuses();
        galp.writeFuses(bits);
        assertArrayEquals(bits, start("FTAsync", "16V8A").readFuses());
        // Only known interface names yield an interface; "FTDI" gets null.
        assertNull(JFTGAL.getProgrammerInterface("FTDI"));
    }

    @Test
    public void config16V8AOrderSendsEachFuseToItsRow60Bit() throws Exception {
        // {config bit, fuse}: the ends of each run of the 16V8A/B order
        int[][] bitToFuse = {{0, 2048}, {3, 2051}, {4, 2193}, {5, 2120}, {8, 2123}, {9, 2128},
                {72, 2191}, {73, 2124}, {76, 2127}, {77, 2192}, {78, 2052}, {81, 2055}};
        boolean[] fuses = new boolean[2194];
        boolean[] row60 = new boolean[82];
        for (int[] p : bitToFuse) {
            row60[p[0]] = true;
            fuses[p[1]] = true;
        }
        GALProgrammer galp = start("FTSynced", "16V8A");
        // No erase comes first: each strobe stores the whole shifted row, so row 60 holds exactly
        // what writeFuses sends. For example, fuse 2193 must land on config bit 4 and fuse 2120 on
        // bit 5.
        galp.writeFuses(fuses);
        assertArrayEquals(row60, galp.readBlock(60, 82));
    }

    @Test
    public void powerOffRemovesHighVoltageBeforeVcc() throws Exception {
        GALProgrammer galp = start("FTSynced", "16V8A");
        final List<Byte> states = new ArrayList<>();
        // The subclass records every byte sent to the shift register before passing it on. pack
        // turns each pin constant into the mask that ShReg drives.
        galp.shreg = new ShReg(galp.gpio, (byte) BitMaskGenerator.pack(GALProgrammer.BIT_SCK2),
                (byte) BitMaskGenerator.pack(GALProgrammer.BIT_SER2), (byte) BitMaskGenerator.pack(GALProgrammer.BIT_RCK2)) {
            @Override
            public void outb(byte b) throws IOException {
                states.add(b);
                super.outb(b);
            }
        };
        galp.powerOn();
        galp.powerOff();
        // the enables are active low: VCC (bit 6) may be off only once the high voltage (bit 7) is
        for (byte b : states) assertFalse((b & 0xC0) == 0x40);
        assertEquals((byte) 0xC0, (byte) states.get(states.size() - 1));
    }
}
