/*
 * Shows the share of main.mActualPath: its name and icon, then recipients with their rights and
 * the public link, both filled by loadAcls. Adding a recipient runs ShareAsyncTask and reloads the
 * list when it ends, if the page is still attached; the other buttons hand off to MainActivity.
 */
package com.dramelix.fileshare;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gladinet.client.WcfClientLibStorage;

import java.util.ArrayList;

/**
 * The "@ShareAcls" page (share manager): the shared item, its recipients with their rights and
 * its public link; invite, request a file, public link, add one recipient, close.
 */
public class ShareAcls extends Fragment {
	ArrayAdapter<String> mAdapter;
	TextView mLink;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final MainActivity main = MainActivity.mThisActivity;
		View v = inflater.inflate(R.layout.share_acls, container, false);

		String path = main.mActualPath;
		((TextView) v.findViewById(R.id.share_acls_filename)).setText(path.substring(path.lastIndexOf('/') + 1));
		ImageView icon = v.findViewById(R.id.share_acls_fileicon);
		if (main.mCurrentShareIsFolder)
			icon.setImageResource(R.drawable.ic_folder_plain);
		else
			icon.setImageResource(SuffixMap.staticMap.GetFileClass(path));

		mLink = v.findViewById(R.id.share_acls_link);
		mAdapter = new ArrayAdapter<String>(main, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) v.findViewById(R.id.share_acls_list)).setAdapter(mAdapter);

		final EditText email = v.findViewById(R.id.share_acls_add_email);
		final CheckBox full = v.findViewById(R.id.share_acls_add_full);
		v.findViewById(R.id.share_acls_add).setOnClickListener(view -> {
			String recipient = email.getText().toString().trim();
			// The text is trimmed first, so a blank or spaces-only entry is refused before any
			// call.
			if (recipient.isEmpty()) {
				main.showAlert(getString(R.string.share_email_missing));
				return;
			}
			// The path, size and folder flag are read from MainActivity at click time, not when
			// the page was built.
			new ShareAsyncTask(main.getMainAppcalition().getClient(), main.mActualPath, main.mShareSize,
					full.isChecked(), 0, main.mCurrentShareIsFolder) {
				@Override
				protected void onPostExecute(Result result) {
					super.onPostExecute(result);
					// Skips the reload when the page was closed while the share ran, because a
					// detached fragment has no views to fill.
					if (isAdded())
						loadAcls();
				}
			}.execute(recipient);
			email.setText("");
		});
		v.findViewById(R.id.share_acls_invite).setOnClickListener(view -> main.InviteUser());
		v.findViewById(R.id.share_acls_request).setOnClickListener(view -> main.RequestFile());
		v.findViewById(R.id.share_acls_public_link).setOnClickListener(view -> main.GetPublicLink());
		v.findViewById(R.id.share_acls_close).setOnClickListener(view -> main.CloseShare());

		loadAcls();
		return v;
	}

	/** Reads the share's recipients and public link from the server and shows them. */
	void loadAcls() {
		// Read on the main thread before the task starts, so the background call uses the path
		// that was current when loading began.
		final String path = MainActivity.mThisActivity.mActualPath;
		new AdvancedAsyncTask<String, Integer, PeerACLResult>() {
			@Override
			protected PeerACLResult doInBackground(String... params) {
				WcfClientLibStorage client = AsyncDir.getClient();
				// With no client the result is null, and the list and link are shown empty.
				return client == null ? null : client.PeerEnumShareACL(path);
			}

			@Override
			protected void onPostExecute(PeerACLResult result) {
				// The reply can arrive after the page is gone, and getString on a detached
				// fragment throws.
				if (!isAdded())
					return;
				if (result != null && result.isTokenExpired()) {
					MainActivity.mThisActivity.afterTokenExpired();
					return;
				}
				// Cleared for every outcome except token expiry, so a reload never adds to old
				// rows.
				mAdapter.clear();
				// No share yet (SHARE_DOESNT_EXIST) simply shows no recipients and no link.
				if (result == null || !result.isSuccess()) {
					mLink.setText("");
					return;
				}
				for (PeerACLResult.ShareAcl acl : result.mAcls)
					mAdapter.add(acl.User + " (" + getString(acl.Write ? R.string.share_full : R.string.share_read) + ")");
				// The link shows only when the reply both sets the flag and carries the link text.
				mLink.setText(result.mHasPublicUri && result.mPublicUri != null ? result.mPublicUri : "");
			}

			@Override
			protected void onBackgroundError(Exception e) {
				Log.e("GladProvider", "ShareAcls, loadAcls: " + e.getMessage());
			}
		}.execute("");
	}
}
