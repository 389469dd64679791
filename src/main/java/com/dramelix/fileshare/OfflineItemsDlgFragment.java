/*
 * Lists the offline files from OfflineManager, one row each with a class icon, a tap that opens
 * the file and a Remove button. fill rebuilds every row, so it runs when the view is made and
 * again after each removal.
 */
package com.dramelix.fileshare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.gladinet.client.OfflineManager;

import java.io.File;

/**
 * The @offlinemgr page: the files kept offline. Tapping one opens its local copy (no server
 * needed); Remove forgets it and deletes the copy.
 */
public class OfflineItemsDlgFragment extends Fragment {
	LinearLayout mList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.offline_items, container, false);
		mList = v.findViewById(R.id.offline_list);
		fill();
		return v;
	}

	void fill() {
		// Clearing first lets fill run again after a removal without duplicating rows.
		mList.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (String path : OfflineManager.getOfflineItems()) {
			View row = inflater.inflate(R.layout.offline_row, mList, false);
			TextView name = row.findViewById(R.id.offline_row_name);
			name.setText(path);
			name.setCompoundDrawablesWithIntrinsicBounds(SuffixMap.staticMap.GetFileClass(path), 0, 0, 0);
			name.setOnClickListener(b -> open(path));
			row.findViewById(R.id.offline_row_remove).setOnClickListener(b -> {
				OfflineManager.removeOfflineItem(path);
				Toast.makeText(getContext(), getString(R.string.offline_removed,
						GladFileMgr.getFileNameFromFullPath(path)), Toast.LENGTH_SHORT).show();
				// Rebuilding from OfflineManager drops the removed row; when it was the last one,
				// the empty text appears instead.
				fill();
			});
			mList.addView(row);
		}
		// Checked after the loop, so the placeholder appears only when no rows were added.
		if (mList.getChildCount() == 0) {
			TextView empty = new TextView(getContext());
			empty.setText(R.string.offline_none);
			mList.addView(empty);
		}
	}

	void open(String path) {
		String local = OfflineManager.getLocalFilePathByCloudFullPath(path);
		// The local copy can be gone while the item is still listed, so it must exist before it is
		// viewed.
		if (new File(local).exists())
			FileFragment.viewLocalFile(local);
		else
			Toast.makeText(getContext(), R.string.failed_complete_operation, Toast.LENGTH_LONG).show();
	}

	/** The list has no inner state to pop, so back is left to MainActivity. */
	public boolean goBack() {
		return false;
	}
}
