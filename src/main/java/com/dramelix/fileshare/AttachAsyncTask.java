package com.dramelix.fileshare;

import com.gladinet.client.WcfClientLibStorage;

/**
 * TODO
 */
public class AttachAsyncTask extends AdvancedAsyncTask<String, Integer, Result> {
	WcfClientLibStorage mClient;
	boolean mNotify;

	public AttachAsyncTask(WcfClientLibStorage client, boolean notify) {
		mClient = client;
		mNotify = notify;
	}

	@Override
	protected Result doInBackground(String... params) {
		return null;
	}

	@Override
	protected void onBackgroundError(Exception e) {
	}
}
