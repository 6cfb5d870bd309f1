/*
 * Finds a USB device by vendor ID and either product name or product ID, opens it through
 * UsbManager, and exchanges raw bytes with it by bulk transfers on interface 0. The int-returning
 * port methods wrap connect, write, read and disconnect, and turn IOExceptions into -1. connect
 * stores the chosen device in des_dev and its open connection in connection. read and write need
 * both of these set, and otherwise return 0 or -1. Timeouts set by setTimeout apply to every later
 * transfer.
 */
package com.ralvedex.sdk;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Extends Application but is built with the caller's Context, which supplies the USB service and
 * registers the broadcast receiver.
 */
public class UsbInterfaceImpl extends Application {
    private static final int WRITEBYTEMAX = 4096;    //max bytes sent per bulkTransfer call
    /**
     * Static, so the Context from the most recently constructed instance is the one every instance
     * uses for getSystemService and receiver registration.
     */
    private static Context mActivity = null;
    public UsbManager mUsbManager;
    /**
     * Open connection to des_dev. It is null until connect succeeds and again after disconnect,
     * and read and write do nothing while it is null.
     */
    private UsbDeviceConnection connection;
    private int nWriteTime;
    private int nReadTime;
    private UsbDevice des_dev;

    private final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private PendingIntent mPermissionIntent;
    public UsbAccessory mAccessory;

    /**
     * Incremented for each permission PendingIntent made by connect(String), while connect(int)
     * always passes request code 0.
     */
    private int requestCode = 0;

    public UsbInterfaceImpl(Context activity) {
        mActivity = activity;
        des_dev = null;
        connection = null;

        nWriteTime = 3000; //3000 milliseconds
        nReadTime = 5000;  //5000 milliseconds
    }

