/*
 * Tests a file's detail page and its actions against the local test server. setUp uploads a.txt
 * twice ("hi" then "hello") and b.png through the server's HTTP upload endpoint, so the server
 * records a creation, a newer version and a second file in the root. open asks the activity to
 * show a file and polls until that file's page has a filled change list, since details arrive from
 * the server asynchronously. The static find walks fragment managers depth-first into child
 * managers, because file pages sit in a pager nested inside other fragments; BrowseTest reuses
 * find and text.
 */
package com.dramelix.fileshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.gladinet.client.OfflineManager;
import com.gladinet.client.WcfClientLibStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.Predicate;

/** J15-J19 a file's page and its actions, J34 offline favorites. */
@RunWith(RobolectricTestRunner.class)
public class FileTest {
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        a = TestApp.signedIn();
        // The second upload makes "hello" (5 bytes) the current content and "hi" (2 bytes) the one
        // older revision, which the size and revision tests check.
        put("a.txt", "hi");
        put("a.txt", "hello");
        put("b.png", "png");
    }

    @After
    public void tearDown() {
        TestApp.server.stop();
    }

    /** Uploads through the server's upload URL, as the app does, so changes and revisions are kept. */
    static void put(String path, String text) throws Exception {
        // The app client's token authenticates the raw upload, and x-glad-altpath names the target
        // path.
        WcfClientLibStorage client = AsyncDir.getClient();
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.url() + "/storage/proxiedupload.up").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("x-glad-token", client.x_glad_token);
        c.setRequestProperty("x-glad-altpath", path);
        try (OutputStream os = c.getOutputStream()) {
            os.write(text.getBytes());
        }
        // getResponseCode sends the request and waits for the reply, so a rejected upload fails
        // setup here.
        assertEquals(200, c.getResponseCode());
    }

    /** The view of the shown page (pager pages nest) for which the test holds. */
    static View find(FragmentManager fm, Predicate<Fragment> test) {
        // Each fragment is tested before its children, and the first match wins. Fragments without
        // a view are not matched but are still searched if added.
        for (Fragment f : fm.getFragments()) {
            if (f.getView() != null && test.test(f))
                return f.getView();
            View inner = f.isAdded() ? find(f.getChildFragmentManager(), test) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    View find(Predicate<Fragment> test) {
        return find(a.getSupportFragmentManager(), test);
    }

    /** Opens a file as a row tap does and returns its page once the server's details are shown. */
    View open(String path) {
        // The activity is given a leading slash, while the fragment's mPath is matched without
        // one.
        a.OpenFileFragment("/" + path, 0);
        Predicate<Fragment> file = f -> f instanceof FileFragment && ((FileFragment) f).mPath.equals(path);
        TestApp.waitFor(() -> find(file) != null
                && ((LinearLayout) find(file).findViewById(R.id.file_changes)).getChildCount() > 0);
        return find(file);
    }

    /**
     * startActivity resolves an implicit intent only against filters with CATEGORY_DEFAULT, so the
     * fake chooser's filter needs it.
     */
    static IntentFilter filter(String action) {
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        return f;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void j15OpenShowsFileDetailsAndChanges() {
        View page = open("a.txt");
        assertEquals("a.txt", text(page, R.id.file_name));
        // "hello" is 5 bytes, the current version, not the first upload.
        assertEquals("5 Bytes", text(page, R.id.file_size));
        assertFalse(text(page, R.id.file_date).isEmpty());
        LinearLayout changes = page.findViewById(R.id.file_changes);
        // Changes are newest first: the new version by the test user, then the creation.
        assertTrue(((TextView) changes.getChildAt(0)).getText().toString().startsWith(TestApp.USER + " uploaded a new version"));
        assertTrue(((TextView) changes.getChildAt(1)).getText().toString().contains("created it"));
        ViewPager files = a.findViewById(R.id.file_fragments_viewpager);
        // The inner pager pages through the root's two files, with b.png second.
        assertEquals(2, files.getAdapter().getCount());
        assertEquals("b.png", files.getAdapter().getPageTitle(1));
    }

    @Test
    public void j16OpenInViewerAndInBrowser() throws Exception {
        View page = open("a.txt");
        page.findViewById(R.id.file_action_open).performClick();
        Intent[] started = new Intent[1];
        TestApp.waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("text/plain", started[0].getType());
        // The viewer gets a local copy holding the latest content.
        assertEquals("hello", new String(Files.readAllBytes(new File(started[0].getData().getPath()).toPath())));

        page.findViewById(R.id.file_action_open_web).performClick();
        TestApp.waitFor(() -> a.findViewById(R.id.webapp_view) != null);
        WebView web = a.findViewById(R.id.webapp_view);
        // The web view loads the server's file page for /a.txt and sends the session token as a
        // header instead of in the URL.
        assertEquals(TestApp.url() + "/management/builtinapps/fileoperator.aspx?f=/a.txt&a=47AC8B28-84C0-4B27-A58B-219504ACA965",
                shadowOf(web).getLastLoadedUrl());
        assertEquals(AsyncDir.getClient().x_glad_token, shadowOf(web).getLastAdditionalHttpHeaders().get("x-glad-token"));
    }

    @Test
    public void j17DownloadToChosenFolder() {
        open("a.txt").findViewById(R.id.file_action_download).performClick();
        TestApp.waitFor(() -> find(f -> f instanceof ChoseFileDlg) != null);
        View chooser = find(f -> f instanceof ChoseFileDlg);
        ListView list = chooser.findViewById(android.R.id.list);
        // Tapping the External Storage row enters that folder, so the download goes there.
        for (int i = 0; i < list.getCount(); i++)
            if (((FileNode) list.getItemAtPosition(i)).Key.equals("External Storage"))
                list.performItemClick(null, i, i);
        chooser.findViewById(R.id.downloadto).performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "a.txt");
        TestApp.waitFor(() -> ("Downloaded to " + saved.getPath()).equals(ShadowToast.getTextOfLatestToast()));
        // The saved file has the current version's 5 bytes.
        assertEquals(5, saved.length());
    }

    @Test
    public void j18SendToAppThenCacheDeleteQueued() {
        // A fake chooser activity is registered so the share intent resolves; the real send intent
        // is wrapped in its EXTRA_INTENT.
        ComponentName chooser = new ComponentName("android", "Chooser");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(chooser, filter(Intent.ACTION_CHOOSER));
        open("a.txt").findViewById(R.id.file_action_send).performClick();
        Intent[] started = new Intent[1];
        TestApp.waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(new File(send.<android.net.Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath()).exists());

        // Returning from the chosen app queues a CACHEDELETE task for the file's temporary copy.
        shadowOf(a).receiveResult(started[0], 0, null);
        TaskManager tm = new TaskManager(a);
        tm.Open();
        assertEquals("CACHEDELETE", tm.GetTasks().get(0).mTaskName);
        assertEquals("a.txt", tm.GetTasks().get(0).mTaskPara1);
        tm.Close();
    }

    @Test
    public void j18FailedDownloadSaysSo() {
        View page = open("a.txt");
        // The file is removed on the server after its page is open, so the download for sending
        // fails with the generic failure toast.
        TestApp.userFile("a.txt").delete();
        page.findViewById(R.id.file_action_send).performClick();
        TestApp.waitFor(() -> a.getString(R.string.failed_complete_operation).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void j19RevisionsListedThenClose() {
        open("a.txt").findViewById(R.id.file_action_revisions).performClick();
        TestApp.waitFor(() -> a.findViewById(R.id.revisions_list) != null
                && ((LinearLayout) a.findViewById(R.id.revisions_list)).getChildCount() > 0);
        LinearLayout rows = a.findViewById(R.id.revisions_list);
        // Only the older "hi" upload is a revision, listed as version 1 of 2 bytes.
        assertEquals(1, rows.getChildCount());
        assertTrue(((TextView) rows.getChildAt(0)).getText().toString().startsWith("Version 1: 2 Bytes, "));
        a.findViewById(R.id.revisions_close).performClick();
        TestApp.idle();
        // Closing the revisions returns to the root list, whose current dir is empty.
        assertEquals("", a.mSectionsPagerAdapter.getCurrentDir());
    }

    @Test
    public void j34KeepOfflineListOpenRemove() {
        open("a.txt").findViewById(R.id.file_action_offline).performClick();
        TestApp.waitFor(() -> "Kept offline: a.txt".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.offlinerow).performClick();
        TestApp.waitFor(() -> a.findViewById(R.id.offline_row_name) != null);
        assertEquals("a.txt", text(a.getWindow().getDecorView(), R.id.offline_row_name));

        // With the server stopped, opening the offline row must still work from the local copy.
        TestApp.server.stop();
        a.findViewById(R.id.offline_row_name).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(new File(view.getData().getPath()).exists());

        // Removing the item drops its row, deletes the local copy and empties the offline list.
        a.findViewById(R.id.offline_row_remove).performClick();
        assertNull(a.findViewById(R.id.offline_row_name));
        assertFalse(new File(view.getData().getPath()).exists());
        assertTrue(OfflineManager.getOfflineItems().isEmpty());
    }
}
