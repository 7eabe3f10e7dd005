/*
 * Static helpers for an SDK. The main path turns a numeric id and a channel string into a fixed
 * 259-byte packet: buildPayload or buildPayloadSafely parse the id, encodePacket lays out a
 * marker, the current time, a pad, the id and the channel bytes, and rsaEncrypt seals that block
 * with a stored public key. The rest read and write one stored setting, build query strings, pull
 * numbers from JSON values, parse numbers with a -1 fallback, and sleep without reporting
 * interrupts. Every text constant, from log tags to key names and cipher names, is rebuilt at run
 * time by decodeConstant from the stringData table.
 */
package com.elrario.sdk.util;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.elrario.sdk.c.storage.SecureStore;
import com.elrario.sdk.config.RemoteConfig;
import com.elrario.sdk.config.SdkSettings;
import com.elrario.sdk.log.Logger2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.StringTokenizer;

import javax.crypto.Cipher;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of utility functions
 */
public final class SdkUtils {

    /**
     * Table that decodeConstant reads; each call walks a run of its entries starting at an index
     * derived from the offset argument.
     */
    private final static byte[] stringData = {};
    /**
     * Not final and ORed into several offset arguments, so changing it changes which table run
     * those calls decode.
     */
    private static int defaultKeySize = 32;

    /**
     * Same as buildPayload but uses trailerPad instead of headerPad, and any Throwable, including
     * a non-numeric clid, is logged and turned into a null return.
     */
    public static byte[] buildPayloadSafely(String clid, String channelNumber) {
        try {
            Logger2.debug(decodeConstant(stringData[54], stringData[225], stringData[29]), decodeConstant(stringData[242], 538, stringData[123]) + Integer.parseInt(clid) + decodeConstant(stringData[4], stringData[4] | 0x1a5, stringData[0]) + channelNumber);
            // getBytes uses the platform default charset, so the channel's byte length can exceed
            // its character count.
            byte[] payload = new String(channelNumber.toCharArray()).getBytes();
            return encodePacket(Integer.parseInt(clid), payload, trailerPad);
        } catch (Throwable ex) {
            Logger2.logExceptionWithMessage(decodeConstant(stringData[54], stringData[225], stringData[29]), decodeConstant(stringData[249], stringData[249] | 0x1d9, stringData[29]), ex);
        }
        return null;
    }

    public static byte[] buildPayload(String clid, String channelNumber) throws Exception {
        Logger2.debug(decodeConstant(stringData[54], stringData[225], stringData[29]), decodeConstant(stringData[14], defaultKeySize | 0x19b, stringData[123]) + Integer.parseInt(clid) + decodeConstant(stringData[4], stringData[4] | 0x1a5, stringData[0]) + channelNumber);
        byte[] payload = new String(channelNumber.toCharArray()).getBytes();
        return encodePacket(Integer.parseInt(clid), payload, headerPad);
    }

    /**
     * The parameter named channelNumber holds the channel bytes and payloadData holds the pad,
     * which goes before the id.
     */
    private static byte[] encodePacket(int clid, byte[] channelNumber, byte[] payloadData) throws Exception {
        // The plain block is 42 bytes: 9 marker bytes plus 8 for the time plus 4 for the id leaves
        // 21 for pad plus channel; a larger total throws BufferOverflowException, and unused bytes
        // stay zero.
        ByteBuffer payload = ByteBuffer.allocate(42);
        byte[] rf = new byte[] { 97, 78, 3, 99, 4, 7, 2, 1, 0 };
        payload.put(rf);
        payload.putLong(System.currentTimeMillis());
        payload.put(payloadData);
        payload.putInt(clid);
        payload.put(channelNumber);
        ((Buffer) payload).flip();
        // array() returns the whole 42-byte backing array, trailing zeros included, whatever flip
        // set as the limit.
        byte[] payloadArray = payload.array();
        byte[] encoded = rsaEncrypt(payloadArray);
        ByteBuffer header = ByteBuffer.allocate(3 + encoded.length);
        // The length prefix counts the zero byte plus the ciphertext; for a 256-byte ciphertext
        // the header is 259 bytes and the short holds 257.
        header.putShort((short) (encoded.length + 1));
        header.put((byte) 0);
        header.put(encoded);
        ((Buffer) header).flip();
        Logger2.debug(decodeConstant(stringData[54], stringData[225], stringData[29]), decodeConstant(stringData[63], stringData[63] | 0x1d1, stringData[4]) + header.position() + decodeConstant(stringData[66], 515, stringData[0]) + header.limit());
        // Copying exactly 259 bytes needs a 256-byte ciphertext, which a 2048-bit RSA key
        // produces; any other size makes get throw BufferUnderflowException.
        byte[] data = new byte[259];
        header.get(data);
        return data;
    }

