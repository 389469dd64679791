package com.dramelix.fileshare;

import android.util.Log;

import com.gladinet.client.OfflineManager;

/**
 * Downloads a cloud file to its local copy, then hands its cloud path to the callback (null on
 * failure). The copy is marked to be deleted after use unless the file is kept offline.
 */
public class AsyncDownloadFileWithCallback extends AdvancedAsyncTask<String, Integer, String> {
	public interface DownloadCallback {
		void downloadCallBack(String cloudPath, boolean deleteAfter);
	}

	DownloadCallback mCallback;
	DialogLoading dialogLoading;

	public AsyncDownloadFileWithCallback(DownloadCallback callback) {
		mCallback = callback;
	}

	@Override
	protected void onPreExecute() {
		dialogLoading = new DialogLoading.Builder(MainActivity.mThisActivity)
				.setMessage(MainActivity.mThisActivity.getString(R.string.loading)).create();
		dialogLoading.show();
	}

	@Override
	protected String doInBackground(String... params) {
		String path = GladFileMgr.cloudPath(params[0]);
		return AsyncDownloadFile.DownloadFile(path) == null ? null : path;
	}

	@Override
	protected void onPostExecute(String cloudPath) {
		if (dialogLoading.isShowing())
			dialogLoading.dismiss();
		if (cloudPath == null)
			mCallback.downloadCallBack(null, false);
		else
			mCallback.downloadCallBack(cloudPath, !OfflineManager.isOfflineItem(cloudPath));
	}

	@Override
	protected void onBackgroundError(Exception e) {
		Log.e("GladProvider", "AsyncDownloadFileWithCallback, doInBackground: " + e.getMessage());
		if (dialogLoading.isShowing())
			dialogLoading.dismiss();
		mCallback.downloadCallBack(null, false);
	}
}
