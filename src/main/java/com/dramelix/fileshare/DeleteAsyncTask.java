package com.dramelix.fileshare;

import com.gladinet.client.WcfClientLibStorage;

/**
 * TODO
 */
public class DeleteAsyncTask extends AdvancedAsyncTask<String, Integer, Result> {
	WcfClientLibStorage mClient;
	long mSize;

	public DeleteAsyncTask(WcfClientLibStorage client, long size) {
		mClient = client;
		mSize = size;
	}

	@Override
	protected Result doInBackground(String... params) {
		return null;
	}

	@Override
	protected void onBackgroundError(Exception e) {
	}
}
