/*
 * The other device is simulated by a separate storage client logged in as the same user, which
 * calls the server directly while the app is driven through its screens. setUp waits until the
 * server lists exactly one device, the app's own, so any further rows come from the test. call
 * turns alternating name and value strings into a JSON argument object for that client. devices
 * wraps its checked exception in AssertionError, so it can be called inside waitFor lambdas. The
 * wipe test advances the main looper by the app's check interval so the periodic wipe check runs
 * without real waiting.
 */
package com.dramelix.fileshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gladinet.client.WcfClientLibStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J37 My devices and J38 remote wipe, with a second session of the same user as the other device. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    MainActivity a;
    /**
     * Its token is the Context value from a Login call, and it never goes through the app's UI.
     */
    WcfClientLibStorage other;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        a = TestApp.signedIn();
        other = new WcfClientLibStorage(a, null, null);
        other.updateUserEndPoint(TestApp.url() + "/namespace/n.svc/");
        // optString gives an empty token instead of throwing if Context is absent.
        other.x_glad_token = call("Login", "User", TestApp.USER, "Password", TestApp.PASSWORD).optString("Context");
        // The second session is not a device until it pings, so only the app's device is expected
        // here.
        TestApp.waitFor(() -> devices().length() == 1);
    }

    @After
    public void tearDown() {
        TestApp.server.stop();
    }

    /**
     * pairs are read two at a time as name then value, so the count must be even.
     */
    JSONObject call(String method, String... pairs) throws Exception {
        JSONObject args = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2)
            args.put(pairs[i], pairs[i + 1]);
        return other.Call(method, args);
    }

    JSONArray devices() {
        try {
            return call("ListDevices").getJSONArray("Devices");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Joins the row's two text lines with " / ", giving for example "Tablet / Version 9.1, last
     * contact ..." for the pinged device.
     */
    static String row(ListView list, int i) {
        View v = list.getAdapter().getView(i, null, list);
        return ((TextView) v.findViewById(android.R.id.text1)).getText() + " / "
                + ((TextView) v.findViewById(android.R.id.text2)).getText();
    }

    @Test
    public void j37_listDevicesAndMarkOneForWipe() throws Exception {
        // The ping registers the second session as a device with host id tablet-1, model Tablet
        // and version 9.1.
        call("PingDevice", "HostId", "tablet-1", "Model", "Tablet", "Version", "9.1");
        a.findViewById(R.id.myaccount).performClick();
        TestApp.waitFor(() -> a.findViewById(R.id.settings_devices) != null);
        a.findViewById(R.id.settings_devices).performClick();
        TestApp.waitFor(() -> a.findViewById(R.id.devices_list) != null);
        ListView list = a.findViewById(R.id.devices_list);
        TestApp.waitFor(() -> list.getAdapter().getCount() == 2);
        // The app's own device is row 0, labelled with the build model and the this-device mark
        // and showing the app's version.
        assertTrue(row(list, 0).startsWith(android.os.Build.MODEL + " " + a.getString(R.string.devices_this_device)));
        assertTrue(row(list, 0).contains(MainActivity.versionString));
        assertTrue(row(list, 1).startsWith("Tablet / Version 9.1, last contact 20"));

        // Tapping row 1 asks for confirmation; the positive button marks the wipe, and only that
        // device's Wipe flag becomes true on the server.
        list.performItemClick(null, 1, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> row(list, 1).endsWith(a.getString(R.string.devices_wipe_pending)));
        assertEquals(a.getString(R.string.devices_wipe_marked), ShadowToast.getTextOfLatestToast());
        assertTrue(devices().getJSONObject(1).getBoolean("Wipe"));
        assertFalse(devices().getJSONObject(0).getBoolean("Wipe"));
    }

    @Test
    public void j38_markedDeviceIsWipedAtNextCheck() throws Exception {
        GladSettings gs = new GladSettings();
        // The app's host id read from its settings must match the server's first device.
        String hostId = gs.GetSetting("LocalHostId");
        gs.Close();
        assertEquals(hostId, devices().getJSONObject(0).getString("HostId"));

        // One check interval passes before the mark, and the app is still on its pager.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.remoteWipeSleepingTime));
        assertNotNull(a.findViewById(R.id.pager));
        call("MarkWipe", "HostId", hostId);
        TestApp.waitFor(() -> {
            // Each poll advances the looper by one interval so a wipe check can run; the wiped app
            // ends on a screen with Btn_Continue.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.remoteWipeSleepingTime));
            return a.findViewById(R.id.Btn_Continue) != null;
        });
        assertEquals(a.getString(R.string.device_wiped), ShadowToast.getTextOfLatestToast());
        gs = new GladSettings();
        // After the wipe, the host id and the ltoken setting are gone, and the settings store
        // still accepts new values.
        assertNull(gs.GetSetting("LocalHostId"));
        assertNull(gs.GetSetting("ltoken"));
        assertTrue(gs.AddSettings("LocalHostId", "new")); // the emptied store takes settings again
        gs.Close();
    }
}
