/*
 * Checks that WnutterSecure.encryptWnutter returns Base64 text of the input encrypted with the
 * given RSA public key: a fresh 2048-bit pair is made, and decoding and then decrypting with
 * PKCS#1 padding and the private key must give the input back.
 */
package com.talravia.wnutter;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import org.junit.Test;

public class WnutterSecureTest extends WnutterTestCase {

	@Test
	public void theBase64OutputDecryptsWithThePrivateKeyToTheInput() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		String encrypted = WnutterSecure.encryptWnutter("uid=100;amount=12345", keys.getPublic());

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		assertEquals("uid=100;amount=12345", new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT))));
	}
}
