/*
 * STAND-IN for the host, not part of the app: starts the app as Android would when the FM-1 is
 * plugged in. It starts the stand-in sites, plugs in the stand-in FM-1, launches MainActivity under
 * Robolectric from a USB_DEVICE_ATTACHED intent carrying that device, waits until the worker is
 * idle and prints what the screen shows. Run by the README's start command.
 */
package fm.jiant.rescue;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        try (ActivityController<MainActivity> c = launch(new Fm1(Sites.KEY, Uboot.FLASH_ID, Fm1.standardFlash()))) {
            System.out.println(screen(c.get().getWindow().getDecorView()));
        }
    }

    /** Starts the sites, plugs the unit in and launches the app from its USB_DEVICE_ATTACHED intent. */
    static ActivityController<MainActivity> launch(Fm1 unit) throws Exception {
        Sites.start();
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, unit.plug().device);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, attached).setup();
        idle(c.get());
        return c;
    }

    /** Waits until the worker has run everything queued and the UI thread has shown it. */
    static void idle(MainActivity a) throws Exception {
        a.worker.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen as text: one line a view, in order. */
    static String screen(View v) {
        StringBuilder s = new StringBuilder();
        if (v instanceof CompoundButton) {
            s.append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ").append(((TextView) v).getText());
        } else if (v instanceof TextView) {
            boolean button = v instanceof Button;
            s.append(button ? (v.isEnabled() ? "<" : "<(inactivo) ") : "")
                    .append(((TextView) v).getText()).append(button ? ">" : "");
        } else if (v instanceof ProgressBar) {
            s.append("[progreso ").append(((ProgressBar) v).getProgress()).append('/')
                    .append(((ProgressBar) v).getMax()).append(']');
        }
        if (s.length() > 0) s.append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(screen(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }
}
