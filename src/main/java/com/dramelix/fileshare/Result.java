package com.dramelix.fileshare;

import org.json.JSONObject;

/**
 * A server reply: success flag, failure reason (a FAILED_REASON name) and two context values.
 */
public class Result {
	boolean mSuccess = false;
	String mReason = "";
	String mContext = null;
	String mContext1 = null;

	public Result() {
	}

	public Result(JSONObject jresult) {
		mSuccess = jresult.optBoolean("Success", false);
		mReason = jresult.optString("Reason", "");
		if (jresult.has("Context") && !jresult.isNull("Context"))
			mContext = jresult.optString("Context");
		if (jresult.has("Context1") && !jresult.isNull("Context1"))
			mContext1 = jresult.optString("Context1");
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public void setSuccess(boolean success) {
		mSuccess = success;
	}

	public String getReason() {
		return mReason;
	}

	public void setReason(String reason) {
		mReason = reason;
	}

	public String getContext() {
		return mContext;
	}

	public String getContext1() {
		return mContext1;
	}

	/** The server answered that the session token has expired. */
	public boolean isTokenExpired() {
		return FAILED_REASON.INVALID_TOKEN_EXPIRED.name().equals(mReason);
	}
}
