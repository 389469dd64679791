package com.dramelix.fileshare;

import android.util.Log;
import android.widget.Toast;

/**
 * Downloads a cloud file (the parameter) and writes it into a local folder (mDstFolder) under its
 * own name, then says where it went, or that it failed.
 */
public class DownloadAsyncTask3 extends AdvancedAsyncTask<String, Integer, String> {
	public String mDstFolder = null;
	long mSize;
	DialogLoading dialogLoading;

	public DownloadAsyncTask3(long size) {
		mSize = size;
	}

	@Override
	protected void onPreExecute() {
		dialogLoading = new DialogLoading.Builder(MainActivity.mThisActivity)
				.setMessage(MainActivity.mThisActivity.getString(R.string.file_downloading,
						FileArrayAdapter.FormatBytes(mSize))).create();
		dialogLoading.show();
	}

	/** The written file's path, or null when the download or the copy failed. */
	@Override
	protected String doInBackground(String... params) {
		String path = GladFileMgr.cloudPath(params[0]);
		String local = AsyncDownloadFile.DownloadFile(path);
		if (local == null || mDstFolder == null)
			return null;
		String dst = mDstFolder + "/" + GladFileMgr.getFileNameFromFullPath(path);
		return FileOpenInManager.copyFile(local, dst) ? dst : null;
	}

	@Override
	protected void onPostExecute(String dst) {
		if (dialogLoading.isShowing())
			dialogLoading.dismiss();
		MainActivity main = MainActivity.mThisActivity;
		if (dst != null)
			Toast.makeText(main, main.getString(R.string.file_downloaded_to, dst), Toast.LENGTH_LONG).show();
		else
			Toast.makeText(main, main.getString(R.string.failed_complete_operation), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onBackgroundError(Exception e) {
		Log.e("GladProvider", "DownloadAsyncTask3, doInBackground: " + e.getMessage());
		if (dialogLoading.isShowing())
			dialogLoading.dismiss();
		Toast.makeText(MainActivity.mThisActivity, R.string.failed_complete_operation, Toast.LENGTH_LONG).show();
	}
}
