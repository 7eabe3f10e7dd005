/*
 * Reports whether the device has a connected active network. It builds a system service name from
 * a byte table, fetches the ConnectivityManager under that name and checks its active NetworkInfo.
 */
package com.elrario.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkChecker {
    private static final byte[] encodedStrings = {};

    /**
     * Returns true only when getActiveNetworkInfo yields a non-null entry whose isConnected is
     * true. A null active network gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        byte[] table = NetworkChecker.encodedStrings;
        byte[] serviceName = new byte[12];
        int index = 4;
        int value = 99;
        int pos = 0;
        // Rebuilds the obfuscated service name before looking it up.
        while (true) {
            // The name is 12 bytes long. The first byte is 99, and each later byte adds
            // table[index] plus 2 to the previous one, reading table entries from index 4 on. The
            // loop stops once position 11 is written.
            serviceName[pos] = (byte) value;
            if (pos == 11) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(new String(serviceName, 0).intern());
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected() ? true : connected;
            }
            pos++;
            value = value + table[index] + 2;
            index++;
        }
    }
}
