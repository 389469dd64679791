package com.dramelix.fileshare;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Reports this device to the server after sign-in (PingDevice: LocalHostId, model, app version,
 * battery, MAC address). Then, while signed in, asks the server every
 * MainActivity.remoteWipeSleepingTime whether the device is marked for wipe (CheckWipe); when the
 * server cannot be reached the next check waits remoteWipeExtraLongSleepingTime. A marked device
 * is wiped (GladSettings.WipeDevice), signed out and shown the login screen.
 */
public class PingAsyncTask extends AdvancedAsyncTask<String, Integer, Result> {
	static final String CHECK_WIPE = "CheckWipe";
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static final Runnable sCheckWipe = () -> {
		if (isSignedIn())
			new PingAsyncTask().execute(CHECK_WIPE);
	};

	private String mHostId;

	private static boolean isSignedIn() {
		GladSettings gs = new GladSettings();
		String token = gs.GetSetting("ltoken");
		gs.Close();
		return token != null;
	}

	@Override
	protected void onPreExecute() {
		// Made here, on the main thread, so a first sign-in reports the id it keeps.
		GladSettings gs = new GladSettings();
		mHostId = gs.GetSetting("LocalHostId");
		if (mHostId == null) {
			mHostId = UUID.randomUUID().toString();
			gs.SetSettings("LocalHostId", mHostId);
		}
		gs.Close();
	}

	@Override
	protected Result doInBackground(String... params) {
		try {
			JSONObject args = new JSONObject();
			args.put("HostId", mHostId);
			String method = CHECK_WIPE;
			if (!CHECK_WIPE.equals(params[0])) {
				method = "PingDevice";
				args.put("Model", Build.MODEL);
				args.put("Version", MainActivity.versionString);
				args.put("Battery", MainActivity.androidBatteryLevel);
				args.put("Charging", MainActivity.androidIsCharging);
				args.put("Mac", MainActivity.macAddress);
			}
			JSONObject reply = AsyncDir.Call(method, args);
			return reply == null ? null : new Result(reply);
		} catch (Exception e) {
			Log.e("GladProvider", "PingAsyncTask, doInBackground: " + e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		sHandler.removeCallbacks(sCheckWipe);
		if (result != null && result.isSuccess() && "True".equalsIgnoreCase(result.getContext())) {
			wipe();
			return;
		}
		sHandler.postDelayed(sCheckWipe, result == null ?
				MainActivity.remoteWipeExtraLongSleepingTime : MainActivity.remoteWipeSleepingTime);
	}

	private static void wipe() {
		GladSettings.WipeDevice();
		MainActivity main = MainActivity.mThisActivity;
		Toast.makeText(main, R.string.device_wiped, Toast.LENGTH_LONG).show();
		main.ExitIntentLogout();
	}

	@Override
	protected void onBackgroundError(Exception e) {
		Log.e("GladProvider", "PingAsyncTask, onBackgroundError: " + e.getMessage());
		onPostExecute(null);
	}
}
