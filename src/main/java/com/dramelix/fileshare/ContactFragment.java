/*
 * Lists the email addresses in the device's contacts, sorted by display name, and passes the
 * tapped row's address to the host activity if it implements the listener. The emails and rows
 * lists grow in step, so a row's position indexes its address. The listener is set on attach and
 * cleared on detach.
 */
package com.dramelix.fileshare;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * The "@shareContacts" page: the device's contacts that have an email; tapping one hands the
 * email to the activity (contactToAdd), which returns to the page that asked.
 */
public class ContactFragment extends Fragment {
	public interface OnListFragmentInteractionListener {
		void contactToAdd(String contactEmail);
	}

	OnListFragmentInteractionListener mListener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement the interface leaves mListener null, so taps on rows do
		// nothing.
		if (context instanceof OnListFragmentInteractionListener)
			mListener = (OnListFragmentInteractionListener) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = (ListView) inflater.inflate(R.layout.share_contacts, container, false);
		final ArrayList<String> emails = new ArrayList<String>();
		ArrayList<String> rows = new ArrayList<String>();
		String[] projection = {ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
				ContactsContract.CommonDataKinds.Email.ADDRESS};
		try (Cursor c = requireContext().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				projection, null, null, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY + " ASC")) {
			while (c != null && c.moveToNext()) {
				String name = c.getString(0);
				String email = c.getString(1);
				// Entries without an address are skipped in both lists, which keeps the two lists
				// the same length.
				if (email == null || email.isEmpty())
					continue;
				emails.add(email);
				rows.add(name == null || name.isEmpty() ? email : name + " <" + email + ">");
			}
		} catch (Exception e) {
			// A failed query keeps whatever rows were read before the failure.
			Log.e("GladProvider", "ContactFragment, onCreateView: " + e.getMessage());
		}
		list.setAdapter(new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener((parent, view, position, id) -> {
			if (mListener != null)
				mListener.contactToAdd(emails.get(position));
		});
		return list;
	}
}
