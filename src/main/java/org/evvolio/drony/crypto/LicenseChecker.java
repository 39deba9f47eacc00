/*
 * Password check values, hex helpers and MD5 content hashes built on the standard Java crypto
 * APIs. encrypt and decrypt stretch a password string into a 256-bit AES key with
 * PBKDF2WithHmacSHA1, using keyBytes as salt, and carry ciphertext as uppercase hex.
 * makeCheckValue and checkPassword work as a pair. The first encrypts the password plus a fixed
 * suffix under a key derived from that same password; the second derives the key again, decrypts a
 * stored value and compares. md5Hex backs hash and hashDeviceId.
 */
package org.evvolio.drony.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class LicenseChecker {
	private static String keyHex = "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 "
			+ "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 " + "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 "
			+ "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 ";
	/**
	 * Decoded once at class load and used as the PBKDF2 salt for every key, so the same password
	 * string always yields the same AES key.
	 */
	private static byte[] keyBytes = hexToBytes(keyHex);

	/**
	 * Any exception, such as a decryption failure under a key derived from a different password,
	 * is printed and gives false.
	 */
	public static boolean checkPassword(String savedHash, String password) {
		try {
			// Rebuilds the per-password key string exactly as makeCheckValue does, so the right
			// password reproduces the key its check value was made with.
			String pwdKeyString = encrypt(password, "password_key");

			String savedCheckValueString = decrypt(pwdKeyString, savedHash);
			ArrayList<String> oldHashes = new ArrayList<String>();
			oldHashes.add("6C742BF818EB016612371CB0653EC95CA08D8F6E4030674EEAB15587F98B2D13");
			oldHashes.add("F0F48C6C87060F204D6CBBB4E54429A1DC42111E7006622E291E375E19339963");
			oldHashes.add("6AC13C8685FCAD7E410A8D32B16B064CEEFB508F802081E4ED8C2A2BC3F4CA4E");
			// Both conditions must hold: the decrypted text must equal the password plus the
			// suffix makeCheckValue appends, and savedHash must be one of the listed values. A
			// check value fresh from makeCheckValue that is not listed therefore still gives
			// false.
			if (savedCheckValueString.equals(password + "check_password") && oldHashes.contains(savedHash)) {
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return false;
	}

	/**
	 * key is a password that deriveKey stretches, not raw key bytes; encryptedBytes is hex and may
	 * contain spaces. The plaintext is rebuilt with the platform default charset, the same one
	 * encrypt uses through getBytes.
	 */
	public static String decrypt(String key, String encryptedBytes) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		byte[] rawKey = deriveKey(key.toCharArray(), keyBytes);
		byte[] decrypted = decryptBytes(rawKey, hexToBytes(encryptedBytes));
		return new String(decrypted);
	}

	/**
	 * Encrypt msg
	 * 
	 * @param key
	 *            password the AES key is derived from
	 * @param msg
	 *            to be encoded
	 * @return encrypted msg as hex string
	 */
	public static String encrypt(String key, String msg) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] rawKey = deriveKey(key.toCharArray(), keyBytes);
		byte[] result = encryptBytes(rawKey, msg.getBytes());
		return bytesToHex(result);
	}

	/**
	 * Spaces are removed and each pair of hex digits becomes one byte, so "0A FF" gives {10, -1};
	 * with an odd digit count the last digit is ignored, because the length is halved downward.
	 */
	public static byte[] hexToBytes(String bytes) {
		byte[] ret;
		String trimmed = bytes.replace(" ", "");
		ret = new byte[trimmed.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = Integer.valueOf(trimmed.substring(i * 2, (i * 2) + 2), 16).byteValue();
		}
		return ret;
	}

	/**
	 * Create password sign
	 * 
	 * @param password
	 *            password
	 * @return hash
	 */
	static public String makeCheckValue(String password) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// The hex ciphertext from the first step serves as the password for the second, so the
		// check value depends only on the password.
		String pwdKeyString = encrypt(password, "password_key");
		return encrypt(pwdKeyString, password + "check_password");
	}

	private static byte[] encryptBytes(byte[] rawKey, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
		// The transformation is only "AES", so the provider picks mode and padding; decryptBytes
		// asks for the same name so that both sides match.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(clear);
		return encrypted;
	}

	private static byte[] deriveKey(char[] pass, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// 500 rounds and 256 output bits; changing either changes every derived key, and stored
		// check values would no longer decrypt.
		int iterations = 500;
		SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		PBEKeySpec pbeKeySpec = new PBEKeySpec(pass, salt, iterations, 256);
		SecretKey secretKey = secretKeyFactory.generateSecret(pbeKeySpec);
		return secretKey.getEncoded();
	}

	/**
	 * @param bytes
	 *            bytes to convert
	 * @return convert bytes to hex string
	 */
	public static String bytesToHex(byte[] bytes) {
		// Null gives an empty string here, while toHex returns null for it.
		if (bytes == null)
			return "";
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (byte aByte : bytes) {
			appendHexByte(sb, aByte);
		}
		return sb.toString();
	}

	private static byte[] decryptBytes(byte[] raw, byte[] encrypted) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = cipher.doFinal(encrypted);
		return decrypted;
	}

	private static void appendHexByte(StringBuffer str, byte b) {
		// High nibble first, then low; masking after the shift drops the sign bits, so byte -1
		// gives "FF".
		str.append("0123456789ABCDEF".charAt(0xf & b >> 4)).append("0123456789ABCDEF".charAt(b & 0xf));
	}

	/**
	 * Lowercase variant used for MD5 output, so hash values differ in case from bytesToHex output.
	 */
	private static String toHex(byte[] ba) {
		char[] hexChar = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

		if (ba == null)
			return null;
		if (ba.length <= 0)
			return "";

		StringBuilder buffer = new StringBuilder(ba.length * 2);

		for (byte b : ba) {
			// The mask is applied in int before the shift, so no sign bits carry in; byte 0x9C
			// gives "9c".
			buffer.append(hexChar[(b & 0xf0) >> 4]);
			buffer.append(hexChar[b & 0x0f]);
		}

		return buffer.toString();
	}

	/**
	 * MD5 digest of the UTF-8 bytes of s as lowercase hex.
	 */
	public static String md5Hex(String s) {
		if (s == null) {
			return null;
		}
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		try {
			messageDigest.update(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		byte[] digest = messageDigest.digest();
		if (digest != null) {
			return toHex(digest);
		}
		return null;
	}

	/**
	 * Content hash stored as ps_content_hash and compared against fetched PAC content.
	 */
	public static String hash(String s) {
		return md5Hex(s);
	}

	/**
	 * Hash of the device id, kept instead of the raw id.
	 */
	public static String hashDeviceId(String deviceId) {
		return md5Hex(deviceId);
	}

	/**
	 * No licence is held anywhere in the app, so nothing verifies.
	 */
	public static boolean verifyLicense(String hashedDeviceId, String deviceId) {
		return false;
	}

}
