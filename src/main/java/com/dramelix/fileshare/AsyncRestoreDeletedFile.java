package com.dramelix.fileshare;

/**
 * TODO
 */
public class AsyncRestoreDeletedFile {
	public static Result RestoreDeletedFile(String path) {
		return null;
	}
}
