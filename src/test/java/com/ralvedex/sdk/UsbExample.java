package com.ralvedex.sdk;

import android.content.Context;

import com.ralvedex.sdk.stubs.UsbHostStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The library's start: the host's part, with one stand-in printer attached.
// mvn -q test -Dtest=UsbExample -Dport=Printer -Dtext=hello
@RunWith(RobolectricTestRunner.class)
public class UsbExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        UsbHostStandIn.attach(context, 1008, 0x1234, "Printer", true);
        String port = System.getProperty("port", "Printer");
        byte[] text = System.getProperty("text", "hello").getBytes();

        UsbInterfaceImpl usb = new UsbInterfaceImpl(context);
        // An all-digit port such as 4660 goes in as a product id with an empty name; any other
        // value goes in as a product name with id 0.
        System.out.println("openPort: " + (port.matches("\\d+")
                ? usb.openPort(Integer.parseInt(port), "") : usb.openPort(0, port)));
        System.out.println("setTimeout: " + usb.setTimeout(3000, 5000));
        System.out.println("sendData: " + usb.sendData(text, text.length));
        byte[] answer = new byte[1024];
        int read = usb.readData(answer, answer.length);
        System.out.println("readData: " + read + " " + UsbInterfaceImpl.bytesToHexString(answer, read));
        System.out.println("closePort: " + usb.closePort());
    }
}
