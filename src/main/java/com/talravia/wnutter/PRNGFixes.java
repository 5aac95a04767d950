package com.talravia.wnutter;

import android.os.Build;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * On API 16 to 18 the platform's SecureRandom is known to be weakly seeded. There a generator fed
 * from /dev/urandom is put first among the providers, so that new SecureRandom() (and the padding
 * that Cipher.init draws) uses it. Elsewhere nothing changes. Applied once per process.
 */
public final class PRNGFixes {
	private static boolean sApplied = false;

	private PRNGFixes() {
	}

	public static synchronized void apply() {
		if (sApplied) {
			return;
		}
		sApplied = true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
				|| Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}
		Security.insertProviderAt(new UrandomProvider(), 1);
	}

	private static class UrandomProvider extends Provider {
		private static final long serialVersionUID = 1L;

		UrandomProvider() {
			super("WnutterUrandom", 1.0, "SecureRandom fed from /dev/urandom");
			put("SecureRandom.SHA1PRNG", UrandomSpi.class.getName());
			put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
		}
	}

	/**
	 * Reads its bytes from /dev/urandom; a seed given to it is mixed into the kernel's pool.
	 */
	public static class UrandomSpi extends SecureRandomSpi {
		private static final long serialVersionUID = 1L;
		private static final File URANDOM = new File("/dev/urandom");
		private static DataInputStream sUrandomIn;

		@Override
		protected void engineSetSeed(byte[] seed) {
			try {
				OutputStream out = new FileOutputStream(URANDOM);
				try {
					out.write(seed);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				// The kernel's pool stays as it is: a seed only adds to it.
			}
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			try {
				synchronized (UrandomSpi.class) {
					if (sUrandomIn == null) {
						sUrandomIn = new DataInputStream(new FileInputStream(URANDOM));
					}
					sUrandomIn.readFully(bytes);
				}
			} catch (IOException e) {
				throw new SecurityException("Failed to read from " + URANDOM, e);
			}
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			byte[] seed = new byte[numBytes];
			engineNextBytes(seed);
			return seed;
		}
	}
}
