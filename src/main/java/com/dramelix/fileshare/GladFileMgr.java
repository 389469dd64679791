package com.dramelix.fileshare;

import android.util.Log;

import com.gladinet.client.WcfClientLibStorage;

import org.json.JSONObject;

/**
 * Cloud path helpers, folder listings (kept in GladSettings under UserId + "/" + folder) and the
 * local table of files made on the device before they reach the server.
 */
public class GladFileMgr {
	static final String ROOT = "GladNameSpaceRoot";
	static final String ROOT_DOC = "GladCloudRoot";

	/** A cloud path without a leading "/", a size suffix ("_***n") or the provider's root segment. */
	public static String cloudPath(String path) {
		if (path == null)
			return "";
		int p = path.lastIndexOf("_***");
		if (p != -1)
			path = path.substring(0, p);
		if (path.startsWith("/"))
			path = path.substring(1);
		for (String root : new String[]{ROOT, ROOT_DOC}) {
			if (path.equals(root))
				return "";
			if (path.startsWith(root + "/"))
				return path.substring(root.length() + 1);
		}
		return path;
	}

	/** Everything before the last "/" (size suffix dropped), or "" when there is none. */
	public static String getParentFolder(String path) {
		int s = path.lastIndexOf("_***");
		if (s != -1)
			path = path.substring(0, s);
		int p = path.lastIndexOf('/');
		return p < 0 ? "" : path.substring(0, p);
	}

	public static String getFileNameFromFullPath(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	static String cacheKey(WcfClientLibStorage client, String dir) {
		return client.UserId + "/" + dir;
	}

	/**
	 * Lists a cloud folder. With useCache a cached listing is used when there is one; every
	 * listing read from the server is cached. Null when there is no client or no answer.
	 */
	public static DirResult GFMListDir(String dir, boolean useCache) {
		return GFMListDir(dir, useCache, null);
	}

	/**
	 * The same, listing only the items whose names contain filter when it is not null (never
	 * cached); the global search page takes WcfClientLibStorage.Filter when filter is null.
	 */
	public static DirResult GFMListDir(String dir, boolean useCache, String filter) {
		dir = cloudPath(dir);
		WcfClientLibStorage client = AsyncDir.getClient();
		if (client == null)
			return null;
		boolean search = dir.startsWith("4A1ADDAD-93CF-4F43-A7F3-D1036A522665");
		if (search && filter == null)
			filter = WcfClientLibStorage.Filter;
		boolean uncached = filter != null || search;
		try {
			GladSettings gs = new GladSettings();
			// A listing saved while deleted files were hidden lacks them: show-deleted mode asks the server.
			String cached = useCache && !uncached && MainActivity.ShowDeletedMode != 0 ? gs.GetSetting(cacheKey(client, dir)) : null;
			gs.Close();
			if (cached != null)
				return new DirResult(new JSONObject(cached), dir);
			JSONObject args = new JSONObject();
			args.put("Path", dir);
			args.put("ShowDeleted", MainActivity.ShowDeletedMode == 0);
			if (filter != null)
				args.put("Filter", filter);
			JSONObject reply = client.Call("Dir", args);
			if (reply == null)
				return null;
			DirResult result = new DirResult(reply, dir);
			if (result.isSuccess() && !uncached) {
				gs = new GladSettings();
				gs.SetSettings(cacheKey(client, dir), reply.toString());
				gs.Close();
			}
			return result;
		} catch (Exception e) {
			Log.e("GladProvider", "GladFileMgr, GFMListDir: " + e.getMessage());
			return null;
		}
	}

	/** Drops the saved listing of a folder changed outside its page, so it is read again. */
	public static void GFMForgetListing(String dir) {
		WcfClientLibStorage client = AsyncDir.getClient();
		if (client == null)
			return;
		GladSettings gs = new GladSettings();
		gs.DelSettings(cacheKey(client, cloudPath(dir)));
		gs.Close();
	}

	/** The node of a cloud item, or of a file made on the device; null when neither knows it. */
	public static FileNode GFMGetFileNode(String path) {
		path = cloudPath(path);
		try {
			JSONObject args = new JSONObject();
			args.put("Path", path);
			JSONObject reply = AsyncDir.Call("FileInfo", args);
			if (reply != null && reply.optBoolean("Success") && reply.optJSONObject("Node") != null)
				return new FileNode(reply.getJSONObject("Node"), getParentFolder(path));
		} catch (Exception e) {
			Log.e("GladProvider", "GladFileMgr, GFMGetFileNode: " + e.getMessage());
		}
		GladSettings table = new GladSettings("localfiles");
		String size = table.GetSetting(path);
		table.Close();
		if (size == null)
			return null;
		FileNode node = new FileNode();
		node.Key = getFileNameFromFullPath(path);
		node.Size = Long.parseLong(size);
		node.cloudFullPath = "/" + path;
		return node;
	}

	/** Records a file made on the device (only its path and size are kept). */
	public static void GFMInsertFileItem(String path, long size, int attribute, long created, int version,
			long modified, boolean isFile, long a, long b, long c) {
		GladSettings table = new GladSettings("localfiles");
		table.SetSettings(cloudPath(path), String.valueOf(size));
		table.Close();
	}

	/** Forgets a file made on the device, once the server has it. */
	public static void GFMRemoveFileItem(String path) {
		GladSettings table = new GladSettings("localfiles");
		table.DelSettings(cloudPath(path));
		table.Close();
	}
}
