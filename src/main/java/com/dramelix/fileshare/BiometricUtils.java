package com.dramelix.fileshare;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.biometric.BiometricManager;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * The sign-in flags (PIN, fingerprint) kept in GladSettings, and the key and cipher a fingerprint
 * prompt unlocks. Without the Android key store the key is made in memory.
 */
public class BiometricUtils {
	private static final String KEY_NAME = "fileshare_biometric";
	public static Cipher cipher = null;
	private static SecretKey sKey = null;

	public static boolean isBiometricEnabled() {
		return "true".equals(setting("Fingerprint"));
	}

	public static boolean isPinEnabled() {
		return "true".equals(setting("Pin"));
	}

	private static String setting(String name) {
		GladSettings gs = new GladSettings();
		String value = gs.GetSetting(name);
		gs.Close();
		return value;
	}

	public static void generateKey() {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			generator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setUserAuthenticationRequired(true)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.build());
			sKey = generator.generateKey();
		} catch (Exception e) {
			Log.w("GladProvider", "BiometricUtils, generateKey: no key store, " + e.getMessage());
			try {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(256);
				sKey = generator.generateKey();
			} catch (Exception e2) {
				sKey = null;
			}
		}
	}

	/** Readies the cipher with the key; false when there is no key or it cannot be used. */
	public static boolean cipherInit() {
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, sKey);
			return true;
		} catch (Exception e) {
			Log.e("GladProvider", "BiometricUtils, cipherInit: " + e.getMessage());
			return false;
		}
	}

	/** Why a fingerprint prompt cannot be shown, or "" when it can. */
	public static String isBiometricPossible(Context context) {
		switch (BiometricManager.from(context).canAuthenticate()) {
			case BiometricManager.BIOMETRIC_SUCCESS:
				return "";
			case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
				return context.getString(R.string.biometrics_no_hardware);
			case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
				return context.getString(R.string.biometrics_not_enrolled);
			default:
				return context.getString(R.string.biometrics_unavailable);
		}
	}
}
