package com.dramelix.fileshare;

/**
 * TODO
 */
public class AsyncCanShare extends AdvancedAsyncTask<String, Integer, Result> {
	public interface ShareableListener {
		void canShare(Result result, String caller, FileNode fileNode, String capability);
	}

	ShareableListener mListener;
	String mCaller;
	FileNode mFileNode;
	String mCapability;

	public AsyncCanShare(ShareableListener listener, String caller, FileNode fileNode, String capability) {
		mListener = listener;
		mCaller = caller;
		mFileNode = fileNode;
		mCapability = capability;
	}

	@Override
	protected Result doInBackground(String... params) {
		return null;
	}

	@Override
	protected void onBackgroundError(Exception e) {
	}
}
