/*
 * Hex-encodes the MD5 digest of a byte array and compares the digest of the app's first signing
 * certificate with an expected value, ending the process when they differ.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SUtil {

	// Exits when the MD5 of the signing certificate differs from the expected one.
	public static void check(Activity act,String s) {
		try {
			PackageInfo packageInfo = act.getPackageManager()
					.getPackageInfo(act.getPackageName(),PackageManager.GET_SIGNATURES); 
			Signature[] signs = packageInfo.signatures;
			// Only the first certificate is compared.
			Signature sign = signs[0];
			// The comparison ignores case, so an expected value in upper- or lower-case hex
			// matches.
			if (!MD5(sign.toByteArray()).toUpperCase().equals(s.toUpperCase())) {
				System.exit(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String MD5(byte[] byteStr) {
		MessageDigest md = null;
		StringBuffer md5StrBuff = new StringBuffer();
		try {
			md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(byteStr);

			byte[] byteArray = md.digest();
			for (int i = 0; i < byteArray.length; i++) {
				// Each byte is masked to 0..255 and written as two hex digits: 0x0A gives "a",
				// which is padded to "0a", and -1 gives "ff". A 16-byte digest therefore yields 32
				// characters.
				if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
					md5StrBuff.append("0").append(
							Integer.toHexString(0xFF & byteArray[i]));
				} else {
					md5StrBuff
							.append(Integer.toHexString(0xFF & byteArray[i]));
				}
			}

		} catch (NoSuchAlgorithmException e) {
			// Without MD5 support, the empty string is returned.
			e.printStackTrace();
		}
		return md5StrBuff.toString();
	}

}
