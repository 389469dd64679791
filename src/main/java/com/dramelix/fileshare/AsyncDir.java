package com.dramelix.fileshare;

import android.os.Looper;

import com.gladinet.client.WcfClientLibStorage;

import org.json.JSONObject;

/**
 * Folder listings on the signed-in client, asked of the server on the calling thread.
 */
public class AsyncDir {

	/** The app's client, or one made from the saved sign-in when the app has none (e.g. the provider). */
	public static WcfClientLibStorage getClient() {
		MainActivity main = MainActivity.mThisActivity;
		if (main != null && main.getMainAppcalition() != null && main.getMainAppcalition().getClient() != null)
			return main.getMainAppcalition().getClient();
		GladSettings gs = new GladSettings();
		String token = gs.GetSetting("ltoken");
		String endpoint = gs.GetSetting("lendpoint");
		gs.Close();
		if (token == null || endpoint == null)
			return null;
		WcfClientLibStorage client = new WcfClientLibStorage(main, token, null);
		client.updateUserEndPoint(endpoint);
		return client;
	}

	/** Lists a cloud folder; null when there is no client or no answer. */
	public static DirResult Dir(String dir) {
		return GladFileMgr.GFMListDir(dir, false);
	}

	/** Lists a cloud folder again from the server, so the cached listing is up to date. */
	public static DirResult SyncedDir(String dir) {
		return GladFileMgr.GFMListDir(dir, false);
	}

	/**
	 * Asks the server a JSON call for the current client; null on no client or no answer. Called
	 * on the main thread, the call runs on a worker thread and the main thread waits for it.
	 */
	public static JSONObject Call(String method, JSONObject args) {
		WcfClientLibStorage client = getClient();
		if (client == null)
			return null;
		if (Looper.myLooper() != Looper.getMainLooper())
			return client.Call(method, args);
		final JSONObject[] reply = new JSONObject[1];
		Thread worker = new Thread(() -> reply[0] = client.Call(method, args));
		worker.start();
		try {
			worker.join();
		} catch (InterruptedException e) {
			return null;
		}
		return reply[0];
	}
}
