package com.dramelix.fileshare;

import android.util.Log;

import org.json.JSONObject;

/**
 * Sends a file request for a folder or file to the given emails; the server records it and mails
 * each recipient. Null when there is no answer.
 */
public class AsyncShareRequestFile {
	public static Result JsonShareRequestFile(String path, String emails, String message, int permission, String notes) {
		try {
			JSONObject args = new JSONObject();
			args.put("Path", path);
			args.put("Emails", emails);
			args.put("Message", message == null ? "" : message);
			args.put("Permission", permission);
			args.put("Notes", notes == null ? "" : notes);
			JSONObject reply = AsyncDir.Call("ShareRequest", args);
			return reply == null ? null : new Result(reply);
		} catch (Exception e) {
			Log.e("GladProvider", "AsyncShareRequestFile, JsonShareRequestFile: " + e.getMessage());
		}
		return null;
	}
}
