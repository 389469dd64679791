package com.dramelix.fileshare;

/**
 * TODO
 */
public class FileUploadTask extends AdvancedAsyncTask<String, Integer, Integer> {
	public MainActivity mActivity;
	public String mToken;
	public String mUrl;
	public String mAltPath;
	public String mNewFile = null;

	@Override
	protected Integer doInBackground(String... params) {
		return null;
	}

	@Override
	protected void onBackgroundError(Exception e) {
	}
}
