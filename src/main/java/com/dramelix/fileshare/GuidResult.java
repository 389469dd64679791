package com.dramelix.fileshare;

import org.json.JSONObject;

/**
 * A reply that names a new object (a share) by its guid.
 */
public class GuidResult extends Result {
	String mGuid = null;

	public GuidResult(JSONObject jresult) {
		super(jresult);
		mGuid = jresult.optString("Guid", null);
	}

	public String getGuid() {
		return mGuid;
	}
}
