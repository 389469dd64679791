package com.dramelix.fileshare;

/**
 * TODO
 */
public class LoginAsyncTask extends AdvancedAsyncTask<String, Integer, Result> {

	@Override
	protected Result doInBackground(String... params) {
		return null;
	}

	@Override
	protected void onBackgroundError(Exception e) {
	}
}
