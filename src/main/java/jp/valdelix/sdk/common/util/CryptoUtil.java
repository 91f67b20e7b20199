/*
 * Provides AES helpers for stored values (GCM for new data, ECB decryption for older data), plus
 * ROT13, SHA-256 and hex conversion. Hex text is the common format: encryptGcm writes
 * "ivHex-cipherHex" and decryptGcm expects the same form, while decryptEcb takes a single hex
 * block. Every AES key string is cut or padded to 16 bytes by padTo16Bytes, giving AES-128. The
 * static initializer runs when the class first loads and migrates saved preferences to the GCM
 * format when the stored version marker is not "2".
 */
package jp.valdelix.sdk.common.util;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import ext.sdk.modules.an.AnSdkType;
import d.a.a.sdk.recommend.RecommendConfig;
import app.reward.RewardSettings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.valdelix.sdk.common.AdSdk.SdkType;
import jp.valdelix.sdk.common.AppConfig;

/**
 * 暗号化、復号化用のユーティリティ
 */
@SuppressLint("ApplySharedPref")
public class CryptoUtil {

	// 静的初期化処理のうち、一度だけ動けば良い部分はここに指定する。
	private static boolean initialized = false;
	static {
		// Runs once per class load. If the preferences cannot be obtained, initialized stays false
		// and nothing is migrated.
		if (!initialized) {
			SharedPreferences preferences = AppUtils.getPreferences(SdkType.SDK_VALDELIX);
			if (preferences == null) {
				AppLogger.log("####### Context is null.");
				new Exception().printStackTrace();
			} else {
				// The version marker stays unset until this migration has written "2", so a fresh
				// install also goes through the clearing below.
				String encVersion = preferences.getString("49DBDDA1F6D2617B78C7F70DEF494BF6", null);
				// 暗号の方式が切り替わった場合、保存データをクリアする
				if (!"2".equals(encVersion)) {
					String userid;
					String cachedUserId = null;
					if ("2".equals(encVersion)) {
						userid = preferences.getString(AppConfig.getUserIdPrefKey(), null);
						if (userid != null) {
							cachedUserId = CryptoUtil.decryptGcm(
									"USER_ID_KEY_PLACEHOLDER", userid);
						}
					} else {
						// Older data keeps the user id under a separate preference key, encrypted
						// with ECB.
						userid = preferences.getString("876293D0801C6FF99A4FC4A4F4C885CD", null);
						if (userid != null) {
							// 古いバージョンだった場合、基本的にはECBで暗号化されている
							cachedUserId = CryptoUtil.decryptEcb("USER_ID_KEY_PLACEHOLDER", userid);
						}
					}

					// エンコードが変わった場合、データを一旦削除
					SharedPreferences.Editor editor = preferences.edit();
					// Clears every entry, and then re-adds only the migrated user id and the
					// version marker.
					editor.clear();
					if (cachedUserId != null) {
						// The user id is re-encrypted with GCM under the current key name. If the
						// ECB decryption failed, cachedUserId is null and the user id is dropped.
						String encUserid = CryptoUtil.encryptValue("USER_ID_KEY_PLACEHOLDER", cachedUserId);
						editor.putString(AppConfig.getUserIdPrefKey(), encUserid);
						AppLogger.log("####### encryption changed: "
								+ userid + " ==> " + encUserid);
					}
					editor.putString("49DBDDA1F6D2617B78C7F70DEF494BF6", "2");
					// commit() writes synchronously, so the marker is saved before the other SDKs'
					// data is touched. This is why ApplySharedPref is suppressed.
					editor.commit();

					// 他SDKの保持データを削除
					SharedPreferences anConfigPreferences = AppUtils.getPreferences(AnSdkType.sdkType);
					if (anConfigPreferences != null) {
						// Keeps only whether "AnFirstBoot" existed. When it did, it is rewritten
						// as an encrypted "1", whatever its old value was.
						String anFirstBoot = anConfigPreferences.getString("AnFirstBoot", null);
						SharedPreferences.Editor anJustEditor = anConfigPreferences.edit();
						anJustEditor.clear();
						if (anFirstBoot != null) {
							String encFirstBoot = CryptoUtil.encryptValue(AnSdkType.getEncryptionKey(), "1");
							anJustEditor.putString("AnFirstBoot", encFirstBoot);
						}
						anJustEditor.commit();
					}
					if (cachedUserId != null) {
						// Runs only when a user id was migrated. requireNonNull throws if either
						// preference set cannot be obtained.
						Objects.requireNonNull(AppUtils.getPreferences(RewardSettings.sdkType)).edit().clear().commit();
						Objects.requireNonNull(AppUtils.getPreferences(RecommendConfig.recommendType)).edit().clear().commit();
					}

				}
				initialized = true;
			}
		}
	}

