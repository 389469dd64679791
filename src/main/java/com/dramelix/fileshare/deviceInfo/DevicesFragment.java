/*
 * Lists the account's devices from a ListDevices call and lets the user mark one for wipe. Every
 * server call runs as a DevicesCall. Its onPostExecute either refills the adapter from the reply's
 * Devices array or, after a successful MarkWipe, shows a toast and starts a fresh ListDevices so
 * the pending wipe appears. The local host id read from settings when the view is created decides
 * which row gets the this-device tag.
 */
package com.dramelix.fileshare.deviceInfo;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dramelix.fileshare.AdvancedAsyncTask;
import com.dramelix.fileshare.AsyncDir;
import com.dramelix.fileshare.GladSettings;
import com.dramelix.fileshare.R;
import com.dramelix.fileshare.Result;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * My devices (@myDevices): the account's devices with model, app version and last contact, this
 * one marked; tapping a device asks to mark it for wipe on the server.
 */
public class DevicesFragment extends Fragment {
	ArrayAdapter<JSONObject> mAdapter;
	/**
	 * Read once when the view is created; the row whose HostId equals it gets the this-device
	 * suffix.
	 */
	String mHostId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.devices, container, false);
		GladSettings gs = new GladSettings();
		mHostId = gs.GetSetting("LocalHostId");
		gs.Close();

		// Two-line rows: text1 shows the model, and text2 shows the version, last contact and any
		// pending wipe. The base adapter's own toString text in text1 is overwritten.
		mAdapter = new ArrayAdapter<JSONObject>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				JSONObject device = getItem(position);
				String name = device.optString("Model");
				if (device.optString("HostId").equals(mHostId))
					name += " " + getString(R.string.devices_this_device);
				String detail = getString(R.string.devices_row_detail, device.optString("Version"), device.optString("LastContact"));
				// optBoolean gives false when Wipe is absent, so only devices the server flags get
				// the pending note.
				if (device.optBoolean("Wipe"))
					detail += ", " + getString(R.string.devices_wipe_pending);
				((TextView) row.findViewById(android.R.id.text1)).setText(name);
				((TextView) row.findViewById(android.R.id.text2)).setText(detail);
				return row;
			}
		};
		ListView list = v.findViewById(R.id.devices_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener((parent, view, position, id) -> {
			// The tapped device is captured by the dialog's lambda, so Yes marks that device even
			// if the list reloads meanwhile.
			JSONObject device = mAdapter.getItem(position);
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.my_devices)
					.setMessage(getString(R.string.devices_wipe_confirm, device.optString("Model")))
					.setPositiveButton(R.string.yes, (d, w) -> new DevicesCall("MarkWipe", device.optString("HostId")).execute(""))
					.setNegativeButton(R.string.no, null)
					.show();
		});
		// The first load starts as soon as the view exists; the list stays empty until it returns.
		new DevicesCall("ListDevices", null).execute("");
		return v;
	}

	/** One devices call to the server; the list is read again after a wipe mark. */
	class DevicesCall extends AdvancedAsyncTask<String, Integer, JSONObject> {
		final String mMethod;
		/**
		 * Null for ListDevices; when set, it is sent as HostId.
		 */
		final String mDevice;

		DevicesCall(String method, String hostId) {
			mMethod = method;
			mDevice = hostId;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject args = new JSONObject();
			try {
				// If put fails, the error is logged and the call still goes out without HostId.
				if (mDevice != null)
					args.put("HostId", mDevice);
			} catch (Exception e) {
				Log.e("GladProvider", "DevicesFragment, DevicesCall: " + e.getMessage());
			}
			return AsyncDir.Call(mMethod, args);
		}

		@Override
		protected void onPostExecute(JSONObject reply) {
			// The fragment may have been detached while the call ran, and getString and the toasts
			// need a context.
			if (getContext() == null)
				return;
			Result result = reply == null ? null : new Result(reply);
			// A null reply reports failure with an empty reason after the colon.
			if (result == null || !result.isSuccess()) {
				Toast.makeText(getContext(), getString(R.string.failed) + ": " +
						(result == null ? "" : result.getReason()), Toast.LENGTH_LONG).show();
				return;
			}
			if (mMethod.equals("MarkWipe")) {
				Toast.makeText(getContext(), R.string.devices_wipe_marked, Toast.LENGTH_SHORT).show();
				// After a successful mark the list is loaded again, so the pending-wipe note can
				// appear on that device.
				new DevicesCall("ListDevices", null).execute("");
				return;
			}
			// Cleared before adding, so a reload replaces the rows rather than appending to them.
			mAdapter.clear();
			JSONArray devices = reply.optJSONArray("Devices");
			for (int i = 0; devices != null && i < devices.length(); i++)
				mAdapter.add(devices.optJSONObject(i));
		}

		@Override
		protected void onBackgroundError(Exception e) {
			// A background exception is reported like a null reply: the failure toast with no
			// reason.
			onPostExecute(null);
		}
	}
}
