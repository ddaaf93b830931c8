/*
 * Repairs the firmware zone of an FM-1 flash through a U-Boot loader link, writing only the
 * sectors that differ from a chosen image and reading each back. identify() loads the loader if
 * needed, reads chip key and flash ID, and checks the read-only boot header. diagnose() builds a
 * Report and lists the images whose chip key matches. repair() reruns identify() as a fresh
 * preflight and recomputes the differing sectors. It then runs a one-time erase-size test
 * (probeErase), writes the differing sectors with the app directory at 0x4000 last, rereads the
 * whole zone up to two passes, and optionally writes the Bluetooth segment. The counters,
 * eraseOrder and wroteSomething are shared across these calls and are not reset between them.
 */
package fm.jiant.rescue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rescues a FM-1 through the U-Boot loader, verifying every sector.
 *
 * Only the firmware zone 0x004000-0x092FFF is rewritten, sector by sector,
 * and only where it differs from the chosen image. The Bluetooth segment at
 * 0xEA000 (bt.bin) is written only if requested and if it fits below 0xFC000.
 * The boot header 0x0000-0x3FFF is read and checked but never modified.
 *
 * All these methods are blocking: call them from a background thread. Progress and
 * logs are delivered through the callbacks, on the calling thread.
 */
public final class Rescue {

    /** Number of 4 KiB sectors in the firmware zone 0x4000-0x92FFF. */
    public static final int NSEC = 143;
    /**
     * Attempts per sector in writeVerified; a read-back mismatch and a USB error each use up one
     * attempt.
     */
    public static final int TRIES = 3;

    /**
     * With 4 KiB sectors this block holds 16 sectors, 0x40000-0x4FFFF, all inside the firmware
     * zone.
     */
    static final int PROBE_BLOCK = 0x40000;     // 64 KiB block used for the erase test
    static final int PROBE_SECTOR = 0x48000;    // the sector rewritten inside that block

    /**
     * done runs from 1 to total for each named phase; diagnose tolerates a null callback, repair
     * and its helpers call it unconditionally.
     */
    public interface Progress {
        void progress(String what, int done, int total);
    }

    /** A step failed; [wrote] tells whether anything had already been written. */
    public static final class Failed extends Exception {
        /**
         * False only when the failure happened before any erase was issued; callers use it to know
         * whether the flash may now be partly rewritten.
         */
        public final boolean wroteSomething;
        public Failed(String m, boolean wrote) { super(m); wroteSomething = wrote; }
    }

    private final Uboot u;
    private final byte[] loader;
    private final Uboot.Log log;

    /**
     * Set from another thread; it is only checked between sector operations, so an erase or
     * program already started still completes.
     */
    public volatile boolean cancel;

    // filled by identify() for the UI and for repair
    public int unitChipKey = -1;
    /**
     * Stays -1 until identify() gets past the INQUIRY check and reads the chip info.
     */
    public int unitFlashId = -1;
    public boolean headVerified;      // head SHA == V15's
    public String headSha = "";
    /**
     * Records every erase address in the order issued, including retries of the same sector and
     * the early erase of 0x4000, so one address can appear several times.
     */
    public final List<Integer> eraseOrder = new ArrayList<>();
    /**
     * Set before the first erase attempt rather than after success, so a USB error in the middle
     * of an erase still counts as written.
     */
    public boolean wroteSomething;

    public Rescue(Uboot u, byte[] loader, Uboot.Log log) {
        this.u = u; this.loader = loader; this.log = log;
    }

    private void checkCancel() throws Failed {
        if (cancel) throw new Failed("cancelado (¿se desconectó el FM-1?)", wroteSomething);
    }

    // ---------- helpers ---------------------------------------------------

    private static byte[] want(Image img, int addr) {
        // Maps a flash address to an offset in the image region, e.g. 0x48000 becomes 0x44000;
        // addr is expected to be sector-aligned inside the firmware zone.
        int o = addr - Image.FW_START;
        return Arrays.copyOfRange(img.region, o, o + Uboot.SECTOR);
    }

    private static boolean blank(byte[] s) {
        // 0xFF in every byte is the erased state of the flash.
        for (byte b : s) if (b != (byte) 0xFF) return false;
        return true;
    }

    // ---------- identification ---------------------------------------------

