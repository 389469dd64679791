package com.dramelix.fileshare;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.dramelix.fileshare.comparators.FileNodeDateAscComparator;
import com.dramelix.fileshare.comparators.FileNodeDateDescComparator;
import com.dramelix.fileshare.comparators.FileNodeExtAscComparator;
import com.dramelix.fileshare.comparators.FileNodeExtDescComparator;
import com.dramelix.fileshare.comparators.FileNodeNameAscComparator;
import com.dramelix.fileshare.comparators.FileNodeNameDescComparator;
import com.dramelix.fileshare.comparators.FileNodeSizeAscComparator;
import com.dramelix.fileshare.comparators.FileNodeSizeDescComparator;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The pager's folder page: lists one cloud folder (or the recent, shared-with-me or search page)
 * in FileArrayAdapter rows, opens folders and files, restores deleted files, and carries the
 * folder's buttons (add file, photo, camera, folder, sort, paste, delete selected, upload here)
 * and each item's actions (long press).
 */
public class DirListFragment extends ListFragment {
	static final String RECENT = "ACBCC443-8F37-42EE-B2F2-7B9F222E4602";
	static final String SHARED = "69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8";
	static final String SEARCH = "4A1ADDAD-93CF-4F43-A7F3-D1036A522665";

	public String currentDir = "";
	ArrayList<FileNode> mNodes = new ArrayList<>();
	FileArrayAdapter mAdapter = null;
	int mAdapterRc = 0;
	int mLoadSeq = 0;

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		if (args != null)
			currentDir = args.getString("currentDir", "");
	}

	public String getCurrentDir() {
		return currentDir;
	}

	/** The pager shows this page: pages such as ShareAccount may have left the up button in the drawer's place. */
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		MainActivity main = MainActivity.mThisActivity;
		if (menuVisible && main != null && !main.mUploadAction)
			main.ShowUpButtonInstead(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dirfrag, container, false);
		FrameLayout holder = root.findViewById(R.id.dirfrag_list_holder);
		holder.addView(super.onCreateView(inflater, holder, savedInstanceState));

		// The buttons act on the page the pager shows, as MainActivity's own calls do.
		root.findViewById(R.id.dirfrag_fab_add_file).setOnClickListener(v ->
				MainActivity.mThisActivity.addFileToCurrentFolder(getParentFragmentManager()));
		root.findViewById(R.id.dirfrag_fab_add_photo).setOnClickListener(v ->
				MainActivity.mThisActivity.addPhotoToCurrentFolder());
		root.findViewById(R.id.dirfrag_fab_camera).setOnClickListener(v ->
				MainActivity.mThisActivity.FinishCameraIntent());
		root.findViewById(R.id.dirfrag_fab_add_folder).setOnClickListener(v ->
				MainActivity.mThisActivity.addFolder());
		root.findViewById(R.id.dirfrag_sort).setOnClickListener(v ->
				MainActivity.mThisActivity.changeSortCurrentFragment());
		root.findViewById(R.id.dirfrag_paste).setOnClickListener(v ->
				paste(MainActivity.mThisActivity.getCurrentDirEx()));
		root.findViewById(R.id.dirfrag_delete_selected).setOnClickListener(v -> deleteSelected());
		// The argument is the name the shared file gets: "" keeps its own.
		root.findViewById(R.id.dirfrag_upload_here).setOnClickListener(v ->
				MainActivity.mThisActivity.FinishUploadIntent(""));
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(getString(R.string.browse_empty));
		mAdapter = newAdapter();
		setListAdapter(mAdapter);
		getListView().setOnItemLongClickListener((parent, v, position, id) -> showItemActions(mAdapter.getItem(position)));
		setListShown(false);
		updateDisconnectRow();
		updateFabButtonStatusAndActionBarStatus();
		// Recent and shared-with-me change elsewhere: they are always read from the server.
		load(null, !currentDir.equals(RECENT) && !currentDir.equals(SHARED));
	}

	@Override
	public void onResume() {
		super.onResume();
		updateDisconnectRow();
		updateFabButtonStatusAndActionBarStatus();
	}

	/**
	 * The cloud folder this page lists. Under the recent and search pages a file opened there
	 * puts its folders between the page and the file: those pages list the folder itself.
	 */
	String listPath() {
		for (String special : new String[]{RECENT, SEARCH}) {
			if (currentDir.startsWith(special + "/"))
				return currentDir.substring(special.length() + 1);
		}
		return currentDir;
	}

	/** Reads the folder again from the server. */
	public void RefreshDir() {
		load(null, false);
	}

	/**
	 * Searches this folder for names containing filter. From the root (or the search page) the
	 * search covers all folders: the activity's global search opens the search page.
	 */
	public void RefreshDirSearch(String filter) {
		if (currentDir.isEmpty() || currentDir.equals(SEARCH)) {
			if (getView() != null)
				setListShown(true);
			MainActivity.mThisActivity.globalSearch();
			return;
		}
		load(filter == null ? "" : filter, false);
	}

	/** Lists the folder on a worker thread; a filter (may be "") asks the server for matches only. */
	void load(final String filter, final boolean useCache) {
		if (!isAdded() || getView() == null)
			return;
		final int seq = ++mLoadSeq;
		final String dir = listPath();
		new AdvancedAsyncTask<String, Void, DirResult>() {
			@Override
			protected DirResult doInBackground(String... params) {
				return GladFileMgr.GFMListDir(dir, useCache, filter);
			}

			@Override
			protected void onBackgroundError(Exception e) {
				Log.e("GladProvider", "DirListFragment, load: " + e.getMessage());
				if (seq == mLoadSeq)
					onListed(null);
			}

			@Override
			protected void onPostExecute(DirResult result) {
				if (seq == mLoadSeq)
					onListed(result);
			}
		}.execute(dir);
	}

	void onListed(DirResult result) {
		if (!isAdded() || getView() == null)
			return;
		if (result == null || !result.isSuccess()) {
			setListShown(true);
			if (result != null && result.isTokenExpired()) {
				MainActivity.mThisActivity.afterTokenExpired();
				return;
			}
			String reason = result != null ? result.getReason() : MainActivity.mThisActivity.invalidReason;
			Toast.makeText(getActivity(), getString(R.string.browse_list_failed, reason == null ? "" : reason),
					Toast.LENGTH_LONG).show();
			return;
		}
		mNodes = new ArrayList<>();
		for (FileNode node : result.getContents()) {
			// A cached listing may hold deleted items from when they were shown.
			if (!node.Deleted || MainActivity.ShowDeletedMode == 0)
				mNodes.add(node);
		}
		showNodes();
	}

	/** Sorts the items (folders first) and shows them in rows of the current view mode. */
	void showNodes() {
		// The recent page keeps the server's order: newest first.
		if (!currentDir.equals(RECENT)) {
			Comparator<FileNode> order = comparator(MainActivity.sortMode);
			Collections.sort(mNodes, (a, b) -> a.IsFolder != b.IsFolder ? (a.IsFolder ? -1 : 1) : order.compare(a, b));
		}
		if (mAdapterRc != MainActivity.ViewRc) {
			mAdapter = newAdapter();
			setListAdapter(mAdapter);
		}
		mAdapter.setNotifyOnChange(false);
		mAdapter.clear();
		mAdapter.addAll(mNodes);
		mAdapter.notifyDataSetChanged();
		setListShown(true);
		updateDisconnectRow();
		updateFabButtonStatusAndActionBarStatus();
	}

	static Comparator<FileNode> comparator(SortMode mode) {
		switch (mode) {
			case NAME_ASC:
				return new FileNodeNameAscComparator();
			case DATE_ASC:
				return new FileNodeDateAscComparator();
			case DATE_DSC:
				return new FileNodeDateDescComparator();
			case SIZE_ASC:
				return new FileNodeSizeAscComparator();
			case SIZE_DSC:
				return new FileNodeSizeDescComparator();
			case EXT_ASC:
				return new FileNodeExtAscComparator();
			case EXT_DSC:
				return new FileNodeExtDescComparator();
			default:
				return new FileNodeNameDescComparator();
		}
	}

	/** Rows by MainActivity.ViewRc; deleted items greyed, selected items marked. */
	FileArrayAdapter newAdapter() {
		mAdapterRc = MainActivity.ViewRc;
		return new FileArrayAdapter(getActivity(), MainActivity.ViewRc, R.id.filename) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				FileNode node = getItem(position);
				boolean selected = selectedIndex(node) >= 0;
				row.setAlpha(node.Deleted ? 0.4f : 1f);
				row.setBackgroundResource(selected ? R.color.selectblue : 0);
				CheckBox box = row.findViewById(R.id.checkBoxSelected);
				if (box != null)
					box.setChecked(selected);
				return row;
			}
		};
	}

	static int selectedIndex(FileNode node) {
		for (int i = 0; i < MainActivity.mSelectedFiles.size(); i++) {
			if (MainActivity.mSelectedFiles.get(i).cloudFullPath.equals(node.cloudFullPath))
				return i;
		}
		return -1;
	}

	/** Cycles MainActivity.sortMode and sorts the rows again. */
	public void changeSortMode() {
		SortMode[] modes = SortMode.values();
		MainActivity.sortMode = modes[(MainActivity.sortMode.ordinal() + 1) % modes.length];
		if (getView() != null)
			showNodes();
	}

	/** Switches between list rows (ViewMode 1) and large grid rows (ViewMode 0). */
	public void changeViewMode() {
		if (MainActivity.ViewMode == 1) {
			MainActivity.ViewMode = 0;
			MainActivity.ViewRc = R.layout.filegridrowselected;
		} else {
			MainActivity.ViewMode = 1;
			MainActivity.ViewRc = R.layout.listrow;
		}
		if (getView() != null)
			showNodes();
	}

	/** Shows or hides the folder's deleted files (ShowDeletedMode 0 shows them) and lists again. */
	public void showDeletedDir() {
		MainActivity.ShowDeletedMode = MainActivity.ShowDeletedMode == 0 ? 1 : 0;
		if (getView() == null)
			return;
		setListShown(false);
		load(null, false);
		updateFabButtonStatusAndActionBarStatus();
	}

	/** Shows the disconnected row while the device has no network. */
	public void updateDisconnectRow() {
		View view = getView();
		if (view == null || getActivity() == null)
			return;
		boolean connected = Connectivity.isConnected(getActivity());
		view.findViewById(R.id.dirfrag_disconnected).setVisibility(connected ? View.GONE : View.VISIBLE);
	}

	/**
	 * Add buttons in plain folders, paste and delete-selected with a selection, upload-here in
	 * upload mode; the menu's cancel item with a selection or in upload mode.
	 */
	public void updateFabButtonStatusAndActionBarStatus() {
		View view = getView();
		MainActivity main = MainActivity.mThisActivity;
		if (view == null || main == null)
			return;
		boolean upload = main.mUploadAction;
		boolean plainFolder = !currentDir.startsWith(RECENT) && !currentDir.startsWith(SHARED)
				&& !currentDir.startsWith(SEARCH);
		boolean selection = !MainActivity.mSelectedFiles.isEmpty();
		int add = plainFolder && !upload ? View.VISIBLE : View.GONE;
		view.findViewById(R.id.dirfrag_fab_add_file).setVisibility(add);
		view.findViewById(R.id.dirfrag_fab_add_photo).setVisibility(add);
		view.findViewById(R.id.dirfrag_fab_camera).setVisibility(add);
		view.findViewById(R.id.dirfrag_fab_add_folder).setVisibility(add);
		view.findViewById(R.id.dirfrag_sort).setVisibility(upload ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.dirfrag_paste).setVisibility(selection && plainFolder ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.dirfrag_delete_selected).setVisibility(selection ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.dirfrag_upload_here).setVisibility(upload && plainFolder ? View.VISIBLE : View.GONE);
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		main.invalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.dirfrag, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem view = menu.findItem(R.id.dirfrag_change_view);
		if (view != null)
			view.setIcon(MainActivity.ViewMode == 1 ? R.drawable.ic_top_view_icon : R.drawable.ic_top_view_list);
		MenuItem deleted = menu.findItem(R.id.dirfrag_show_deleted);
		if (deleted != null)
			deleted.setChecked(MainActivity.ShowDeletedMode == 0);
		MenuItem cancel = menu.findItem(R.id.dirfrag_cancel_intent);
		if (cancel != null && MainActivity.mThisActivity != null)
			cancel.setVisible(!MainActivity.mSelectedFiles.isEmpty() || MainActivity.mThisActivity.mUploadAction);
	}

	/** Folder: opens its page. File: opens it. Deleted file (deleted view): restores it. */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FileNode node = mAdapter.getItem(position);
		MainActivity main = MainActivity.mThisActivity;
		if (node.Deleted) {
			MainActivity.cutFromFolder = listPath();
			main.restoreDeletedFile(node);
			return;
		}
		String path = GladFileMgr.cloudPath(node.cloudFullPath);
		if (node.IsFolder)
			main.setCurrentDir(path);
		else if (currentDir.equals(RECENT) || currentDir.equals(SEARCH))
			main.OpenFileFragment(currentDir + "/" + path, node.Size);
		else
			main.OpenFileFragment(path, node.Size);
	}

	/** The item's actions, as a list dialog. */
	boolean showItemActions(final FileNode node) {
		if (node == null || node.Deleted)
			return false;
		final MainActivity main = MainActivity.mThisActivity;
		final String path = GladFileMgr.cloudPath(node.cloudFullPath);
		final ArrayList<String> labels = new ArrayList<>();
		final ArrayList<Runnable> actions = new ArrayList<>();
		labels.add(getString(R.string.browse_action_rename));
		actions.add(() -> main.RenameFile(path));
		labels.add(getString(R.string.browse_action_delete));
		actions.add(() -> {
			if (node.IsFolder)
				main.DeleteFolder(path);
			else
				main.DeleteFile(path, node.Size);
		});
		labels.add(getString(R.string.browse_action_select));
		actions.add(() -> {
			int i = selectedIndex(node);
			if (i >= 0)
				MainActivity.mSelectedFiles.remove(i);
			else
				MainActivity.mSelectedFiles.add(node);
			updateFabButtonStatusAndActionBarStatus();
		});
		labels.add(getString(R.string.browse_action_copy));
		actions.add(() -> markForPaste(node, FileActions.COPY));
		labels.add(getString(R.string.browse_action_move));
		actions.add(() -> markForPaste(node, FileActions.CUT));
		String[][] shares = {
				{getString(R.string.browse_action_share), "SHARE_FILE"},
				{getString(R.string.browse_action_request), "REQUEST_FILE"},
				{getString(R.string.browse_action_public_link), "PUBLIC_LINK"},
				{getString(R.string.browse_action_share_manager), "SHARE_MANAGER"}};
		for (final String[] share : shares) {
			labels.add(share[0]);
			actions.add(() -> new AsyncCanShare(main, currentDir, node, share[1]).execute(""));
		}
		new AlertDialog.Builder(getActivity())
				.setTitle(node.Key)
				.setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
				.show();
		return true;
	}

	/** Puts the item with the selection to be copied (COPY) or moved (CUT) by the next paste. */
	void markForPaste(FileNode node, FileActions action) {
		if (selectedIndex(node) < 0)
			MainActivity.mSelectedFiles.add(node);
		MainActivity.mIsCopyFile = action == FileActions.COPY;
		updateFabButtonStatusAndActionBarStatus();
	}

	void deleteSelected() {
		ArrayList<String> names = new ArrayList<>();
		boolean[] isFolder = new boolean[MainActivity.mSelectedFiles.size()];
		for (int i = 0; i < MainActivity.mSelectedFiles.size(); i++) {
			FileNode node = MainActivity.mSelectedFiles.get(i);
			names.add(GladFileMgr.cloudPath(node.cloudFullPath));
			isFolder[i] = node.IsFolder;
		}
		if (!names.isEmpty())
			MainActivity.mThisActivity.DeleteMultipleFiles(names, isFolder);
	}

	void paste(String dest) {
		if (!MainActivity.mSelectedFiles.isEmpty())
			new PasteTask(new ArrayList<>(MainActivity.mSelectedFiles), MainActivity.mIsCopyFile, dest).execute("");
	}

	/**
	 * Copies or moves the selected items into a folder on the server. Items pasted leave the
	 * selection; a move marks its source folder (cutFromFolder, cutComplete) so going back there
	 * lists it again. Refusals are shown with the server's reason.
	 */
	static class PasteTask extends AdvancedAsyncTask<String, Integer, String> {
		final ArrayList<FileNode> mItems;
		final boolean mCopy;
		final String mDest;
		final ArrayList<FileNode> mDone = new ArrayList<>();
		boolean mExpired = false;
		DialogLoading mDialog;

		PasteTask(ArrayList<FileNode> items, boolean copy, String dest) {
			mItems = items;
			mCopy = copy;
			mDest = GladFileMgr.cloudPath(dest);
		}

		@Override
		protected void onPreExecute() {
			mDialog = new DialogLoading.Builder(MainActivity.mThisActivity)
					.setMessage(MainActivity.mThisActivity.getString(R.string.please_wait)).create();
			mDialog.show();
		}

		/** The refusals, one a line, or null when all were pasted. */
		@Override
		protected String doInBackground(String... params) {
			StringBuilder failed = new StringBuilder();
			for (FileNode node : mItems) {
				Result result = null;
				try {
					JSONObject args = new JSONObject();
					args.put("Path", GladFileMgr.cloudPath(node.cloudFullPath));
					args.put("DestFolder", mDest);
					JSONObject reply = AsyncDir.Call(mCopy ? "Copy" : "Move", args);
					result = reply == null ? null : new Result(reply);
				} catch (Exception e) {
					Log.e("GladProvider", "DirListFragment, PasteTask: " + e.getMessage());
				}
				if (result != null && result.isSuccess()) {
					mDone.add(node);
					continue;
				}
				if (result != null && result.isTokenExpired())
					mExpired = true;
				if (failed.length() > 0)
					failed.append('\n');
				failed.append(MainActivity.mThisActivity.getString(R.string.browse_paste_failed, node.Key,
						result == null ? MainActivity.mThisActivity.invalidReason : result.getReason()));
			}
			return failed.length() == 0 ? null : failed.toString();
		}

		@Override
		protected void onPostExecute(String failed) {
			MainActivity main = MainActivity.mThisActivity;
			if (mDialog.isShowing())
				mDialog.dismiss();
			if (mExpired) {
				main.afterTokenExpired();
				return;
			}
			for (FileNode node : mDone) {
				int i = selectedIndex(node);
				if (i >= 0)
					MainActivity.mSelectedFiles.remove(i);
				String source = GladFileMgr.getParentFolder(GladFileMgr.cloudPath(node.cloudFullPath));
				if (!mCopy) {
					MainActivity.cutFromFolder = source;
					MainActivity.cutComplete = true;
					// A source page made again later must not show the cached listing.
					GladFileMgr.GFMForgetListing(source);
				}
			}
			if (failed != null)
				main.msbox(main.getString(R.string.browse_paste), failed);
			main.refreshCurrentFragment();
		}

		@Override
		protected void onBackgroundError(Exception e) {
			Log.e("GladProvider", "DirListFragment, PasteTask: " + e.getMessage());
			if (mDialog.isShowing())
				mDialog.dismiss();
		}
	}
}
