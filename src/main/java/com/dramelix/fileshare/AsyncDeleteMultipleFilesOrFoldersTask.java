package com.dramelix.fileshare;

import java.util.ArrayList;

import com.gladinet.client.WcfClientLibStorage;

/**
 * TODO
 */
public class AsyncDeleteMultipleFilesOrFoldersTask extends AdvancedAsyncTask<String, Integer, Result> {
	WcfClientLibStorage mClient;
	ArrayList<String> mNames;
	boolean[] mIsFolder;

	public AsyncDeleteMultipleFilesOrFoldersTask(WcfClientLibStorage client, ArrayList<String> names, boolean[] isFolder) {
		mClient = client;
		mNames = names;
		mIsFolder = isFolder;
	}

	@Override
	protected Result doInBackground(String... params) {
		return null;
	}

	@Override
	protected void onBackgroundError(Exception e) {
	}
}
