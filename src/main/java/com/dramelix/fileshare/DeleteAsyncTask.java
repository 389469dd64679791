package com.dramelix.fileshare;

import android.util.Log;

import com.gladinet.client.WcfClientLibStorage;

import org.json.JSONObject;

/**
 * Deletes a cloud file (DeleteFile; the server keeps it in the deleted view), then
 * MainActivity.OnFileDeleted shows its folder again; a refusal shows the server's reason.
 */
public class DeleteAsyncTask extends AdvancedAsyncTask<String, Integer, Result> {
	WcfClientLibStorage mClient;
	long mSize;
	String mPath;
	DialogLoading mDialog;

	public DeleteAsyncTask(WcfClientLibStorage client, long size) {
		mClient = client;
		mSize = size;
	}

	@Override
	protected void onPreExecute() {
		mDialog = new DialogLoading.Builder(MainActivity.mThisActivity)
				.setMessage(MainActivity.mThisActivity.getString(R.string.please_wait)).create();
		mDialog.show();
	}

	@Override
	protected Result doInBackground(String... params) {
		mPath = params[0];
		return Delete(mClient, "DeleteFile", params[0]);
	}

	/** Asks the server to delete one item (method DeleteFile or DeleteFolder); null when no answer. */
	static Result Delete(WcfClientLibStorage client, String method, String path) {
		try {
			JSONObject args = new JSONObject();
			args.put("Path", GladFileMgr.cloudPath(path));
			JSONObject reply = client.Call(method, args);
			return reply == null ? null : new Result(reply);
		} catch (Exception e) {
			Log.e("GladProvider", "DeleteAsyncTask, Delete: " + e.getMessage());
			return null;
		}
	}

	/** Shows a failed delete: sign in again on an expired token, else the server's reason. */
	static void ShowFailure(Result result) {
		MainActivity main = MainActivity.mThisActivity;
		if (result != null && result.isTokenExpired())
			main.afterTokenExpired();
		else if (result != null && result.getReason().length() != 0)
			main.msbox(main.getString(R.string.delete), main.getString(R.string.failed) + ": " + result.getReason());
		else
			main.msbox(main.getString(R.string.delete), main.getString(R.string.failed));
	}

	@Override
	protected void onPostExecute(Result result) {
		mDialog.dismiss();
		if (result != null && result.isSuccess())
			MainActivity.mThisActivity.OnFileDeleted(mPath, mSize);
		else
			ShowFailure(result);
	}

	@Override
	protected void onBackgroundError(Exception e) {
		Log.e("GladProvider", "DeleteAsyncTask, onBackgroundError: " + e.getMessage());
		mDialog.dismiss();
	}
}