    private void identify(Report r) throws Uboot.UsbError {
        // When the loader is already running on this connection, the INQUIRY and loader upload are
        // skipped and the chip is queried directly.
        if (!u.loaderRunning()) {
            u.probe();
            String[] q = u.inquiry();
            r.line("INQUIRY: \"" + q[0] + "\" \"" + q[1] + "\" \"" + q[2] + "\"");
            // A product string without "UBOOT" stops identification before the loader is sent or
            // any info is read, leaving unitChipKey and unitFlashId unchanged.
            if (!q[1].toUpperCase().contains("UBOOT")) {
                r.bad("no responde como modo de arranque UBOOT (producto \"" + q[1] + "\")");
                return;
            }
            u.ensureLoader(loader);
        } else {
            r.line("Loader ya en marcha (misma conexión)");
        }
        Uboot.Info i = u.info();
        unitChipKey = i.chipKey;
        unitFlashId = i.flashId;
        r.line(String.format("Clave del chip: %04X %s", i.chipKey,
                i.chipKey == Uboot.CHIP_KEY ? "✓ (la de todos los FM-1 conocidos)" : "(no es 980F: ningún FM-1 conocido la tiene)"));
        r.line(String.format("ID de la flash: %06X, tipo %d %s", i.flashId, i.devType,
                (i.flashId == Uboot.FLASH_ID || i.flashId == Uboot.FLASH_ID_ALT) ? "✓" : "(se esperaba 856014 o B36014)"));
        if (i.flashId != Uboot.FLASH_ID && i.flashId != Uboot.FLASH_ID_ALT)
            r.bad("la flash no es la de un FM-1");

        // — boot header: read-only here, checked against V15
        byte[] head = new byte[Image.FW_START];
        // The header is read as FW_START / SECTOR sectors, four with 4 KiB sectors, and hashed as
        // one buffer.
        for (int a = 0; a < Image.FW_START; a += Uboot.SECTOR)
            System.arraycopy(u.readSector(a), 0, head, a, Uboot.SECTOR);
        headSha = Image.sha256(head);
        headVerified = headSha.equals(Image.V15_HEAD_SHA256);
        Image.Head h = Image.parseHead(head);
        r.line("Cabecera 0x0000-0x3FFF: sha256 " + headSha.substring(0, 16) + "… — no se toca");
        r.line("  primeros bytes: " + Uboot.hex(head, 0, 16));
        // A header that fails to parse ends identification here, so the chip key and app address
        // checks below are skipped.
        if (!h.ok) { r.bad("la cabecera de arranque está dañada (" + h.error + "): este rescate no la puede arreglar. Hace falta el método con RP2040 o computadora."); return; }
        r.line("  entradas: " + String.join(", ", h.entries));
        r.line(headVerified ? "  = cabecera de la V15 de M-VAVE ✓ (verificado)"
                : "  ≠ la de la V15 (p. ej. un FM-1 de fábrica con V16): válida, pero NO verificado con este rescate");
        r.line(String.format("  isd_config: clave %04X; app en 0x%X", h.chipKey, h.appDir));
        // The header's own key must match the chip's key, independently of whether the hash equals
        // the V15 one.
        if (h.chipKey != i.chipKey) r.bad(String.format("la cabecera es para la clave %04X y el chip tiene %04X", h.chipKey, i.chipKey));
        if (h.appDir != Image.FW_START) r.bad("la cabecera no pone la app en 0x4000");
    }

    // ---------- diagnostics ------------------------------------------------

