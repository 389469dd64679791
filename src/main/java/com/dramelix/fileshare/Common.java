package com.dramelix.fileshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers: the external storage folder, and AES encryption of saved secrets (password,
 * PIN) with a random key kept in the app's preferences.
 */
public class Common {

	public static File getExternalStorage(boolean removable) {
		return Environment.getExternalStorageDirectory();
	}

	private static byte[] getKey() {
		SharedPreferences sp = MainActivity.mThisActivity.getSharedPreferences("gladinet", Context.MODE_PRIVATE);
		String key = sp.getString("aeskey", null);
		if (key == null) {
			byte[] raw = new byte[32];
			new SecureRandom().nextBytes(raw);
			key = Base64.encodeToString(raw, Base64.NO_WRAP);
			sp.edit().putString("aeskey", key).commit();
		}
		return Base64.decode(key, Base64.NO_WRAP);
	}

	/** Base64 of a random IV followed by the AES-CBC cipher text; "" when it fails. */
	public static String AesEncrypt(String text) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getKey(), "AES"), new IvParameterSpec(iv));
			byte[] enc = cipher.doFinal(text.getBytes("UTF-8"));
			byte[] all = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(enc, 0, all, iv.length, enc.length);
			return Base64.encodeToString(all, Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e("GladProvider", "Common, AesEncrypt: " + e.getMessage());
			return "";
		}
	}

	/** The text AesEncrypt was given; "" for null, empty or unreadable input. */
	public static String AesDecrypt(String encoded) {
		if (encoded == null || encoded.isEmpty())
			return "";
		try {
			byte[] all = Base64.decode(encoded, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getKey(), "AES"), new IvParameterSpec(all, 0, 16));
			return new String(cipher.doFinal(all, 16, all.length - 16), "UTF-8");
		} catch (Exception e) {
			Log.e("GladProvider", "Common, AesDecrypt: " + e.getMessage());
			return "";
		}
	}
}
