package com.dramelix.fileshare;

import android.util.Log;

import com.gladinet.client.WcfClientLibStorage;

import org.json.JSONObject;

/**
 * Makes a cloud folder (MakeDir); on success the page the add-folder page came from returns and
 * lists it, on failure the server's reason is shown.
 */
public class MDAsyncTask extends AdvancedAsyncTask<String, Integer, Result> {
	WcfClientLibStorage mClient;
	DialogLoading mDialog;

	public MDAsyncTask(WcfClientLibStorage client) {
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
		try {
			JSONObject args = new JSONObject();
			args.put("Path", GladFileMgr.cloudPath(params[0]));
			JSONObject reply = mClient.Call("MakeDir", args);
			return reply == null ? null : new Result(reply);
		} catch (Exception e) {
			Log.e("GladProvider", "MDAsyncTask, doInBackground: " + e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		MainActivity main = MainActivity.mThisActivity;
		mDialog.dismiss();
		if (result != null && result.isSuccess()) {
			main.RestoreUI();
			main.refreshCurrentFragment();
		} else if (result != null && result.isTokenExpired()) {
			main.afterTokenExpired();
		} else if (result != null && result.getReason().length() != 0) {
			main.msbox(main.getString(R.string.menu_createfolder), main.getString(R.string.failed) + ": " + result.getReason());
		} else {
			main.msbox(main.getString(R.string.menu_createfolder), main.getString(R.string.failed));
		}
	}

	@Override
	protected void onBackgroundError(Exception e) {
		Log.e("GladProvider", "MDAsyncTask, onBackgroundError: " + e.getMessage());
		mDialog.dismiss();
	}
}
