/*
 * Tests Catalog.list and Catalog.fetch with MainActivity.download as the fetcher against the Sites
 * servers, or with an inline lambda fetcher. They check which published versions survive list's
 * rules and what it logs, how a failing site and the per-site limit are handled, and which refusal
 * fetch gives for a foreign address, a wrong hash and an oversized package.
 */
package fm.jiant.rescue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Published candidates: Catalog over MainActivity's downloads from the stand-in sites. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /**
     * Collects Catalog's log lines in order, so whole messages can be compared.
     */
    private final List<String> log = new ArrayList<>();

    @Test
    public void listKeepsOnlyWhatItsRulesAccept() throws Exception {
        Sites.start();
        List<Catalog.Entry> list = Catalog.list(MainActivity::download, log::add);
        List<String> names = new ArrayList<>();
        for (Catalog.Entry e : list) names.add(e.name());
        // BYTE entries come before FM ones, each site in published order.
        assertEquals(List.of("JIANT BYTE v1.3.0", "JIANT FM V10.9.1", "JIANT FM V11.0.0"), names);
        assertEquals(Image.sha256(MainActivity.download(Sites.BYTE_PKG)), list.get(0).sha256);
        // This FM entry is kept without a sha256, while the BYTE version lacking one is dropped,
        // as the log below shows.
        assertNull(list.get(1).sha256);
        assertEquals(List.of("JIANT BYTE byte v1.3.1: sin sha256 publicado, se omite",
                "JIANT BYTE: 1 versiones publicadas", "JIANT FM: 2 versiones publicadas"), log);
    }

    @Test
    public void aSiteThatFailsIsLoggedAndEachSiteStopsAtItsLimit() {
        StringBuilder many = new StringBuilder("[");
        // Ten entries f0 to f9, with a trailing comma before the closing bracket.
        for (int i = 0; i < 10; i++) many.append("{\"file\":\"f").append(i).append(".fwsc\",\"version\":\"FM ").append(i).append("\"},");
        byte[] json = (many + "]").getBytes(StandardCharsets.UTF_8);
        List<Catalog.Entry> list = Catalog.list(url -> {
            // The BYTE site fails with an IOException; list logs it and still reads the FM site.
            if (url.startsWith(Catalog.BYTE_SITE)) throw new IOException("HTTP 503");
            return json;
        }, log::add);
        assertEquals(Catalog.MAX_PER_SITE, list.size());
        // Of the ten, the first eight are kept, and each url is FM_SITE plus firmware/ plus the
        // file name.
        assertEquals(Catalog.FM_SITE + "firmware/f7.fwsc", list.get(7).url);
        assertEquals(List.of("JIANT BYTE: no se pudo bajar la lista (HTTP 503)", "JIANT FM: 8 versiones publicadas"), log);
    }

    @Test
    public void fetchRefusesOtherSitesOversizeAndAnotherHash() throws Exception {
        Sites.start();
        Catalog.Entry good = Catalog.list(MainActivity::download, log::add).get(0);
        // A listed entry with a published hash yields an image marked hashPublished with the chip
        // key Sites built it for.
        Image img = Catalog.fetch(MainActivity::download, good);
        assertTrue(img.hashPublished);
        assertEquals(Sites.KEY, img.chipKey);
        String[][] bad = {
            {"https://evil.example/firmware/x.fwsc", good.sha256, "dirección no permitida"},
            {good.url, "0".repeat(64), "no es el publicado"},
        };
        for (String[] b : bad) refused(MainActivity::download, new Catalog.Entry("JIANT BYTE", "v9", b[0], b[1]), b[2]);
        // A fetcher returning one byte over MAX_PKG is refused by size.
        refused(url -> new byte[Catalog.MAX_PKG + 1], good, "paquete demasiado grande");
    }

    /**
     * The fetch must throw Image.Refused whose message contains why; an IOException would escape
     * and fail the test.
     */
    private static void refused(Catalog.Fetcher f, Catalog.Entry e, String why) throws IOException {
        try {
            Catalog.fetch(f, e);
            fail(why);
        } catch (Image.Refused r) {
            assertTrue(r.getMessage(), r.getMessage().contains(why));
        }
    }
}
