/*
 * Tests Rescue's diagnosis and repair through a real UsbLink and Uboot against a simulated Fm1,
 * built directly without MainActivity's loader check. Images come from Sites files: mine matches
 * the unit's key and other does not. The tests check the report text and offer, the problems that
 * block repair, which sectors repair erases and in what order, a verification retry, cancellation
 * by unplug, refusal before any write, the transcript's last command and keepalive timing.
 */
package fm.jiant.rescue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Diagnosis and repair behind the loader check: Rescue over UsbLink on the stand-in FM-1. */
@RunWith(RobolectricTestRunner.class)
public class RescueTest {

    private final List<String> log = new ArrayList<>();
    private Uboot uboot;
    private final Image mine = load(Sites.BYTE_PKG);
    /**
     * An FM package built for key 1234, so it must never be offered to this unit.
     */
    private final Image other = load(Catalog.FM_SITE + "firmware/felucca-V11.0.0.fwsc");

    private static Image load(String url) {
        try {
            // A refused fixture becomes an AssertionError, failing the test at construction.
            return Image.load(Sites.FILES.get(url), url, url, null);
        } catch (Image.Refused e) {
            throw new AssertionError(e);
        }
    }

    /** As MainActivity joins them, with a 24064-byte stand-in loader. */
    private Rescue rescue(Fm1 unit) throws Exception {
        // The unit is plugged before opening; uboot is kept so tests can read its transcript and
        // call keepalive.
        unit.plug();
        uboot = new Uboot(UsbLink.open(Fm1.usbManager(), unit.device, log::add), log::add);
        uboot.transcript = new StringBuilder();
        return new Rescue(uboot, new byte[Uboot.LOADER_SIZE], log::add);
    }

    private static Fm1 unit() {
        return new Fm1(Sites.KEY, Uboot.FLASH_ID, Fm1.standardFlash());
    }

    @Test
    public void diagnosisReportsTheUnitAndOffersOnlyImagesForItsKey() throws Exception {
        Rescue r = rescue(unit());
        // diagnose accepts a null progress callback.
        Rescue.Report rep = r.diagnose(Arrays.asList(mine, other), null);
        String text = String.join("\n", rep.lines);
        assertTrue(rep.ok);
        assertTrue(text, text.contains("INQUIRY: \"JIELI\" \"UBOOT1.00\" \"1.00\""));
        assertTrue(text, text.contains("Clave del chip: 980F ✓"));
        assertTrue(text, text.contains("ID de la flash: 856014, tipo 1 ✓"));
        assertTrue(text, text.contains("entradas: isd_config.ini @001000, app_dir_head @004000"));
        assertTrue(text, text.contains("isd_config: clave 980F; app en 0x4000"));
        assertTrue(text, text.contains("= contenido desconocido/dañado"));
        assertTrue(text, text.contains("0xEA000 (segmento Bluetooth): 4A425431FFFFFFFF (JBT1)"));
        // The offer line reports how many sectors already match the image, here 138 of 143.
        assertTrue(text, text.contains("Ofrecido: " + mine.name + " (clave 980F ✓, 138/143 sectores ya iguales)"));
        assertTrue(text, text.contains("No ofrecido: " + other.name + " (paquete para la clave 1234, el chip tiene 980F)"));
        assertEquals(Arrays.asList(mine), rep.offer);
        // The standard flash's header is valid but unverified, so the report ends with the warning
        // MainActivity turns into a dialog.
        assertFalse(r.headVerified);
        assertTrue(text.endsWith("Diagnóstico OK, pero la cabecera NO está verificada: ver aviso."));
    }

    @Test
    public void aDamagedHeaderOrAnotherFlashIsAProblem() throws Exception {
        byte[] flash = Fm1.standardFlash();
        // One flipped bit in the boot header is a problem that empties the offer.
        flash[0] ^= 1;
        Rescue.Report rep = rescue(new Fm1(Sites.KEY, Uboot.FLASH_ID, flash)).diagnose(Arrays.asList(mine), null);
        assertFalse(rep.ok);
        assertTrue(rep.problems.get(0).startsWith("la cabecera de arranque está dañada (CRC de la cabecera de flash"));
        assertTrue(rep.offer.isEmpty());

        // A flash ID other than Uboot.FLASH_ID gives this single problem.
        rep = rescue(new Fm1(Sites.KEY, 0x123456, Fm1.standardFlash())).diagnose(Arrays.asList(mine), null);
        assertFalse(rep.ok);
        assertEquals(Arrays.asList("la flash no es la de un FM-1"), rep.problems);
        assertTrue(rep.offer.isEmpty());
    }

