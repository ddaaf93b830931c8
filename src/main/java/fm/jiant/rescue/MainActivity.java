/*
 * Drives the rescue screen: it finds a USB device that UsbLink.isUboot accepts, gets permission
 * for it, opens it on the worker thread, then runs diagnosis and repair there while the UI thread
 * only updates views. Candidate images come from app assets listed in Image.EMBEDDED and from
 * Catalog downloads, gathered once at start into candidates. The expected order is open, then
 * Diagnosticar, which builds the single Rescue and a Report whose ok flag and offer list gate the
 * Reparar button, then repair with the chosen image. Unplugging cancels a running Rescue, closes
 * the link and clears reportOk, so Reparar stays off until a new diagnosis succeeds.
 */
package fm.jiant.rescue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * La pantalla de la app: encuentra el FM-1 en modo U-Boot, junta los firmwares
 * candidatos, diagnostica y repara. Todo el trabajo USB y de red va en un solo
 * hilo, así las órdenes USB nunca se pisan.
 */
public class MainActivity extends Activity implements Uboot.Log {

    /**
     * Private broadcast action used as the PendingIntent of requestPermission; the receiver
     * matches it to tell a permission answer from a detach.
     */
    static final String ACTION_PERMISSION = "fm.jiant.rescue.USB_PERMISSION";
    /**
     * Shown at start when no device is found and again whenever Diagnosticar is tapped while
     * device is null.
     */
    static final String NO_FM1 = "Conectá el FM-1 en modo U-Boot (USB 4C4A:8057)";

    /** The one worker thread: every USB and network call, and the keepalive. */
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Every view update from the worker is posted here, so log, setStatus and progress may be
     * called from any thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    TextView status, step, log;
    Button diagnose, repair;
    RadioGroup images;
    CheckBox writeBt;
    ProgressBar bar;

