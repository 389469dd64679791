package com.dramelix.fileshare;

import androidx.fragment.app.Fragment;

/**
 * TODO
 */
public class FileFragment extends Fragment {
	public boolean isRecentorSearch = false;

	public void SetFile(String file) {
	}
}
