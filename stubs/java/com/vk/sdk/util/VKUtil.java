// Stand-in for VK's Android SDK: hashing helpers.
package com.vk.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VKUtil {

	/** The MD5 of the string's UTF-8 bytes, as lowercase hex. */
	public static String md5(String s) {
		return hex("MD5", s.getBytes(Charset.forName("UTF-8")));
	}

	/** The SHA-1 fingerprints of the package's signatures, or null when the package is unknown. */
	public static String[] getCertificateFingerprint(Context context, String packageName) {
		try {
			Signature[] signatures = context.getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
			String[] result = new String[signatures.length];
			for (int i = 0; i < signatures.length; i++) {
				result[i] = hex("SHA-1", signatures[i].toByteArray());
			}
			return result;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private static String hex(String algorithm, byte[] data) {
		try {
			StringBuilder result = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
				result.append(String.format("%02x", b & 0xff));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
