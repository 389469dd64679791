/*
 * Turns a file argument into the cloud path and size that every part of this page reads, then
 * shows and refreshes that file. onCreate strips an optional list-id prefix and parses the size
 * after "_***". onCreateView fills the name, size and preview, wires each action button to
 * MainActivity or to a local download, and starts loadInfo. loadInfo fetches the file's node and
 * "FileChanges" reply off the main thread and posts both to showInfo. showInfo updates mNode and
 * mSize, which later clicks and canShare read, and lists the changes.
 */
package com.dramelix.fileshare;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.gladinet.client.OfflineManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One file's page: its name, size and date, a picture's preview (other files: their icon), the
 * file's recent changes from the server, and the file's actions. The file comes as
 * "<cloud path>_***<size>", from a recent or search page with that page's id before the path.
 */
public class FileFragment extends Fragment {
	/**
	 * RECENT_ID and SEARCH_ID are matched as prefixes of the argument in onCreate; WEB_APP_ID is
	 * only handed to OpenWebApplication.
	 */
	static final String RECENT_ID = "ACBCC443-8F37-42EE-B2F2-7B9F222E4602";
	static final String SEARCH_ID = "4A1ADDAD-93CF-4F43-A7F3-D1036A522665";
	static final String WEB_APP_ID = "47AC8B28-84C0-4B27-A58B-219504ACA965";
	/**
	 * Keys are lower-cased, and showInfo lower-cases each action before lookup, so case never
	 * matters; several actions share one label, and an action missing here is shown as its raw
	 * text.
	 */
	static final Map<String, Integer> ACTION_NAMES = new HashMap<>();

	static {
		ACTION_NAMES.put(FileChangeActions.CREATED.toLowerCase(), R.string.file_change_created);
		ACTION_NAMES.put(FileChangeActions.UPLOADED.toLowerCase(), R.string.file_change_uploaded);
		ACTION_NAMES.put(FileChangeActions.RENAMED.toLowerCase(), R.string.file_change_renamed);
		ACTION_NAMES.put(FileChangeActions.DELETED.toLowerCase(), R.string.file_change_deleted);
		ACTION_NAMES.put(FileChangeActions.DELETED_FOLDER.toLowerCase(), R.string.file_change_deleted);
		ACTION_NAMES.put(FileChangeActions.MOVE_FILE.toLowerCase(), R.string.file_change_moved);
		ACTION_NAMES.put(FileChangeActions.MOVE_FOLDER.toLowerCase(), R.string.file_change_moved);
		ACTION_NAMES.put(FileChangeActions.COPY_FOLDER_FILES.toLowerCase(), R.string.file_change_copied);
		ACTION_NAMES.put(FileChangeActions.COPY_FOLDER_FILES_EX.toLowerCase(), R.string.file_change_copied);
		ACTION_NAMES.put(FileChangeActions.RESTORED.toLowerCase(), R.string.file_change_restored);
		ACTION_NAMES.put(FileChangeActions.ACCESS_FILE.toLowerCase(), R.string.file_change_accessed);
		ACTION_NAMES.put(FileChangeActions.ADD_COMMENT.toLowerCase(), R.string.file_change_commented);
		ACTION_NAMES.put(FileChangeActions.COMMENTED.toLowerCase(), R.string.file_change_commented);
	}

	/**
	 * Only when this is true and a list id was parsed does returnDir lead back to the recent or
	 * search page.
	 */
	public boolean isRecentorSearch = false;
	/**
	 * Set by SetFile before onCreate; otherwise onCreate takes the "currentDir" argument.
	 */
	String mFile = null;
	/** The recent or search page the file was opened from, or null. */
	String mListId = null;
	/** Cloud path without a leading "/". */
	String mPath = "";
	/**
	 * Starts from the "_***" suffix and is replaced by the server's size once showInfo receives a
	 * node.
	 */
	long mSize = 0;
	/**
	 * Null until showInfo gets a node; canShare then builds a minimal node from mPath and mSize.
	 */
	FileNode mNode = null;

