package com.dramelix.fileshare;

import android.util.Log;

import java.util.ArrayList;

import com.gladinet.client.WcfClientLibStorage;

/**
 * Deletes several cloud items (each a DeleteFile or DeleteFolder by mIsFolder), then clears the
 * selection and refreshes the folder; the first refusal is shown with the server's reason.
 */
public class AsyncDeleteMultipleFilesOrFoldersTask extends AdvancedAsyncTask<String, Integer, Result> {
	WcfClientLibStorage mClient;
	ArrayList<String> mNames;
	boolean[] mIsFolder;
	DialogLoading mDialog;

	public AsyncDeleteMultipleFilesOrFoldersTask(WcfClientLibStorage client, ArrayList<String> names, boolean[] isFolder) {
		mClient = client;
		mNames = names;
		mIsFolder = isFolder;
	}

	@Override
	protected void onPreExecute() {
		mDialog = new DialogLoading.Builder(MainActivity.mThisActivity)
				.setMessage(MainActivity.mThisActivity.getString(R.string.please_wait)).create();
		mDialog.show();
	}

	/** The first failed reply, or the last reply when all succeeded. */
	@Override
	protected Result doInBackground(String... params) {
		Result failed = null;
		Result last = null;
		for (int i = 0; i < mNames.size(); i++) {
			last = DeleteAsyncTask.Delete(mClient, mIsFolder[i] ? "DeleteFolder" : "DeleteFile", mNames.get(i));
			if (failed == null && (last == null || !last.isSuccess()))
				failed = last == null ? new Result() : last;
		}
		return failed != null ? failed : last;
	}

	@Override
	protected void onPostExecute(Result result) {
		mDialog.dismiss();
		MainActivity.mSelectedFiles.clear();
		MainActivity.mThisActivity.refreshCurrentFragment();
		if (result != null && !result.isSuccess())
			DeleteAsyncTask.ShowFailure(result);
	}

	@Override
	protected void onBackgroundError(Exception e) {
		Log.e("GladProvider", "AsyncDeleteMultipleFilesOrFoldersTask, onBackgroundError: " + e.getMessage());
		mDialog.dismiss();
	}
}
