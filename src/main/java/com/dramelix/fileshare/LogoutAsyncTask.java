/*
 * Posts Logout on the client given to execute, off the main thread; a refusal or no answer is only
 * logged as a warning, and nothing else changes.
 */
package com.dramelix.fileshare;

import android.util.Log;

import com.gladinet.client.WcfClientLibStorage;

import org.json.JSONObject;

/**
 * Ends the client's session token on the server (execute(client)).
 */
public class LogoutAsyncTask extends AdvancedAsyncTask<WcfClientLibStorage, Integer, Result> {

	@Override
	protected Result doInBackground(WcfClientLibStorage... params) {
		// Logout takes no arguments, and a null reply from Call becomes a null Result.
		JSONObject reply = params[0].Call("Logout", new JSONObject());
		return reply == null ? null : new Result(reply);
	}

	@Override
	protected void onPostExecute(Result result) {
		if (result == null || !result.isSuccess())
			Log.w("GladProvider", "LogoutAsyncTask: " + (result == null ? "no answer" : result.getReason()));
	}

	@Override
	protected void onBackgroundError(Exception e) {
		Log.e("GladProvider", "LogoutAsyncTask, onBackgroundError: " + e.getMessage());
	}
}
