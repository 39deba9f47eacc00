package org.evvolio.drony.net.http;

import android.util.Base64;

public class Base64Encoder {

    /** wrapLines breaks the output into lines of 76 characters. */
    public static String encode(byte[] data, boolean wrapLines) {
        return Base64.encodeToString(data, wrapLines ? Base64.DEFAULT : Base64.NO_WRAP);
    }
}