    private UsbManager usb;
    /**
     * The device last passed to connect, compared by device name with detach broadcasts; null
     * while none is held.
     */
    private UsbDevice device;
    // worker-thread state; link is also closed from the UI thread on unplug
    private final List<Image> candidates = new ArrayList<>();
    /**
     * Non-null only from a successful open until closeLink; keepalive and runDiagnosis treat null
     * as no device.
     */
    private volatile UsbLink link;
    private Uboot uboot;
    /**
     * Built by the first diagnosis on a link and reset to null by each open; volatile because
     * unplugged sets its cancel flag from the UI thread while the worker runs repair.
     */
    private volatile Rescue rescue;
    // UI-thread state
    private final List<Image> offered = new ArrayList<>();
    /**
     * True only while the last report was ok and no unplug has happened since; with a checked
     * image it enables Reparar.
     */
    private boolean reportOk;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // Two broadcasts arrive here: the answer to the permission request and any USB detach,
            // which counts only when its device name equals the held device's.
            UsbDevice d = i.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (ACTION_PERMISSION.equals(i.getAction())) {
                // A denied answer, or one without a device, only updates the status; nothing is
                // opened.
                if (d != null && i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) connect(d);
                else setStatus("Sin permiso para usar el FM-1");
            } else if (d != null && device != null && d.getDeviceName().equals(device.getDeviceName())) {
                unplugged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The receiver is registered before any permission request below, so the answer cannot
        // arrive unheard.
        usb = (UsbManager) getSystemService(USB_SERVICE);
        buildScreen();
        IntentFilter f = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        f.addAction(ACTION_PERMISSION);
        registerReceiver(receiver, f, RECEIVER_NOT_EXPORTED);

        // Queued first on the single-thread worker, so the candidate list is complete before any
        // open, diagnosis or repair queued later runs.
        worker.execute(this::gatherCandidates);
        // Runs one second after the previous run ends, on the same thread as every USB call, so it
        // never overlaps a command.
        worker.scheduleWithFixedDelay(this::keepalive, 1, 1, TimeUnit.SECONDS);

        // When launched by a USB attach the intent carries the device; otherwise the first
        // attached device that UsbLink.isUboot accepts is used.
        UsbDevice d = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (d == null)
            for (UsbDevice c : usb.getDeviceList().values()) if (UsbLink.isUboot(c)) { d = c; break; }
        if (d == null) setStatus(NO_FM1);
        else if (usb.hasPermission(d)) connect(d);
        else {
            setStatus("Pidiendo permiso para el FM-1…");
            // FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
            // broadcast, and setPackage keeps it inside this app.
            usb.requestPermission(d, PendingIntent.getBroadcast(this, 0,
                    new Intent(ACTION_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE));
        }
    }

    private void buildScreen() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        diagnose = new Button(this);
        diagnose.setText("Diagnosticar");
        diagnose.setOnClickListener(v -> {
            if (device == null) { setStatus(NO_FM1); return; }
            // Both buttons go off before the job is queued, so a second tap cannot queue another;
            // the worker's finally turns them back on.
            setBusy();
            worker.execute(this::runDiagnosis);
        });
        images = new RadioGroup(this);
        // Reparar is re-evaluated on every selection change, including the clearCheck in
        // showReport.
        images.setOnCheckedChangeListener((g, id) -> updateButtons());
        writeBt = new CheckBox(this);
        writeBt.setText("Escribir también el segmento Bluetooth (bt.bin)");
        repair = new Button(this);
        repair.setText("Reparar");
        repair.setOnClickListener(v -> {
            // Radio ids are indexes into offered, set in showReport, and Reparar is enabled only
            // with an id of 0 or more checked, so this lookup stays in range; both choices are
            // read here on the UI thread before handing them to the worker.
            Image img = offered.get(images.getCheckedRadioButtonId());
            boolean bt = writeBt.isChecked();
            setBusy();
            worker.execute(() -> runRepair(img, bt));
        });
        step = new TextView(this);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        log = new TextView(this);
        log.setTextIsSelectable(true);
        log.setVerticalScrollBarEnabled(true);
        root.addView(status);
        root.addView(diagnose);
        root.addView(images);
        root.addView(writeBt);
        root.addView(repair);
        root.addView(step);
        root.addView(bar);
        // Zero height with weight 1 makes the log fill whatever height the other views leave.
        root.addView(log, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // At start reportOk is false and nothing is checked, so only Diagnosticar is enabled.
        updateButtons();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the worker and drops queued tasks, including the repeating
        // keepalive.
        unregisterReceiver(receiver);
        closeLink();
        worker.shutdownNow();
        super.onDestroy();
    }

    // ---------- UI thread ---------------------------------------------------

    @Override
    public void log(String line) {
        // Implements Uboot.Log, so Uboot, UsbLink, Catalog and Rescue log lines reach the same
        // text view.
        ui.post(() -> log.append(line + "\n"));
    }

    private void setStatus(String s) {
        ui.post(() -> status.setText(s));
    }

    private void setBusy() {
        diagnose.setEnabled(false);
        repair.setEnabled(false);
    }

    private void updateButtons() {
        diagnose.setEnabled(true);
        // Reparar needs both a good report and a chosen image; Diagnosticar is always re-enabled.
        repair.setEnabled(reportOk && images.getCheckedRadioButtonId() >= 0);
    }

    private void connect(UsbDevice d) {
        // device is set on the UI thread before open is queued, so a detach arriving meanwhile is
        // still matched.
        device = d;
        setStatus("Abriendo el FM-1…");
        worker.execute(() -> open(d));
    }

    private void unplugged() {
        // The volatile field is read once so the null check and the cancel apply to the same
        // Rescue.
        Rescue r = rescue;
        if (r != null) r.cancel = true;
        closeLink();
        device = null;
        reportOk = false;
        repair.setEnabled(false);
        setStatus("El FM-1 se desconectó");
    }

    private void closeLink() {
        // link is nulled before close, so keepalive and runDiagnosis stop using it at once; a
        // second call finds null and does nothing.
        UsbLink l = link;
        link = null;
        if (l != null) l.close();
    }

    private void showReport(Rescue.Report r, boolean headVerified) {
        offered.clear();
        offered.addAll(r.offer);
        // The check is cleared before the old buttons go, so no stale id stays checked.
        images.clearCheck();
        images.removeAllViews();
        for (int k = 0; k < offered.size(); k++) {
            RadioButton b = new RadioButton(this);
            // Each button's id is its index in offered, which the Reparar handler relies on.
            b.setId(k);
            b.setText(offered.get(k).name);
            images.addView(b);
        }
        reportOk = r.ok;
        setStatus(r.ok ? "Diagnóstico OK: elegí un firmware y repará" : "Diagnóstico con problemas: NO reparar");
        updateButtons();
        // The warning appears only for an ok report whose boot header Rescue could not verify.
        if (r.ok && !headVerified) new AlertDialog.Builder(this)
                .setTitle("Aviso: cabecera NO verificada")
                .setMessage("La cabecera de arranque 0x0000-0x3FFF es válida, pero no es la de la V15 "
                        + "de M-VAVE, así que este rescate no la pudo verificar. Reparar reescribe solo "
                        + "la zona del firmware y nunca la cabecera: si el FM-1 sigue sin arrancar, hace "
                        + "falta el método con RP2040 o computadora.")
                .setPositiveButton("Entendido", null)
                .show();
    }

    // ---------- worker thread -----------------------------------------------

    private final Rescue.Progress progress = (what, done, total) -> ui.post(() -> {
        // Called on the worker; each call posts one update, so for example done 2 of total 6 shows
        // a third of the bar.
        step.setText(what + " " + done + "/" + total);
        bar.setMax(total);
        bar.setProgress(done);
    });

    /**
     * Assets first, then Catalog; a missing or refused image is logged and skipped, so one bad
     * image never stops the others.
     */
    private void gatherCandidates() {
        for (String[] e : Image.EMBEDDED) {
            try {
                // e[0] names the asset file and e[1] is the shown name; e[2] goes to load as its
                // last argument.
                candidates.add(Image.load(asset(e[0]), e[1], e[0], e[2]));
                log("Candidato: " + e[1]);
            } catch (IOException x) {
                log(e[1] + ": falta " + e[0] + " en la app, se omite");
            } catch (Image.Refused x) {
                log(x.getMessage() + ", se omite");
            }
        }
        // download is the fetcher and this activity is the log for Catalog's own messages.
        for (Catalog.Entry e : Catalog.list(MainActivity::download, this)) {
            try {
                candidates.add(Catalog.fetch(MainActivity::download, e));
                log("Candidato: " + e.name());
            } catch (IOException | Image.Refused x) {
                log(e.name() + ": " + x.getMessage() + ", se omite");
            }
        }
        log(candidates.size() + " firmwares candidatos");
    }

    private void open(UsbDevice d) {
        try {
            // On failure nothing below runs, so link stays null and keepalive stays silent.
            UsbLink l = UsbLink.open(usb, d, this);
            uboot = new Uboot(l, this);
            // A fresh transcript per open means logTranscript shows only commands sent to this
            // device.
            uboot.transcript = new StringBuilder();
            rescue = null;
            // link is published last, so keepalive never sees a link before uboot is set for it.
            link = l;
            setStatus("FM-1 abierto: tocá Diagnosticar");
        } catch (IOException e) {
            setStatus("No se pudo abrir el FM-1: " + e.getMessage());
        }
    }

    /**
     * The loader is read and checked before the link is touched, so a missing or refused loader
     * returns with nothing sent to the device.
     */
    private void runDiagnosis() {
        try {
            byte[] loader;
            try {
                loader = asset(Image.LOADER_ASSET);
                Image.checkLoader(loader);
            } catch (IOException e) {
                setStatus("Falta " + Image.LOADER_ASSET + " en la app: no se envía nada al FM-1");
                return;
            } catch (Image.Refused e) {
                setStatus(e.getMessage() + ": no se envía nada al FM-1");
                return;
            }
            UsbLink l = link;
            if (l == null) { setStatus(NO_FM1); return; }
            // The Rescue is kept across diagnoses on the same link, and repair later uses the same
            // one.
            if (rescue == null) rescue = new Rescue(uboot, loader, this);
            try {
                Rescue.Report r = rescue.diagnose(candidates, progress);
                for (String line : r.lines) log(line);
                // headVerified is read here on the worker and passed by value, so showReport does
                // not read Rescue fields from the UI thread.
                boolean verified = rescue.headVerified;
                ui.post(() -> showReport(r, verified));
            } catch (Uboot.UsbError | Rescue.Failed e) {
                setStatus("Diagnóstico fallido: " + e.getMessage());
                logTranscript();
            } finally {
                // quiet is called after every diagnosis attempt, successful or not.
                l.quiet();
            }
        } finally {
            // The outer finally re-enables the buttons even on the early returns above.
            ui.post(this::updateButtons);
        }
    }

    private void runRepair(Image img, boolean bt) {
        try {
            rescue.repair(img, bt, progress);
            setStatus("Reparación completa: " + img.name + " ✓");
        } catch (Rescue.Failed e) {
            // wroteSomething picks the advice: repair again if flash was already touched,
            // otherwise nothing was written.
            setStatus("Reparación fallida: " + e.getMessage() + (e.wroteSomething
                    ? ". La flash ya se tocó: dejá el FM-1 conectado y repará de nuevo"
                    : ". No se escribió nada"));
            logTranscript();
        } finally {
            ui.post(this::updateButtons);
        }
    }

    /** The transcript's last CDB lines, to locate the failing command. */
    private void logTranscript() {
        // Prints at most the last eight lines: with 20 lines k runs from 12 to 19; with fewer than
        // eight all are shown.
        String[] cdbs = uboot.transcript.toString().split("\n");
        log("Últimas órdenes USB:");
        for (int k = Math.max(0, cdbs.length - 8); k < cdbs.length; k++) log("  " + cdbs[k]);
    }

    private void keepalive() {
        if (link == null) return;
        try {
            // The error is caught because an exception escaping a scheduleWithFixedDelay task
            // would stop all its later runs.
            uboot.keepalive();
        } catch (Uboot.UsbError e) {
            log("keepalive: " + e.getMessage());
        }
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = getAssets().open(name)) { return readAll(in); }
    }

    /** Catalog.Fetcher: HTTP GET; any answer other than 200 is an IOException. */
    static byte[] download(String url) throws IOException {
        // Connect waits at most 15 s and each read 30 s; disconnect in finally releases the
        // connection whether the call returns or throws.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream in = c.getInputStream()) { return readAll(in); }
        } finally {
            c.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        // Reads 16 KiB at a time until read returns -1, growing the output as needed.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
