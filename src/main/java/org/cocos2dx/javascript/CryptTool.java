/*
 * String helpers behind one lazily created shared instance: MD5 as lowercase hex, Base64 without
 * line breaks, and a keyed stream decoder. selfCryptDecode builds its key from MD5 digests of the
 * key and of a four-character prefix of the input. It then XORs the resulting byte stream over the
 * Base64-decoded rest.
 */
package org.cocos2dx.javascript;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptTool {

	private static CryptTool instance = null;

	public static CryptTool getInstance() {
		if (instance == null) {
			instance = new CryptTool();
		}
		return instance;
	}

	/**
	 * Each byte becomes two lowercase hex digits, with a leading zero below 16, e.g. 0x0a gives
	 * "0a", so the result has 32 characters; null is returned only when MD5 or UTF-8 is
	 * unavailable.
	 */
	public String MD5(String val) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			byte[] bytes = md5.digest(val.getBytes("UTF-8"));
			StringBuilder ret = new StringBuilder(bytes.length << 1);
			for (int i = 0; i < bytes.length; i++) {
				int tmp = bytes[i] & 0xff;
				if (tmp < 16) {
					ret.append("0");
				}
				ret.append(Integer.toHexString(tmp));
			}
			return ret.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String base64Encode(String str) {
		// Uses the platform default charset, unlike MD5, which encodes as UTF-8.
		byte[] b = str.getBytes();
		return Base64.encodeToString(b, Base64.NO_WRAP);
	}

	public String base64Encode(byte[] b) {
		return Base64.encodeToString(b, Base64.NO_WRAP);
	}

	public String base64Decode(String str) {
		return new String(Base64.decode(str, Base64.NO_WRAP));
	}

	/**
	 * str must start with four characters followed by Base64 text; those four feed the key digest,
	 * so one key with different prefixes gives different byte streams.
	 */
	public String selfCryptDecode(String str, String key) {
		int ckey_length = 4;
		key = MD5(key);
		String keya = MD5(key.substring(0, 16));
		MD5(key.substring(16, 16 + 16));
		String keyc = ckey_length > 0 ? str.substring(0, ckey_length) : "";
		// Two 32-character hex digests make a 64-character key, repeated cyclically to fill the
		// 256 entries of rndkey.
		String cryptkey = keya + MD5(keya + keyc);
		int key_length = cryptkey.length();
		str = str.substring(ckey_length);
		byte[] bb = Base64.decode(str, Base64.NO_WRAP);
		int string_length = bb.length;
		int[] box = new int[256];
		for (int i = 0; i < 256; i++) {
			box[i] = i;
		}
		int[] rndkey = new int[256];
		for (int i = 0; i < 256; i++) {
			rndkey[i] = cryptkey.charAt(i % key_length);
		}
		int j = 0;
		// Permutes box by the key; box remains a permutation of 0..255, and the loop below keeps
		// swapping entries while producing bytes.
		for (int i = 0; i < 256; i++) {
			j = (j + box[i] + rndkey[i]) % 256;
			int tmp = box[i];
			box[i] = box[j];
			box[j] = tmp;
		}
		byte[] result = new byte[string_length];
		int a = 0;
		j = 0;
		for (int i = 0; i < string_length; i++) {
			a = (a + 1) % 256;
			j = (j + box[a]) % 256;
			int tmp = box[a];
			box[a] = box[j];
			box[j] = tmp;
			// 从密匙簿得出密匙进行异或，再转成字符
			result[i] = (byte) (bb[i] ^ box[(box[a] + box[j]) % 256]);
		}
		String res = "";
		try {
			// Drops the first 26 decoded bytes and returns the rest as UTF-8; fewer than 26 bytes
			// would throw, and an unsupported encoding returns the empty string.
			res = new String(result, 10 + 16, result.length - 10 - 16, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return res;
	}

}
