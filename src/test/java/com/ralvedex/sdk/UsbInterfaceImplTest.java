package com.ralvedex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.ralvedex.sdk.stubs.UsbHostStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbInterfaceImplTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // What the device with that product name took, read through a port of its own.
    private String readBack(String productName) {
        UsbInterfaceImpl port = new UsbInterfaceImpl(context);
        assertEquals(0, port.openPort(0, productName));
        byte[] data = new byte[16];
        // readData gives 0 on an empty queue, so a device that took nothing reads back as an empty
        // string.
        return UsbInterfaceImpl.bytesToHexString(data, port.readData(data, 16));
    }

    // A port opened by name on one attached, granted printer.
    private UsbInterfaceImpl openPrinter() {
        UsbHostStandIn.attach(context, 1008, 0x1234, "Printer", true);
        UsbInterfaceImpl port = new UsbInterfaceImpl(context);
        assertEquals(0, port.openPort(0, "Printer"));
        return port;
    }

    @Test
    public void bytesToHexStringGivesTwoUppercaseDigitsAByte() {
        byte[] bytes = {0x0A, (byte) 0xFF};
        assertEquals("0AFF", UsbInterfaceImpl.bytesToHexString(bytes, 2));
        // A count of 5 runs past the two-byte array and still yields 0AFF.
        assertEquals("0AFF", UsbInterfaceImpl.bytesToHexString(bytes, 5));
    }

    @Test
    public void openPortByNameTakesTheNamedDevice() {
        UsbHostStandIn.attach(context, 1008, 0x1234, "Printer", true);
        UsbHostStandIn.attach(context, 8829, 0x4321, "Scanner", true);
        UsbInterfaceImpl port = new UsbInterfaceImpl(context);
        assertEquals(0, port.openPort(0, "Scanner"));
        assertEquals(1, port.sendData(new byte[] {0x11}, 1));
        // Only the Scanner's queue got the byte, even though the Printer was attached first.
        assertEquals("", readBack("Printer"));
        assertEquals("11", readBack("Scanner"));
    }

    @Test
    public void openPortUsbClassTakesOnlyAVendorListedDevice() {
        UsbHostStandIn.attach(context, 1234, 1, "Other", true);
        UsbInterfaceImpl port = new UsbInterfaceImpl(context);
        // USBCLASS finds nothing while the only device has vendor 1234, and it takes the device of
        // vendor 9003 once that one is attached.
        assertEquals(-1, port.openPort(0, "USBCLASS"));
        UsbHostStandIn.attach(context, 9003, 2, "Printer", true);
        assertEquals(0, port.openPort(0, "USBCLASS"));
        assertEquals(1, port.sendData(new byte[] {0x22}, 1));
        assertEquals("22", readBack("Printer"));
    }

    @Test
    public void openPortWithoutPermissionFails() {
        UsbHostStandIn.attach(context, 1008, 0x1234, "Printer", false);
        UsbInterfaceImpl port = new UsbInterfaceImpl(context);
        assertEquals(-1, port.openPort(0, "Printer"));
        assertEquals(-1, port.openPort(0x1234, ""));
    }

    @Test
    public void openPortByProductIdTakesThatDevice() {
        UsbHostStandIn.attach(context, 1008, 0x1234, "Printer", true);
        UsbHostStandIn.attach(context, 9003, 0x8001, "Label", true);
        UsbInterfaceImpl port = new UsbInterfaceImpl(context);
        assertEquals(0, port.openPort(0x8001, ""));
        assertEquals(1, port.sendData(new byte[] {0x33}, 1));
        // A second port on the Printer opens as well, and the reads that follow show 0x33 reached
        // only Label.
        assertEquals(0, new UsbInterfaceImpl(context).openPort(0x1234, ""));
        assertEquals("", readBack("Printer"));
        assertEquals("33", readBack("Label"));
    }

    @Test
    public void openPortOfAnAbsentDeviceFails() {
        UsbHostStandIn.attach(context, 1008, 0x1234, "Printer", true);
        // This device has a null product name, so the search for Nope passes over it and still
        // returns -1.
        UsbHostStandIn.attach(context, 1900, 0x5678, null, true);
        UsbInterfaceImpl port = new UsbInterfaceImpl(context);
        assertEquals(-1, port.openPort(0, "Nope"));
        assertEquals(0, port.openPort(0x1234, ""));
        assertEquals(0, port.closePort());
        assertEquals(-1, port.openPort(0x4321, ""));
    }

    @Test
    public void connectFirstVendorListedDeviceThenClosePort() throws Exception {
        UsbHostStandIn.attach(context, 1900, 0x1234, "High", true);
        UsbInterfaceImpl port = new UsbInterfaceImpl(context);
        // connect(-1) takes the vendor-1900 device with no name or product id given, and the byte
        // stays queued after closePort.
        port.connect(-1);
        assertEquals(1, port.sendData(new byte[] {0x44}, 1));
        assertEquals(0, port.closePort());
        assertEquals("44", readBack("High"));
    }

    @Test
    public void sendDataSendsAllInChunks() {
        UsbInterfaceImpl port = openPrinter();
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // The call returns 1808, yet the read below gets all 10000 bytes back in order, so every
        // chunk reached the device.
        assertEquals(1808, port.sendData(data, data.length));
        byte[] read = new byte[10000];
        assertEquals(10000, port.readData(read, 10000));
        assertArrayEquals(data, read);
        assertEquals(3, port.sendData(data, 3));
        // A device that lists its IN endpoint first.
        UsbInterface intf = UsbHostStandIn.attach(context, 9003, 0x8001, "Label", true).getInterface(0);
        intf.setEndpoints(new UsbEndpoint[] {intf.getEndpoint(1), intf.getEndpoint(0)});
        UsbInterfaceImpl label = new UsbInterfaceImpl(context);
        assertEquals(0, label.openPort(0, "Label"));
        // The byte still lands in Label's queue, so sending does not depend on the OUT endpoint
        // being listed first.
        assertEquals(1, label.sendData(new byte[] {0x55}, 1));
        assertEquals("55", readBack("Label"));
    }

    @Test
    public void readDataReadsAtMostItsBuffer() {
        UsbInterfaceImpl port = openPrinter();
        byte[] data = new byte[2000];
        port.sendData(data, 2000);
        // With a length of 0 the first read still takes 1024 of the 2000 queued bytes, the next
        // read takes the other 976, and the empty queue then reads as 0.
        assertEquals(1024, port.readData(data, 0));
        assertEquals(976, port.readData(data, 2000));
        assertEquals(0, port.readData(data, 2000));
    }

    @Test
    public void setTimeoutReachesTheDevice() {
        UsbInterfaceImpl port = openPrinter();
        assertEquals(0, port.setTimeout(100, 200));
        port.sendData(new byte[1], 1);
        port.readData(new byte[1], 1);
        assertEquals(100, UsbHostStandIn.writeTimeout);
        assertEquals(200, UsbHostStandIn.readTimeout);
    }

    @Test
    public void closePortEndsSendAndRead() {
        UsbInterfaceImpl port = openPrinter();
        assertEquals(0, port.closePort());
        assertEquals(-1, port.sendData(new byte[1], 1));
        assertEquals(0, port.readData(new byte[1], 1));
    }
}
