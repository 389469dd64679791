package com.dramelix.fileshare;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

/**
 * Brings a deleted file back into its folder through the server's Restore call.
 */
public class AsyncRestoreDeletedFile {
	/**
	 * path is "folder/__vers__/OrigKey" of the deleted file; null when the server cannot be
	 * asked. An expired session signs in again (on the main thread).
	 */
	public static Result RestoreDeletedFile(String path) {
		try {
			JSONObject args = new JSONObject();
			args.put("Path", path);
			JSONObject reply = AsyncDir.Call("Restore", args);
			if (reply == null)
				return null;
			Result result = new Result(reply);
			if (result.isTokenExpired() && MainActivity.mThisActivity != null)
				new Handler(Looper.getMainLooper()).post(() -> MainActivity.mThisActivity.afterTokenExpired());
			return result;
		} catch (Exception e) {
			Log.e("GladProvider", "AsyncRestoreDeletedFile, RestoreDeletedFile: " + e.getMessage());
			return null;
		}
	}
}
