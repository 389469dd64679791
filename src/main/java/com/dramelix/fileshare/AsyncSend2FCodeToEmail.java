package com.dramelix.fileshare;

/**
 * TODO
 */
public class AsyncSend2FCodeToEmail extends AdvancedAsyncTask<String, Integer, Result> {
	public interface Send2FCodeToEmailListener {
		void onSuccess(Result result);
		void onFail(Result result);
	}

	Send2FCodeToEmailListener mListener;
	String mToken;

	public AsyncSend2FCodeToEmail(Send2FCodeToEmailListener listener, String token) {
		mListener = listener;
		mToken = token;
	}

	@Override
	protected Result doInBackground(String... params) {
		return null;
	}

	@Override
	protected void onBackgroundError(Exception e) {
	}
}
