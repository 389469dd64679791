package com.dramelix.fileshare;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.gladinet.client.WcfClientLibBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads one local file with an HTTP PUT to the cloud path mAltPath (its name replaced by
 * mNewFile when one is given) behind a progress dialog, then refreshes the folder; in upload-intent
 * mode it then finishes the intent. The result is the HTTP code, or -1 when the PUT failed.
 */
public class FileUploadTask extends AdvancedAsyncTask<String, Integer, Integer> {
	public MainActivity mActivity;
	public String mToken;
	public String mUrl;
	public String mAltPath;
	public String mNewFile = null;

	private DialogProgress mDialog;
	private String mError = null;

	/** Reports upload progress in percent. */
	public interface ProgressListener {
		void onProgress(int percent);
	}

	/**
	 * PUTs a local file to the cloud path at the upload URL; returns the HTTP code. The message
	 * of a refused upload goes to message[0] when given.
	 */
	public static int putFile(String url, String token, String cloudPath, File file, ProgressListener progress,
			String[] message) throws Exception {
		long fileSize = file.length();
		HttpURLConnection conn = WcfClientLibBase.getHttpConnection(new URL(url));
		conn.setRequestMethod("PUT");
		conn.setDoOutput(true);
		conn.addRequestProperty("x-glad-token", token);
		conn.addRequestProperty("x-glad-altpath", URLEncoder.encode(cloudPath, "UTF-8"));
		conn.setFixedLengthStreamingMode(fileSize);
		try (InputStream is = new FileInputStream(file); OutputStream os = conn.getOutputStream()) {
			byte[] buffer = new byte[8192];
			long transferred = 0;
			int n;
			while ((n = is.read(buffer)) > 0) {
				os.write(buffer, 0, n);
				transferred += n;
				if (progress != null && fileSize > 0)
					progress.onProgress((int) (transferred * 99 / fileSize));
			}
		}
		int code = conn.getResponseCode();
		if (message != null)
			message[0] = conn.getResponseMessage();
		conn.disconnect();
		return code;
	}

	@Override
	protected void onPreExecute() {
		mDialog = new DialogProgress(MainActivity.mThisActivity);
		mDialog.setMessage(MainActivity.mThisActivity.getString(R.string.uploading) + "...");
		mDialog.setProgress(0);
		mDialog.show();
	}

	@Override
	protected Integer doInBackground(String... params) {
		String cloudPath = GladFileMgr.cloudPath(mAltPath);
		if (!TextUtils.isEmpty(mNewFile)) {
			String parent = GladFileMgr.getParentFolder(cloudPath);
			cloudPath = parent.length() == 0 ? mNewFile : parent + "/" + mNewFile;
		}
		try {
			String[] message = new String[1];
			int code = putFile(mUrl, mToken, cloudPath, new File(params[0]), this::publishProgress, message);
			mError = message[0];
			return code;
		} catch (Exception e) {
			Log.e("GladProvider", "FileUploadTask, doInBackground: " + e.getMessage());
			mError = e.getMessage();
			return -1;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mDialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Integer code) {
		try {
			mDialog.dismiss();
			if (code < 200 || code >= 300) {
				String reason = code == 409 ? mActivity.getString(R.string.file_locked) : mError;
				Toast.makeText(mActivity, TextUtils.isEmpty(reason) ? mActivity.getString(R.string.failed_upload)
						: mActivity.getString(R.string.failed_upload_response) + reason, Toast.LENGTH_LONG).show();
			}
			mActivity.refreshCurrentFragment();
			if (mActivity.mUploadAction)
				mActivity.OnFinishUploadIntent();
		} catch (Exception e) {
			Log.e("GladProvider", "FileUploadTask, onPostExecute: " + e.getMessage());
		}
	}

	@Override
	protected void onBackgroundError(Exception e) {
		Log.e("GladProvider", "FileUploadTask, onBackgroundError: " + e.getMessage());
		if (mDialog != null)
			mDialog.dismiss();
	}
}
