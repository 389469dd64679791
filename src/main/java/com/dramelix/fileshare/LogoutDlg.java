package com.dramelix.fileshare;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The @logout2login page, shown while signing out until the login screen replaces it.
 */
public class LogoutDlg extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = new TextView(getContext());
		text.setGravity(Gravity.CENTER);
		text.setText(R.string.signing_out);
		return text;
	}
}