    public Report diagnose(List<Image> candidates, Progress p) throws Uboot.UsbError, Failed {
        Report r = new Report();
        identify(r);
        // Any problem from identify() aborts before the 143 sector reads, and r.ok stays false.
        if (!r.problems.isEmpty()) return r;     // nothing else can be read

        // — firmware zone: 143 reads
        byte[] area = new byte[NSEC * Uboot.SECTOR];
        for (int k = 0; k < NSEC; k++) {
            checkCancel();
            System.arraycopy(u.readSector(k * Uboot.SECTOR + Image.FW_START), 0, area, k * Uboot.SECTOR, Uboot.SECTOR);
            if (p != null) p.progress("Leyendo la zona del firmware", k + 1, NSEC);
        }
        String sha = Image.sha256(area);
        String name = Image.regionName(sha);
        r.line("Zona 0x4000-0x92FFF: sha256 " + sha.substring(0, 16) + "… = " + (name != null ? name : "contenido desconocido/dañado"));
        r.line("  0x4000: " + Uboot.hex(area, 0, 16));

        // — data and Bluetooth segment: only shown, not compared with any image
        r.line("Datos 0x93000 (no se tocan): " + Uboot.hex(u.readSector(0x93000), 0, 16));
        byte[] bt = u.readSector(Image.BT_LO);
        r.line("0xEA000 (segmento Bluetooth): " + Uboot.hex(bt, 0, 8) +
                (Image.u32(bt, 0) == Image.BT_MAGIC ? " (JBT1)" : ""));

        // — candidates
        for (Image c : candidates) {
            int same = 0;
            // Counts matching sectors per candidate for display only; the count does not decide
            // whether a candidate is offered.
            for (int k = 0; k < NSEC; k++)
                if (Arrays.equals(Arrays.copyOfRange(area, k * Uboot.SECTOR, (k + 1) * Uboot.SECTOR),
                                  want(c, k * Uboot.SECTOR + Image.FW_START))) same++;
            // Only the chip key decides whether a candidate is offered.
            if (c.chipKey == unitChipKey) {
                r.offer.add(c);
                r.line(String.format("Ofrecido: %s (clave %04X ✓, %d/%d sectores ya iguales)",
                        c.name, c.chipKey, same, NSEC));
            } else {
                r.line(String.format("No ofrecido: %s (paquete para la clave %04X, el chip tiene %04X)",
                        c.name, c.chipKey, unitChipKey));
            }
        }
        if (r.offer.isEmpty()) r.bad("ningún firmware disponible es para la clave de este chip");
        // ok is true only when neither identify() nor the offer check added a problem; an
        // unverified header alone does not make it false.
        r.ok = r.problems.isEmpty();
        r.line(r.ok ? (headVerified ? "Diagnóstico OK: se puede reparar." : "Diagnóstico OK, pero la cabecera NO está verificada: ver aviso.")
                    : "Diagnóstico con problemas: NO reparar.");
        return r;
    }

    // ---------- repair -----------------------------------------------------

    /** Erase one sector, program it, and read it back; maximum three attempts. */
    private void writeVerified(int addr, byte[] w, boolean bt) throws Failed {
        // Keeps the last failure text so that the final exception names the reason for the third
        // failed attempt.
        String last = "";
        for (int t = 1; t <= TRIES; t++) {
            checkCancel();
            try {
                // Marked before erasing so that a failure during this attempt reports that the
                // flash may have changed.
                wroteSomething = true;
                eraseOrder.add(addr);
                if (bt) { u.eraseBtSector(addr); u.programBtSector(addr, w); }
                else    { u.eraseSector(addr); u.programSector(addr, w); }
                byte[] back = u.readSector(addr);
                if (Arrays.equals(back, w)) {
                    if (bt) btWritten++; else sectorsWritten++;
                    return;
                }
                // Counts differing bytes and the offset of the first one, e.g. two bad bytes at
                // +0x010 and +0x800 give diff 2 and first 0x010.
                int diff = 0, first = -1;
                for (int i = 0; i < w.length; i++) if (back[i] != w[i]) { diff++; if (first < 0) first = i; }
                verifyRetries++;
                last = String.format("verificación falló en %06X: %d bytes distintos (primero en +%03X)", addr, diff, first);
            } catch (Uboot.UsbError e) {
                last = String.format("error USB en %06X: %s", addr, e.getMessage());
            }
            log.log("⚠ " + last + (t < TRIES ? " — reintento " + (t + 1) + "/" + TRIES : ""));
        }
        // Always reports wrote=true, because at least one erase was attempted.
        throw new Failed(String.format("no se pudo escribir el sector %06X (%s)", addr, last), true);
    }

    // counters for the log
    public int sectorsWritten, sectorsSame, verifyRetries, btWritten;

