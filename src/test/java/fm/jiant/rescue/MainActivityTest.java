/*
 * Runs MainActivity under Robolectric. One test launches it through Start with a simulated Fm1 and
 * follows log, status and buttons through start, a diagnosis without the loader asset, a rotation
 * and an unplug; the other starts it with no device attached.
 */
package fm.jiant.rescue;

import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The app as it runs: start, candidates, loader check and unplug. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFromTheFm1ListsCandidatesAndKeepsTheLoaderCheck() throws Exception {
        Fm1 unit = new Fm1(Sites.KEY, Uboot.FLASH_ID, Fm1.standardFlash());
        try (ActivityController<MainActivity> c = Start.launch(unit)) {
            MainActivity a = c.get();
            String log = a.log.getText().toString();
            // Logged by UsbLink.open once the interface and bulk endpoints are found.
            assertTrue(log, log.contains("USB: 4C4A:8057 interfaz 0, bulk IN 81 (512 B) OUT 01 (512 B)"));
            assertTrue(log, log.contains("Candidato: JIANT BYTE v1.3.0\nCandidato: JIANT FM V10.9.1\n"
                    + "Candidato: JIANT FM V11.0.0\n3 firmwares candidatos"));
            // One embedded image's asset is absent in this build and is logged as skipped, not
            // fatal.
            assertTrue(log, log.contains("falta felucca-V10.8.82.fwsc en la app, se omite"));
            assertEquals("FM-1 abierto: tocá Diagnosticar", a.status.getText().toString());
            assertFalse(a.repair.isEnabled());

            a.diagnose.performClick();
            Start.idle(a);
            assertEquals("Falta wl82loader.bin en la app: no se envía nada al FM-1", a.status.getText().toString());
            // No command reached the unit, since the loader check runs before the link is used.
            assertTrue(unit.commands.isEmpty());
            // The worker's finally re-enabled Diagnosticar after the early return.
            assertTrue(a.diagnose.isEnabled());

            // turning the phone keeps the screen and the open FM-1 (a rebuilt screen would cut a repair)
            Configuration turned = new Configuration(a.getResources().getConfiguration());
            turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
            c.configurationChange(turned);
            // The same activity instance must survive the configuration change.
            assertSame(a, c.get());

            // The unplug reaches the activity as a detach broadcast, which runs unplugged.
            unit.unplug();
            Start.idle(a);
            assertEquals("El FM-1 se desconectó", a.status.getText().toString());
        }
    }

    @Test
    public void withoutAnFm1ItAsksForOne() throws Exception {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            Start.idle(a);
            assertEquals(MainActivity.NO_FM1, a.status.getText().toString());
            // Clearing the status proves the click itself sets NO_FM1 again.
            a.status.setText("");
            a.diagnose.performClick();
            Start.idle(a);
            assertEquals(MainActivity.NO_FM1, a.status.getText().toString());
        }
    }
}