    private static byte[] rsaEncrypt(byte[] data) throws Exception {
        // The public key is an X.509-encoded key kept as Base64 text; the key algorithm and cipher
        // transformation names are decoded the same way.
        byte[] keyBytes = Base64.decode(decodeConstant(391, 415, stringData[167]), Base64.DEFAULT);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        KeyFactory kf = KeyFactory.getInstance(decodeConstant(stringData[11], defaultKeySize | 0x185, stringData[509]));
        Cipher cipher = Cipher.getInstance(decodeConstant(stringData[209], stringData[209], stringData[509]));
        cipher.init(Cipher.ENCRYPT_MODE, kf.generatePublic(spec));
        return cipher.doFinal(data);
    }

    /**
     * Pad passed by buildPayload; its length counts toward the 42-byte block.
     */
    private static final byte[] headerPad = {};
    /**
     * Pad passed by buildPayloadSafely; it takes the same slot after the timestamp.
     */
    private static final byte[] trailerPad = {};

    public static void sleepSeconds(int amount) {
        // 1000*amount is int arithmetic, so large values overflow; a negative product makes
        // Thread.sleep throw IllegalArgumentException. Catching InterruptedException clears the
        // thread's interrupt status.
        try { Thread.sleep(1000*amount); } catch (InterruptedException e) {}
    }

    public static void sleepMillis(long amount) {
        try { Thread.sleep(amount); } catch (InterruptedException e) {}
    }

    public static String[] splitTokens(String input, String delimiter) {
        if (input != null) {
            // The delimiter string is a set of single characters, and runs of them give no empty
            // tokens: "1,,2" with "," gives ["1","2"].
            StringTokenizer tokens = new StringTokenizer(input, delimiter);
            String[] tokensArray = new String[tokens.countTokens()];
            int n = 0;
            while (tokens.hasMoreTokens()) {
                tokensArray[n++] = tokens.nextToken();
            }
            return tokensArray;
        }
        // Null input gives an empty array instead of throwing.
        return new String[]{};
    }

    public static String readSetting(Context context) {
        try {
            // readSetting and writeSetting pass the same arguments, so both use one storage key; a
            // failure is logged and read returns null.
            return SecureStore.create(context).getValue(decodeConstant(stringData[10], defaultKeySize | 0x214, stringData[6]));
        } catch (Exception e) {
            Logger2.logException(decodeConstant(stringData[54], stringData[225], stringData[29]), e);
            return null;
        }
    }

    public static void writeSetting(Context context, String value) {
        try {
            SecureStore.create(context).putValue(decodeConstant(stringData[10], defaultKeySize | 0x214, stringData[6]), value);
        } catch (Exception e) {
            Logger2.logException(decodeConstant(stringData[54], stringData[225], stringData[29]), e);
        }
    }

    /**
     * Builds a URL-encoded query string from the given parameters.
     */
    public static String buildQuery(final List<NameValuePair> parameters) throws UnsupportedEncodingException {
        final StringBuilder result = new StringBuilder();
        final String encoding = decodeConstant(stringData[54], defaultKeySize | 0x183, stringData[29]);
        boolean first = true;
        for (final NameValuePair parameter : parameters) {
            // The separator goes before every parameter but the first, so an empty list returns
            // "".
            if (!first) {
                result.append(decodeConstant(stringData[4], stringData[4] | 0x1a3, -stringData[25]));
            } else {
                first = false;
            }
            final String name = parameter.getName();
            final String value = parameter.getValue();
            // Names go through URLEncoder, which writes spaces as '+', while values go through
            // Uri.encode, which writes them as %20.
            result.append(URLEncoder.encode(name, encoding));
            result.append(decodeConstant(stringData[4], stringData[4], stringData[199]));
            result.append(Uri.encode(value, encoding));
        }
        return result.toString();
    }

    public static int parseIntSuffix(JSONObject obj, String key) throws Exception {
        final String str = obj.getString(key);
        // If the separator is missing, indexOf gives -1, the +1 makes it 0, and the whole string
        // is parsed.
        return Integer.parseInt(str.substring(str.indexOf(decodeConstant(stringData[4], stringData[209], stringData[262])) + 1));
    }

