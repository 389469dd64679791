/*
 * Parses a listing reply. The base Result handles the reply first, then each object in the
 * optional Contents array becomes a FileNode under the given parent, and entries that are not
 * objects are skipped.
 */
package com.dramelix.fileshare;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A folder listing reply: the folder's items in Contents.
 */
public class DirResult extends Result {
	public ArrayList<FileNode> Contents = new ArrayList<FileNode>();

	public DirResult() {
		super();
	}

	public DirResult(JSONObject jresult, String parent) {
		super(jresult);
		JSONArray list = jresult.optJSONArray("Contents");
		// A reply with no Contents array leaves the list empty.
		if (list == null)
			return;
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			if (item != null)
				Contents.add(new FileNode(item, parent));
		}
	}

	public ArrayList<FileNode> getContents() {
		return Contents;
	}
}
