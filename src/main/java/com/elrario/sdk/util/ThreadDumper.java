/*
 * Background thread that, once started, logs a summary of live threads every 60 seconds: the
 * count, then each name followed by a separator. Threads whose group name equals a decoded string
 * are left out. There is one shared instance, and startDumper starts it only on the first call.
 * All fixed text comes from decode over this class's own byte table.
 */
package com.elrario.sdk.util;

import com.elrario.sdk.log.Logger2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ThreadDumper extends Thread {
    public static final ThreadDumper instance = new ThreadDumper();
    private static final byte[] encodedStrings = {};
    /**
     * Guards against calling Thread.start a second time, which throws IllegalThreadStateException.
     */
    private boolean started = false;

    private ThreadDumper() {
        super(decode(38, encodedStrings[22], encodedStrings[5]));
    }

    public final void startDumper() {
        if (!this.started) {
            this.started = true;
            start();
        }
    }

    public final void run() {
        while (true) {
            // The loop has no exit, so this thread runs until the process ends.
            SdkUtils.sleepSeconds(60);
            Logger2.debug(decode(38, 20, -encodedStrings[4]), toString());
        }
    }

    public final String toString() {
        List list = collectThreadNames();
        StringBuffer buffer = new StringBuffer();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            buffer.append(new StringBuilder(String.valueOf(name)).append(decode(83, encodedStrings[5], -encodedStrings[19])).toString());
        }
        return new StringBuilder(String.valueOf(list.size())).append(decode(83, encodedStrings[20], -encodedStrings[23])).append(buffer.toString()).toString();
    }

    /**
     * Any exception, such as a null thread group for a thread that has already ended, discards the
     * partial list and returns an empty one, so the summary reports 0.
     */
    private static ArrayList collectThreadNames() {
        try {
            Set threads = Thread.getAllStackTraces().keySet();
            ArrayList names = new ArrayList();
            Iterator iterator = threads.iterator();
            while (iterator.hasNext()) {
                Thread thread = (Thread) iterator.next();
                if (!decode(encodedStrings[5], encodedStrings[20], encodedStrings[6]).equals(thread.getThreadGroup().getName())) {
                    names.add(thread.getName());
                }
            }
            return names;
        } catch (Exception exception) {
        }
        return new ArrayList();
    }

    // Rebuilds an obfuscated string from the encoded byte table.
    private static String decode(int start, int offset, int size) {
        // The output has 10 - size bytes. The first byte is 115 - start, and each later byte
        // subtracts table[index] and then 1 from the previous one, with index starting at 24 -
        // offset.
        int value = 115 - start;
        byte[] table = encodedStrings;
        int index = 24 - offset;
        int pos = -1;
        int length = 10 - size;
        byte[] chars = new byte[length];
        int last = length - 1;
        while (true) {
            pos++;
            chars[pos] = (byte) value;
            if (pos == last) {
                return new String(chars, 0).intern();
            }
            int next = value - table[index];
            index++;
            value = next - 1;
        }
    }
}
