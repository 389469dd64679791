/*
 * Stand-in for the storage server's client library (com.gladinet.client), which cannot be had:
 * the local copies of cloud files, kept under one folder on external storage, and the list of
 * the files the user keeps offline.
 */
package com.gladinet.client;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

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

	/** The list of files kept offline: one cloud path (no leading "/") a line. */
	static File getIndex() {
		return new File(getRoot(), ".offline_index");
	}

	static String normalize(String cloudPath) {
		return cloudPath.startsWith("/") ? cloudPath.substring(1) : cloudPath;
	}

	/** The cloud paths of the files kept offline, in the order they were added. */
	public static synchronized ArrayList<String> getOfflineItems() {
		ArrayList<String> items = new ArrayList<>();
		try {
			if (getIndex().exists())
				for (String line : Files.readAllLines(getIndex().toPath(), StandardCharsets.UTF_8))
					if (!line.isEmpty())
						items.add(line);
		} catch (Exception e) {
			Log.e("GladProvider", "OfflineManager, getOfflineItems: " + e.getMessage());
		}
		return items;
	}

	public static synchronized boolean isOfflineItem(String cloudPath) {
		return getOfflineItems().contains(normalize(cloudPath));
	}

	/** Records a cloud file (its local copy already downloaded) as kept offline. */
	public static synchronized boolean addOfflineItem(String cloudPath) {
		ArrayList<String> items = getOfflineItems();
		if (!items.contains(normalize(cloudPath)))
			items.add(normalize(cloudPath));
		return writeIndex(items);
	}

	/** Forgets a kept file and deletes its local copy. */
	public static synchronized boolean removeOfflineItem(String cloudPath) {
		ArrayList<String> items = getOfflineItems();
		items.remove(normalize(cloudPath));
		new File(getLocalFilePathByCloudFullPath(cloudPath)).delete();
		return writeIndex(items);
	}

	static boolean writeIndex(ArrayList<String> items) {
		getRoot().mkdirs();
		try (FileOutputStream os = new FileOutputStream(getIndex())) {
			os.write(String.join("\n", items).getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			Log.e("GladProvider", "OfflineManager, writeIndex: " + e.getMessage());
			return false;
		}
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
