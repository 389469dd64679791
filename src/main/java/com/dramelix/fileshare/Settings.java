/*
 * Builds the account page each time its view is made. It reads the user names and theme from
 * GladSettings, fills the labels, then wires PIN set and clear, the fingerprint box and the theme
 * buttons, each writing its own setting as soon as it is used.
 */
package com.dramelix.fileshare;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * The "my account" page (@Settings): the signed-in user, server and app version; a 4-digit PIN
 * (kept encrypted as PinCode, flag Pin) to set or clear, the fingerprint flag, the user theme
 * applied at the next start, and the way to My devices.
 */
public class Settings extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings, container, false);
		MainActivity main = MainActivity.mThisActivity;

		GladSettings gs = new GladSettings();
		String user = gs.GetSetting("UserName");
		String fullName = gs.GetSetting("FullName");
		String theme = gs.GetSetting(GladSettings.USER_THEME);
		// Without a user choice, the tenant theme decides which radio button starts checked.
		if (theme == null)
			theme = gs.GetSetting(GladSettings.TENANT_THEME);
		gs.Close();

		((TextView) v.findViewById(R.id.settings_user)).setText(
				TextUtils.isEmpty(fullName) ? user : fullName + " (" + user + ")");
		((TextView) v.findViewById(R.id.settings_server)).setText(getString(R.string.settings_server,
				main.getMainAppcalition().getClient().getAccessPoint()));
		((TextView) v.findViewById(R.id.settings_version)).setText(
				getString(R.string.login_version) + " " + MainActivity.versionString);

		EditText pin = v.findViewById(R.id.settings_pin);
		v.findViewById(R.id.settings_pin_set).setOnClickListener(b -> {
			String code = pin.getText().toString();
			// matches needs the whole string to be exactly four digits: "0123" passes, while "123"
			// or "12345" do not, and nothing is saved.
			if (!code.matches("[0-9]{4}")) {
				Toast.makeText(main, R.string.settings_pin_four_digits, Toast.LENGTH_LONG).show();
				return;
			}
			GladSettings s = new GladSettings();
			s.SetSettings("PinCode", Common.AesEncrypt(code));
			// Pin is the flag written beside the encrypted code; clearing below sets it to an
			// empty string rather than "false".
			s.SetSettings("Pin", "true");
			s.Close();
			pin.setText("");
			Toast.makeText(main, R.string.settings_pin_saved, Toast.LENGTH_SHORT).show();
		});
		v.findViewById(R.id.settings_pin_clear).setOnClickListener(b -> {
			GladSettings s = new GladSettings();
			s.DelSettings("PinCode");
			s.SetSettings("Pin", "");
			s.Close();
			Toast.makeText(main, R.string.settings_pin_cleared, Toast.LENGTH_SHORT).show();
		});

		CheckBox fingerprint = v.findViewById(R.id.settings_fingerprint);
		fingerprint.setChecked(BiometricUtils.isBiometricEnabled());
		fingerprint.setOnCheckedChangeListener((b, checked) -> {
			GladSettings s = new GladSettings();
			// Off is stored as an empty string, the same way Pin is cleared.
			s.SetSettings("Fingerprint", checked ? "true" : "");
			s.Close();
		});

		RadioGroup themes = v.findViewById(R.id.settings_theme);
		ThemeColor current = ThemeColor.getThemeColor(theme);
		for (ThemeColor color : ThemeColor.values()) {
			RadioButton rb = new RadioButton(getContext());
			// A generated id gives each button a distinct id, which the group listener needs to
			// find the checked button.
			rb.setId(View.generateViewId());
			rb.setText(color.getName());
			themes.addView(rb);
			// Checked before the group listener is set below, so marking the current theme writes
			// no setting.
			rb.setChecked(color == current);
		}
		themes.setOnCheckedChangeListener((group, id) -> {
			GladSettings s = new GladSettings();
			// Saves the label text, color.getName(), which getThemeColor reads back when the page
			// is next built.
			s.SetSettings(GladSettings.USER_THEME, ((RadioButton) group.findViewById(id)).getText().toString());
			s.Close();
		});

		v.findViewById(R.id.settings_devices).setOnClickListener(b -> main.setCurrentDir("@myDevices"));
		return v;
	}
}
