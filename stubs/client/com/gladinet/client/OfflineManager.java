/*
 * Stand-in for the storage server's client library (com.gladinet.client), which cannot be had:
 * the local copies of cloud files, kept under one folder on external storage.
 */
package com.gladinet.client;

import android.os.Environment;

import java.io.File;

public class OfflineManager {
	static File getRoot() {
		return new File(Environment.getExternalStorageDirectory(), ".fileshare_offline");
	}

	/** Where the local copy of a cloud file lives; its folder is created. */
	public static String getLocalFilePathByCloudFullPath(String cloudPath) {
		String path = cloudPath.startsWith("/") ? cloudPath.substring(1) : cloudPath;
		File local = new File(getRoot(), path);
		local.getParentFile().mkdirs();
		return local.getPath();
	}

	/** Removes every local copy. */
	public static void clearEverything() {
		delete(getRoot());
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
