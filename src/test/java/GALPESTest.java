import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GALPESTest {

    /** A 64-bit signature from {value, width} fields, each least significant bit first; the rest is 0. */
    private static GALPES pes(int... valueWidth) {
        // Fields are packed back to back from bit 0, least significant bit first: {3, 8} sets bits
        // 0 and 1 and clears bits 2 to 7. Widths adding up to more than 64 throw
        // ArrayIndexOutOfBoundsException.
        boolean[] bits = new boolean[64];
        int ofs = 0;
        for (int i = 0; i < valueWidth.length; i += 2)
            for (int b = 0; b < valueWidth[i + 1]; b++)
                bits[ofs++] = ((valueWidth[i] >> b) & 1) != 0;
        return new GALPES(bits);
    }

    @Test
    public void algorithm5TakesTimesAndVoltagesFromTheSignature() {
        // count, algorithm, low voltage, reserved, master, type, vendor, reserved,
        // erase code, time code, VPP code, reading VPP code, reserved, check sum
        GALPES p = pes(3, 8, 5, 4, 1, 1, 0, 2, 1, 1, 0x49, 8, 0xA1, 8, 0, 2,
                3, 3, 3, 4, 20, 5, 14, 5, 0, 5, 0x5A, 8);
        assertEquals(3, p.programmedCount);
        assertTrue(p.lowVoltage && p.master);
        assertEquals(GALPES.GAL_TYPE_22V10B, p.GALType);
        assertEquals(100, p.eraseTimeMs);
        assertEquals(10, p.programmingTimeMs);
        assertEquals(15.0, p.programmingVPP, 0);
        assertEquals(12.0, p.readingVPP, 0);
        assertEquals(0x5A, p.checkSum);
    }

    @Test
    public void olderAlgorithmsTakeTimesFromTypeAndVendor() {
        // 16V8/20V8/6001 families use the old table, the others the new one; National differs
        GALPES old = pes(0, 8, 3, 4, 0, 4, GALPES.GAL_TYPE_20V8, 8, GALPES.GAL_VENDOR_NATIONAL, 8);
        assertEquals(40, old.programmingTimeMs);
        assertEquals(15.0, old.programmingVPP, 0);
        assertEquals(800, old.eraseTimeMs);
        assertEquals(12.0, old.readingVPP, 0);

        GALPES newer = pes(0, 8, 1, 4, 0, 4, GALPES.GAL_TYPE_22V10, 8, GALPES.GAL_VENDOR_LATTICE, 8);
        assertEquals(100, newer.programmingTimeMs);
        assertEquals(15.75, newer.programmingVPP, 0);
        // The same type and vendor code as the Lattice part above, but from National, gives 15 V
        // instead of 15.75 V.
        assertEquals(15.0, pes(0, 8, 2, 4, 0, 4, GALPES.GAL_TYPE_22V10, 8, GALPES.GAL_VENDOR_NATIONAL, 8).programmingVPP, 0);

        // An algorithm code that no table covers, with type and vendor 0, leaves both time and
        // voltage at 0.
        GALPES unknown = pes(0, 8, 9, 4);
        assertEquals(0, unknown.programmingTimeMs);
        assertEquals(0.0, unknown.programmingVPP, 0);
    }

    @Test
    public void typeFromNameIgnoresCaseAndGalPrefix() {
        assertEquals(GALPES.GAL_TYPE_16V8, GALPES.GALTypeFromName("gal16v8"));
        assertEquals(GALPES.GAL_TYPE_16V8A, GALPES.GALTypeFromName("16V8A"));
        // Only a listed name matches after the prefix is dropped, so "16V8B" gives
        // GAL_TYPE_UNKNOWN.
        assertEquals(GALPES.GAL_TYPE_UNKNOWN, GALPES.GALTypeFromName("16V8B"));
    }
}