    @Test
    public void repairWritesOnlyDifferingSectorsWith0x4000LastThenBluetooth() throws Exception {
        Fm1 unit = unit();
        byte[] before = unit.flash.clone();
        Rescue r = rescue(unit);
        r.repair(mine, true, (what, done, total) -> {});
        // 0x4000 appears twice, the second time after every other firmware sector, and the two
        // Bluetooth sectors follow last.
        assertEquals(Arrays.asList(0x45000, 0x48000, 0x4000, 0x21000, 0x60000, 0x92000, 0x4000, 0xEA000, 0xEB000),
                r.eraseOrder);
        assertArrayEquals(mine.region, Arrays.copyOfRange(unit.flash, Image.FW_START, Image.FW_END));
        assertArrayEquals(mine.bt, Arrays.copyOfRange(unit.flash, 0xEA000, 0xEA000 + mine.bt.length));
        // Everything below FW_START is unchanged after repair.
        assertArrayEquals(Arrays.copyOf(before, Image.FW_START), Arrays.copyOf(unit.flash, Image.FW_START));
        assertEquals(6, r.sectorsWritten);
        assertEquals(2, r.btWritten);
        assertEquals(138, r.sectorsSame);
    }

    @Test
    public void aSectorThatFailsVerificationOnceIsRetried() throws Exception {
        Fm1 unit = unit();
        // This sector fails its first verification, so it is erased twice and counted as one
        // retry.
        unit.weakSector = 0x60000;
        Rescue r = rescue(unit);
        r.repair(mine, false, (what, done, total) -> {});
        assertEquals(1, r.verifyRetries);
        assertEquals(Arrays.asList(0x45000, 0x48000, 0x4000, 0x21000, 0x60000, 0x60000, 0x92000, 0x4000), r.eraseOrder);
        assertArrayEquals(mine.region, Arrays.copyOfRange(unit.flash, Image.FW_START, Image.FW_END));
    }

    @Test
    public void unplugMidRepairStopsItAfterWritingAndPreflightStopsBefore() throws Exception {
        Fm1 unit = unit();
        Rescue r = rescue(unit);
        try {
            // as MainActivity's USB_DEVICE_DETACHED receiver does
            r.repair(mine, false, (what, done, total) -> {
                // Unplugging and setting cancel mid-write, as the detach receiver does, must end
                // in a Failed starting with cancelado and marked wroteSomething.
                if (what.equals("Escribiendo") && done == 2) { unit.unplug(); r.cancel = true; }
            });
            fail();
        } catch (Rescue.Failed e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("cancelado"));
            assertTrue(e.wroteSomething);
        }

        Fm1 fresh = unit();
        try {
            // The wrong-key image is refused by preflight, so nothing is written.
            rescue(fresh).repair(other, false, (what, done, total) -> {});
            fail();
        } catch (Rescue.Failed e) {
            assertEquals(other.name + " es para la clave 1234 y el chip tiene 980F", e.getMessage());
            assertFalse(e.wroteSomething);
        }
        // No CDB starting with FB01 or FB04 reached the fresh unit.
        for (String cdb : fresh.commands) assertFalse(cdb, cdb.startsWith("FB01") || cdb.startsWith("FB04"));
    }

    @Test
    public void theTranscriptEndsAtTheFailingCommand() throws Exception {
        Fm1 unit = unit();
        try {
            // Unplugging at the tenth progress step makes the next command fail with a UsbError.
            rescue(unit).diagnose(Arrays.asList(mine), (what, done, total) -> { if (done == 10) unit.unplug(); });
            fail();
        } catch (Uboot.UsbError e) {
            assertEquals("CBW no aceptado", e.getMessage());
        }
        String[] cdbs = uboot.transcript.toString().split("\n");
        // The transcript's last line is the command that failed, which logTranscript would print
        // last.
        assertEquals("CDB FD050000E0001000FFFFFFFFFFFFFFFF IN 4096", cdbs[cdbs.length - 1]);
    }

    @Test
    public void keepaliveSpeaksOnlyAfterASecondIdle() throws Exception {
        Fm1 unit = unit();
        rescue(unit).diagnose(Arrays.asList(mine), null);
        unit.commands.clear();
        // Right after diagnosis the link is not idle long enough, so keepalive sends nothing.
        uboot.keepalive();
        assertTrue(unit.commands.isEmpty());
        // 1100 ms leaves a margin over the one-second idle threshold.
        Thread.sleep(1100);
        uboot.keepalive();
        assertEquals(Arrays.asList("FC0AFFFFFFFFFFFFFFFFFFFFFFFFFFFF"), unit.commands);
    }
}
