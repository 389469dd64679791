/*
 * Stand-in for the storage server's client library (com.gladinet.client), which cannot be had:
 * a small working replacement written from the app's calls. It speaks HTTP + JSON to the stub
 * storage server in stubs/server (or any server speaking the same calls).
 */
package com.gladinet.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class WcfClientLibBase {
	public static HttpURLConnection getHttpConnection(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(60000);
		return conn;
	}
}
