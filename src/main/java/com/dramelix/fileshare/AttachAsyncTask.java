package com.dramelix.fileshare;

import android.util.Log;

import com.gladinet.client.WcfClientLibStorage;

import java.util.ArrayList;

/**
 * Attaches a local folder: makes the cloud folder attachName under the cloud parent (an existing
 * one is reused), records the pair (local path, cloud folder) in the "attachedfolders" table and,
 * when asked, tells DropFolderService to sync. Params: attachName, local folder, cloud parent.
 * The folder is made on the app's client (AsyncMD), the one MainActivity hands in.
 */
public class AttachAsyncTask extends AdvancedAsyncTask<String, Integer, Result> {
	boolean mNotify;
	DialogLoading mDialog;

	public AttachAsyncTask(WcfClientLibStorage client, boolean notify) {
		mNotify = notify;
	}

	/** The table of attached folders: name = local folder path, value = cloud folder path. */
	public static GladSettings OpenTable() {
		return new GladSettings("attachedfolders");
	}

	/** The attached pairs as {local path, cloud folder}. */
	public static ArrayList<String[]> GetAttachedFolders() {
		ArrayList<String[]> pairs = new ArrayList<>();
		GladSettings table = OpenTable();
		ArrayList<String> names = table.GetSettingNames();
		if (names != null) {
			for (String local : names)
				pairs.add(new String[]{local, table.GetSetting(local)});
		}
		table.Close();
		return pairs;
	}

	@Override
	protected void onPreExecute() {
		mDialog = new DialogLoading.Builder(MainActivity.mThisActivity)
				.setMessage(MainActivity.mThisActivity.getString(R.string.please_wait)).create();
		mDialog.show();
	}

	@Override
	protected Result doInBackground(String... params) {
		String attachName = params[0];
		String localFolder = params[1];
		String parent = GladFileMgr.cloudPath(params[2]);
		String cloudFolder = parent.length() == 0 ? attachName : parent + "/" + attachName;
		Result result = AsyncMD.CreateDir(cloudFolder);
		if (result == null)
			return null;
		if (!result.isSuccess() && FAILED_REASON.DIR_ALREADY_EXIST.name().equals(result.getReason()))
			result.setSuccess(true);
		if (result.isSuccess()) {
			GladSettings table = OpenTable();
			table.SetSettings(localFolder, cloudFolder);
			table.Close();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Result result) {
		MainActivity main = MainActivity.mThisActivity;
		mDialog.dismiss();
		if (result != null && result.isSuccess()) {
			main.RestoreUI();
			if (mNotify)
				main.NotifyServiceAttachedFolderChanged();
		} else if (result != null && result.isTokenExpired()) {
			main.afterTokenExpired();
		} else {
			String reason = result == null || result.getReason().length() == 0 ? "" : ": " + result.getReason();
			main.msbox(main.getString(R.string.attach), main.getString(R.string.failed) + reason);
		}
	}

	@Override
	protected void onBackgroundError(Exception e) {
		Log.e("GladProvider", "AttachAsyncTask, onBackgroundError: " + e.getMessage());
		mDialog.dismiss();
	}
}
