/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using a key derived
 * from a password. The constructor hashes the password into the key and builds the cipher, key and
 * IV once. Encrypt and decrypt then reinitialise that one Cipher in their own mode before each
 * use, so both directions share the same key and IV. Failures are logged and reach callers as a
 * null result.
 */
package com.fenvebex.common;

import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoManager {
		
	public static final String TAG = "CryptoManager";

		private static String 		CIPHER_TRANSFORMATION 	= "AES/CBC/PKCS5Padding";
		private static String 		CIPHER_ALGORITHM 		= "AES";
		private static String 		MESSAGEDIGEST_ALGORITHM = "MD5";

		private Cipher aesCipher;
		private SecretKey secretKey;
		/**
		 * This array is static, so every instance shares it, and nothing in this class writes to
		 * it, so every instance uses the same IV bytes.
		 */
		private static byte[] rawSecretKey = new byte[16];
		private IvParameterSpec ivParameterSpec;

		@SuppressWarnings("static-access")
		public CryptoManager(String password) {
			// MD5 gives 16 bytes for a password of any length, which makes an AES-128 key;
			// getBytes uses the platform default charset.
			byte[] passwordKey = encodeDigest(password);

			// If the lookup fails, the error is only logged and aesCipher stays null.
			try {
				this.aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "No such algorithm " + CIPHER_ALGORITHM, e);
			} catch (NoSuchPaddingException e) {
				Log.e(TAG, "No such padding PKCS5", e);
			} 
			
			secretKey = new SecretKeySpec(passwordKey, CIPHER_ALGORITHM);
			ivParameterSpec = new IvParameterSpec(rawSecretKey);
		}

		public byte[] encrypt(byte[] clearData) {
			byte[] encryptedData = null;
			try {
				// Reinitialising on every call resets the shared Cipher, so two threads must not
				// use one instance at the same time.
				aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
			} catch (InvalidKeyException e) {
				Log.e(TAG, "Invalid key", e);
				return encryptedData;
			} catch (InvalidAlgorithmParameterException e) {
				Log.e(TAG, "Invalid algorithm " + CIPHER_ALGORITHM, e);
				return encryptedData;
			}
			try {
				// PKCS5 padding always adds 1 to 16 bytes, so a 20-byte input gives 32 bytes and a
				// 16-byte input also gives 32.
				encryptedData = aesCipher.doFinal(clearData);
			} catch (IllegalBlockSizeException e) {
				Log.e(TAG, "Illegal block size", e);
			} catch (BadPaddingException e) {
				Log.e(TAG, "Bad padding", e);
			}
				
			return encryptedData;
		}

		public byte[] decrypt(byte[] encryptedData) {
			byte[] clearData = null;
			try {
				aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
			} catch (InvalidKeyException e) {
				Log.e(TAG, "Invalid key", e);
				return clearData;
			} catch (InvalidAlgorithmParameterException e) {
				Log.e(TAG, "Invalid algorithm " + CIPHER_ALGORITHM, e);
				return clearData;
			}
			try {
				// Decrypting with a key from a different password usually fails here with
				// BadPaddingException, which is logged, and null is returned.
				clearData = aesCipher.doFinal(encryptedData);
			} catch (IllegalBlockSizeException e) {
				Log.e(TAG, "Illegal block size", e);
			} catch (BadPaddingException e) {
				Log.e(TAG, "Bad padding", e);
			}
			
			return clearData;
		}

		private byte[] encodeDigest(String password) {
			byte[] digestKey = null;
			
			try {
				MessageDigest m = MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM);
				digestKey = m.digest(password.getBytes());
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "No such algorithm " + MESSAGEDIGEST_ALGORITHM, e);
			}
			return digestKey;
		}
}
