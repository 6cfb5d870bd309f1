// Stand-in for a USB device attached to the Android host, for the tests and the example under
// Robolectric: a device with one bulk OUT and one bulk IN endpoint that gives back, in order, the
// bytes it took. Its shadows are named in robolectric.properties.
package com.ralvedex.sdk.stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.HashMap;

import static org.robolectric.shadow.api.Shadow.extract;

public class UsbHostStandIn {
    // The bytes each device (by its name) took and has not yet given back.
    private static final HashMap<String, ArrayDeque<Byte>> pending = new HashMap<>();
    // The timeout of the last transfer each way.
    public static int writeTimeout;
    public static int readTimeout;

    public static UsbDevice attach(Context context, int vendorId, int productId, String productName, boolean granted) {
        UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 50);
        config.setInterfaces(new UsbInterface[] {intf});
        String name = "/dev/bus/usb/001/" + (pending.size() + 1);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, productName, "1.00",
                new UsbConfiguration[] {config}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        pending.put(name, new ArrayDeque<>());
        ShadowUsbManager usbManager = extract(context.getSystemService(Context.USB_SERVICE));
        usbManager.addOrUpdateUsbDevice(device, granted);
        return device;
    }

    @Implements(UsbManager.class)
    public static class StandInUsbManager extends ShadowUsbManager {
        // As on Android, a device whose permission is not granted gives no connection.
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return hasPermission(device) ? super.openDevice(device) : null;
        }

        @Resetter
        public static void reset() {
            ShadowUsbManager.reset();
            pending.clear();
            writeTimeout = 0;
            readTimeout = 0;
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class StandInConnection extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection realConnection;

        private UsbDevice device() {
            return ReflectionHelpers.getField(realConnection, "mDevice");
        }

        // The 18-byte device descriptor, each two-byte field low byte first.
        @Implementation
        protected byte[] getRawDescriptors() {
            UsbDevice device = device();
            return new byte[] {18, 1, 0x00, 0x02, 0, 0, 0, 64,
                    (byte) device.getVendorId(), (byte) (device.getVendorId() >> 8),
                    (byte) device.getProductId(), (byte) (device.getProductId() >> 8),
                    0x00, 0x01, 1, 2, 3, 1};
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            ArrayDeque<Byte> bytes = pending.get(device().getDeviceName());
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                writeTimeout = timeout;
                for (int i = 0; i < length; i++) {
                    bytes.add(buffer[i]);
                }
                return length;
            }
            readTimeout = timeout;
            if (bytes.isEmpty()) {
                return -1;
            }
            int count = 0;
            while (count < length && !bytes.isEmpty()) {
                buffer[count++] = bytes.poll();
            }
            return count;
        }
    }
}
