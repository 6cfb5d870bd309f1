package com.ralvedex.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbInterfaceImplTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bytesToHexStringGivesTwoUppercaseDigitsAByte() {
        byte[] bytes = {0x0A, (byte) 0xFF};
        assertEquals("0AFF", UsbInterfaceImpl.bytesToHexString(bytes, 2));
        assertEquals("0AFF", UsbInterfaceImpl.bytesToHexString(bytes, 5));
    }
}
