/*
 * Packs the share options into one JSONObject whose keys match the parameters and sends it as the
 * ShareFileFolder call through AsyncDir.Call. That call picks the signed-in client and, on the
 * main thread, waits for a worker thread.
 */
package com.dramelix.fileshare;

import android.util.Log;

import org.json.JSONObject;

/**
 * Shares a file or folder with the given emails and options; the server records the share and
 * mails the invitations. Null when there is no answer.
 */
public class AsyncShareFileFolder {
	public static Result JsonShareFileFolder(String path, String emails, boolean isFolder, String size, String notes, boolean createGuest, int permission, boolean disablePreview, boolean disableDownload, boolean passwordCheck, String password, boolean emailNotification, boolean allowResharing, boolean expireCheck, boolean uploadFiles) {
		try {
			JSONObject args = new JSONObject();
			args.put("Path", path);
			args.put("Emails", emails);
			args.put("IsFolder", isFolder);
			// Size must be null, empty or a decimal number. "1024" sends 1024 and "" sends 0,
			// while text such as "1 KB" throws NumberFormatException, which the catch below turns
			// into a null result.
			args.put("Size", size == null || size.isEmpty() ? 0 : Long.parseLong(size));
			// Null notes and a null password are sent as empty strings, so those keys are always
			// present.
			args.put("Notes", notes == null ? "" : notes);
			args.put("CreateGuest", createGuest);
			args.put("Permission", permission);
			args.put("DisablePreview", disablePreview);
			args.put("DisableDownload", disableDownload);
			args.put("PasswordCheck", passwordCheck);
			args.put("Password", password == null ? "" : password);
			args.put("EmailNotification", emailNotification);
			args.put("AllowResharing", allowResharing);
			args.put("ExpireCheck", expireCheck);
			args.put("UploadFiles", uploadFiles);
			JSONObject reply = AsyncDir.Call("ShareFileFolder", args);
			return reply == null ? null : new Result(reply);
		} catch (Exception e) {
			Log.e("GladProvider", "AsyncShareFileFolder, JsonShareFileFolder: " + e.getMessage());
		}
		return null;
	}
}