    /**
     * @param img      firmware image; must be for this chip's key
     * @param writeBt  also write the Bluetooth segment if available
     * @param p        progress callback
     */
    public void repair(Image img, boolean writeBt, Progress p) throws Failed {
        try {
            // fresh preflight (the target may differ from the one in the diagnosis)
            Report r = new Report();
            identify(r);
            // A preflight problem fails with wrote=false, since nothing has been erased yet.
            if (!r.problems.isEmpty()) throw new Failed("comprobación previa: " + String.join("; ", r.problems), false);
            if (img.chipKey != unitChipKey)
                throw new Failed(String.format("%s es para la clave %04X y el chip tiene %04X", img.name, img.chipKey, unitChipKey), false);

            log.log("Comprobación previa OK (clave, flash, cabecera" + (headVerified ? " V15" : " NO verificada") + "); escribiendo " + img.name);

            // recompute the work list at the moment of writing
            boolean[] differs = new boolean[NSEC];
            int nDiff = 0;
            for (int k = 0; k < NSEC; k++) {
                checkCancel();
                int a = k * Uboot.SECTOR + Image.FW_START;
                // The work list comes from the flash as it is now, not from the earlier diagnosis,
                // so sectors that already match are never erased.
                differs[k] = !Arrays.equals(u.readSector(a), want(img, a));
                if (differs[k]) nDiff++;
                p.progress("Leyendo", k + 1, NSEC);
            }
            // sectorsSame reflects only this initial scan; it is not updated after the write
            // passes.
            sectorsSame = NSEC - nDiff;
            log.log("Sectores a escribir: " + nDiff + " (ya iguales: " + sectorsSame + ")");

            boolean mainOk = false;
            // A second pass runs only if the full reread still finds differing sectors, and it
            // writes just those sectors because differs now holds the reread result.
            for (int pass = 1; pass <= 2 && !mainOk; pass++) {
                writeDiffering(img, differs, p);
                // final reread of the whole range, sector by sector (the real criterion)
                nDiff = 0;
                for (int k = 0; k < NSEC; k++) {
                    checkCancel();
                    int a = k * Uboot.SECTOR + Image.FW_START;
                    differs[k] = !Arrays.equals(u.readSector(a), want(img, a));
                    if (differs[k]) { nDiff++; log.log(String.format("⚠ relectura final: %06X distinto", a)); }
                    p.progress("Verificando todo", k + 1, NSEC);
                }
                mainOk = (nDiff == 0);
                if (!mainOk) log.log("Relectura final: " + nDiff + " sectores distintos, pasada " + (pass + 1));
            }
            // After two passes with differences left, it fails with wrote=true, and the Bluetooth
            // segment is not attempted.
            if (!mainOk) throw new Failed("la relectura final no coincide", true);
            log.log("Relectura final completa: 0x4000-0x92FFF = " + img.name + " ✓ ("
                    + sectorsWritten + " sectores escritos, " + verifyRetries + " reintentos)");

            // The Bluetooth segment is written only after the firmware zone has fully verified.
            if (writeBt && img.bt != null) writeBtSegment(img, p);
        } catch (Uboot.UsbError e) {
            throw new Failed("error USB: " + e.getMessage(), wroteSomething);
        }
    }

    private void writeBtSegment(Image img, Progress p) throws Failed, Uboot.UsbError {
        // bt.bin must fit in 0xEA000-0xFBFFF
        int len = img.bt.length;
        // Rounds up to whole sectors, e.g. 10000 bytes with 4 KiB sectors gives n = 3; an empty
        // bt.bin gives n = 0 and nothing is written.
        int n = (len + Uboot.SECTOR - 1) / Uboot.SECTOR;
        // The segment end, BT_LO plus n sectors, may reach BT_HI but not pass it.
        if (Image.BT_LO + n * Uboot.SECTOR > Image.BT_HI)
            throw new Failed("bt.bin no entra en 0xEA000-0xFBFFF", true);
        byte[][] w = new byte[n][];
        boolean[] differs = new boolean[n];
        boolean any = false;
        for (int k = 0; k < n; k++) {
            w[k] = new byte[Uboot.SECTOR];
            Arrays.fill(w[k], (byte) 0xFF);
            // The last sector is padded with 0xFF, e.g. for 10000 bytes sector 2 gets 1808 image
            // bytes and 2288 bytes of 0xFF.
            System.arraycopy(img.bt, k * Uboot.SECTOR, w[k], 0, Math.min(Uboot.SECTOR, len - k * Uboot.SECTOR));
            differs[k] = !Arrays.equals(u.readSector(Image.BT_LO + k * Uboot.SECTOR), w[k]);
            any |= differs[k];
        }
        // If the main zone wrote nothing, the erase test has not run, so it runs here and may
        // rewrite probe block sectors in the firmware zone.
        if (any && !probed) probeErase(img);     // check the erase size before touching the segment
        for (int k = 0; k < n; k++) {
            if (differs[k]) writeVerified(Image.BT_LO + k * Uboot.SECTOR, w[k], true);
            p.progress("Segmento Bluetooth", k + 1, n);
        }
        log.log(String.format("Segmento Bluetooth 0xEA000-0x%X = bt.bin ✓ (%d sectores escritos)",
                Image.BT_LO + n * Uboot.SECTOR - 1, btWritten));
    }

    /**
     * Set only after the erase test passes, so a failed test is not remembered.
     */
    private boolean probed;

