package com.dramelix.fileshare;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

/**
 * The "@sharedlg" page: the recipients' emails (typed or picked from the contacts) and a note,
 * then on to the account check and the share options.
 */
public class ShareUser extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.share_user, container, false);
		final EditText emails = v.findViewById(R.id.share_user_emails);
		final EditText notes = v.findViewById(R.id.share_user_notes);

		// The emails are kept in the activity, so they survive a trip to the contacts page.
		emails.setText(MainActivity.mThisActivity.getShareUserWithContactsEmails());
		keepEmails(emails, text -> MainActivity.mThisActivity.setShareUserWithContactsEmails(text));

		v.findViewById(R.id.share_user_contacts).setOnClickListener(view -> {
			MainActivity.mThisActivity.setContactCaller("@sharedlg");
			MainActivity.mThisActivity.shareGetContacts();
		});
		v.findViewById(R.id.share_user_continue).setOnClickListener(view ->
				MainActivity.mThisActivity.ShareUserClicked(emails.getText().toString().trim(), notes.getText().toString()));
		v.findViewById(R.id.share_user_cancel).setOnClickListener(view -> MainActivity.mThisActivity.CancelShare());
		return v;
	}

	/** Hands the recipients field's text to store each time it changes. */
	static void keepEmails(EditText emails, Consumer<String> store) {
		emails.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				store.accept(s.toString());
			}
		});
	}
}
