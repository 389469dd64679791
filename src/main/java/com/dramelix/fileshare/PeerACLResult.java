/*
 * Parses a share access-list reply on top of Result into the public-link flag and text, the share
 * id and one ShareAcl for each ACLs entry.
 */
package com.dramelix.fileshare;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A share's access list: the share object, its recipients and its public link.
 */
public class PeerACLResult extends Result {
	public boolean mHasPublicUri = false;
	public String mPublicUri = null;
	ShareObject mShareObject = null;
	public ArrayList<ShareAcl> mAcls = new ArrayList<ShareAcl>();

	public static class ShareObject {
		String mShareId;
		public String getShareId() {
			return mShareId;
		}
	}

	public static class ShareAcl {
		public String User;
		public boolean Write;
	}

	public PeerACLResult(JSONObject jresult) {
		super(jresult);
		mHasPublicUri = jresult.optBoolean("HasPublicUri", false);
		// The null fallback keeps mPublicUri null when the key is absent.
		mPublicUri = jresult.optString("PublicUri", null);
		JSONObject share = jresult.optJSONObject("ShareObject");
		if (share != null) {
			mShareObject = new ShareObject();
			// An empty string, not null, when the share object has no ShareId.
			mShareObject.mShareId = share.optString("ShareId", "");
		}
		JSONArray acls = jresult.optJSONArray("ACLs");
		// A missing ACLs array leaves mAcls empty.
		for (int i = 0; acls != null && i < acls.length(); i++) {
			ShareAcl acl = new ShareAcl();
			acl.User = acls.optJSONObject(i).optString("User");
			acl.Write = acls.optJSONObject(i).optBoolean("Write");
			mAcls.add(acl);
		}
	}

	public ShareObject getShareObject() {
		return mShareObject;
	}
}
