/*
 * Tests Image.load on UFW packages that Sites builds around a generated flash, checking the fields
 * of a good package and the refusal message for each kind of damage, plus Image.checkLoader's hash
 * rule.
 */
package fm.jiant.rescue;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Image.load and Image.parse on packages that the stand-in sites write, and the loader check. */
public class ImageTest {

    private static final String ID = Sites.IDENTITY;

    @Test
    public void aGoodPackageLoads() throws Exception {
        byte[] flash = Sites.flash(Sites.KEY, 5);
        // With no hash passed as the last argument, the image is not marked hashPublished.
        Image img = Image.load(Sites.ufw(ID, flash, Sites.bt(), true), "bueno", "test", null);
        assertEquals(ID, img.identity);
        assertEquals(Sites.KEY, img.chipKey);
        // region is the flash slice from FW_START to FW_END.
        assertTrue(Arrays.equals(Arrays.copyOfRange(flash, Image.FW_START, Image.FW_END), img.region));
        assertTrue(Arrays.equals(Sites.bt(), img.bt));
        assertFalse(img.hashPublished);
    }

    @Test
    public void eachBadKindIsRefused() {
        byte[] good = Sites.ufw(ID, Sites.flash(Sites.KEY, 5), null, true);
        // Each damaged copy changes one bit or one part of an otherwise good package, so exactly
        // one check should fail.
        byte[] hdrCrc = good.clone();
        hdrCrc[5] ^= 1;
        byte[] dataCrc = good.clone();
        dataCrc[0x10000] ^= 1;
        byte[] blank = Sites.flash(Sites.KEY, 5);
        // The whole firmware zone set to 0xFF must be refused as empty.
        Arrays.fill(blank, Image.FW_START, Image.FW_END, (byte) 0xFF);
        byte[] head = Sites.flash(Sites.KEY, 5);
        head[40] ^= 1;
        byte[] app = Sites.flash(Sites.KEY, 5);
        // Overwrites everything below FW_START with a header built for 0x5000, so the app-start
        // check fails.
        System.arraycopy(Sites.head(Sites.KEY, 0x5000), 0, app, 0, Image.FW_START);
        byte[] noKey = Sites.flash(Sites.KEY, 5);
        noKey[0x1000] ^= 1;
        byte[] noMark = Sites.bt();
        noMark[0] = 'X';
        Object[][] cases = {
            {Arrays.copyOf(good, 0x7BF), "paquete demasiado corto"},
            {hdrCrc, "CRC de la cabecera UFW"},
            {dataCrc, "CRC de la entrada 0"},
            {Sites.ufw("FM-2_901", Sites.flash(Sites.KEY, 5), null, true), "identidad FM-2_901"},
            {Sites.ufw(ID, Sites.flash(Sites.KEY, 5), null, false), "sin el loader de JIANT"},
            {Sites.ufw(ID, Arrays.copyOf(Sites.flash(Sites.KEY, 5), 0x92000), null, true), "no mide 0x93000"},
            {Sites.ufw(ID, blank, null, true), "está vacía"},
            {Sites.ufw(ID, head, null, true), "cabecera del paquete: CRC de la entrada en 0020"},
            {Sites.ufw(ID, noKey, null, true), "isd_config.ini no encontrado o dañado"},
            {Sites.ufw(ID, app, null, true), "no empieza en 0x4000"},
            {Sites.ufw(ID, Sites.flash(Sites.KEY, 5), new byte[32], true), "bt.bin de tamaño inválido"},
            {Sites.ufw(ID, Sites.flash(Sites.KEY, 5), noMark, true), "sin la marca JBT1"},
        };
        // Each case must throw Image.Refused with its expected text; the failure message pairs
        // expected and actual.
        for (Object[] c : cases) {
            try {
                Image.load((byte[]) c[0], "malo", "test", null);
                fail((String) c[1]);
            } catch (Image.Refused e) {
                assertTrue(c[1] + " / " + e.getMessage(), e.getMessage().contains((String) c[1]));
            }
        }
    }

    @Test
    public void onlyTheGenuineLoaderPasses() {
        // A zero-filled buffer of the right size and a 100-byte one both get the same sha256
        // message, so length alone never passes.
        for (byte[] loader : new byte[][]{new byte[Uboot.LOADER_SIZE], new byte[100]}) {
            try {
                Image.checkLoader(loader);
                fail();
            } catch (Image.Refused e) {
                assertEquals("wl82loader.bin dañado (sha256)", e.getMessage());
            }
        }
    }
}
