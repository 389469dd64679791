package com.dramelix.fileshare;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a shared content or file URI into a local file path, copying content the app cannot
 * reach by path into its cache.
 */
public class FileUtils {

	/** The file path of a file URI, or null when the URI has none. */
	public static String getPath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return uri.getPath();
		return null;
	}

	/** Copies the URI's content into the cache folder under its display name; null on failure. */
	public static String getPathCopiedToCache(Context context, Uri uri) {
		String name = "shared_file";
		try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (index != -1 && cursor.getString(index) != null)
					name = cursor.getString(index);
			}
		} catch (Exception e) {
			Log.e("GladProvider", "FileUtils, getPathCopiedToCache name: " + e.getMessage());
		}
		File dest = new File(context.getCacheDir(), new File(name).getName());
		try (InputStream is = context.getContentResolver().openInputStream(uri);
			 OutputStream os = new FileOutputStream(dest)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0)
				os.write(buf, 0, n);
			return dest.getPath();
		} catch (Exception e) {
			Log.e("GladProvider", "FileUtils, getPathCopiedToCache: " + e.getMessage());
			return null;
		}
	}

	/** Deletes a file that getPathCopiedToCache made; files elsewhere are left alone. */
	public static void deleteFileIfInCache(String path) {
		File file = new File(path);
		File cache = MainActivity.mThisActivity.getCacheDir();
		if (cache.getPath().equals(file.getParent()))
			file.delete();
	}
}