	/**
	 * Writes two uppercase hex digits for one byte. For example, (byte)0xA7 is -89: -89 >> 4 is
	 * -6, and -6 & 0x0f is 10, giving 'A'; the low nibble 7 gives '7'.
	 */
	private static void appendHexByte(StringBuffer buf, byte b) {
		final String HEXCHAR = "0123456789ABCDEF";
		int bHigh = (b >> 4) & 0x0f;
		int bLow = b & 0x0f;
		buf.append(HEXCHAR.charAt(bHigh));
		buf.append(HEXCHAR.charAt(bLow));
	}

	/**
	 * GCMモードで値を暗号化する。
	 * @param secretKey 暗号化に使用する鍵
	 * @param hex 暗号化する値
	 * @return 暗号化された値の16進数表現。問題が起きた場合は null が返る。
	 */
	@SuppressLint("TrulyRandom")
	public static String encryptValue(String secretKey, String hex) {
		// The hex parameter is plain text here, not hex. It is encrypted with GCM and the result
		// has the form "ivHex-cipherHex".
		return CryptoUtil.encryptGcm(secretKey, hex);
	}

	/**
	 * GCMモードで暗号化された値を復号化する。
	 * @param secretKey 暗号化に使用した鍵
	 * @param hex 16進数表現された暗号化済みデータ
	 * @return 暗号化前の元データ。問題が起きた場合は、null が返る。
	 */
	public static String decryptValue(String secretKey, String hex) {
		return CryptoUtil.decryptGcm(secretKey, hex);
	}

	/**
	 * ECBの暗号化されたデータを復号化する。
	 * @param secretKey 暗号化に使用した鍵
	 * @param hex 16進数表現された暗号化済みデータ
	 * @return 暗号化前の元データ。問題が起きた場合は、null が返る。
	 */
	public static String decryptEcb(String secretKey, String hex) {

		// Expects one hex string with no IV. Any failure, including bad padding or a wrong key, is
		// logged and returns null.
		try {
			// The key is the first 16 UTF-8 bytes of secretKey, padded with '0' as needed.
			byte[] key = padTo16Bytes(secretKey.getBytes(StandardCharsets.UTF_8));
			byte[] cipherText = hexToBytes(hex);

			SecretKeySpec spec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// 復号化
			cipher.init(Cipher.DECRYPT_MODE, spec);

			byte[] decrypted = cipher.doFinal(cipherText);
			// Decodes with the platform default charset, whereas encryptGcm encodes with UTF-8
			// explicitly.
			return new String(decrypted);
		} catch (Exception e) {
			AppLogger.logException(e);
		}

		return null;
	}

	/**
	 * GCMモードで16進数表現された暗号化データを復号する。
	 * @param secretKey 復号に用いる鍵
	 * @param hex IVと暗号化されたデータを16進数表現し、"-" で連結した文字列
	 * @return 暗号化前の文字列
	 */
	public static String decryptGcm(String secretKey, String hex) {
		String decrypted = null;
		try {
			// Input without "-" makes ivAndTxt[1] throw. That exception is caught, and the method
			// returns null.
			String[] ivAndTxt = hex.split("-");

			byte[] key = padTo16Bytes(secretKey.getBytes(StandardCharsets.UTF_8));
			byte[] iv = hexToBytes(ivAndTxt[0]);
			byte[] cipherText = hexToBytes(ivAndTxt[1]);
			IvParameterSpec ivSpec = new IvParameterSpec(iv);

			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			// doFinal checks the GCM authentication tag, so a wrong key or altered text throws and
			// the method returns null.
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			byte[] decryptedText = cipher.doFinal(cipherText);
			decrypted = new String(decryptedText);
		} catch (Exception e) {
			AppLogger.logException(e);
		}

		return decrypted;
	}

