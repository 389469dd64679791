/*
 * Copies five branding fields from one JSON entry; optString gives "" for a missing key, so no
 * field is left null.
 */
package com.dramelix.fileshare;

import org.json.JSONObject;

/**
 * One branding entry of the server's branding reply.
 */
public class PeerBrandingSettings {
	String mBrand_ProductName;
	String mBrand_WebUITheme;
	String mBrand_SSOLink;
	String mBrand_SSOName;
	String mBrand_CopyRight;

	public PeerBrandingSettings(JSONObject jobj) {
		mBrand_ProductName = jobj.optString("ProductName");
		mBrand_WebUITheme = jobj.optString("WebUITheme");
		mBrand_SSOLink = jobj.optString("SSOLink");
		mBrand_SSOName = jobj.optString("SSOName");
		mBrand_CopyRight = jobj.optString("CopyRight");
	}
}
