/*
 * Streams the file from the server's download.dn endpoint into a ".part" file next to the local
 * copy, then moves it into place by renaming it. Data that is still arriving is only ever written
 * to the .part file, never under the final name.
 */
package com.dramelix.fileshare;

import android.util.Log;

import com.gladinet.client.OfflineManager;
import com.gladinet.client.WcfClientLibBase;
import com.gladinet.client.WcfClientLibStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads a cloud file to its local copy on the calling thread.
 */
public class AsyncDownloadFile {

	/** The local copy's path, or null when the file could not be downloaded. */
	public static String DownloadFile(String cloudPath) {
		String path = GladFileMgr.cloudPath(cloudPath);
		WcfClientLibStorage client = AsyncDir.getClient();
		if (client == null)
			return null;
		String local = OfflineManager.getLocalFilePathByCloudFullPath(path);
		File tmp = new File(local + ".part");
		try {
			URL url = new URL(client.getAccessPoint() + "/storage/u.svc/download.dn?f="
					+ URLEncoder.encode(path.replace('+', ':').replace('#', '|'), "UTF-8"));
			HttpURLConnection conn = WcfClientLibBase.getHttpConnection(url);
			conn.setRequestProperty("x-glad-token", client.x_glad_token);
			// Any status other than 200 returns null before the .part file is opened, and any
			// existing local copy is left untouched.
			if (conn.getResponseCode() != 200)
				return null;
			try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(tmp)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) > 0)
					os.write(buf, 0, n);
			}
			File dest = new File(local);
			// The old copy is deleted before the rename. If the rename then fails, null is
			// returned, the old copy is already gone and the .part file stays.
			dest.delete();
			return tmp.renameTo(dest) ? local : null;
		} catch (Exception e) {
			Log.e("GladProvider", "AsyncDownloadFile, DownloadFile: " + e.getMessage());
			// A failure after the stream opened leaves a partial .part file, which is removed
			// here.
			tmp.delete();
			return null;
		}
	}
}
