/*
 * Builds the share-options form and sends nothing until commit, when every choice goes to the
 * activity in a single CommitShare call. Read starts selected. Whether write can be chosen is
 * asked of the activity after the view is posted, so the page relies on MainActivity.mThisActivity
 * being set while it is shown.
 */
package com.dramelix.fileshare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

/**
 * The "@shareprotect" page: the share's permission (write only when the recipients may get it)
 * and its options (preview, download, password, notification, resharing, expiry, uploads).
 */
public class ShareProtect extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.share_protect, container, false);
		final RadioButton read = v.findViewById(R.id.share_protect_read);
		final RadioButton write = v.findViewById(R.id.share_protect_write);
		final CheckBox disablePreview = v.findViewById(R.id.share_protect_disable_preview);
		final CheckBox disableDownload = v.findViewById(R.id.share_protect_disable_download);
		final CheckBox passwordCheck = v.findViewById(R.id.share_protect_password_check);
		final EditText password = v.findViewById(R.id.share_protect_password);
		final CheckBox emailNotification = v.findViewById(R.id.share_protect_email_notification);
		final CheckBox allowResharing = v.findViewById(R.id.share_protect_allow_resharing);
		final CheckBox expire = v.findViewById(R.id.share_protect_expire);
		final CheckBox allowUploads = v.findViewById(R.id.share_protect_allow_uploads);

		// Read starts checked, so a commit that leaves the radios untouched passes permission 0.
		read.setChecked(true);
		// ShareUserClicked learns whether write may be granted after it has opened this page.
		v.post(() -> write.setEnabled(MainActivity.mThisActivity.CanGrantShareWrite()));
		// The password box follows its check box only when the box changes; its state when the
		// page opens comes from the layout.
		passwordCheck.setOnCheckedChangeListener((button, checked) -> password.setEnabled(checked));

		// Permission goes as an int: 1 when write is checked, otherwise 0. The password text is
		// sent whatever the check box says, and the boolean before it tells the two cases apart.
		v.findViewById(R.id.share_protect_commit).setOnClickListener(view ->
				MainActivity.mThisActivity.CommitShare(
						write.isChecked() ? 1 : 0,
						disablePreview.isChecked(),
						disableDownload.isChecked(),
						passwordCheck.isChecked(),
						password.getText().toString(),
						emailNotification.isChecked(),
						allowResharing.isChecked(),
						expire.isChecked(),
						allowUploads.isChecked()));
		// Back is handled by the activity, which goes to the guest-account step.
		v.findViewById(R.id.share_protect_back).setOnClickListener(view -> MainActivity.mThisActivity.BackToGuestAccount());
		return v;
	}
}
