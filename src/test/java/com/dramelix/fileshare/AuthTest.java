/*
 * Drives MainActivity under Robolectric through the sign-in and account flows, against a local
 * server that TestApp starts with key=value properties and that is stopped after each test.
 * Helpers read settings straight from GladSettings, fetch the latest dialog and type into fields.
 * Tests wait with TestApp.waitFor because server calls finish off the main thread. Each test
 * checks what is shown (login screen, file pager, toasts, dialog messages) and what is stored.
 * Sign-out is confirmed by asking the server whether the old token is now rejected.
 */
package com.dramelix.fileshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.biometrics.BiometricManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gladinet.client.WcfClientLibStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Start, sign-in and account jobs J1-J9 through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * A second account, created on the server through startServer properties by the two-factor
     * tests.
     */
    static final String CAROL = "carol@example.com";

    @After
    public void tearDown() {
        // The server is stopped after every test, so each test starts one with only the properties
        // it needs.
        TestApp.server.stop();
    }

    /**
     * Opens and closes GladSettings for each read, so the value is whatever the app last stored.
     */
    static String setting(String name) {
        GladSettings gs = new GladSettings();
        String v = gs.GetSetting(name);
        gs.Close();
        return v;
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A visible Continue button is taken as the login screen; a null view means another layout is
     * showing.
     */
    static boolean loginShown(MainActivity a) {
        View b = a.findViewById(R.id.Btn_Continue);
        return b != null && b.getVisibility() == View.VISIBLE;
    }

    /**
     * Robolectric keeps the most recently created alert dialog even after it is dismissed, so
     * callers check isShowing where that matters.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** From the login screen: access point and user, then Continue up to the password step. */
    static void continueAs(MainActivity a, String user) {
        TestApp.type(a.getWindow().getDecorView(), R.id.loginAccessPoint, TestApp.url());
        TestApp.type(a.getWindow().getDecorView(), R.id.loginUser, user);
        a.findViewById(R.id.Btn_Continue).performClick();
        // Continue is finished once the password step's sign-in button is visible.
        TestApp.waitFor(() -> a.findViewById(R.id.loginBtn).getVisibility() == View.VISIBLE);
    }

    /** The reason the server gives for a call with that token. */
    static String reasonFor(String token) {
        // Builds a separate client with the given token, so the check does not depend on the app's
        // own client after sign-out.
        WcfClientLibStorage c = new WcfClientLibStorage(MainActivity.mThisActivity, token, null);
        c.updateUserEndPoint(TestApp.url() + "/namespace/n.svc/");
        // ListDevices needs a valid token; only the Reason is read, for example INVALID_TOKEN.
        return c.Call("ListDevices", new JSONObject()).optString("Reason");
    }

    @Test
    public void j1_restrictionsPrefillAndSavedSignInOpensFiles() throws Exception {
        TestApp.startServer();
        // The restrictions bundle given to TestApp.reset prefills the access point and user
        // fields, as the next asserts check.
        Bundle r = new Bundle();
        r.putString("AccessPoint", TestApp.url());
        r.putString("UserEmail", TestApp.USER);
        TestApp.reset(r);
        MainActivity a = TestApp.start();
        assertTrue(loginShown(a));
        assertEquals(TestApp.url(), text(a, R.id.loginAccessPoint));
        assertEquals(TestApp.USER, text(a, R.id.loginUser));
        TestApp.signIn(a, TestApp.USER, TestApp.PASSWORD);
        TestApp.waitFor(() -> a.findViewById(R.id.pager) != null);

        // A second start with the saved sign-in goes straight to the file pager, with no login
        // screen.
        MainActivity again = TestApp.start();
        assertNotNull(again.findViewById(R.id.pager));
        assertNull(again.findViewById(R.id.Btn_Continue));
    }

    @Test
    public void j1_settingsDialogAccessPoint_j3_menuSignOut() throws Exception {
        TestApp.startServer();
        MainActivity a = TestApp.signedIn();
        String token = setting("ltoken");
        shadowOf(a).clickMenuItem(R.id.menu_settings);
        AlertDialog d = dialog();
        // Switches the dialog to a custom access point so that the text field is used.
        d.findViewById(R.id.toggleButtonCustom).performClick();
        ((TextView) d.findViewById(R.id.editTextAccessPoint)).setText("https://files.example.org");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        shadowOf(a).clickMenuItem(R.id.menu_signout);
        // Waits for both the login screen and the server's rejection of the old token, which shows
        // the sign-out revoked it on the server.
        TestApp.waitFor(() -> loginShown(a) && "INVALID_TOKEN".equals(reasonFor(token)));
        // The access point chosen in the dialog survives sign-out, while the token setting is
        // removed.
        assertEquals("https://files.example.org", text(a, R.id.loginAccessPoint));
        assertNull(setting("ltoken"));
    }

    @Test
    public void j2_signInShowsBrandingAndFullName() throws Exception {
        TestApp.startServer();
        TestApp.reset(null);
        MainActivity a = TestApp.start();
        continueAs(a, TestApp.USER);
        // Branding from the server already appears at the password step, before sign-in.
        assertEquals("(c) Stub Cloud Inc", text(a, R.id.textcopyright));
        TestApp.type(a.getWindow().getDecorView(), R.id.loginPassword, TestApp.PASSWORD);
        a.findViewById(R.id.loginBtn).performClick();
        TestApp.waitFor(() -> a.findViewById(R.id.pager) != null);
        assertEquals("Alice Example", text(a, R.id.drawerTitle));
        assertEquals("Stub Cloud", a.getSupportActionBar().getTitle().toString());
        assertNotNull(setting("UserGuid"));
    }

    @Test
    public void j2_refusedInputsAndWrongPassword() throws Exception {
        TestApp.startServer();
        TestApp.reset(null);
        MainActivity a = TestApp.start();
        View root = a.getWindow().getDecorView();
        // An empty access point is refused locally with a toast, and so is a missing user just
        // after.
        TestApp.type(root, R.id.loginAccessPoint, "");
        a.findViewById(R.id.Btn_Continue).performClick();
        assertEquals(a.getString(R.string.missing_accesspoint), ShadowToast.getTextOfLatestToast());
        TestApp.type(root, R.id.loginAccessPoint, TestApp.url());
        a.findViewById(R.id.Btn_Continue).performClick();
        assertEquals(a.getString(R.string.missing_username), ShadowToast.getTextOfLatestToast());

        // An access point with no server behind it: Continue fails with the invalid-access-point
        // toast.
        TestApp.type(root, R.id.loginAccessPoint, "http://127.0.0.1:1");
        TestApp.type(root, R.id.loginUser, TestApp.USER);
        a.findViewById(R.id.Btn_Continue).performClick();
        // Continue is disabled while the check runs, so its re-enabling marks the end.
        TestApp.waitFor(() -> a.findViewById(R.id.Btn_Continue).isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.invalid_access_point)));

        // An empty password is refused locally with the missing-password toast.
        TestApp.signIn(a, TestApp.USER, "");
        assertEquals(a.getString(R.string.share_password_missing), ShadowToast.getTextOfLatestToast());
        TestApp.type(root, R.id.loginPassword, "wrong");
        a.findViewById(R.id.loginBtn).performClick();
        TestApp.waitFor(() -> dialog() != null && dialog().isShowing());
        // The server's reason becomes the dialog message, and the sign-in button is usable again
        // for a retry.
        assertEquals("AUTH_FAILED", shadowOf(dialog()).getMessage().toString());
        assertTrue(a.findViewById(R.id.loginBtn).isEnabled());
    }

    @Test
    public void j3_signOutFromDrawerExitRow() throws Exception {
        TestApp.startServer();
        MainActivity a = TestApp.signedIn();
        String token = setting("ltoken");
        a.findViewById(R.id.exitrow).performClick();
        // The drawer's exit row asks for confirmation first; the positive button signs out, and
        // the user field keeps the last user.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> loginShown(a) && "INVALID_TOKEN".equals(reasonFor(token)));
        assertEquals(TestApp.USER, text(a, R.id.loginUser));
    }

    /** The code of the last verification mail in the server's outbox. */
    static String lastCode() throws Exception {
        // Scans every match and keeps the last, so with several mails in the outbox the newest
        // code wins; the result is null when there is none.
        Matcher m = Pattern.compile("verification code is (\\d{6})")
                .matcher(new String(Files.readAllBytes(TestApp.data.toPath().resolve("outbox.txt")), "UTF-8"));
        String code = null;
        while (m.find())
            code = m.group(1);
        return code;
    }

    static MainActivity twoFactorDialog() throws Exception {
        // Server properties create an account with a password, a full name and the second factor
        // turned on.
        TestApp.startServer("account." + CAROL + ".password=pw", "account." + CAROL + ".fullname=Carol Two",
                "account." + CAROL + ".secondfactor=true");
        TestApp.reset(null);
        MainActivity a = TestApp.start();
        TestApp.signIn(a, CAROL, "pw");
        // The two-factor dialog is recognised by its code field.
        TestApp.waitFor(() -> dialog() != null && dialog().findViewById(R.id.twocode) != null);
        return a;
    }

    @Test
    public void j4_twoFactorResendAndSignIn() throws Exception {
        MainActivity a = twoFactorDialog();
        String first = lastCode();
        // Resending must mail a code different from the first one.
        dialog().findViewById(R.id.two_factor_send_code).performClick();
        TestApp.waitFor(() -> a.getString(R.string.code_sent).equals(ShadowToast.getTextOfLatestToast()));
        String code = lastCode();
        assertNotEquals(first, code);
        ((TextView) dialog().findViewById(R.id.twocode)).setText(code);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> a.findViewById(R.id.pager) != null);
        assertEquals("Carol Two", text(a, R.id.drawerTitle));
    }

    @Test
    public void j4_emptyAndWrongCode() throws Exception {
        MainActivity a = twoFactorDialog();
        AlertDialog twoFactor = dialog();
        // Confirming with an empty code ends the two-factor dialog and brings up an error dialog,
        // whose message is checked next.
        twoFactor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals("Bad code", shadowOf(dialog()).getMessage().toString());
        a.findViewById(R.id.loginBtn).performClick();
        // Signing in again opens a new two-factor dialog, told apart from the old one by identity.
        TestApp.waitFor(() -> dialog() != twoFactor && dialog().findViewById(R.id.twocode) != null);
        ((TextView) dialog().findViewById(R.id.twocode)).setText("1234567");
        // A seven-digit code cannot match the six-digit mailed codes, so the server answers
        // AUTH_FAILED and no pager appears.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> dialog().findViewById(R.id.twocode) == null);
        assertEquals("AUTH_FAILED", shadowOf(dialog()).getMessage().toString());
        assertNull(a.findViewById(R.id.pager));
    }

    static MainActivity signedInExpiring(boolean savePassword) throws Exception {
        // Tokens on this server last two seconds.
        TestApp.startServer("token.expirySeconds=2");
        TestApp.reset(null);
        MainActivity a = TestApp.start();
        continueAs(a, TestApp.USER);
        ((android.widget.CheckBox) a.findViewById(R.id.savePasswordCheckBox)).setChecked(savePassword);
        TestApp.type(a.getWindow().getDecorView(), R.id.loginPassword, TestApp.PASSWORD);
        a.findViewById(R.id.loginBtn).performClick();
        TestApp.waitFor(() -> a.findViewById(R.id.pager) != null);
        // Sleeps just past the two-second expiry, so the refresh below is made with an expired
        // token.
        Thread.sleep(2100);
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        return a;
    }

    @Test
    public void j5_expiredTokenSignsInAgainWithSavedPassword() throws Exception {
        MainActivity a = signedInExpiring(true);
        String old = setting("ltoken");
        // With a saved password the app signs in again by itself; the new token in settings shows
        // it, and the client now uses that token.
        TestApp.waitFor(() -> !old.equals(setting("ltoken")));
        assertEquals(setting("ltoken"), a.getMainAppcalition().getClient().x_glad_token);
        assertNotNull(a.findViewById(R.id.pager));
    }

    @Test
    public void j5_expiredTokenWithoutPasswordSignsOut() throws Exception {
        MainActivity a = signedInExpiring(false);
        // Without a saved password the app returns to the login screen with the token-expired
        // toast.
        TestApp.waitFor(() -> loginShown(a));
        assertEquals(a.getString(R.string.token_expired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j6_settingsPage() throws Exception {
        TestApp.startServer();
        MainActivity a = TestApp.signedIn();
        a.findViewById(R.id.myaccount).performClick();
        TestApp.waitFor(() -> a.findViewById(R.id.settings_user) != null);
        assertEquals("Alice Example (" + TestApp.USER + ")", text(a, R.id.settings_user));
        assertTrue(text(a, R.id.settings_server).contains(TestApp.url()));

        // A two-digit PIN is refused with the four-digit toast; four digits are accepted next.
        TestApp.type(a.getWindow().getDecorView(), R.id.settings_pin, "12");
        a.findViewById(R.id.settings_pin_set).performClick();
        assertEquals(a.getString(R.string.settings_pin_four_digits), ShadowToast.getTextOfLatestToast());
        TestApp.type(a.getWindow().getDecorView(), R.id.settings_pin, "1234");
        a.findViewById(R.id.settings_pin_set).performClick();
        assertEquals("true", setting("Pin"));
        // The PIN is stored encrypted, and Common.AesDecrypt gives back the typed digits.
        assertEquals("1234", Common.AesDecrypt(setting("PinCode")));
        a.findViewById(R.id.settings_pin_clear).performClick();
        // Clearing sets the Pin flag to an empty string, not null.
        assertEquals("", setting("Pin"));
        a.findViewById(R.id.settings_fingerprint).performClick();
        assertEquals("true", setting("Fingerprint"));
        ((RadioGroup) a.findViewById(R.id.settings_theme)).getChildAt(1).performClick();
        // Choosing the second button in the theme group stores green as the user theme.
        assertEquals("green", setting(GladSettings.USER_THEME));

        a.findViewById(R.id.settings_devices).performClick();
        TestApp.waitFor(() -> a.findViewById(R.id.devices_list) != null);

        // A new start applies the stored theme, so colorPrimary resolves to the green colour.
        MainActivity again = TestApp.start();
        android.util.TypedValue color = new android.util.TypedValue();
        again.getTheme().resolveAttribute(R.attr.colorPrimary, color, true);
        assertEquals(again.getColor(R.color.green), color.data);
    }

    /** Signed in with the given flag set, then a new start: the password step comes by itself. */
    static MainActivity restartWith(String flag) throws Exception {
        TestApp.startServer();
        TestApp.signedIn();
        GladSettings gs = new GladSettings();
        // Settings are written directly after a normal sign-in; the new start should then stop at
        // the password step with the chosen check.
        gs.SetSettings("PinCode", Common.AesEncrypt("1234"));
        gs.SetSettings(flag, "true");
        gs.Close();
        MainActivity a = TestApp.start();
        TestApp.waitFor(() -> a.findViewById(R.id.loginBtn).getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void j7_pinSignIn() throws Exception {
        MainActivity a = restartWith("Pin");
        // The PIN dialog opens by itself on the restart.
        AlertDialog pin = dialog();
        TextView code = pin.findViewById(R.id.login_pin_code_txt);
        // Four digits trigger the check without a button press; a wrong PIN shows the failure
        // message and empties the field.
        code.setText("9999");
        assertEquals(a.getString(R.string.pin_failed_check), ((TextView) pin.findViewById(R.id.login_pin_code_msg)).getText().toString());
        assertEquals("", code.getText().toString());
        // The right PIN signs in and the file pager appears.
        code.setText("1234");
        TestApp.waitFor(() -> a.findViewById(R.id.pager) != null);
    }

    /** Robolectric reports a fingerprint reader by default: this device has none. */
    @Test
    public void j8_fingerprintWithoutHardwareFallsBackToPassword() throws Exception {
        ShadowBiometricManager bm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // Biometrics are made unavailable before the start, so the app shows the no-hardware toast
        // and the password is typed instead.
        bm.setCanAuthenticate(false);
        MainActivity a = restartWith("Fingerprint");
        assertEquals(a.getString(R.string.biometrics_no_hardware), ShadowToast.getTextOfLatestToast());
        TestApp.type(a.getWindow().getDecorView(), R.id.loginPassword, TestApp.PASSWORD);
        a.findViewById(R.id.loginBtn).performClick();
        TestApp.waitFor(() -> a.findViewById(R.id.pager) != null);
    }

    @Test
    public void j9_singleSignOn() throws Exception {
        // Branding with an SSO link and name, plus the user that the SSO login signs in as.
        TestApp.startServer("branding.SSOLink={base}/sso/login", "branding.SSOName=Example SSO",
                "sso.user=" + TestApp.USER);
        TestApp.reset(null);
        MainActivity a = TestApp.start();
        continueAs(a, TestApp.USER);
        // The link text is a fixed prefix followed by the SSOName branding.
        assertEquals("Sign in with Example SSO", text(a, R.id.linkSingleSignOn));
        a.findViewById(R.id.linkSingleSignOn).performClick();
        // Back from the SSO page returns to the login screen.
        a.findViewById(R.id.Btn_Back).performClick();
        assertTrue(loginShown(a));

        // Continue again shows the SSO link once more.
        a.findViewById(R.id.Btn_Continue).performClick();
        TestApp.waitFor(() -> a.findViewById(R.id.linkSingleSignOn).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.linkSingleSignOn).performClick();
        WebView web = a.findViewById(R.id.webView1);
        // Robolectric's WebView loads nothing, so the test fetches the SSO page itself to let the
        // server complete the login, then reports the page as finished to the app's client.
        String url = shadowOf(web).getLastLoadedUrl();
        try (InputStream page = new URL(url).openStream()) {
            page.readAllBytes();
        }
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // The app picks up the SSO result and opens the file pager, showing the account's full
        // name in the drawer.
        TestApp.waitFor(() -> a.findViewById(R.id.pager) != null);
        assertEquals("Alice Example", text(a, R.id.drawerTitle));
    }
}
