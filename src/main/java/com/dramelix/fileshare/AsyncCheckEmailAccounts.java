package com.dramelix.fileshare;

import android.util.Log;

import org.json.JSONObject;

/**
 * Asks the server which of the share's recipients have no account: the reply's Context lists
 * them (";"-joined, empty when all have one) and Context1 is "False" when write cannot be granted.
 */
public class AsyncCheckEmailAccounts {
	public static Result CheckEmails(String path, String emails) {
		try {
			JSONObject args = new JSONObject();
			args.put("Path", path);
			args.put("Emails", emails);
			JSONObject reply = AsyncDir.Call("CheckEmails", args);
			return reply == null ? null : new Result(reply);
		} catch (Exception e) {
			Log.e("GladProvider", "AsyncCheckEmailAccounts, CheckEmails: " + e.getMessage());
		}
		return null;
	}
}