    private void probeErase(Image img) throws Failed, Uboot.UsbError {
        for (int a = PROBE_BLOCK; a < PROBE_BLOCK + 0x10000; a += Uboot.SECTOR) {
            // A blank expected sector would look the same after an unwanted erase, so it could not
            // show an erase spilling into it.
            if (blank(want(img, a)))
                throw new Failed(String.format("%s: el bloque de prueba %06X está vacío en el paquete", img.name, a), wroteSomething);
            if (!Arrays.equals(u.readSector(a), want(img, a))) writeVerified(a, want(img, a), false);
        }
        // The whole block must match the image before the test, otherwise a later mismatch could
        // not be blamed on the test erase.
        for (int a = PROBE_BLOCK; a < PROBE_BLOCK + 0x10000; a += Uboot.SECTOR)
            if (!Arrays.equals(u.readSector(a), want(img, a)))
                throw new Failed(String.format("bloque de prueba %06X no quedó bien antes de la prueba (¿el borrado NO es de 4 KiB?). Se detuvo lejos de la cabecera; no sigas y mandá el registro.", a), true);
        // rewrite ONE sector of the block; if any other sector changes, the erase is not 4 KiB
        writeVerified(PROBE_SECTOR, want(img, PROBE_SECTOR), false);
        // Any sector other than 0x48000 that changed means the last erase covered more than that 4
        // KiB sector.
        for (int a = PROBE_BLOCK; a < PROBE_BLOCK + 0x10000; a += Uboot.SECTOR)
            if (!Arrays.equals(u.readSector(a), want(img, a)))
                throw new Failed(String.format("el borrado de 0x%X también cambió 0x%X: el borrado NO es de 4 KiB. Se detuvo lejos de la cabecera; no sigas y mandá el registro.", PROBE_SECTOR, a), true);
        probed = true;
        log.log("Prueba de borrado: 4 KiB exactos ✓ (bloque 0x40000-0x4FFFF intacto)");
    }

    /**
     * differs is updated in place: each flag is cleared once its sector is written or is known to
     * match.
     */
    private void writeDiffering(Image img, boolean[] differs, Progress p) throws Failed, Uboot.UsbError {
        int total = 0;
        for (boolean b : differs) if (b) total++;
        if (total == 0) return;
        int done = 0;

        // the erase test first; it leaves the probe block written
        probeErase(img);
        // After probeErase the whole probe block matches the image, so its flags are cleared and
        // counted as done; 0x40000 gives k = (0x40000 - 0x4000) / 0x1000 = 60, and the loop runs
        // up to k = 75.
        for (int a = PROBE_BLOCK; a < PROBE_BLOCK + 0x10000; a += Uboot.SECTOR) {
            int k = (a - Image.FW_START) / Uboot.SECTOR;
            if (differs[k]) { differs[k] = false; done++; p.progress("Escribiendo", done, total); }
        }

        // 0x4000 (app directory) goes last: if other sectors must be written,
        // it is erased first and rewritten at the end.
        int rest = 0;
        for (int k = 1; k < NSEC; k++) if (differs[k]) rest++;
        // While the other sectors are written, 0x4000 stays erased, and it is programmed only
        // after all of them have verified.
        if (rest > 0) {
            wroteSomething = true;
            eraseOrder.add(Image.FW_START);
            u.eraseSector(Image.FW_START);
            differs[0] = true;                            // guaranteed to be rewritten at the end
            log.log("0x4000 (directorio de la app) borrado: se escribe al final");
            // e.g. 10 differing sectors, 3 in the probe block and 0x4000 not among them: total
            // goes from 10 to 3 + 7 + 1 = 11; had 0x4000 been among them, rest would be 6 and
            // total stay 10.
            total = done + rest + 1;
        }
        for (int k = 1; k < NSEC; k++) {
            if (differs[k]) {
                int a = k * Uboot.SECTOR + Image.FW_START;
                writeVerified(a, want(img, a), false);
                differs[k] = false; done++; p.progress("Escribiendo", done, total);
                // Logs the 1st, 17th, 33rd… write, so one line per 16 sectors.
                if (done % 16 == 1) log.log(String.format("Escrito %06X (%d de %d)", a, done, total));
            }
        }
        // If only 0x4000 differs, rest is 0 and it is erased and written here by writeVerified,
        // with no early erase.
        if (differs[0]) {
            writeVerified(Image.FW_START, want(img, Image.FW_START), false);
            differs[0] = false; done++; p.progress("Escribiendo", done, total);
            log.log("0x4000 escrito al final ✓");
        }
    }

    // ---------- report -----------------------------------------------------

    public static final class Report {
        public boolean ok;
        public final List<String> lines = new ArrayList<>();
        public final List<String> problems = new ArrayList<>();
        public final List<Image> offer = new ArrayList<>();
        void line(String s) { lines.add(s); }
        /**
         * Each problem is also kept in lines with a ✗ prefix, so the shown text lists problems in
         * the order they were found.
         */
        void bad(String s) { problems.add(s); lines.add("✗ " + s); }
    }
}
