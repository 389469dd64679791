package com.dramelix.fileshare;

import androidx.fragment.app.Fragment;

/**
 * TODO
 */
public class ContactFragment extends Fragment {
	public interface OnListFragmentInteractionListener {
		void contactToAdd(String contactEmail);
	}
}
