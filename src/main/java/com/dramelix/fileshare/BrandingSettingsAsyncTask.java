package com.dramelix.fileshare;

import android.content.Context;

import com.gladinet.client.WcfClientLibStorage;

/**
 * TODO
 */
public class BrandingSettingsAsyncTask extends AdvancedAsyncTask<String, Integer, BrandingSettingsResult> {
	WcfClientLibStorage mClient;
	Context mContext;

	public BrandingSettingsAsyncTask(WcfClientLibStorage client, Context context) {
		mClient = client;
		mContext = context;
	}

	@Override
	protected BrandingSettingsResult doInBackground(String... params) {
		return null;
	}

	@Override
	protected void onBackgroundError(Exception e) {
	}
}
