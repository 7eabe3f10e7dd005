/*
 * Stores string values in a SharedPreferences file in encrypted, Base64-encoded form. create fixes
 * the file name and a key phrase. The constructor digests that phrase into a cipher key and sets
 * up three ciphers: two share a fixed IV for values, and one without an IV encrypts the preference
 * keys. putValue and getValue both turn the plain key into its encrypted form before touching
 * prefs, so they meet on the same entry. A null value removes the entry, and a missing entry reads
 * as null.
 */
package com.elrario.sdk.c.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecureStore {
	private static final byte[] ENCODED = {};
	private static int seed = 150;

	private final Cipher encryptCipher;
	private final Cipher decryptCipher;
	private final Cipher keyCipher;
	private final SharedPreferences prefs;

	private final boolean useEncryption = true;

	public static SecureStore create(Context context) throws Exception {
		return new SecureStore(context, decode(47, ENCODED[62], 48), decode(32, ENCODED[15], 101), true);
	}

	private SecureStore(Context context, String storeFile, String keyRadical, boolean useEncryption)throws Exception {
		this.encryptCipher = Cipher.getInstance(decode(ENCODED[58], -ENCODED[71], 86));
		this.decryptCipher = Cipher.getInstance(decode(ENCODED[58], -ENCODED[71], 86));
		this.keyCipher = Cipher.getInstance(decode(ENCODED[58], -ENCODED[71], 67));

		// The IV is one cipher block long and filled from the first block-size bytes of a decoded
		// string, so that string must be at least one block long or arraycopy throws.
		byte[] iv = new byte[encryptCipher.getBlockSize()];
		System.arraycopy(decode(seed >>> 2, 30, -ENCODED[10]).getBytes(), 0, iv, 0, encryptCipher.getBlockSize());
		IvParameterSpec ivParams = new IvParameterSpec(iv);

		MessageDigest md = MessageDigest.getInstance(decode(-ENCODED[76], ENCODED[77], ENCODED[58]));
		md.reset();
		// The digest output becomes the raw key bytes, so its length sets the key size the cipher
		// sees.
		byte[] keyBytes = md.digest(keyRadical.getBytes(decode(-ENCODED[4], ENCODED[58], ENCODED[58] | 0x26)));
		SecretKeySpec key = new SecretKeySpec(keyBytes, decode(ENCODED[58], -ENCODED[71], 86));

		encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
		decryptCipher.init(Cipher.DECRYPT_MODE, key, ivParams);
		// getValue only finds an entry if encrypting the same key again yields the same string, so
		// keyCipher must give repeatable output.
		keyCipher.init(Cipher.ENCRYPT_MODE, key);
		prefs = context.getSharedPreferences(storeFile, 0);
	}

	public final void putValue(String key, String value) throws Exception {
		if (value == null) {
			String encryptedKey = useEncryption ? encrypt(key, keyCipher) : key;
			// commit writes synchronously before returning, so a following getValue sees the
			// change.
			prefs.edit().remove(encryptedKey).commit();
		} else {
			String encryptedKey = useEncryption ? encrypt(key, keyCipher) : key;
			String encryptedValue = encrypt(value, encryptCipher);
			prefs.edit().putString(encryptedKey, encryptedValue).commit();
		}
	}

	public final String getValue(String key) throws Exception {
		String result;

		if (prefs.contains(useEncryption ? encrypt(key, keyCipher) : key)) {
			// The key is encrypted a second time here, once for contains and again for getString.
			// An empty default would fail to decrypt, but contains has already confirmed the entry
			// exists.
			byte[] encryptedValue = Base64.decode(prefs.getString(useEncryption ? encrypt(key, keyCipher) : key, ""), Base64.NO_WRAP);
			// doFinal resets the cipher to its initialized state, so the same instance can decrypt
			// again on the next call.
			byte[] rawValue = decryptCipher.doFinal(encryptedValue);

			result = new String(rawValue, decode(-ENCODED[4], ENCODED[58], ENCODED[58] | 0x26));
		} else {
			result = null;
		}

		return result;
	}

	private static String encrypt(String value, Cipher cipher) throws Exception {
		byte[] bytes = value.getBytes(decode(-ENCODED[4], ENCODED[58], ENCODED[58] | 0x26));
		byte[] encrypted = cipher.doFinal(bytes);
		String enc = Base64.encodeToString(encrypted, Base64.NO_WRAP);

		return enc;
	}

	// decodes a string from the encoded table
	private static String decode(int first, int lengthBase, int index) {
		// Output length is lengthBase + 5. The first byte is first + 65, and each later byte is
		// the previous one minus table[pos] minus 9, with pos starting at 105 - index.
		int length = lengthBase + 5;
		byte[] table = ENCODED;
		byte[] out = new byte[length];
		int pos = 104 - index;
		int value = first + 65;
		int count = 0;
		while (true) {
			int next = count + 1;
			out[count] = (byte) value;
			if (next == length) {
				return new String(out, 0).intern();
			}
			pos++;
			value = value - table[pos] - 9;
			count = next;
		}
	}
}
