package com.dramelix.fileshare;

/**
 * Maps a file name to the icon of its class: pictures get their own icon, other files the plain
 * file icon.
 */
public class SuffixMap {
	public static final SuffixMap staticMap = new SuffixMap();

	public int GetFileClass(String name) {
		String mime = MainActivity.GetMimeType(name);
		if (mime.startsWith("image/"))
			return R.drawable.picture;
		return R.drawable.file_icon;
	}
}
