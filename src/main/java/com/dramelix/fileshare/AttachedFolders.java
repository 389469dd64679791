package com.dramelix.fileshare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * The locally synchronized folders page (@attachedfolders): lists each attached local folder with
 * its cloud folder; Attach picks a local folder (ChoseFileDlg) to attach under the cloud root, Sync
 * now asks DropFolderService to sync them.
 */
public class AttachedFolders extends Fragment {
	/** Opens the page. */
	public void manage(FragmentManager fragmentManager, MainActivity activity) {
		activity.setCurrentDir("@attachedfolders");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.attachedfolders, container, false);
		ArrayList<String> rows = new ArrayList<>();
		for (String[] pair : AttachAsyncTask.GetAttachedFolders())
			rows.add(pair[0] + "\n→ " + pair[1]);
		ListView list = v.findViewById(R.id.attached_list);
		list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
		v.findViewById(R.id.attached_empty).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);

		v.findViewById(R.id.attached_attach).setOnClickListener(view ->
				MainActivity.mThisActivity.ChoseFile(MainActivity.REQUEST_ATTACH_FOLDER,
						getString(R.string.attached_choose_folder), false, true, "", 0));
		v.findViewById(R.id.attached_sync).setOnClickListener(view ->
				MainActivity.mThisActivity.NotifyServiceSyncAttachFolder());
		return v;
	}
}
