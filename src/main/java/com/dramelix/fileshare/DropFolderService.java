package com.dramelix.fileshare;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.gladinet.client.OfflineManager;
import com.gladinet.client.WcfClientLibStorage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bound service doing the background work, one job at a time on its own thread. Messages: 1 = the
 * attached folders changed (sync them), 2 = run the task queue and sync the attached folders.
 * Queue: SYNCPUT uploads para2 (a local file) to the cloud path para1 (deleting para2 afterwards
 * when para3 is "delAfterSucceed"); CACHEDELETE deletes the local copy of the cloud path para1.
 * Tasks that cannot run now (offline, refused) stay queued. Sync: each attached local folder's
 * files that its cloud folder lacks, or that changed since (size or newer date), are uploaded.
 */
public class DropFolderService extends Service {
	static final int MSG_ATTACHED_CHANGED = 1;
	static final int MSG_SYNC = 2;

	final ExecutorService mWorker = Executors.newSingleThreadExecutor();
	final Handler mMain = new Handler(Looper.getMainLooper());
	final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_ATTACHED_CHANGED)
				mWorker.execute(() -> work(false));
			else if (msg.what == MSG_SYNC)
				mWorker.execute(() -> work(true));
			else
				super.handleMessage(msg);
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public void onDestroy() {
		mWorker.shutdown();
		super.onDestroy();
	}

	void work(boolean runQueue) {
		try {
			boolean changed = false;
			if (runQueue)
				changed = RunQueue();
			if (Connectivity.isConnected(this))
				changed |= SyncAttachedFolders();
			if (changed) {
				mMain.post(() -> {
					TaskManagerUI.tasksChanged();
					if (MainActivity.mThisActivity != null)
						MainActivity.mThisActivity.refreshCurrentFragment();
				});
			}
		} catch (Exception e) {
			Log.e("GladProvider", "DropFolderService, work: " + e.getMessage());
		}
	}

	/** Runs the queued tasks; true when any was done. */
	boolean RunQueue() {
		TaskManager tm = new TaskManager(this);
		if (!tm.Open())
			return false;
		boolean done = false;
		try {
			for (GladTask task : tm.GetTasks()) {
				boolean ok = false;
				if ("SYNCPUT".equals(task.mTaskName)) {
					if (!Connectivity.isConnected(this))
						break;
					ok = Upload(new File(task.mTaskPara2), task.mTaskPara1);
					if (ok && "delAfterSucceed".equals(task.mTaskPara3))
						new File(task.mTaskPara2).delete();
				} else if ("CACHEDELETE".equals(task.mTaskName)) {
					new File(OfflineManager.getLocalFilePathByCloudFullPath(task.mTaskPara1)).delete();
					ok = true;
				}
				if (ok) {
					tm.DeleteTask(task.mTaskIndex);
					done = true;
				}
			}
		} finally {
			tm.Close();
		}
		return done;
	}

	/** PUTs a local file to a cloud path with the signed-in client; true when the server took it. */
	static boolean Upload(File file, String cloudPath) {
		WcfClientLibStorage client = AsyncDir.getClient();
		if (client == null || client.UserEndPoint == null)
			return false;
		try {
			int code = FileUploadTask.putFile(client.getAccessPoint() + "/storage/proxiedupload.up",
					client.x_glad_token, GladFileMgr.cloudPath(cloudPath), file, null, null);
			if (code < 200 || code >= 300)
				return false;
			GladFileMgr.GFMForgetListing(GladFileMgr.getParentFolder(cloudPath));
			return true;
		} catch (Exception e) {
			Log.e("GladProvider", "DropFolderService, Upload: " + e.getMessage());
			return false;
		}
	}

	/** Syncs every attached folder; true when anything was uploaded. */
	static boolean SyncAttachedFolders() {
		boolean changed = false;
		for (String[] pair : AttachAsyncTask.GetAttachedFolders())
			changed |= SyncFolder(new File(pair[0]), pair[1]);
		return changed;
	}

	/** Uploads the local folder's files the cloud folder lacks or has older; subfolders too. */
	static boolean SyncFolder(File local, String cloud) {
		File[] children = local.listFiles();
		if (children == null)
			return false;
		HashMap<String, JSONObject> cloudNodes = new HashMap<>();
		try {
			JSONObject args = new JSONObject();
			args.put("Path", cloud);
			args.put("ShowDeleted", false);
			JSONObject reply = AsyncDir.Call("Dir", args);
			if (reply == null || !reply.optBoolean("Success"))
				return false;
			JSONArray contents = reply.optJSONArray("Contents");
			for (int i = 0; contents != null && i < contents.length(); i++)
				cloudNodes.put(contents.getJSONObject(i).optString("Key"), contents.getJSONObject(i));
		} catch (Exception e) {
			Log.e("GladProvider", "DropFolderService, SyncFolder: " + e.getMessage());
			return false;
		}
		boolean changed = false;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		for (File child : children) {
			String cloudPath = cloud + "/" + child.getName();
			JSONObject node = cloudNodes.get(child.getName());
			if (child.isDirectory()) {
				if (child.getName().startsWith("."))
					continue;
				if (node == null) {
					AsyncMD.CreateDir(cloudPath);
					GladFileMgr.GFMForgetListing(cloud);
				}
				changed |= SyncFolder(child, cloudPath);
				continue;
			}
			boolean upload = node == null || node.optLong("Size") != child.length();
			if (!upload) {
				try {
					long cloudTime = format.parse(node.optString("LastModified")).getTime();
					upload = child.lastModified() / 1000 > cloudTime / 1000;
				} catch (Exception e) {
					upload = true;
				}
			}
			if (upload && Upload(child, cloudPath))
				changed = true;
		}
		return changed;
	}
}
