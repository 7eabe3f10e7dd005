/*
 * Singleton wrapper around a native library that provides audio feature extraction and fingerprint
 * generation. The library is loaded when INSTANCE is created during class initialization. A load
 * failure becomes an IllegalStateException, so the class fails to initialize instead of exposing
 * unlinked native methods.
 */
package com.elrario.sdk.core;

public class CoreSDK {
    private static final byte[] encodedStrings = {};
    private CoreSDK() {
        try {
            System.loadLibrary(decode(-encodedStrings[12], -encodedStrings[12] - 1, encodedStrings[12]).intern());
        } catch (Throwable e) {
            throw new IllegalStateException(
                    decode(encodedStrings[12] + 1, -encodedStrings[12], encodedStrings[17]).intern(), e);
        }
    }

    /**
     * Builds a string from the byte table: the first byte comes from valueKey, and each next byte
     * subtracts the following entry.
     */
    private static String decode(int lengthKey, int valueKey, int indexKey) {
        byte[] data = encodedStrings; int length = 30 - lengthKey * 23;
        byte[] out = new byte[length]; int pos = 0;
        int value = 99 - valueKey * 14; int index = indexKey + 4;
        while(true)
        {
            out[pos] = ((byte)value); pos++;
            if(pos == length)
                break;
            value -= (((int)data[++index]));
        }
        return (new String(out, 0));
    }

    /**
     * The caller supplies the features array that audioConvert receives. getRecFP and getLiveFP
     * each take a features array and return a byte array.
     */
    public native double audioConvert(byte[][] buffers, int buffersCount, int length, double[] features);
    public native byte[] getRecFP(double[] features);
    public native byte[] getLiveFP(double[] features);

    /**
     * This is a public non-final static, so reassigning it replaces the shared instance for every
     * caller.
     */
    public static CoreSDK INSTANCE = new CoreSDK();
}
