package com.dramelix.fileshare;

import com.gladinet.client.WcfClientLibStorage;

/**
 * TODO
 */
public class AsyncDeleteFolderTask extends AdvancedAsyncTask<String, Integer, Result> {
	WcfClientLibStorage mClient;

	public AsyncDeleteFolderTask(WcfClientLibStorage client) {
		mClient = client;
	}

	@Override
	protected Result doInBackground(String... params) {
		return null;
	}

	@Override
	protected void onBackgroundError(Exception e) {
	}
}
