/*
 * Runs a CanShare server call through AdvancedAsyncTask. onPreExecute shows a wait dialog on the
 * calling thread, and doInBackground builds the Path and Capability arguments from the
 * constructor's fields and sends them with AsyncDir.Call. onPostExecute or onBackgroundError then
 * closes the dialog. Only a successful reply reaches the listener; an expired session goes to
 * afterTokenExpired, and any other outcome becomes a toast.
 */
package com.dramelix.fileshare;

import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Asks the server whether the signed-in user may use a share capability (SHARE_FILE,
 * REQUEST_FILE, PUBLIC_LINK, SHARE_MANAGER) on a file or folder, then hands the answer to the
 * listener on the main thread.
 */
public class AsyncCanShare extends AdvancedAsyncTask<String, Integer, Result> {
	public interface ShareableListener {
		void canShare(Result result, String caller, FileNode fileNode, String capability);
	}

	ShareableListener mListener;
	String mCaller;
	FileNode mFileNode;
	String mCapability;
	DialogLoading dialogLoading;

	public AsyncCanShare(ShareableListener listener, String caller, FileNode fileNode, String capability) {
		mListener = listener;
		mCaller = caller;
		mFileNode = fileNode;
		mCapability = capability;
	}

	@Override
	protected void onPreExecute() {
		// Needs MainActivity.mThisActivity to be set, and execute must be called on a thread that
		// can show a dialog, because onPreExecute runs on the caller's thread.
		dialogLoading = new DialogLoading.Builder(MainActivity.mThisActivity)
				.setMessage(MainActivity.mThisActivity.getString(R.string.please_wait)).create();
		dialogLoading.show();
	}

	@Override
	protected Result doInBackground(String... params) {
		try {
			JSONObject args = new JSONObject();
			args.put("Path", mFileNode.cloudFullPath);
			args.put("Capability", mCapability);
			JSONObject reply = AsyncDir.Call("CanShare", args);
			// A null reply means there was no client or no answer; onPostExecute shows that as a
			// failure toast with no reason.
			return reply == null ? null : new Result(reply);
		} catch (Exception e) {
			Log.e("GladProvider", "AsyncCanShare, doInBackground: " + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Result result) {
		if (dialogLoading.isShowing())
			dialogLoading.dismiss();
		// The expired-token check comes before isSuccess, so an expired session signs in again
		// instead of showing a failure toast.
		if (result != null && result.isTokenExpired()) {
			MainActivity.mThisActivity.afterTokenExpired();
			return;
		}
		if (result == null || !result.isSuccess()) {
			// For example, a refusal with reason X shows the share_failed_share text followed by
			// ": X", and a null result shows the text alone.
			String reason = result == null ? "" : ": " + result.getReason();
			Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.share_failed_share) + reason,
					Toast.LENGTH_LONG).show();
			return;
		}
		mListener.canShare(result, mCaller, mFileNode, mCapability);
	}

	@Override
	protected void onBackgroundError(Exception e) {
		// The listener is not called here, so the caller hears nothing after a throw.
		if (dialogLoading.isShowing())
			dialogLoading.dismiss();
		Log.e("GladProvider", "AsyncCanShare, onBackgroundError: " + e.getMessage());
	}
}