	public void SetFile(String file) {
		mFile = file;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A file given through SetFile wins over the fragment arguments.
		if (mFile == null && getArguments() != null)
			mFile = getArguments().getString("currentDir");
		String file = mFile == null ? "" : mFile;
		for (String id : new String[]{RECENT_ID, SEARCH_ID}) {
			if (file.startsWith(id)) {
				mListId = id;
				file = file.substring(id.length());
			}
		}
		// For "docs/a.txt_***1024" p is 10, so "1024" is parsed into mSize; the p + 4 check needs
		// at least one character after the marker, and without one mSize stays 0, as it does when
		// parsing fails.
		int p = file.lastIndexOf("_***");
		if (p != -1 && p + 4 < file.length()) {
			try {
				mSize = Long.parseLong(file.substring(p + 4));
			} catch (NumberFormatException e) {
				Log.e("GladProvider", "FileFragment, onCreate: " + e.getMessage());
			}
		}
		mPath = GladFileMgr.cloudPath(file);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.file_fragment, container, false);
		String name = GladFileMgr.getFileNameFromFullPath(mPath);
		((TextView) v.findViewById(R.id.file_name)).setText(name);
		((TextView) v.findViewById(R.id.file_size)).setText(FileArrayAdapter.FormatBytes(mSize));

		ImageView preview = v.findViewById(R.id.file_preview);
		// GetFileClass yields a drawable id; only the picture class gets a Glide preview, which
		// falls back to that same icon while loading or on error.
		int icon = SuffixMap.staticMap.GetFileClass(name);
		if (icon == R.drawable.picture)
			GlideApp.with(this).load(MainActivity.mThisActivity.getGlideUrlByPath(mPath))
					.placeholder(R.drawable.picture).error(R.drawable.picture).into(preview);
		else
			preview.setImageResource(icon);

		MainActivity main = MainActivity.mThisActivity;
		// The lambdas read mPath and mSize when clicked, so they use the server size once showInfo
		// has set it; main is fixed at view creation.
		onClick(v, R.id.file_action_open, () -> localCopy(mPath, false));
		onClick(v, R.id.file_action_open_web, () -> main.OpenWebApplication(mPath, returnDir(), WEB_APP_ID));
		onClick(v, R.id.file_action_download, () -> main.ChoseFile(0, getString(R.string.file_download_to), false, true, mPath, mSize));
		onClick(v, R.id.file_action_send, () -> main.beginCreateShareIntent(mPath));
		onClick(v, R.id.file_action_revisions, () -> main.GetFileRevisions(mPath, returnDir()));
		onClick(v, R.id.file_action_upload_version, () -> main.UploadToFile(mPath));
		onClick(v, R.id.file_action_rename, () -> main.RenameFile(mPath));
		onClick(v, R.id.file_action_delete, () -> main.DeleteFile(mPath, mSize));
		onClick(v, R.id.file_action_share, () -> canShare("SHARE_FILE"));
		onClick(v, R.id.file_action_request, () -> canShare("REQUEST_FILE"));
		onClick(v, R.id.file_action_public_link, () -> canShare("PUBLIC_LINK"));
		onClick(v, R.id.file_action_share_manager, () -> canShare("SHARE_MANAGER"));
		onClick(v, R.id.file_action_offline, () -> localCopy(mPath, true));

