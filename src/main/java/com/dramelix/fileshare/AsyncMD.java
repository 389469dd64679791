package com.dramelix.fileshare;

import org.json.JSONObject;

/**
 * Makes a cloud folder on the calling thread.
 */
public class AsyncMD {
	public static Result CreateDir(String path) {
		try {
			JSONObject args = new JSONObject();
			args.put("Path", GladFileMgr.cloudPath(path));
			JSONObject reply = AsyncDir.Call("MakeDir", args);
			return reply == null ? null : new Result(reply);
		} catch (Exception e) {
			return null;
		}
	}
}
