package com.dramelix.fileshare;

import android.graphics.Bitmap;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * One file or folder, in the cloud or on the device. Key is the name shown, OrigKey the local path
 * (or, for a deleted cloud file, the id it is restored by), cloudFullPath the cloud path with a
 * leading "/". Natural order is by name, ignoring case.
 */
public class FileNode implements Comparable<FileNode> {
	public String Key = "";
	public String OrigKey = "";
	public long Size = 0;
	public boolean IsFolder = false;
	public int Attribute = 0;
	public String LastModified = "";
	public String LastModifiedWithLocale = "";
	public String cloudFullPath = "";
	public boolean Deleted = false;
	public Bitmap mTB = null;
	public int mFileClass = 0;
	public int mPosition = -1;
	public ImageView mIcon = null;

	public FileNode() {
	}

	/** A node of a listing reply; parent is the listed folder, used when the reply has no FullPath. */
	public FileNode(JSONObject item, String parent) {
		Key = item.optString("Key");
		OrigKey = item.optString("OrigKey", Key);
		Size = item.optLong("Size");
		IsFolder = item.optBoolean("IsFolder");
		Attribute = item.optInt("Attribute");
		LastModified = item.optString("LastModified");
		Deleted = item.optBoolean("Deleted");
		String full = item.optString("FullPath", "");
		if (full.isEmpty())
			full = (parent == null || parent.isEmpty()) ? Key : parent + "/" + Key;
		cloudFullPath = "/" + full;
	}

	public String getKey() { return Key; }
	public void setKey(String key) { Key = key; }
	public String getOrigKey() { return OrigKey; }
	public void setOrigKey(String origKey) { OrigKey = origKey; }
	public long getSize() { return Size; }
	public void setSize(long size) { Size = size; }
	public boolean isIsFolder() { return IsFolder; }
	public void setIsFolder(boolean isFolder) { IsFolder = isFolder; }
	public String getLastModified() { return LastModified; }
	public void setLastModified(String lastModified) { LastModified = lastModified; }
	public void setLastModifiedWithLocale(String lastModified) { LastModifiedWithLocale = lastModified; }
	public String getVersion() { return LastModified + "_" + Size; }

	@Override
	public int compareTo(FileNode other) {
		return Key.compareToIgnoreCase(other.Key);
	}

	@Override
	public String toString() {
		return Key;
	}
}
