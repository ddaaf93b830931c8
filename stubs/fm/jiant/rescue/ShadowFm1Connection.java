/*
 * STAND-IN, not part of the app: the host's USB connection to the stand-in FM-1 (Fm1). Robolectric's
 * own UsbDeviceConnection shadow puts every bulk transfer into one pipe; this one hands each to the
 * plugged-in Fm1 by the endpoint's direction, so the bulk-only protocol can run. Listed in
 * robolectric.properties.
 */
package fm.jiant.rescue;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowFm1Connection {

    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
        Fm1 unit = Fm1.plugged;
        if (unit == null) return -1;
        if (ep.getDirection() == UsbConstants.USB_DIR_IN) return unit.bulkIn(buf, off, len, timeout);
        return unit.bulkOut(off == 0 ? buf : java.util.Arrays.copyOfRange(buf, off, off + len), len, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
        return bulkTransfer(ep, buf, 0, len, timeout);
    }

    /** GET MAX LUN stalls; CLEAR_FEATURE and the mass-storage reset succeed. */
    @Implementation
    protected int controlTransfer(int type, int request, int value, int index, byte[] buf, int len, int timeout) {
        Fm1 unit = Fm1.plugged;
        if (unit == null || request == 0xFE) return -1;
        if (request == 0xFF) unit.massStorageReset();
        return 0;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface itf, boolean force) { return true; }

    @Implementation
    protected boolean releaseInterface(UsbInterface itf) { return true; }

    @Implementation
    protected boolean setInterface(UsbInterface itf) { return true; }
}
