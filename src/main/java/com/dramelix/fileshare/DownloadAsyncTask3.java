package com.dramelix.fileshare;

/**
 * TODO
 */
public class DownloadAsyncTask3 extends AdvancedAsyncTask<String, Integer, String> {
	public String mDstFolder = null;
	long mSize;

	public DownloadAsyncTask3(long size) {
		mSize = size;
	}

	@Override
	protected String doInBackground(String... params) {
		return null;
	}

	@Override
	protected void onBackgroundError(Exception e) {
	}
}