	/**
	 * GCMモードで文字列を暗号化し、16進数表現で返す。
	 * @param secretKey 暗号化に用いる鍵
	 * @param value 暗号化前の文字列
	 * @return IVと暗号化された文字列の16進数表現を "-" で連結したもの
	 */
	public static String encryptGcm(String secretKey, String value) {

		// null is encrypted as the empty string, so decrypting the result gives "" and not null.
		if (value == null) {
			value = "";
		}

		String encrypted = null;

		try {
			byte[] key = padTo16Bytes(secretKey.getBytes(StandardCharsets.UTF_8));

			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// No IV is supplied, so the cipher creates a random one. Encrypting the same value
			// twice gives different output.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			byte[] encryptedText = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			// The IV must travel with the ciphertext, because decryptGcm splits it back out on
			// "-". The cipher part includes the GCM tag that doFinal appends.
			encrypted = bytesToHex(cipher.getIV()) + "-" + bytesToHex(encryptedText);

		} catch (Exception e) {
			AppLogger.logException(e);
		}

		return encrypted;
	}

	// 鍵を16バイトに切り詰め、足りない分は '0' で埋める
	private static byte[] padTo16Bytes(byte[] array) {
		// Produces 16 bytes. For example, "abc" becomes 'a','b','c' followed by thirteen '0'
		// bytes, and a 20-byte key keeps only its first 16 bytes.
		byte[] newKeyBytes = new byte[16];
		int keyLen = 0;
		// On each pass idx is keyLen before the increment, so keyLen equals idx + 1 and the test
		// below means "idx is a valid index into array".
		for (int idx = keyLen++; idx < 16; idx = keyLen++) {
			if (array.length >= keyLen) {
				newKeyBytes[idx] = array[idx];
			} else {
				newKeyBytes[idx] = '0';
			}
		}
		return newKeyBytes;
	}

	/**
	 * 文字列に ROT13 による暗号化をかけた新しい文字列を生成して返す。
	 * @param message ROT13 による暗号化の適用対象
	 * @return ROT13 による暗号をかけた新しい文字列が返る。
	 */
	public static String rot13(String message) {
		// Shifts ASCII letters by 13 and keeps their case, so 'a' becomes 'n' and 'N' becomes 'A'.
		// Digits and other characters pass through unchanged, and applying the method twice gives
		// back the original.
		StringBuilder buff = new StringBuilder();
		int c;
		for (int i = 0; i < message.length(); ++i) {
			c = message.charAt(i);
			if ((c >= 'a' && c <= 'm') || (c >= 'A' && c <= 'M')) {
				c = c + 13;
			} else if ((c >= 'n' && c <= 'z') || (c >= 'N' && c <= 'Z')) {
				c = c - 13;
			}
			buff.append((char) c);
		}
		return buff.toString();
	}

	/**
	 * 指定した文字列の sha256 ハッシュ値を16進数表現で返す。
	 * @param message ハッシュ化対象の文字列
	 * @return ハッシュ値。バイト列を16進数表現に置換したもので表現される。
	 */
	public static String sha256Hex(String message) {

		// Returns 64 uppercase hex characters, or null if the digest cannot be computed.
		String encrypted = null;
		try {
			byte[] input = message.getBytes(StandardCharsets.UTF_8);
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(input);

			encrypted = bytesToHex(digest);
		} catch (Exception e) {
			AppLogger.logException(e);
		}

		return encrypted;
	}

	private static byte[] hexToBytes(String hex) {
		// Reads two characters per byte, so with an odd length the last character is ignored. For
		// example, "0aFF" gives {0x0A, -1}, because 255 becomes -1 through byteValue.
		int bytecount = hex.length() / 2;
		byte[] bytes = new byte[bytecount];

		for (int i = 0; i < bytecount; ++i) {
			String digit = hex.substring(i * 2, i * 2 + 2);
			// A non-hex pair throws NumberFormatException. The AES callers catch it and return
			// null.
			Integer integer = Integer.valueOf(digit, 16);
			bytes[i] = integer.byteValue();
		}

		return bytes;
	}

	/**
	 * A null array gives "", so encryptGcm never puts "null" text into its output.
	 */
	private static String bytesToHex(byte[] array) {
		if (array == null) {
			return "";
		}

		final StringBuffer sb = new StringBuffer(array.length * 2);
		for (byte b : array) {
			appendHexByte(sb, b);
		}
		return sb.toString();
	}
}
