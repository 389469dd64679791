package com.dramelix.fileshare;

import android.util.Log;

import com.gladinet.client.WcfClientLibStorage;

/**
 * After the single sign-on page finished: takes the token of that web session (WebLogin with
 * MainActivity.ssoguid, the id the SSO link carries) and signs in like LoginAsyncTask. While the
 * web session is not signed in yet, the page simply stays.
 */
public class ClientWebLoginAsyncTask extends LoginAsyncTask {
	WcfClientLibStorage mClient;

	public ClientWebLoginAsyncTask(WcfClientLibStorage client) {
		mClient = client;
	}

	@Override
	protected Result doInBackground(String... params) {
		mAccessPoint = mClient.getAccessPoint();
		return call(mClient, "WebLogin", "SsoId", MainActivity.ssoguid);
	}

	@Override
	void saveSession(MainActivity main, Result result) {
		super.saveSession(main, result);
		// No password to sign in again with when this session's token expires.
		GladSettings gs = new GladSettings();
		gs.SetSettings("PassSaved", "false");
		gs.Close();
	}

	@Override
	protected void onPostExecute(Result result) {
		if (result != null && result.isSuccess())
			super.onPostExecute(result);
		else
			Log.i("GladProvider", "ClientWebLoginAsyncTask: not signed in yet " + (result == null ? "" : result.getReason()));
	}
}
