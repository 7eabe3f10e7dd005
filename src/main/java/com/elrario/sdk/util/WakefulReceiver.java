package com.elrario.sdk.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

public abstract class WakefulReceiver extends BroadcastReceiver {

    private final static byte[] stringData = {};

    private final static SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
    private static int requestCounter = 1;

    /**
     * Starts the service for the given intent and holds a partial wake lock for it,
     * released by {@link #completeWakefulIntent(Intent)} or after 60 seconds.
     *
     * @param context The Context in which to operate.
     * @param intent The description of the Service to start.
     * @return the started component, or null if no service was started.
     * @see android.content.Context#startService
     */
    public static ComponentName startWakefulService(final Context context, final Intent intent) {
        synchronized (wakeLocks) {
            final int id = requestCounter;
            requestCounter++;
            if (requestCounter <= 0) {
                requestCounter = 1;
            }
            intent.putExtra(decodeConstant(stringData[23] - 1, -stringData[8], stringData[72]), id);
            final ComponentName comp = context.startService(intent);
            if (comp != null) {
                final PowerManager pm = (PowerManager) context.getSystemService(decodeConstant(-stringData[68], stringData[23] - 1, (stringData[23] - 1) | 0x22));
                final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, decodeConstant(stringData[63], stringData[63] - 4, (stringData[63] - 4) | 0x29) + comp.flattenToShortString());
                wl.setReferenceCounted(false);
                wl.acquire(60000);
                wakeLocks.put(id, wl);
            }
            return comp;
        }
    }

    /**
     * After a service has finished processing an intent, call this to
     * release the wake lock that was taken when it was started.
     **/
    public static boolean completeWakefulIntent(final Intent intent) {
        final int id = intent.getIntExtra(decodeConstant(stringData[23] - 1, -stringData[8], stringData[72]), 0);
        if (id == 0) {
            return false;
        }
        synchronized (wakeLocks) {
            final PowerManager.WakeLock wl = wakeLocks.get(id);
            if (wl != null) {
                wl.release();
                wakeLocks.remove(id);
                return true;
            }
            // We hit an invalid wake lock for this id.
            decodeConstant(stringData[6], stringData[54], stringData[28]);
            new StringBuilder(decodeConstant(stringData[37] - 1, stringData[72], stringData[23] - 1)).append(id);
        }
        return true;
    }

    // Rebuilds an obfuscated string constant from the stringData table.
    private static String decodeConstant(int offset, int length, int seed) {
        int size = length + 5;
        byte[] data = stringData;
        byte[] chars = new byte[size];
        int value = seed + 78;
        int index = 53 - offset;
        int pos = 0;
        while (true) {
            int next = pos + 1;
            chars[pos] = (byte) value;
            if (next == size) {
                return new String(chars, 0).intern();
            }
            value = value - data[index] + 4;
            index++;
            pos = next;
        }
    }

}
