/*
 * STAND-IN, not part of the app: a JIANT FM-1 in U-Boot mode (USB 4C4A:8057), as a device on
 * Robolectric's UsbManager. ShadowFm1Connection hands it the bulk transfers; it answers the
 * bulk-only protocol (CBW, data phase, CSW echoing the tag) and the JieLi commands that Uboot
 * sends, over a 1 MiB NOR flash in memory. Its loader is any 24064 bytes; none of them runs.
 */
package fm.jiant.rescue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

public final class Fm1 implements Uboot.Transport {

    /** The unit plugged in now, if any; the connection shadow talks to it. */
    static volatile Fm1 plugged;

    public final int chipKey, flashId;
    public final byte[] flash;
    /** Every CDB received, in hex. */
    public final List<String> commands = new ArrayList<>();
    /** A sector whose next WRITE_FLASH lands with one bit wrong (a weak cell), or -1. */
    public int weakSector = -1;
    public UsbDevice device;

    private int loaded;
    private boolean loaderRunning;
    // bulk-only state: after a CBW, the OUT data expected, the IN data to send, then the CSW
    private int tag, dlen, status;
    private byte[] cdb;
    private boolean expectData;
    private byte[] reply;
    private int replyPos;
    private byte[] csw;

    public Fm1(int chipKey, int flashId, byte[] flash) {
        this.chipKey = chipKey;
        this.flashId = flashId;
        this.flash = flash;
    }

    /**
     * The usual unit: boot header for KEY, the zone of Sites.BYTE_PKG with five sectors changed
     * (0x4000, one in the erase-test block, two more and the last), data, and a JBT1 segment.
     */
    public static byte[] standardFlash() {
        byte[] f = new byte[Uboot.FLASH_SIZE];
        Arrays.fill(f, (byte) 0xFF);
        System.arraycopy(Sites.flash(Sites.KEY, 1), 0, f, 0, Image.FW_END);
        Random r = new Random(9);
        for (int a : new int[]{0x4000, 0x21000, 0x45000, 0x60000, 0x92000})
            for (int i = a; i < a + 0x1000; i += 64) f[i] = (byte) r.nextInt();
        for (int i = 0x93000; i < 0x94000; i++) f[i] = (byte) i;
        System.arraycopy("JBT1".getBytes(StandardCharsets.US_ASCII), 0, f, 0xEA000, 4);
        return f;
    }

