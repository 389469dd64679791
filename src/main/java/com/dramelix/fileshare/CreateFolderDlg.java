package com.dramelix.fileshare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * The add-folder page (@addfolder): a folder name and Create, which returns to the folder the page
 * was opened from and makes the folder there (MainActivity.CreateFolder); Cancel just returns.
 */
public class CreateFolderDlg extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.createfolder, container, false);
		TextView name = v.findViewById(R.id.createfolder_name);
		v.findViewById(R.id.createfolder_create).setOnClickListener(view -> {
			String folder = name.getText().toString().trim();
			if (folder.length() == 0) {
				Toast.makeText(getActivity(), R.string.mainactivity_name_required, Toast.LENGTH_SHORT).show();
				return;
			}
			MainActivity.hideKeyboardFrom(getActivity(), name);
			MainActivity.mThisActivity.RestoreUI();
			MainActivity.mThisActivity.CreateFolder(folder);
		});
		v.findViewById(R.id.createfolder_cancel).setOnClickListener(view -> {
			MainActivity.hideKeyboardFrom(getActivity(), name);
			MainActivity.mThisActivity.RestoreUI();
		});
		return v;
	}
}