    /**
     * Returns 0 on success and -1 when connect throws. A positive productId selects by the product
     * ID in the device descriptor, and zero or a negative id selects by USBName. So connect(int)
     * is only reached with positive ids from here.
     */
    public int openPort(int productId, String USBName)
    {
        Log.d("callBackOpenPrinter",USBName);
        try {
            if(productId > 0) {
                connect(productId);
            }
            else {
                connect(USBName);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    public int sendData(byte[] data, int len)
    {
        return this.write(data, len);
    }

    public int readData(byte[] data, int maxBuffer)
    {
        // A zero limit becomes 1024 bytes, so data must then be able to hold that many if they
        // arrive.
        if( maxBuffer == 0 ) maxBuffer = 1024;
        return this.read(data, maxBuffer);
    }

    /**
     * Values are milliseconds passed to bulkTransfer by later reads and writes. No range check is
     * made and the open connection is not touched.
     */
    public int setTimeout(int writeTime, int readTime)
    {
        nWriteTime = writeTime;
        nReadTime = readTime;

        return 0;
    }

    public int closePort()
    {
        try {
            disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * Walks the device list and stops at the first device of the listed vendors that matches. With
     * USBName "USBCLASS" any such device matches, otherwise only one whose product name equals
     * USBName. Throws IOException when none matches or the device cannot be opened.
     */
    public void connect(String USBName) throws IOException {
        UsbDevice device = null;
        mUsbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();

            if(( device.getVendorId() == 5455 && device.getProductId() == 4864)||
                ( device.getVendorId() == 1008 )||
                ( device.getVendorId() == 8829 )||
                ( device.getVendorId() == 1900 ) ||
                    ( device.getVendorId() == 9003 ) ||
                    ( device.getVendorId() == 7851 ))
            {
                // USBName must be non-null, since equals is called on it for every vendor match.
                if( USBName.equals("USBCLASS")) {
                    // requestCode++ gives each PendingIntent its own request code, so an earlier
                    // one with the same Intent is not returned in its place.
                    mPermissionIntent = PendingIntent.getBroadcast(mActivity, requestCode++, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                    mActivity.registerReceiver(mUsbReceiver, filter);
                    mUsbManager.requestPermission(device, mPermissionIntent);
                    // Set before opening, so des_dev keeps this device even when openDevice fails
                    // and the exception below is thrown.
                    des_dev = device;
                    connection = mUsbManager.openDevice(device);
                    if (connection == null) {
                        Log.i("Error", "usb connection is null");
                        // Unregistered here because disconnect only unregisters when a connection
                        // exists.
                        mActivity.unregisterReceiver(mUsbReceiver);
                        throw new IOException();
                    }

                    break;
                }
                else
                {
                    if (USBName.equals(device.getProductName())) {
                        mPermissionIntent = PendingIntent.getBroadcast(mActivity, requestCode++, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                        mActivity.registerReceiver(mUsbReceiver, filter);
                        mUsbManager.requestPermission(device, mPermissionIntent);
                        des_dev = device;
                        connection = mUsbManager.openDevice(device);
                        if (connection == null) {
                            Log.i("Error", "usb connection is null");
                            mActivity.unregisterReceiver(mUsbReceiver);
                            throw new IOException();
                        }

                        break;
                    }
                    device = null;
                }
            }
            else
            {
                // Cleared, like a vendor-listed entry of another name above, so that a last list
                // entry that does not match leads to the not-found exception below.
                device = null;
            }
        }

        if (device == null) {
            Log.i("Error", "no usb device found");
            throw new IOException();
        }

        return;
    }

    /**
     * Matches on vendor, then reads each candidate's product ID from its raw device descriptor,
     * which needs an open connection. Each probe connection is closed, and the chosen device is
     * opened again after the loop. The vendor test differs from connect(String): vendor 5455 needs
     * product 5455 here, and vendor 7851 is not accepted.
     */
    public void connect(int productId) throws IOException {
        UsbDevice device = null;
        mUsbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();

            if (( device.getVendorId() == 5455 && device.getProductId() == 5455)||
                ( device.getVendorId() == 1008 )||
                ( device.getVendorId() == 8829 )||
                ( device.getVendorId() == 1900 ) ||
                    ( device.getVendorId() == 9003 ))
            {
                // With -1 the first vendor match is taken without requesting permission or reading
                // the descriptor, and it is opened after the loop.
                if(productId == -1)
                {
                    //take the first matching device
                    mActivity.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
                    des_dev = device;
                    break;
                }

                mPermissionIntent = PendingIntent.getBroadcast(mActivity, 0, new Intent(ACTION_USB_PERMISSION), 0);
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                mActivity.registerReceiver(mUsbReceiver, filter);
                mUsbManager.requestPermission(device, mPermissionIntent);
                connection = mUsbManager.openDevice(device);
                if (connection == null) {
                    Log.i("Error", "no usb device found");
                    mActivity.unregisterReceiver(mUsbReceiver);
                    throw new IOException();
                }

                byte[] deviceDescriptor = connection.getRawDescriptors();
                // Bytes 10 and 11 of the device descriptor hold idProduct, low byte first as USB
                // specifies. For example, 0x34 and 0x12 give 0x34 + 0x12*256 = 0x1234 (4660).
                int curProductId = (deviceDescriptor[10] & 0xFF) + (deviceDescriptor[11] & 0xFF) * 256;

                if( productId == curProductId || productId == -1)
                {
                    // Closed even on a match, so only the openDevice call after the loop holds the
                    // connection that read and write use.
                    connection.close();
                    connection = null;
                    des_dev = device;
                    break;
                }
                else
                {
                    connection.close();
                    connection = null;
                }
            }
            // Cleared so that a last list entry that does not match leads to the not-found
            // exception below, and not to the device opened before.
            device = null;
        }

        if (device == null) {
            Log.i("Error", "no usb device found");
            throw new IOException();
        }

        // Opens des_dev, the device chosen in the loop, and keeps it in connection.
        connection = mUsbManager.openDevice(des_dev);
        if (connection == null) {
            Log.i("Error", "usb connection is null");
            throw new IOException();
        }

        return;
    }

    /**
     * Returns the number of bytes copied into data. Returns 0 when data, des_dev or connection is
     * null, when interface 0 has no IN endpoint, or when both transfers fail.
     */
    public int read( byte[] data, int maxBytes)
    {
        if(    data != null
            && des_dev != null
            && connection != null) {

            byte[] buffer = new byte[maxBytes];
            UsbInterface intf = des_dev.getInterface(0);

            UsbEndpoint endpoint;
            endpoint = null;
            int nEndpointCnt = intf.getEndpointCount();
            for(int i=0;i<nEndpointCnt;i++)
            {
                // The first IN endpoint of interface 0 is the one used.
                if(intf.getEndpoint(i).getDirection()==UsbConstants.USB_DIR_IN)
                {
                    endpoint = intf.getEndpoint(i);
                    break;
                }
            }

            if( endpoint == null ) return 0;

            // Passing true as force lets claimInterface detach a kernel driver bound to the
            // interface.
            connection.claimInterface(intf,true);
            int nRet = connection.bulkTransfer(endpoint,buffer,maxBytes,nReadTime);
            // A zero or negative result, such as a timeout after nReadTime ms, gets one retry into
            // the same buffer. A second failure returns 0.
            if (nRet <= 0) {
                nRet = connection.bulkTransfer(endpoint,buffer,maxBytes,nReadTime);
            }

            int nCopySize = 0;
            if( nRet > 0 ) {
                nCopySize = nRet;
                System.arraycopy(buffer, 0, data, 0, nCopySize);
            }
            else
                Log.i("read","read fail");

            return nCopySize;
        }

        return 0;
    }

    /**
     * Returns the result of the last bulkTransfer: the bytes sent by that call, or a negative
     * value. Returns -1 when des_dev, connection or data is null. nLen must not exceed
     * data.length, as the arraycopy would throw.
     */
    public int write(byte[] data, int nLen)
    {
        UsbInterface intf;
        UsbEndpoint endpoint;
        int nRet = -1;

        if(    des_dev != null
            && connection != null
            && data !=  null) {
            int i;
            int index = 0;
            byte[] tmpBuffer = null;
            byte[] sendBuffer = new byte[nLen];

            intf = des_dev.getInterface(0);
            // Writes use the first OUT endpoint of interface 0, else endpoint 0.
            endpoint = intf.getEndpoint(0);
            for(i=0;i<intf.getEndpointCount();i++)
            {
                if(intf.getEndpoint(i).getDirection()==UsbConstants.USB_DIR_OUT)
                {
                    endpoint = intf.getEndpoint(i);
                    break;
                }
            }
            connection.claimInterface(intf, true);

            Arrays.fill(sendBuffer, (byte)0x00);
            System.arraycopy(data, 0, sendBuffer, 0, nLen);
            // Data longer than WRITEBYTEMAX goes out in full WRITEBYTEMAX pieces plus one shorter
            // piece. For example, nLen 10000 gives index 2 full pieces covering bytes 0 to 8191,
            // and nSize 1808 for the rest. Exactly 4096 bytes is sent in a single call below.
            if( sendBuffer.length > WRITEBYTEMAX ) {
                tmpBuffer = new byte[WRITEBYTEMAX];
                Arrays.fill(tmpBuffer, (byte) 0x00);
                index = sendBuffer.length / WRITEBYTEMAX;
                int nSize = sendBuffer.length % WRITEBYTEMAX;
                for(i=0;i<index;i++) {
                    System.arraycopy(sendBuffer, i*WRITEBYTEMAX, tmpBuffer, 0, WRITEBYTEMAX);
                    // Each piece's result overwrites nRet, so only the final transfer's count
                    // reaches the caller.
                    nRet = connection.bulkTransfer(endpoint, tmpBuffer, tmpBuffer.length, nWriteTime);
                }
                if( nSize != 0 ) {
                    for (i = 0; i < nSize; i++) {
                        tmpBuffer[i] = sendBuffer[index * WRITEBYTEMAX + i];
                    }
                    // Only the first nSize bytes of tmpBuffer are sent; its tail still holds bytes
                    // from the previous piece.
                    nRet = connection.bulkTransfer(endpoint, tmpBuffer, nSize, nWriteTime);
                }
            }
            else {
                nRet = connection.bulkTransfer(endpoint, sendBuffer, nLen, nWriteTime);
            }
        }

        return nRet;
    }

    /**
     * Closes the connection and unregisters the receiver only when a connection is open. Any
     * exception from these steps is logged and rethrown as a plain IOException, which closePort
     * turns into -1.
     */
    public void disconnect() throws IOException {
        try {
            if (connection != null) {
                connection.close();
                connection = null;
                mActivity.unregisterReceiver(mUsbReceiver);
            }
        } catch (Exception ioe) {
            Log.i("Error", "usb disconnect Io Error!");
            throw new IOException();
        }
    }

    /**
     * Renders the first size bytes as uppercase hex, two digits per byte, with size cut down to
     * bytes.length. For example, {0x0A, 0xFF} with size 5 gives "0AFF".
     */
    public static String bytesToHexString(byte[] bytes, int size)
    {
        if(bytes.length < size) size = bytes.length;

        StringBuffer sb = new StringBuffer(size);
        String sHex = "";
        int nTmp;
        int i;
        for (i=0;i<size;i++) {
            nTmp = bytes[i] & 0xff;
            sHex = Integer.toHexString(nTmp);
            // Single-digit values get a leading zero, so 0x0A gives "0A" and not "A".
            if (sHex.length() < 2) sb.append(0);
            sb.append(sHex.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Handles the permission broadcast and the accessory-detach action. connect registers it only
     * for ACTION_USB_PERMISSION.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                }
            }
            else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action))
            {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                if (accessory != null)
                {
                    accessory.equals(mAccessory);
                }
            }
        }
    };
}
