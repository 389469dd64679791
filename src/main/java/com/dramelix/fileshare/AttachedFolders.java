package com.dramelix.fileshare;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * TODO
 */
public class AttachedFolders extends Fragment {
	public void manage(FragmentManager fragmentManager, MainActivity activity) {
	}
}
