/*
 * Runs GetBrandingSettings on the given client in the background, sending params[1] as User. On
 * failure, onPostExecute re-enables the pre-login screen and shows a toast. Otherwise it writes
 * the branding to GladSettings and to MainActivity's static fields, then calls SetContinueView.
 * onBackgroundError goes through onPostExecute(null), so a throw looks the same as a missing
 * reply.
 */
package com.dramelix.fileshare;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.gladinet.client.WcfClientLibStorage;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Reads the server's branding for the user (execute(accessPoint, userName)), stores product name,
 * copyright, theme and single sign-on link, then shows the password step (SetContinueView). The SSO
 * link gets a new id (MainActivity.ssoguid) that ClientWebLoginAsyncTask later signs in with.
 */
public class BrandingSettingsAsyncTask extends AdvancedAsyncTask<String, Integer, BrandingSettingsResult> {
	WcfClientLibStorage mClient;
	Context mContext;

	public BrandingSettingsAsyncTask(WcfClientLibStorage client, Context context) {
		mClient = client;
		mContext = context;
	}

	@Override
	protected BrandingSettingsResult doInBackground(String... params) {
		try {
			JSONObject args = new JSONObject();
			args.put("User", params[1]);
			JSONObject reply = mClient.Call("GetBrandingSettings", args);
			return reply == null ? null : new BrandingSettingsResult(reply);
		} catch (Exception e) {
			Log.e("GladProvider", "BrandingSettingsAsyncTask, doInBackground: " + e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(BrandingSettingsResult result) {
		MainActivity main = MainActivity.mThisActivity;
		if (result == null || !result.isSuccess()) {
			main.enablePreLoginAgain();
			// With no reply, the reason comes from main.invalidReason, which is cleared after the
			// toast so the same reason is not shown again.
			String reason = result == null ? main.invalidReason : result.getReason();
			Toast.makeText(mContext, mContext.getString(R.string.invalid_access_point) + ": " + reason, Toast.LENGTH_LONG).show();
			main.invalidReason = null;
			return;
		}

		GladSettings gs = new GladSettings();
		if (!TextUtils.isEmpty(result.getBrandName())) {
			gs.SetSettings(GladSettings.PRODUCT_NAME, result.getBrandName());
			MainActivity.productName = result.getBrandName();
		}
		if (!TextUtils.isEmpty(result.getCopyRight()))
			gs.SetSettings("CopyRight", result.getCopyRight());
		if (!TextUtils.isEmpty(result.getTheme())) {
			gs.SetSettings(GladSettings.TENANT_THEME, result.getTheme());
			MainActivity.webuitheme = result.getTheme();
		} else {
			// An empty theme deletes the stored TENANT_THEME, but MainActivity.webuitheme keeps
			// its current value.
			gs.DelSettings(GladSettings.TENANT_THEME);
		}
		String link = result.getSsoLink();
		if (!TextUtils.isEmpty(link)) {
			gs.SetSettings(GladSettings.SSO_LINK, link);
			// Each successful branding read makes a new id, replacing any earlier one that
			// ClientWebLoginAsyncTask would have used.
			MainActivity.ssoguid = UUID.randomUUID().toString();
			// For example, link L becomes "L?id=G" and "L?x=1" becomes "L?x=1&id=G". The stored
			// SSO_LINK keeps the link without the id.
			MainActivity.ssolink = link + (link.contains("?") ? "&" : "?") + "id=" + MainActivity.ssoguid;
			MainActivity.ssoname = result.getSsoName() == null ? "" : result.getSsoName();
		} else {
			gs.DelSettings(GladSettings.SSO_LINK);
			MainActivity.ssolink = "";
			MainActivity.ssoname = "";
		}
		gs.Close();

		main.SetContinueView();
	}

	@Override
	protected void onBackgroundError(Exception e) {
		Log.e("GladProvider", "BrandingSettingsAsyncTask, onBackgroundError: " + e.getMessage());
		onPostExecute(null);
	}
}