    public static String getStringPrefix(JSONObject obj, String key) throws Exception {
        final String str = obj.getString(key);
        // Unlike parseIntSuffix, a missing separator makes substring(0, -1) throw
        // StringIndexOutOfBoundsException. A missing key makes getString throw JSONException.
        return str.substring(0, str.indexOf(decodeConstant(stringData[4], stringData[209], stringData[262])));
    }

    public static int[] getIntArray(JSONObject obj, String key) throws Exception {
        final String str = obj.getString(key);
        final String[] segments = SdkUtils.splitTokens(str, decodeConstant(stringData[4], stringData[4] | 0x19f, stringData[121]));
        final int[] ints = new int[segments.length];
        for(int i = 0; i < ints.length; i++) {
            // A segment that is not an integer throws NumberFormatException; an empty string gives
            // an empty array.
            ints[i] = Integer.parseInt(segments[i]);
        }
        return ints;
    }

    public static String xorBase64Encode(String str) {
        try {
            final byte[] data = str.getBytes(decodeConstant(stringData[54], defaultKeySize | 0x183, stringData[29]));
            final byte[] encoded = new byte[data.length];
            final byte[] key = decodeConstant(stringData[14], 465, stringData[384]).getBytes();
            // j wraps to reuse the key: with 5 data bytes and a 2-byte key, key indexes run
            // 0,1,0,1,0.
            for(int i = 0, j = 0; i < data.length; i++, ++j) {
                if (j >= key.length) {
                    j = 0;
                }
                encoded[i] = (byte) (data[i] ^ key[j]);
            }
            // NO_WRAP keeps the Base64 output on one line.
            return Base64.encodeToString(encoded, Base64.NO_WRAP);
        } catch (final UnsupportedEncodingException ignored) {
            // The UTF charset is always present on Android, so this is turned into an unchecked
            // exception instead of being declared.
            throw new IllegalStateException(ignored);
        }
    }

    private static boolean isInt(final String str) {
        try {
            // A null string also throws NumberFormatException and so returns false.
            Integer.parseInt(str);
            return true;
        } catch (final NumberFormatException ignored) {
            return false;
        }
    }
    private static boolean isLong(final String str) {
        try {
            Long.parseLong(str);
            return true;
        } catch (final NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Parse the String to Integer. Return -1 if String is invalid integer.
     */
    public static int parseIntOrDefault(final String str) {
        // Valid input is parsed twice, and the string "-1" returns the same value as invalid
        // input.
        return isInt(str) ? Integer.parseInt(str) : -1;
    }

    /**
     * Parse the String to Long. Return -1 if String is invalid long.
     */
    public static long parseLongOrDefault(final String str) {
        return isLong(str) ? Long.parseLong(str) : -1;
    }

    /**
     * Returns the enabled flag of the current remote config, or false if there is none.
     */
    public static boolean isSdkEnabled() {
        final RemoteConfig remoteConfig = SdkSettings.INSTANCE.getRemoteConfig();
        return (remoteConfig != null && remoteConfig.sendEnabled);
    }

    public static boolean getBooleanOrFalse(final JSONObject jsonObject, final String key) {
        try {
            // A missing key gives false without an exception; a value that is not a boolean throws
            // JSONException, which is logged with the key and gives false.
            return (jsonObject.has(key)) ? jsonObject.getBoolean(key) : false;
        } catch (final JSONException e) {
            Logger2.logException(decodeConstant(stringData[115], defaultKeySize | 0x20f, stringData[45]) + key, e);
        }
        return false;
    }

    // Rebuilds an obfuscated string constant from the stringData table.
    private static String decodeConstant(int length, int offset, int seed) {
        // Builds length+1 bytes: the first is 112-seed, and each later byte is the previous one
        // minus the next table entry plus 1, reading from index 568-offset.
        int size = length + 1;
        byte[] data = stringData;
        byte[] chars = new byte[size];
        int last = size - 1;
        int value = 112 - seed;
        int index = 568 - offset;
        int pos = 0;
        while (true) {
            chars[pos] = (byte) value;
            int next = pos + 1;
            if (pos == last) {
                // This String constructor uses each byte as a char's low 8 bits with a zero high
                // byte, and intern returns the shared instance.
                return new String(chars, 0).intern();
            }
            value = value - data[index] + 1;
            index++;
            pos = next;
        }
    }

}
