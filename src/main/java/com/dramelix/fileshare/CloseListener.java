/*
 * Is attached as a ParcelFileDescriptor close listener with the document id, the local copy's path
 * and the open mode. On close, a mode without 'w' releases the lock at once on the closing thread.
 * A writable mode uploads the local copy on a new thread and releases the lock afterwards, whether
 * or not the upload worked.
 */
package com.dramelix.fileshare;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.gladinet.client.WcfClientLibBase;
import com.gladinet.client.WcfClientLibStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Runs when another app closes a document the provider opened: a written document is uploaded
 * to the cloud, then the document's lock is released.
 */
public class CloseListener implements ParcelFileDescriptor.OnCloseListener {
	final String mDocId;
	final String mLocal;
	final String mMode;

	public CloseListener(String docId, String local, String mode) {
		mDocId = docId;
		mLocal = local;
		mMode = mode;
	}

	@Override
	public void onClose(IOException e) {
		final String path = GladFileMgr.cloudPath(mDocId);
		// A null mode counts as read-only. For example, "r" only releases the lock, while "w" or
		// "rw" uploads first.
		if (mMode == null || mMode.indexOf('w') == -1) {
			LockMgr.mLockMgr.ReleaseFileLock(path);
			return;
		}
		new Thread(() -> {
			try {
				if (upload(path))
					GladFileMgr.GFMRemoveFileItem(path);
			} finally {
				// This sits in finally so the lock is freed even when the upload throws an
				// unchecked exception.
				LockMgr.mLockMgr.ReleaseFileLock(path);
			}
		}).start();
	}

	boolean upload(String path) {
		WcfClientLibStorage client = AsyncDir.getClient();
		if (client == null)
			return false;
		File file = new File(mLocal);
		try (InputStream is = new FileInputStream(file)) {
			HttpURLConnection conn = WcfClientLibBase.getHttpConnection(
					new URL(client.getAccessPoint() + "/storage/proxiedupload.up"));
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.addRequestProperty("x-glad-token", client.x_glad_token);
			conn.addRequestProperty("x-glad-altpath", URLEncoder.encode(path, "UTF-8"));
			// Fixed-length mode declares the file's size up front and streams the body instead of
			// buffering it in memory.
			conn.setFixedLengthStreamingMode(file.length());
			try (OutputStream os = conn.getOutputStream()) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) > 0)
					os.write(buf, 0, n);
			}
			// Any status below 300 counts as uploaded; 300 and above, or any exception, returns
			// false.
			return conn.getResponseCode() < 300;
		} catch (Exception ex) {
			Log.e("GladProvider", "CloseListener, upload: " + ex.getMessage());
			return false;
		}
	}
}
