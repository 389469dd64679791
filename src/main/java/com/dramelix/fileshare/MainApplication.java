package com.dramelix.fileshare;

import android.app.Application;

import com.gladinet.client.WcfClientLibStorage;

/**
 * The application: holds the signed-in client and the user's names for the whole process.
 */
public class MainApplication extends Application {
	private WcfClientLibStorage mClient = null;
	private String mUsername = null;
	private String mFullName = null;

	public WcfClientLibStorage getClient() {
		return mClient;
	}

	public void setClient(WcfClientLibStorage client) {
		mClient = client;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getFullName() {
		return mFullName;
	}

	public void setFullName(String fullName) {
		mFullName = fullName;
	}
}
