/*
 * Encrypts and decrypts strings and byte arrays with RC4, using Base64 as the text form of the
 * ciphertext. Every method hashes the key string's UTF-8 bytes with MD5 and uses the 16-byte
 * digest as the RC4 key. Each method first asks the platform Cipher for RC4. If that throws
 * NoSuchAlgorithmException, it runs the same bytes through the bundled RC4 class instead. The
 * OrNull variants print any exception and return null.
 */
package com.ixbevo.util;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.clarenceho.crypto.RC4;

public class CryptoUtil {

	/**
	 * Used only to log Base64 input that fails to decode.
	 */
	private static final String TAG = "HKEJ";

	static final String ALGORITHM = "RC4";
	static final String ALGORITHM_HASH = "MD5";
	static final String ENCODING = "UTF-8";

	/**
	 * Expects the Base64 text as bytes, not raw ciphertext, and returns the raw plaintext bytes; a
	 * null key fails inside key.getBytes.
	 */
	public static byte[] decrypt(byte[] data, String key) throws Exception {
		if (data == null) {
			return null;
		}

		MessageDigest md = MessageDigest.getInstance(ALGORITHM_HASH);
		// MD5 always produces 16 bytes, so a key string of any length becomes a fixed-length RC4
		// key.
		byte[] realKey = md.digest(key.getBytes(ENCODING));

		final byte[] encrypted = Base64.decode(data, Base64.DEFAULT);

		try {
			final SecretKeySpec skeySpec = new SecretKeySpec(realKey, ALGORITHM);
			final Cipher cipher = Cipher.getInstance(ALGORITHM);

			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			final byte[] decrypted = cipher.doFinal(encrypted);

			return decrypted;

		} catch (NoSuchAlgorithmException nsa) {
			RC4 rc4 = new RC4(realKey);
			final byte[] decrypted = rc4.rc4(encrypted);

			return decrypted;
		}
	}

	/**
	 * String form: decodes UTF-8 Base64 with the NO_WRAP flag, and turns the plaintext bytes back
	 * into text as UTF-8.
	 */
	public static String decrypt(String data, String key) throws Exception {
		if (data == null) {
			return null;
		}

		MessageDigest md = MessageDigest.getInstance(ALGORITHM_HASH);
		byte[] realKey = md.digest(key.getBytes(ENCODING));

		final byte[] encoded = data.getBytes(ENCODING);
		final byte[] encrypted;

		try {
			encrypted = Base64.decode(encoded, Base64.NO_WRAP);

		} catch (IllegalArgumentException e) {
			Log.i(TAG, "!!! Invalid input: " + data);
			throw e;
		}

		try {
			final SecretKeySpec skeySpec = new SecretKeySpec(realKey, ALGORITHM);
			final Cipher cipher = Cipher.getInstance(ALGORITHM);

			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			final byte[] decrypted = cipher.doFinal(encrypted);

			return new String(decrypted, ENCODING);

		} catch (NoSuchAlgorithmException nsa) {
			RC4 rc4 = new RC4(realKey);
			final byte[] decrypted = rc4.rc4(encrypted);

			return new String(decrypted, ENCODING);
		}
	}

	/**
	 * A null input also returns null, so a null result does not by itself indicate a failure.
	 */
	public static byte[] decryptOrNull(byte[] data, String key) {
		try {
			return decrypt(data, key);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String decryptOrNull(String data, String key) {
		try {
			return decrypt(data, key);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Encrypts the UTF-8 bytes of data, then Base64-encodes them with the DEFAULT flag. Base64
	 * output is ASCII, so new String gives the same text under common default charsets.
	 */
	public static String encrypt(String data, String key) throws Exception {
		if (data == null) {
			return null;
		}

		MessageDigest md = MessageDigest.getInstance(ALGORITHM_HASH);
		byte[] realKey = md.digest(key.getBytes(ENCODING));

		try {
			final SecretKeySpec skeySpec = new SecretKeySpec(realKey, ALGORITHM);
			final Cipher cipher = Cipher.getInstance(ALGORITHM);

			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

			// Despite its name, this array holds the ciphertext before Base64 encoding.
			final byte[] decrypted = cipher.doFinal(data.getBytes(ENCODING));
			final byte[] encrypted = Base64.encode(decrypted, Base64.DEFAULT);
			return new String(encrypted);

		} catch (NoSuchAlgorithmException nsa) {

			RC4 rc4 = new RC4(realKey);
			final byte[] decrypted = rc4.rc4(data.getBytes(ENCODING));
			final byte[] encrypted = Base64.encode(decrypted, Base64.DEFAULT);
			return new String(encrypted);
		}
	}

	public static String encryptOrNull(String data, String key) {
		try {
			return encrypt(data, key);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
