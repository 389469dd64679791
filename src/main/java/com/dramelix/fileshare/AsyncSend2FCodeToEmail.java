/*
 * Asks for the second-factor code again, in the background. doInBackground sends the stored token
 * as SecondAuthToken through a new WcfClientLibStorage built from MainActivity.mThisActivity, not
 * through AsyncDir.getClient(). onSuccess gets only successful replies. Every other outcome,
 * including a null reply or a throw, reaches onFail with a Result that is never null.
 */
package com.dramelix.fileshare;

import android.util.Log;

import com.gladinet.client.WcfClientLibStorage;

import org.json.JSONObject;

/**
 * Asks the server to mail a new second-factor code for the sign-in that gave the resend token;
 * reports to the listener on the main thread.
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
		try {
			JSONObject args = new JSONObject();
			args.put("SecondAuthToken", mToken);
			JSONObject reply = new WcfClientLibStorage(MainActivity.mThisActivity).Call("Send2FCode", args);
			return reply == null ? null : new Result(reply);
		} catch (Exception e) {
			Log.e("GladProvider", "AsyncSend2FCodeToEmail, doInBackground: " + e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		if (result != null && result.isSuccess())
			mListener.onSuccess(result);
		else
			mListener.onFail(result == null ? new Result() : result);
	}

	@Override
	protected void onBackgroundError(Exception e) {
		Log.e("GladProvider", "AsyncSend2FCodeToEmail, onBackgroundError: " + e.getMessage());
		// The exception itself is not passed on, so onFail sees an empty Result with no reason.
		mListener.onFail(new Result());
	}
}
