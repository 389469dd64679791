package com.dramelix.fileshare;

import androidx.fragment.app.Fragment;

/**
 * TODO
 */
public class OfflineItemsDlgFragment extends Fragment {
	public boolean goBack() {
		return false;
	}
}
