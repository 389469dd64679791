package com.dramelix.fileshare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

/**
 * The "@sharerf" page: asks the recipients (typed or picked from the contacts) to upload files,
 * with a message and what they may do.
 */
public class ShareRequest extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.share_request, container, false);
		final EditText emails = v.findViewById(R.id.share_request_emails);
		final EditText message = v.findViewById(R.id.share_request_message);
		final RadioButton uploadView = v.findViewById(R.id.share_request_upload_view);

		// The emails are kept in the activity, so they survive a trip to the contacts page.
		emails.setText(MainActivity.mThisActivity.getShareRequestWithContactsEmails());
		ShareUser.keepEmails(emails, text -> MainActivity.mThisActivity.setShareRequestWithContactsEmails(text));

		v.findViewById(R.id.share_request_contacts).setOnClickListener(view -> {
			MainActivity.mThisActivity.setContactCaller("@sharerf");
			MainActivity.mThisActivity.shareGetContacts();
		});
		v.findViewById(R.id.share_request_send).setOnClickListener(view -> {
			MainActivity.mThisActivity.mShareEmails = emails.getText().toString().trim();
			MainActivity.mThisActivity.CommitShareRequest(uploadView.isChecked() ? 1 : 0, message.getText().toString());
		});
		v.findViewById(R.id.share_request_cancel).setOnClickListener(view -> MainActivity.mThisActivity.CancelShare());
		return v;
	}
}
