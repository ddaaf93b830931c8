/*
 * Implements the Uboot transport on Android's USB host API. open() takes the first mass-storage
 * interface that has both a bulk IN and a bulk OUT endpoint, claims it, logs the endpoints and
 * sends GET MAX LUN. Uboot then drives it through bulk transfers and the recovery control
 * requests. Every result passes through trace(), which logs the first 400 transfers and, after
 * that, only those its caller flags.
 */
package fm.jiant.rescue;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * El cable en U-Boot como lo ve android.hardware.usb: interfaz de almacenamiento
 * masivo, endpoints bulk, CBW/CSW, y los gestos de recuperación del protocolo
 * (HALT por endpoint, reset de almacenamiento masivo y SET_INTERFACE).
 */
final class UsbLink implements Uboot.Transport {

    static final int VID = 0x4C4A;
    static final int PID_UBOOT   = 0x8057;

    final UsbDevice device;
    private final Uboot.Log log;

    private final UsbDeviceConnection conn;
    private final UsbInterface itf;
    private final UsbEndpoint in;
    private final UsbEndpoint out;
    /**Transferencias que aún se trazan; los fallos se trazan siempre.*/
    private int verbose = 400;
    /**
     * Start time; trace() prints each entry's offset in milliseconds from it.
     */
    private final long t0 = System.currentTimeMillis();

    private UsbLink(UsbDevice dev, UsbDeviceConnection conn, UsbInterface itf,
                    UsbEndpoint in, UsbEndpoint out,
                    Uboot.Log log) {
        this.device = dev;
        this.conn = conn;
        this.itf = itf;
        this.in = in;
        this.out = out;
        this.log = log;
    }

    /**
     * Returns n unchanged, so each transfer call can be wrapped inline. Each line logged while the
     * budget is positive uses one unit of it. After that, a non-failing 200 ms drain read, for
     * example, is no longer printed.
     */
    private int trace(String what, int n, boolean interesting) {
        if (verbose > 0 || interesting) {
            if (verbose > 0) verbose--;
            log.log(String.format("  [%6d ms] %s -> %d", System.currentTimeMillis() - t0, what, n));
        }
        return n;
    }

    /**Deja de trazar las transferencias correctas.*/
    void quiet() { verbose = 0; }

    static boolean isUboot(UsbDevice d) {
        return d.getVendorId() == VID && d.getProductId() == PID_UBOOT;
    }

    /**Busca la interfaz de almacenamiento masivo con endpoints bulk, la toma y
     * la abre.*/
    static UsbLink open(UsbManager m, UsbDevice d, Uboot.Log log) throws IOException {
        UsbInterface itf = null;
        UsbEndpoint in = null, out = null;
        // The itf == null condition stops the scan at the first qualifying interface.
        for (int i = 0; i < d.getInterfaceCount() && itf == null; i++) {
            UsbInterface ci = d.getInterface(i);
            if (ci.getInterfaceClass() != UsbConstants.USB_CLASS_MASS_STORAGE) continue;
            UsbEndpoint bi = null, bo = null;
            for (int e = 0; e < ci.getEndpointCount(); e++) {
                UsbEndpoint ep = ci.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    // Any bulk endpoint that is not IN is taken as OUT. If an interface has
                    // several bulk endpoints per direction, the last one wins.
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) bi = ep; else bo = ep;
                }
            }
            if (bi != null && bo != null) { itf = ci; in = bi; out = bo; }
        }
        if (itf == null) throw new IOException(
            "el FM-1 no tiene interfaz de almacenamiento masivo con endpoints bulk");

        UsbDeviceConnection conn = m.openDevice(d);
        if (conn == null) throw new IOException("no se pudo abrir el dispositivo USB");
        //force=true: se desconecta el driver del kernel de la interfaz
        if (!conn.claimInterface(itf, true)) { conn.close(); throw new IOException(
            "no se pudo tomar la interfaz USB"); }

        log.log(String.format("USB: %04X:%04X interfaz %d, bulk IN %02X (%d B) OUT %02X (%d B)",
            d.getVendorId(), d.getProductId(), itf.getId(),
            in.getAddress(), in.getMaxPacketSize(), out.getAddress(), out.getMaxPacketSize()));
        UsbLink link = new UsbLink(d, conn, itf, in, out, log);

        //GET MAX LUN: que no haya respuesta es lo normal
        byte[] lun = new byte[1];
        // 0xA1 is a class request on the interface, device to host; 0xFE is the Bulk-Only GET MAX
        // LUN request. Its result is not flagged, so it is logged only within the budget.
        int n = link.trace("GET MAX LUN", conn.controlTransfer(0xA1, 0xFE, 0, itf.getId(), lun, 1, 1000), false);
        log.log("GET MAX LUN: " + (n == 1 ? String.valueOf(lun[0]) : "sin respuesta (normal)"));
        return link;
    }

    void close() {
        try { conn.releaseInterface(itf); } catch (Exception ignore) {}
        try { conn.close(); } catch (Exception ignore) {}
    }

    @Override
    public int bulkOut(byte[] buf, int len, int timeoutMs) {
        int n = conn.bulkTransfer(out, buf, 0, len, timeoutMs);
        // A 31-byte transfer is taken to be a CBW, and the first six CDB bytes (offset 15) are
        // logged. Sending fewer than len bytes counts as a failure.
        return trace("bulkOut " + len + (len == 31 ? " CBW " + Uboot.hex(buf, 15, 6) : "")
            + " t" + timeoutMs, n, n != len);
    }

    @Override
    public int bulkIn(byte[] buf, int off, int len, int timeoutMs) {
        int n = conn.bulkTransfer(in, buf, off, len, timeoutMs);
        // Short replies are shown in hex, which covers the 13-byte CSW and the 16-byte exec
        // response. Errors are flagged only when the timeout exceeds 200 ms, so drain's expected
        // empty reads stay quiet.
        return trace("bulkIn " + len + " t" + timeoutMs
            + (n > 0 && n <= 16 ? " " + Uboot.hex(buf, off, n) : ""), n, n < 0 && timeoutMs > 200);
    }

    @Override
    public boolean clearHalt(boolean in) {
        // Standard CLEAR_FEATURE(ENDPOINT_HALT) sent to the endpoint whose address is the index.
        // Any non-negative result counts as success.
        int n = conn.controlTransfer(0x02, 0x01, 0, (in ? this.in : this.out).getAddress(), null, 0, 1000);
        return trace("CLEAR_FEATURE(HALT) " + (in ? "IN" : "OUT"), n, false) >= 0;
    }

    @Override
    public boolean massStorageReset() {
        // Class request 0xFF on the interface is the Bulk-Only Mass Storage Reset.
        int n = conn.controlTransfer(0x21, 0xFF, 0, itf.getId(), null, 0, 1000);
        return trace("MASS STORAGE RESET", n, false) >= 0;
    }

    @Override
    public boolean resetToggles() {
        //SET_INTERFACE (alt 0) devuelve los toggles de datos a 0
        boolean ok = conn.setInterface(itf);
        // The boolean is mapped to 0 or -1 so that it fits trace's numeric result.
        trace("SET_INTERFACE " + itf.getId(), ok ? 0 : -1, false);
        return ok;
    }

    @Override
    public int maxPacketIn() {
        // Uboot's readIn ends a data phase when a packet is not a multiple of this size.
        return in.getMaxPacketSize();
    }
}
