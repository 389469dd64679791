package com.dramelix.fileshare;

/**
 * TODO
 */
public class AsyncShareFileFolder {
	public static Result JsonShareFileFolder(String path, String emails, boolean isFolder, String size, String notes, boolean createGuest, int permission, boolean disablePreview, boolean disableDownload, boolean passwordCheck, String password, boolean emailNotification, boolean allowResharing, boolean expireCheck, boolean uploadFiles) {
		return null;
	}
}
