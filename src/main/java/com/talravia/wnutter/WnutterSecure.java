/*
 * Encrypts a string with an RSA public key using PKCS#1 v1.5 padding and returns the ciphertext as
 * Base64, with line breaks because of Base64.DEFAULT.
 */
package com.talravia.wnutter;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class WnutterSecure {
	
	@SuppressLint("TrulyRandom")
	public static String encryptWnutter(String encrypt, PublicKey publicKey) throws NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException, InvalidKeySpecException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
		
		 Cipher cipher;
		 cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		 PRNGFixes.apply();
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			
			
			// getBytes uses the platform default charset. Input longer than the key's modulus
			// length minus 11 bytes, such as 245 bytes for a 2048-bit key, makes doFinal fail.
			return Base64.encodeToString(cipher.doFinal(encrypt.getBytes()), Base64.DEFAULT);  
	}
	
}