    /** Plugs the unit into Robolectric's UsbManager, permission granted. */
    public Fm1 plug() {
        UsbEndpoint in = new UsbEndpoint(0x81, 2, 512, 0), out = new UsbEndpoint(0x01, 2, 512, 0);
        UsbInterface itf = new UsbInterface(0, 0, null, 8, 6, 0x50);
        itf.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration conf = new UsbConfiguration(1, null, 0x80, 50);
        conf.setInterfaces(new Parcelable[]{itf});
        device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/004"),
                ClassParameter.from(int.class, UsbLink.VID), ClassParameter.from(int.class, UsbLink.PID_UBOOT),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "JieLi"), ClassParameter.from(String.class, "UBOOT"),
                ClassParameter.from(String.class, "1.00"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{conf}),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Default()),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        plugged = this;
        return this;
    }

    /** Unplugs the unit: transfers fail from now on, and the host broadcasts USB_DEVICE_DETACHED. */
    public void unplug() {
        plugged = null;
        shadowOf(usbManager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    static UsbManager usbManager() {
        Application app = RuntimeEnvironment.getApplication();
        return (UsbManager) app.getSystemService(Context.USB_SERVICE);
    }

    // ---------- bulk-only transport -----------------------------------------

    @Override
    public synchronized int bulkOut(byte[] buf, int len, int timeoutMs) {
        if (expectData) {
            expectData = false;
            execute(Arrays.copyOf(buf, len));
            return len;
        }
        if (csw != null || reply != null || len != 31 || Image.u32(buf, 0) != Uboot.CBW_SIG) return -1;
        tag = Image.u32(buf, 4);
        dlen = Image.u32(buf, 8);
        cdb = Arrays.copyOfRange(buf, 15, 15 + buf[14]);
        commands.add(Uboot.hex(cdb, 0, cdb.length));
        if (dlen > 0 && (buf[12] & 0x80) == 0) expectData = true;
        else execute(null);
        return len;
    }

    @Override
    public synchronized int bulkIn(byte[] buf, int off, int len, int timeoutMs) {
        if (reply != null) {
            int n = Math.min(len, reply.length - replyPos);
            System.arraycopy(reply, replyPos, buf, off, n);
            replyPos += n;
            if (replyPos == reply.length) reply = null;
            return n;
        }
        if (csw == null || len < 13) return -1;     // nothing pending: times out
        System.arraycopy(csw, 0, buf, off, 13);
        csw = null;
        return 13;
    }

    @Override public boolean clearHalt(boolean in) { return true; }
    @Override public boolean massStorageReset() { reply = null; csw = null; expectData = false; return true; }
    @Override public boolean resetToggles() { return true; }
    @Override public int maxPacketIn() { return 512; }

    /** Runs the command of the last CBW and queues its IN data (up to dlen) and its CSW. */
    private void execute(byte[] data) {
        byte[] r = run(data);
        int sent = 0;
        if (dlen > 0 && data == null) {
            reply = Arrays.copyOf(r, Math.min(r.length, dlen));
            sent = reply.length;
            replyPos = 0;
        } else if (data != null) {
            sent = data.length;
        }
        csw = new byte[13];
        Sites.le32(csw, 0, Uboot.CSW_SIG);
        Sites.le32(csw, 4, tag);
        Sites.le32(csw, 8, dlen - sent);
        csw[12] = (byte) status;
    }

    /** The reply to one command; status 1 and no reply when it fails. */
    private byte[] run(byte[] data) {
        status = 0;
        if ((cdb[0] & 0xFF) == 0x12) {      // INQUIRY
            byte[] q = new byte[36];
            Arrays.fill(q, 8, 36, (byte) ' ');
            put(q, 8, "JIELI");
            put(q, 16, "UBOOT1.00");
            put(q, 32, "1.00");
            return q;
        }
        int cmd = (cdb[0] & 0xFF) << 8 | (cdb[1] & 0xFF);
        int addr = (cdb[2] & 0xFF) << 24 | (cdb[3] & 0xFF) << 16 | (cdb[4] & 0xFF) << 8 | (cdb[5] & 0xFF);
        byte[] r = new byte[16];
        r[0] = cdb[0];
        r[1] = cdb[1];
        if (cmd == 0) return new byte[0];                              // TEST UNIT READY
        if (cmd == Uboot.CMD_WRITE_MEMORY && crcOk(data)) { loaded += data.length; return r; }
        if (cmd == Uboot.CMD_JUMP && loaded == Uboot.LOADER_SIZE) { loaderRunning = true; return r; }
        if (!loaderRunning) return fail();
        switch (cmd) {
            case Uboot.CMD_GET_USB_BUFF_SIZE:
                Uboot.be32(r, 2, 0x1000);
                return r;
            case Uboot.CMD_READ_KEY:
                byte[] k = {(byte) chipKey, (byte) (chipKey >> 8)};
                Uboot.crcCipher(k, 0, 2);
                r[7] = k[0];
                r[6] = k[1];
                return r;
            case Uboot.CMD_GET_ONLINE_DEVICE:
                r[2] = 1;
                Sites.le32(r, 4, flashId);
                return r;
            case Uboot.CMD_READ_FLASH:
                int n = (cdb[6] & 0xFF) << 8 | (cdb[7] & 0xFF);
                if (addr < 0 || addr + n > flash.length) return fail();
                return Arrays.copyOfRange(flash, addr, addr + n);
            case Uboot.CMD_ERASE_SECTOR:
                if (addr % Uboot.SECTOR != 0 || addr + Uboot.SECTOR > flash.length) return fail();
                Arrays.fill(flash, addr, addr + Uboot.SECTOR, (byte) 0xFF);
                return r;
            case Uboot.CMD_WRITE_FLASH:
                if (!crcOk(data) || addr + data.length > flash.length) return fail();
                for (int i = 0; i < data.length; i++) flash[addr + i] &= data[i];   // NOR: 1 -> 0 only
                if (addr - addr % Uboot.SECTOR == weakSector) {
                    weakSector = -1;
                    for (int i = 0; i < data.length; i++)
                        if ((data[i] & 1) != 0) { flash[addr + i] &= (byte) 0xFE; break; }
                }
                return r;
            default:
                return fail();
        }
    }

    /** A WRITE_MEMORY or WRITE_FLASH block whose length and CRC-16 match its header. */
    private boolean crcOk(byte[] data) {
        if (data == null) return false;
        int n = (cdb[6] & 0xFF) << 8 | (cdb[7] & 0xFF);
        int crc = (cdb[9] & 0xFF) | (cdb[10] & 0xFF) << 8;
        return n == data.length && Uboot.crc16(data, 0, n, 0) == crc;
    }

    private byte[] fail() {
        status = 1;
        return new byte[0];
    }

    private static void put(byte[] q, int o, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, q, o, b.length);
    }
}
