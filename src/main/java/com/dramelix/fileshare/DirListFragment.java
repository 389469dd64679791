package com.dramelix.fileshare;

import androidx.fragment.app.ListFragment;

/**
 * TODO
 */
public class DirListFragment extends ListFragment {
	public String currentDir = "";

	public String getCurrentDir() {
		return currentDir;
	}

	public void RefreshDir() {
	}

	public void RefreshDirSearch(String filter) {
	}

	public void updateDisconnectRow() {
	}

	public void changeViewMode() {
	}

	public void showDeletedDir() {
	}

	public void changeSortMode() {
	}

	public void updateFabButtonStatusAndActionBarStatus() {
	}
}
