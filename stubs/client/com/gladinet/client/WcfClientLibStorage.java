/*
 * Stand-in for the storage server's client library (com.gladinet.client), which cannot be had:
 * a small working replacement written from the app's calls. Each call is a POST of a JSON object
 * to UserEndPoint + method name, with the session token in the x-glad-token header; the reply is
 * a JSON object with Success, Reason and the call's fields.
 */
package com.gladinet.client;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.dramelix.fileshare.GladSettings;
import com.dramelix.fileshare.GuidResult;
import com.dramelix.fileshare.MainActivity;
import com.dramelix.fileshare.PeerACLResult;
import com.dramelix.fileshare.Result;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class WcfClientLibStorage extends WcfClientLibBase {
	/** Name filter of the next global search listing. */
	public static String Filter = null;
	public String UserEndPoint = null;
	public String x_glad_token = null;
	public String UserId = null;
	Context mContext;

	/** A client without a session, for the access point saved as "lendpoint". */
	public WcfClientLibStorage(Context context) {
		mContext = context;
		GladSettings gs = new GladSettings();
		UserEndPoint = gs.GetSetting("lendpoint");
		gs.Close();
	}

	public WcfClientLibStorage(Context context, String token, String userId) {
		mContext = context;
		x_glad_token = token;
		UserId = userId;
	}

	public void updateUserEndPoint(String endPoint) {
		UserEndPoint = endPoint;
	}

	/** The access point: the endpoint without "/namespace/...". */
	public String getAccessPoint() {
		int p = UserEndPoint.indexOf("/namespace");
		return p < 0 ? UserEndPoint : UserEndPoint.substring(0, p);
	}

	/** Posts one call; null when the server cannot be reached or answers no JSON. */
	public JSONObject Call(String method, JSONObject args) {
		try {
			HttpURLConnection conn = getHttpConnection(new URL(UserEndPoint + method));
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			if (x_glad_token != null)
				conn.setRequestProperty("x-glad-token", x_glad_token);
			byte[] body = (args == null ? "{}" : args.toString()).getBytes(StandardCharsets.UTF_8);
			conn.setFixedLengthStreamingMode(body.length);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(body);
			}
			try (InputStream is = conn.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) > 0)
					bytes.write(buf, 0, n);
				return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			Log.e("GladProvider", "WcfClientLibStorage, " + method + ": " + e.getMessage());
			if (MainActivity.mThisActivity != null)
				MainActivity.mThisActivity.invalidReason = e.getMessage();
			return null;
		}
	}

	public boolean helloWorld() {
		JSONObject reply = Call("HelloWorld", new JSONObject());
		return reply != null && reply.optBoolean("Success");
	}

	public GlideUrl getAvatarURL(String guid, String sizeAppend) {
		String query = sizeAppend.startsWith("&") ? sizeAppend.substring(1) : sizeAppend;
		return new GlideUrl(getAccessPoint() + "/avatar/" + guid + "?" + query,
				new LazyHeaders.Builder().addHeader("x-glad-token", x_glad_token == null ? "" : x_glad_token).build());
	}

	private static JSONObject args(Object... pairs) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2)
				o.put((String) pairs[i], pairs[i + 1]);
		} catch (Exception e) {
			Log.e("GladProvider", "WcfClientLibStorage, args: " + e.getMessage());
		}
		return o;
	}

	public PeerACLResult PeerEnumShareACL(String path) {
		JSONObject reply = Call("PeerEnumShareACL", args("Path", path));
		return reply == null ? null : new PeerACLResult(reply);
	}

	public PeerACLResult PeerEnableDisableSharePublicLink(String path, boolean isFolder, boolean enable) {
		JSONObject reply = Call("PeerEnableDisableSharePublicLink", args("Path", path, "IsFolder", isFolder, "Enable", enable));
		return reply == null ? null : new PeerACLResult(reply);
	}

	public GuidResult PeerAddShare(String shareName, String path, boolean isFolder, String password,
			String notes, boolean enable, long expire, long size) {
		JSONObject reply = Call("PeerAddShare", args("ShareName", shareName, "Path", path, "IsFolder", isFolder, "Size", size));
		return reply == null ? null : new GuidResult(reply);
	}

	public Result PeerAddShareAcl(String user, String shareId, boolean read, boolean write, boolean delete,
			String password, long expireMin) {
		JSONObject reply = Call("PeerAddShareAcl", args("User", user, "ShareId", shareId, "Read", read,
				"Write", write, "Delete", delete, "ExpireMin", expireMin));
		return reply == null ? null : new Result(reply);
	}
}
