package com.dramelix.fileshare;

/**
 * TODO
 */
public class AsyncShareRequestFile {
	public static Result JsonShareRequestFile(String path, String emails, String message, int permission, String notes) {
		return null;
	}
}
