package com.dramelix.fileshare;

import androidx.fragment.app.Fragment;

/**
 * TODO
 */
public class WebApplication extends Fragment {
	public void Start() {
	}
}
