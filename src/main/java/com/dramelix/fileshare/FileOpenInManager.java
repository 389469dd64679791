package com.dramelix.fileshare;

import java.io.File;

/**
 * Local file operations for files handed to or from other apps.
 */
public class FileOpenInManager {
	/** Copies a file; false when it fails. */
	public static boolean copyFile(String from, String to) {
		return GladSettings.copy(new File(from), new File(to));
	}
}
