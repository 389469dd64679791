/*
 * Deletes one cloud folder in the background through DeleteAsyncTask.Delete while a wait dialog
 * shows. The path comes in as the first execute parameter and is kept in mPath, so the main-thread
 * step can pass it to OnFolderDeleted.
 */
package com.dramelix.fileshare;

import android.util.Log;

import com.gladinet.client.WcfClientLibStorage;

/**
 * Deletes a cloud folder with its content (DeleteFolder), then MainActivity.OnFolderDeleted shows
 * its parent again; a refusal shows the server's reason.
 */
public class AsyncDeleteFolderTask extends AdvancedAsyncTask<String, Integer, Result> {
	WcfClientLibStorage mClient;
	String mPath;
	DialogLoading mDialog;

	public AsyncDeleteFolderTask(WcfClientLibStorage client) {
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
		// Stored here for onPostExecute, which runs later on the main looper after the worker
		// returns.
		mPath = params[0];
		return DeleteAsyncTask.Delete(mClient, "DeleteFolder", params[0]);
	}

	@Override
	protected void onPostExecute(Result result) {
		mDialog.dismiss();
		// A null result, meaning no answer, also goes to ShowFailure.
		if (result != null && result.isSuccess())
			MainActivity.mThisActivity.OnFolderDeleted(mPath);
		else
			DeleteAsyncTask.ShowFailure(result);
	}

	@Override
	protected void onBackgroundError(Exception e) {
		Log.e("GladProvider", "AsyncDeleteFolderTask, onBackgroundError: " + e.getMessage());
		mDialog.dismiss();
	}
}
