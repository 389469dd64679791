package com.dramelix.fileshare;

import android.util.Log;

import com.gladinet.client.WcfClientLibStorage;

/**
 * Makes a cloud folder (MakeDir); on success the page the add-folder page came from returns and
 * lists it, on failure the server's reason is shown. The folder is made on the app's client
 * (AsyncMD), the one MainActivity hands in.
 */
public class MDAsyncTask extends AdvancedAsyncTask<String, Integer, Result> {
	DialogLoading mDialog;

	public MDAsyncTask(WcfClientLibStorage client) {
	}

	@Override
	protected void onPreExecute() {
		mDialog = new DialogLoading.Builder(MainActivity.mThisActivity)
				.setMessage(MainActivity.mThisActivity.getString(R.string.please_wait)).create();
		mDialog.show();
	}

	@Override
	protected Result doInBackground(String... params) {
		return AsyncMD.CreateDir(params[0]);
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
