/*
 * Renames on the client given to the constructor while a wait dialog shows. A finished call with
 * an expired token goes to afterTokenExpired; any other result, null included, goes to
 * onFileRenamed with the path as it was passed in.
 */
package com.dramelix.fileshare;

import android.util.Log;

import com.gladinet.client.WcfClientLibStorage;

import org.json.JSONObject;

/**
 * Renames a cloud file or folder (Rename: path, new name) and hands the reply to
 * MainActivity.onFileRenamed.
 */
public class RenAsyncTask extends AdvancedAsyncTask<String, Integer, Result> {
	WcfClientLibStorage mClient;
	String mPath;
	DialogLoading mDialog;

	public RenAsyncTask(WcfClientLibStorage client) {
		mClient = client;
	}

	@Override
	protected void onPreExecute() {
		mDialog = new DialogLoading.Builder(MainActivity.mThisActivity)
				.setMessage(MainActivity.mThisActivity.getString(R.string.please_wait)).create();
		mDialog.show();
	}

	@Override
	protected Result doInBackground(String... params) {
		// Kept in the caller's form, before cloudPath strips it, so onFileRenamed gets the path it
		// knows.
		mPath = params[0];
		try {
			JSONObject args = new JSONObject();
			// The server gets the root-free form: "/GladCloudRoot/a/b.txt" loses its "/" and then
			// "GladCloudRoot/", leaving "a/b.txt".
			args.put("Path", GladFileMgr.cloudPath(params[0]));
			args.put("NewName", params[1]);
			JSONObject reply = mClient.Call("Rename", args);
			return reply == null ? null : new Result(reply);
		} catch (Exception e) {
			Log.e("GladProvider", "RenAsyncTask, doInBackground: " + e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		mDialog.dismiss();
		if (result != null && result.isTokenExpired())
			MainActivity.mThisActivity.afterTokenExpired();
		else
			MainActivity.mThisActivity.onFileRenamed(result, mPath);
	}

	@Override
	protected void onBackgroundError(Exception e) {
		Log.e("GladProvider", "RenAsyncTask, onBackgroundError: " + e.getMessage());
		// A thrown error only closes the dialog, and onFileRenamed is not called.
		mDialog.dismiss();
	}
}
