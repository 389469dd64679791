package com.dramelix.fileshare;

import com.gladinet.client.WcfClientLibStorage;

/**
 * TODO
 */
public class LogoutAsyncTask extends AdvancedAsyncTask<WcfClientLibStorage, Integer, Result> {

	@Override
	protected Result doInBackground(WcfClientLibStorage... params) {
		return null;
	}

	@Override
	protected void onBackgroundError(Exception e) {
	}
}
