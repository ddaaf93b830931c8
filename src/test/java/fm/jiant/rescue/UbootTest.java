/*
 * Tests Uboot against OutOfStep, a Uboot.Transport that answers USB mass-storage CBWs with canned
 * data and a well-formed CSW whose tag can be shifted. The tests check that a CSW with the wrong
 * tag is refused after link resets, that a short INQUIRY is refused, and that erase and program
 * calls reject addresses outside the firmware and Bluetooth zones.
 */
package fm.jiant.rescue;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Uboot's guards and error paths, against a device that answers out of step. */
public class UbootTest {

    /** Answers every CBW with `data` and a good CSW, its tag off by `skew`. */
    static final class OutOfStep implements Uboot.Transport {
        /**
         * Returned whole in every data phase; skew is added to the echoed tag.
         */
        byte[] data = new byte[0];
        int skew, resets, tag;
        boolean dataPhase, csw;

        public int bulkOut(byte[] b, int len, int t) {
            // A 31-byte OUT transfer is a CBW: its tag is at offset 4, a data phase follows when
            // the length at offset 8 is above zero, and one CSW is armed.
            if (len == 31) { tag = Image.u32(b, 4); dataPhase = Image.u32(b, 8) > 0; csw = true; }
            return len;
        }
        public int bulkIn(byte[] b, int off, int len, int t) {
            if (dataPhase) {
                dataPhase = false;
                // The whole data array is copied, whatever length Uboot asked for.
                System.arraycopy(data, 0, b, off, data.length);
                return data.length;
            }
            // With no CSW armed, a read fails with -1.
            if (!csw) return -1;
            csw = false;
            // Builds a 13-byte CSW: signature, tag plus skew, zero residue and status zero.
            Sites.le32(b, off, Uboot.CSW_SIG);
            Sites.le32(b, off + 4, tag + skew);
            Sites.le32(b, off + 8, 0);
            b[off + 12] = 0;
            return 13;
        }
        public boolean clearHalt(boolean in) { return true; }
        /**
         * Counts resets so the test can see how Uboot recovered.
         */
        public boolean massStorageReset() { resets++; return true; }
        public boolean resetToggles() { return true; }
        public int maxPacketIn() { return 512; }
    }

    @Test
    public void aCswWithAnotherTagIsRefusedAndTheLinkReset() {
        OutOfStep dev = new OutOfStep();
        dev.data = new byte[36];
        dev.skew = 1;
        try {
            new Uboot(dev, line -> {}).inquiry();
            fail();
        } catch (Uboot.UsbError e) {
            // With skew 1 the tag never matches, and the error reports the signature and tag it
            // got.
            assertEquals("CSW inválido sig=53425355 tag=5", e.getMessage());
        }
        // Uboot made four mass-storage resets before giving up.
        assertEquals(4, dev.resets);
    }

    @Test
    public void aShortInquiryIsRefused() {
        OutOfStep dev = new OutOfStep();
        // Twenty bytes of INQUIRY data must be refused as short.
        dev.data = new byte[20];
        try {
            new Uboot(dev, line -> {}).inquiry();
            fail();
        } catch (Uboot.UsbError e) {
            assertEquals("INQUIRY corto (20 bytes)", e.getMessage());
        }
    }

    @Test
    public void nothingIsErasedOrWrittenOutsideBothZones() throws Exception {
        Uboot u = new Uboot(new OutOfStep(), line -> {});
        u.assumeLoader(512);
        // Addresses just below, inside misaligned, just past and between the zones; each is
        // rejected by both checks and both write calls.
        int[] outside = {0x0000, 0x3000, 0x4001, 0x93000, 0xE9000, 0xFC000};
        for (int a : outside) {
            assertFalse(Uboot.writable(a) || Uboot.btWritable(a));
            try { u.eraseSector(a); fail(); } catch (IllegalArgumentException expected) {}
            try { u.programBtSector(a, new byte[Uboot.SECTOR]); fail(); } catch (IllegalArgumentException expected) {}
        }
        // Both zones' first and last sectors are accepted, and eraseBtSector still refuses a
        // firmware address, so the zones stay separate.
        assertTrue(Uboot.writable(0x4000) && Uboot.writable(0x92000));
        assertTrue(Uboot.btWritable(0xEA000) && Uboot.btWritable(0xFB000));
        try { u.eraseBtSector(0x4000); fail(); } catch (IllegalArgumentException expected) {}
    }
}
