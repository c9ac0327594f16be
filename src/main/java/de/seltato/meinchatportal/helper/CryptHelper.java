package de.seltato.meinchatportal.helper;

import android.util.Base64;
import android.util.Log;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS5 padding. One of two key and IV pairs is chosen at construction.
 */
public class CryptHelper {
	private static final String TAG = CryptHelper.class.getSimpleName();

	private Cipher mCipher;
	private SecretKeySpec mKeyspec;

	// AES internal
	private String mSecretKeyIntern = "<INTERN_AES_KEY>";
	private String mIvIntern = "fe98763dcba21054";

	// AES extern
	private String mSecretKeyExtern = "<EXTERN_AES_KEY>";
	private String mIvExtern = "fedcba9876543210";

	private IvParameterSpec mIvspec;

	/**
	 * Generates the Cipher for the decryption
	 * 
	 * @param option
	 *            0 for the external key, anything else for the internal key
	 */
	public CryptHelper(int option) {
		// Only option 0 picks the external pair. Any other value, such as 1 or -1, picks the
		// internal pair.
		final String iv = option == 0
				? mIvExtern : mIvIntern;
		final String secretKey = option == 0
				? mSecretKeyExtern : mSecretKeyIntern;

		// The strings are converted with the default charset. The 16 ASCII characters give the
		// 16-byte IV that AES requires.
		mIvspec = new IvParameterSpec(iv.getBytes());
		mKeyspec = new SecretKeySpec(secretKey.getBytes(), "AES");

		// initialize Cipher
		try {
			// If this fails, mCipher stays null. encrypt and decrypt then fail at init and report
			// it as their wrapped Exception.
			mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "CryptHelper", e);
		} catch (NoSuchPaddingException e) {
			Log.d(TAG, "CryptHelper", e);
		}
	}

	/**
	 * Encrypt a text and encode it with Base64
	 * 
	 * @param text
	 *            to encrypt
	 * @return the encoded encrypted text
	 * @throws Exception
	 *             if any error occurs
	 */
	public String encrypt(String text) throws Exception {
		// Null and empty input are rejected before the cipher is touched.
		if (text == null || text.length() == 0) {
			throw new Exception("Empty string");
		}

		byte[] encrypted = null;

		try {
			// Every call re-inits the single shared Cipher with the same IV. Calls on one instance
			// must not overlap across threads.
			mCipher.init(Cipher.ENCRYPT_MODE, mKeyspec, mIvspec);

			encrypted = mCipher.doFinal(text.getBytes());
		} catch (Exception e) {
			throw new Exception("[encrypt] " + e.getMessage());
		}

		// Base64.DEFAULT inserts line breaks, which are removed below to give one unbroken string.
		String encodedString = new String(Base64.encodeToString(encrypted, Base64.DEFAULT).getBytes(),
				"UTF-8");

		// remove line separator if present
		return encodedString.replace(System.getProperty("line.separator"), "");
	}

	/**
	 * Decrypt a base 64 encoded string
	 * 
	 * @param baseString
	 *            to decode
	 * @return a decrypted string
	 * @throws Exception
	 *             if something fails
	 */
	public String decrypt(String baseString) throws Exception {
		// Input must be Base64. Decoding runs outside the wrapping try below, so its errors are
		// not prefixed.
		byte[] toDecrypt = Base64.decode(baseString, Base64.DEFAULT);
		return decrypt(toDecrypt);
	}

	/**
	 * decrypt bytes
	 * 
	 * @param code
	 *            encrypted bytes
	 * @return a decrypted string
	 * @throws Exception
	 *             if something fails
	 */
	public String decrypt(byte[] code) throws Exception {
		// Only null is rejected here.
		if (code == null) {
			throw new Exception("Empty string");
		}
		byte[] decrypted = null;

		try {
			mCipher.init(Cipher.DECRYPT_MODE, mKeyspec, mIvspec);

			decrypted = mCipher.doFinal(code);
		} catch (Exception e) {
			throw new Exception("[decrypt] " + e.getMessage());
		}
		// Decoded with the default charset, matching getBytes in encrypt.
		return new String(decrypted);
	}
}
