package com.dramelix.fileshare;

/**
 * TODO
 */
public class AsyncDownloadFileWithCallback extends AdvancedAsyncTask<String, Integer, String> {
	public interface DownloadCallback {
		void downloadCallBack(String cloudPath, boolean deleteAfter);
	}

	DownloadCallback mCallback;

	public AsyncDownloadFileWithCallback(DownloadCallback callback) {
		mCallback = callback;
	}

	@Override
	protected String doInBackground(String... params) {
		return null;
	}

	@Override
	protected void onBackgroundError(Exception e) {
	}
}