		// Started last, after the view exists, since showInfo writes into it through getView.
		loadInfo();
		return v;
	}

	/**
	 * Each id must exist in the file_fragment layout, or findViewById returns null and this
	 * throws.
	 */
	static void onClick(View v, int id, Runnable action) {
		v.findViewById(id).setOnClickListener(b -> action.run());
	}

	/** Where pages opened from here return: the recent or search page, else the file's folder. */
	String returnDir() {
		return isRecentorSearch && mListId != null ? mListId : GladFileMgr.getParentFolder(mPath);
	}

	void canShare(String capability) {
		FileNode node = mNode;
		// The leading "/" matches the cloudFullPath convention of FileNode.
		if (node == null) {
			node = new FileNode();
			node.Key = GladFileMgr.getFileNameFromFullPath(mPath);
			node.Size = mSize;
			node.cloudFullPath = "/" + mPath;
		}
		new AsyncCanShare(MainActivity.mThisActivity, "FileFragment", node, capability).execute("");
	}

	/** Reads the file's node and its changes on a worker thread, then shows them. */
	void loadInfo() {
		// The worker uses the path as it was when loading began.
		final String path = mPath;
		new Thread(() -> {
			FileNode node = GladFileMgr.GFMGetFileNode(path);
			// Stays null when the call throws; showInfo then updates only the node fields.
			JSONObject reply = null;
			try {
				JSONObject args = new JSONObject();
				args.put("Path", path);
				reply = AsyncDir.Call("FileChanges", args);
			} catch (Exception e) {
				Log.e("GladProvider", "FileFragment, loadInfo: " + e.getMessage());
			}
			final JSONObject changes = reply;
			// Views may only be touched on the main thread.
			new Handler(Looper.getMainLooper()).post(() -> showInfo(node, changes));
		}).start();
	}

	void showInfo(FileNode node, JSONObject reply) {
		View v = getView();
		// The fragment's view can be gone by the time the worker finishes; the result is then
		// dropped.
		if (v == null)
			return;
		if (node != null) {
			mNode = node;
			mSize = node.Size;
			((TextView) v.findViewById(R.id.file_size)).setText(FileArrayAdapter.FormatBytes(node.Size));
			((TextView) v.findViewById(R.id.file_date)).setText(node.LastModified);
		}
		if (reply == null)
			return;
		Result result = new Result(reply);
		// On an expired token the activity takes over and the change list is left as it was.
		if (result.isTokenExpired()) {
			MainActivity.mThisActivity.afterTokenExpired();
			return;
		}
		LinearLayout list = v.findViewById(R.id.file_changes);
		// Clears earlier rows so a repeated load does not show changes twice.
		list.removeAllViews();
		JSONArray changes = reply.optJSONArray("Changes");
		for (int i = 0; changes != null && i < changes.length(); i++) {
			GladFileChange change = new GladFileChange(changes.optJSONObject(i));
			// The user's email is preferred; the resolved user id is used when there is none.
			String who = change.getUserEmail() != null ? change.getUserEmail() : change.getResolvedUserId();
			String action = change.getAction() == null ? "" : change.getAction();
			Integer named = ACTION_NAMES.get(action.toLowerCase());
			TextView row = new TextView(getContext());
			row.setText(getString(R.string.file_change_row, who, named == null ? action : getString(named),
					change.getTime()));
			list.addView(row);
		}
		// With no rows, a successful reply shows the "no changes" text and a failed one shows the
		// server's reason.
		if (list.getChildCount() == 0) {
			TextView row = new TextView(getContext());
			row.setText(result.isSuccess() ? getString(R.string.file_no_changes) : result.getReason());
			list.addView(row);
		}
	}

	/**
	 * Hands a local file to a viewer with its MIME type; when office apps that open it are
	 * installed, the user picks one of them first.
	 */
	static void viewLocalFile(String local) {
		MainActivity main = MainActivity.mThisActivity;
		ArrayList<ApplicationInfo> apps = main.GetApplications(local);
		// With no matching office apps, a null package leaves the choice of viewer to the system.
		if (apps.isEmpty()) {
			startViewer(local, null);
			return;
		}
		PackageManager pm = main.getPackageManager();
		String[] labels = new String[apps.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = pm.getApplicationLabel(apps.get(i)).toString();
		// labels is filled in apps order, so the picked index selects the same app.
		new AlertDialog.Builder(main)
				.setTitle(R.string.file_open_with)
				.setItems(labels, (dialog, which) -> startViewer(local, apps.get(which).packageName))
				.show();
	}

	static void startViewer(String local, String packageName) {
		MainActivity main = MainActivity.mThisActivity;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(local)), MainActivity.GetMimeType(local));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Setting the package sends the intent only to the app the user picked.
		if (packageName != null)
			intent.setPackage(packageName);
		try {
			main.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("GladProvider", "FileFragment, startViewer: " + e.getMessage());
			Toast.makeText(main, R.string.file_no_viewer, Toast.LENGTH_LONG).show();
		}
	}

	/** Downloads the file to its local copy, then opens it or records it as kept offline. */
	static void localCopy(String path, boolean keepOffline) {
		new AsyncDownloadFileWithCallback((cloudPath, deleteAfter) -> {
			MainActivity main = MainActivity.mThisActivity;
			// A null path means the download failed.
			if (cloudPath == null) {
				Toast.makeText(main, R.string.failed_complete_operation, Toast.LENGTH_LONG).show();
			} else if (keepOffline) {
				// Keeping offline records the cloud path and reports it, without opening the file.
				OfflineManager.addOfflineItem(cloudPath);
				Toast.makeText(main, main.getString(R.string.file_kept_offline,
						GladFileMgr.getFileNameFromFullPath(cloudPath)), Toast.LENGTH_LONG).show();
			} else {
				// The local copy's path is derived from the cloud path the callback returned.
				viewLocalFile(OfflineManager.getLocalFilePathByCloudFullPath(cloudPath));
			}
		}).execute(path);
	}
}
