/*
 * Shows the revision history of the file the activity has open. onCreateView fixes the path and
 * starts a thread that sends a Revisions call with that path. The thread posts the reply, or null
 * after an exception, back to the main thread. There showRevisions does one of three things: sends
 * the user to sign in again on an expired token, shows a failure toast, or fills the list with one
 * row per revision.
 */
package com.dramelix.fileshare;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The @VersionFileRevisions page: the earlier versions of MainActivity.mActualPath read from the
 * server, each with its size and date; close returns to the page the file was opened from.
 */
public class VersionFileRevisions extends Fragment {
	String mPath = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.version_revisions, container, false);
		// The path is read once, so a later change of mActualPath does not affect this page.
		mPath = MainActivity.mThisActivity.mActualPath;
		((TextView) v.findViewById(R.id.revisions_file)).setText(GladFileMgr.getFileNameFromFullPath(mPath));
		v.findViewById(R.id.revisions_close).setOnClickListener(b -> MainActivity.mThisActivity.CloseRevisions());
		// Captured as a final local so the thread uses the path as it was when the page opened.
		final String path = mPath;
		new Thread(() -> {
			JSONObject reply = null;
			try {
				JSONObject args = new JSONObject();
				args.put("Path", path);
				reply = AsyncDir.Call("Revisions", args);
			} catch (Exception e) {
				Log.e("GladProvider", "VersionFileRevisions, onCreateView: " + e.getMessage());
			}
			// Re-bound as a final so the posted lambda can capture it; null stands for a failed
			// call.
			final JSONObject revisions = reply;
			// Views may only be touched on the main thread, so the result is handed there.
			new Handler(Looper.getMainLooper()).post(() -> showRevisions(revisions));
		}).start();
		return v;
	}

	void showRevisions(JSONObject reply) {
		View v = getView();
		// The page may have closed while the call was running; then there is nothing to fill.
		if (v == null)
			return;
		MainActivity main = MainActivity.mThisActivity;
		Result result = reply == null ? null : new Result(reply);
		// The expired-token case is checked before success, so it leads to afterTokenExpired
		// rather than the generic failure toast.
		if (result != null && result.isTokenExpired()) {
			main.afterTokenExpired();
			return;
		}
		if (result == null || !result.isSuccess()) {
			Toast.makeText(main, main.getString(R.string.failed_complete_operation), Toast.LENGTH_LONG).show();
			return;
		}
		LinearLayout list = v.findViewById(R.id.revisions_list);
		// Cleared first so the list holds only this reply's rows.
		list.removeAllViews();
		JSONArray revisions = reply.optJSONArray("Revisions");
		// A missing Revisions array is treated as empty.
		for (int i = 0; revisions != null && i < revisions.length(); i++) {
			JSONObject rev = revisions.optJSONObject(i);
			TextView row = new TextView(getContext());
			// 48 dp in pixels: on a density-2 screen each row is at least 96 px high.
			row.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
			row.setText(getString(R.string.revisions_row, rev.optInt("Version"),
					FileArrayAdapter.FormatBytes(rev.optLong("Size")), rev.optString("LastModified")));
			list.addView(row);
		}
		// No rows were added, so a single no-revisions line is shown instead.
		if (list.getChildCount() == 0) {
			TextView row = new TextView(getContext());
			row.setText(R.string.revisions_none);
			list.addView(row);
		}
	}
}
