package com.dramelix.fileshare;

import android.util.Log;
import android.widget.Toast;

import com.gladinet.client.WcfClientLibStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with user name and password: execute(user, password, accessPoint, fromLoginScreen).
 * On success the session (token, endpoint, user guid and names) is saved and put in MainApplication;
 * a second-factor reply opens the code dialog; a refusal shows the server's reason. With
 * fromLoginScreen "false" (automatic sign-in after an expired token) the page shown goes on.
 * SecondLoginAsyncTask and ClientWebLoginAsyncTask end the same way.
 */
public class LoginAsyncTask extends AdvancedAsyncTask<String, Integer, Result> {
	JSONObject mReply = null;
	String mAccessPoint = null;
	String mUserName = null;
	String mFromUI = "true";

	/** A call without a session to the server at accessPoint; null when it cannot be reached. */
	Result call(String accessPoint, String method, String... pairs) {
		mAccessPoint = accessPoint;
		WcfClientLibStorage client = new WcfClientLibStorage(MainActivity.mThisActivity, null, null);
		client.updateUserEndPoint(accessPoint + "/namespace/n.svc/");
		return call(client, method, pairs);
	}

	/** Posts method with the name/value pairs as arguments, keeping the whole reply. */
	Result call(WcfClientLibStorage client, String method, String... pairs) {
		JSONObject args = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2)
				args.put(pairs[i], pairs[i + 1]);
		} catch (JSONException e) {
			Log.e("GladProvider", "LoginAsyncTask, call: " + e.getMessage());
		}
		mReply = client.Call(method, args);
		return mReply == null ? null : new Result(mReply);
	}

	@Override
	protected Result doInBackground(String... params) {
		mUserName = params[0];
		mFromUI = params[3];
		return call(params[2], "Login", "User", params[0], "Password", params[1]);
	}

	@Override
	protected void onPostExecute(Result result) {
		MainActivity main = MainActivity.mThisActivity;
		boolean fromUI = !"false".equals(mFromUI);
		if (!fromUI && main.dialog != null)
			main.dialog.dismiss();

		if (result != null && result.isSuccess()) {
			saveSession(main, result);
			main.autoLogin = false;
			if (fromUI)
				main.OnLoginSuccess();
			else
				main.refreshCurrentFragment();
			return;
		}

		String secondContext = mReply == null ? "" : mReply.optString("SecondContext");
		if (!secondContext.isEmpty()) {
			main.changemSecondContext(secondContext);
			MainActivity.secondauthtoken = mReply.optString("SecondAuthToken");
			if (fromUI)
				main.enableLoginAgain();
			main.ShowTwoFactorUI(mFromUI);
			return;
		}

		String reason;
		if (result == null) {
			reason = main.getString(R.string.invalid_access_point) + ": " + main.invalidReason;
			main.invalidReason = null;
		} else {
			reason = result.getReason();
		}
		if (fromUI) {
			main.msbox(main.getString(R.string.login_failed), reason);
			main.enableLoginAgain();
		} else {
			main.autoLogin = false;
			Toast.makeText(main, main.getString(R.string.login_failed) + ": " + reason, Toast.LENGTH_LONG).show();
			main.ExitIntentLogout();
		}
	}

	/** Saves the signed-in session and puts its client in MainApplication. */
	void saveSession(MainActivity main, Result result) {
		String endPoint = mAccessPoint + "/namespace/n.svc/";
		String userId = mReply.optString("UserId", mUserName);
		String fullName = mReply.optString("FullName");

		GladSettings gs = new GladSettings();
		gs.SetSettings("ltoken", result.getContext());
		gs.SetSettings("lendpoint", endPoint);
		gs.SetSettings("UserGuid", result.getContext1());
		gs.SetSettings("UserName", userId);
		gs.SetSettings("FullName", fullName);
		gs.Close();

		WcfClientLibStorage client = new WcfClientLibStorage(main, result.getContext(), userId);
		client.updateUserEndPoint(endPoint);
		MainApplication ma = main.getMainAppcalition();
		ma.setClient(client);
		ma.setUsername(userId);
		ma.setFullName(fullName);
	}

	@Override
	protected void onBackgroundError(Exception e) {
		Log.e("GladProvider", "LoginAsyncTask, onBackgroundError: " + e.getMessage());
		onPostExecute(null);
	}
}
