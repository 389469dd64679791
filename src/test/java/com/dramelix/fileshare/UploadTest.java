/*
 * Tests of the upload paths, the task manager and attached folders, with the app running under
 * Robolectric against a stub server that TestApp starts for each test. The static helpers find
 * shown fragments, read the rows of the folder page, tap rows of pickers and dialogs, and wait for
 * background work by running the main looper through waitFor. A test writes local files under
 * external storage, signs in through TestApp, drives the screens, then checks the result in the
 * server's data folder through userFile. Some helpers are also used by FolderOpsTest, so changing
 * their behaviour affects those tests too.
 */
package com.dramelix.fileshare;

import static com.dramelix.fileshare.TestApp.USER;
import static com.dramelix.fileshare.TestApp.idle;
import static com.dramelix.fileshare.TestApp.userFile;
import static com.dramelix.fileshare.TestApp.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J20-J24 uploads, J35 task manager, J36 synchronized folders. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Before
    public void setUp() throws Exception {
        // A new server and data folder for every test; the extra property line marks locked.txt as
        // locked for USER, which lockedFileUploadShowsMessage needs to get a lock failure.
        TestApp.startServer("lock." + USER + "=locked.txt");
    }

    @After
    public void tearDown() {
        // The server is a static field of TestApp, and the next setUp replaces it with a fresh
        // one.
        TestApp.server.stop();
    }

    // ---- helpers shared with FolderOpsTest ----

    static File local(String path, String content) throws Exception {
        // External storage is what the local-file pickers browse; parent folders are made so
        // nested paths such as "Pictures/a.txt" work, and an existing file is overwritten.
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    /** The shown fragment of that class, looked up in the pager's and its pages' fragments. */
    static <T extends Fragment> T frag(MainActivity a, Class<T> type) {
        return find(a.getSupportFragmentManager(), type);
    }

    /**
     * Depth-first over each fragment and then its child fragments; only an instance with a view
     * counts, so a detached fragment of the same class is skipped, and null comes back when
     * nothing matches.
     */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null)
                return type.cast(f);
            T child = find(f.getChildFragmentManager(), type);
            if (child != null)
                return child;
        }
        return null;
    }

    /** The folder page the pager shows. */
    static DirListFragment page(MainActivity a) {
        // Null until the pager exists, for example while the login screen still shows, so callers
        // can poll with waitFor(() -> page(a) != null).
        if (a.mViewPager == null)
            return null;
        DirListFragment f = a.mSectionsPagerAdapter.getFragment(a.mViewPager.getCurrentItem());
        // A page counts only once both its view and its adapter exist, so listed() and the row
        // helpers never read a page that has not loaded.
        return f != null && f.getView() != null && f.mAdapter != null ? f : null;
    }

    static List<String> listed(MainActivity a) {
        List<String> names = new ArrayList<>();
        DirListFragment f = page(a);
        // The loop condition checks f, so the result is an empty list while no page is shown.
        for (int i = 0; f != null && i < f.mAdapter.getCount(); i++)
            names.add(f.mAdapter.getItem(i).Key);
        return names;
    }

    static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows match by the exact toString of the adapter item, and only the first match is
            // clicked.
            if (text.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // No waiting happens here: the row must already be listed when this is called.
        fail("no row " + text);
    }

    /**
     * Taps a row of a local-file picker, then waits for its thumbnail task: the picker's next tap
     * waits for that task's end, which a task stopped before it started never reaches.
     */
    static void pick(ChoseFileDlg dlg, String text) {
        clickRow(dlg.mList, text);
        waitFor(() -> dlg.mThumTask == null || dlg.mThumTask.mDone);
    }

    static void pick(ChoseFileUploadDlg dlg, String text) {
        clickRow(dlg.mList, text);
        // The upload picker also shows a progress view while it loads, so the wait also holds
        // until that view is no longer visible.
        waitFor(() -> dlg.mProgress.getVisibility() != View.VISIBLE && (dlg.mThumTask == null || dlg.mThumTask.mDone));
    }

    /** Long-presses a row of the folder page and picks an action of its dialog. */
    static void longPress(MainActivity a, String name, int action) {
        // listed() reads the adapter in order, so the index of the name is also the row position
        // passed to the listener.
        waitFor(() -> listed(a).contains(name));
        ListView list = page(a).getListView();
        int i = listed(a).indexOf(name);
        list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(
                java.util.Arrays.asList(items).indexOf(a.getString(action)));
        idle();
    }

    static String latestMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // An empty string when no alert dialog was shown, so callers can compare the result
        // directly without a null check.
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    // ---- J20-J24 ----

    @Test
    public void uploadFilesFromAddFilePage() throws Exception {
        // "hello" is 5 bytes, the Size checked after the upload.
        local("Pictures/a.txt", "hello");
        // An empty subfolder, so Pictures later lists one folder and one file.
        new File(Environment.getExternalStorageDirectory(), "Pictures/sub").mkdirs();
        MainActivity a = TestApp.signedIn();
        waitFor(() -> page(a) != null);
        page(a).getView().findViewById(R.id.dirfrag_fab_add_file).performClick();
        idle();
        ChoseFileUploadDlg dlg = frag(a, ChoseFileUploadDlg.class);
        // a sort picked while the folder still loads lists it once
        for (int i = 0; i < dlg.listAdapter.getCount(); i++)
            if ("Pictures".equals(dlg.listAdapter.getItem(i).toString()))
                dlg.mList.performItemClick(dlg.mList.getAdapter().getView(i, null, dlg.mList), i, i);
        dlg.LoadRootList(); // Up while it loads: the root list shows alone
        // Waits for the root list to finish loading before its container's visibility is checked.
        waitFor(() -> dlg.listAdapter.getCount() > 2);
        assertEquals(View.VISIBLE, dlg.mListContainer.getVisibility());
        for (int i = 0; i < dlg.listAdapter.getCount(); i++)
            if ("Pictures".equals(dlg.listAdapter.getItem(i).toString()))
                dlg.mList.performItemClick(dlg.mList.getAdapter().getView(i, null, dlg.mList), i, i);
        shadowOf(a).clickMenuItem(R.id.file_upload_sort_name_asc);
        // After the sort, Pictures shows exactly its two entries, sub and a.txt.
        waitFor(() -> dlg.listAdapter.getCount() == 2);
        assertEquals("1 folders, 1 files, 0 selected", dlg.mItemSelected.getText().toString());
        View upload = dlg.getView().findViewById(R.id.menu_upload_file_upload);
        // With nothing selected the upload sends nothing and only shows the select_file_upload
        // snackbar.
        upload.performClick();
        idle();
        TextView snack = a.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(a.getString(R.string.select_file_upload), snack.getText().toString());

        pick(dlg, "a.txt");
        assertEquals("1 folders, 1 files, 1 selected", dlg.mItemSelected.getText().toString());
        upload.performClick();
        waitFor(() -> listed(a).contains("a.txt"));
        // 5 is the byte length of "hello".
        assertEquals(5, page(a).mAdapter.getItem(listed(a).indexOf("a.txt")).Size);
        assertEquals("hello", new String(Files.readAllBytes(userFile("a.txt").toPath()), "UTF-8"));
    }

    @Test
    public void offlineUploadIsQueuedShownInTaskManagerAndSentOnline() throws Exception {
        local("Pictures/b.txt", "offline");
        userFile("Field Notes").mkdirs();
        MainActivity a = TestApp.signedIn();
        waitFor(() -> listed(a).contains("Field Notes"));
        clickRow(page(a).getListView(), "Field Notes");
        // currentDir is compared without a leading slash.
        waitFor(() -> page(a) != null && page(a).currentDir.equals("Field Notes"));
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the app treats the device as offline; the old network info is
        // kept so it can be restored later.
        shadowOf(cm).setActiveNetworkInfo(null);

        page(a).getView().findViewById(R.id.dirfrag_fab_add_photo).performClick();
        idle();
        ChoseFileUploadDlg dlg = frag(a, ChoseFileUploadDlg.class);
        waitFor(() -> dlg.listAdapter.getCount() == 1);
        pick(dlg, "b.txt");
        dlg.getView().findViewById(R.id.menu_upload_file_upload).performClick();
        // Offline, the upload is queued as a task instead of being sent; mTaskPara2 holds the path
        // of a temporary copy of the picked file.
        waitFor(() -> queue(a).size() == 1);
        String temp = queue(a).get(0).mTaskPara2;
        assertTrue(new File(temp).exists());
        assertFalse(userFile("Field Notes/b.txt").exists());

        // J35: the task manager lists the queued upload and follows the queue
        a.findViewById(R.id.taskmanrow).performClick();
        idle();
        ListView tasks = frag(a, TaskManagerUI.class).getView().findViewById(R.id.taskman_list);
        // A task row shows the task type, cloud path, temporary path and flag, one per line.
        assertEquals("SYNCPUT\nField Notes/b.txt\n" + temp + "\ndelAfterSucceed", tasks.getAdapter().getItem(0));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Restoring the network and broadcasting the connectivity change starts sending the queue;
        // the task list empties once the upload succeeds and the temporary copy is deleted.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> tasks.getAdapter().getCount() == 0);
        assertEquals("offline", new String(Files.readAllBytes(userFile("Field Notes/b.txt").toPath()), "UTF-8"));
        assertFalse(new File(temp).exists());
        a.findViewById(R.id.myfiles).performClick(); // the folder, listed before, lists the sent file
        idle();
        clickRow(page(a).getListView(), "Field Notes");
        waitFor(() -> listed(a).contains("b.txt"));
    }

    static List<GladTask> queue(MainActivity a) {
        // Each call opens its own TaskManager, reads a snapshot of the queued tasks and closes it
        // again, so the result does not follow later changes.
        TaskManager tm = new TaskManager(a);
        tm.Open();
        List<GladTask> tasks = tm.GetTasks();
        tm.Close();
        return tasks;
    }

    @Test
    public void cameraPhotoIsUploaded() throws Exception {
        MainActivity a = TestApp.signedIn();
        waitFor(() -> page(a) != null);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registers a camera activity with a capture intent filter, so the app's
        // ACTION_IMAGE_CAPTURE intent resolves to an activity.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(camera, capture);

        page(a).getView().findViewById(R.id.dirfrag_fab_camera).performClick();
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        // Writes 3 bytes into the file the app handed to the camera, before the result is
        // delivered.
        Files.write(a.mLastPhoto.toPath(), new byte[]{1, 2, 3});
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent());
        waitFor(() -> listed(a).contains(a.mLastPhoto.getName()));
        assertEquals(3, userFile(a.mLastPhoto.getName()).length());

        // a photo that stays empty is not sent, and the wait for it ends
        page(a).getView().findViewById(R.id.dirfrag_fab_camera).performClick();
        Intent empty = shadowOf(a).getNextStartedActivityForResult().intent;
        // Nothing is written this time, so the photo file is still empty when the result arrives.
        shadowOf(a).receiveResult(empty, Activity.RESULT_OK, new Intent());
        assertFalse(userFile(a.mLastPhoto.getName()).exists());

        // the activity is recreated while the camera runs: the photo and the sign-on link are kept
        page(a).getView().findViewById(R.id.dirfrag_fab_camera).performClick();
        started = shadowOf(a).getNextStartedActivityForResult().intent;
        MainActivity.ssolink = "https://sso.example.com/?id=g";
        Bundle saved = new Bundle();
        // onSaveInstanceState is protected, so it is called through reflection; passing the bundle
        // to a new activity's setup imitates recreation by the system.
        ReflectionHelpers.callInstanceMethod(a, "onSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, saved));
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals("https://sso.example.com/?id=g", MainActivity.ssolink);
        Files.write(b.mLastPhoto.toPath(), new byte[]{4, 5});
        shadowOf(b).receiveResult(started, Activity.RESULT_OK, new Intent());
        // 2 is the length of the bytes written into the new activity's photo file.
        waitFor(() -> userFile(b.mLastPhoto.getName()).length() == 2);
    }

    /** Opens the file's page from its folder row and taps "upload new version", then picks the local file. */
    static void uploadVersion(MainActivity a, String cloudName, String localName) {
        waitFor(() -> listed(a).contains(cloudName));
        clickRow(page(a).getListView(), cloudName);
        waitFor(() -> frag(a, FileFragment.class) != null);
        frag(a, FileFragment.class).getView().findViewById(R.id.file_action_upload_version).performClick();
        idle();
        ChoseFileDlg dlg = frag(a, ChoseFileDlg.class);
        // The picker opens on its list of roots, so External Storage is tapped before the file.
        pick(dlg, "External Storage");
        pick(dlg, localName);
    }

    @Test
    public void newVersionReplacesFileAndKeepsRevision() throws Exception {
        Files.write(userFile("doc.txt").toPath(), "v1".getBytes());
        local("doc-v2.txt", "version 2");
        MainActivity a = TestApp.signedIn();
        uploadVersion(a, "doc.txt", "doc-v2.txt");
        // 9 is the byte length of "version 2".
        waitFor(() -> userFile("doc.txt").length() == 9);
        // The server keeps the replaced content as revision 1 under revisions/USER/doc.txt.
        File revision = new File(TestApp.data, "revisions/" + USER + "/doc.txt/1");
        assertEquals("v1", new String(Files.readAllBytes(revision.toPath())));
    }

    @Test
    public void lockedFileUploadShowsMessage() throws Exception {
        Files.write(userFile("locked.txt").toPath(), "v1".getBytes());
        local("new.txt", "version 2");
        MainActivity a = TestApp.signedIn();
        uploadVersion(a, "locked.txt", "new.txt");
        String expected = a.getString(R.string.failed_upload_response) + a.getString(R.string.file_locked);
        // The toast text is failed_upload_response directly followed by file_locked.
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // Still 2 bytes, the length of "v1", because the lock kept the upload out.
        assertEquals(2, userFile("locked.txt").length());
    }

    static MainActivity startWithShared(File shared) {
        TestApp.reset(null);
        // ACTION_SEND with a file Uri in EXTRA_STREAM, as a share from another app would send it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        MainActivity a = TestApp.start(send);
        TestApp.signIn(a, USER, TestApp.PASSWORD);
        waitFor(() -> page(a) != null);
        return a;
    }

    @Test
    public void uploadFromAnotherApp() throws Exception {
        MainActivity a = startWithShared(local("Download/shared.txt", "shared"));
        // While sharing, the activity title starts with the mainactivity_upload_to string.
        assertTrue(a.getTitle().toString().startsWith(a.getString(R.string.mainactivity_upload_to)));
        View uploadHere = page(a).getView().findViewById(R.id.dirfrag_upload_here);
        assertEquals(View.VISIBLE, uploadHere.getVisibility());
        uploadHere.performClick();
        // After the upload the activity finishes with RESULT_OK; 6 is the length of "shared".
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(6, userFile("shared.txt").length());
    }

    @Test
    public void cancelUploadFromAnotherApp() throws Exception {
        MainActivity a = startWithShared(local("Download/shared.txt", "shared"));
        // The cancel item finishes the activity at once with RESULT_CANCELED, so no upload takes
        // place.
        shadowOf(a).clickMenuItem(R.id.dirfrag_cancel_intent);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertFalse(userFile("shared.txt").exists());
    }

    // ---- J36 ----

    @Test
    public void attachedFolderIsCopiedAndSyncedAgain() throws Exception {
        File notes = local("Notes/n1.txt", "one").getParentFile();
        MainActivity a = TestApp.signedIn();
        a.findViewById(R.id.attachrow).performClick();
        idle();
        frag(a, AttachedFolders.class).getView().findViewById(R.id.attached_attach).performClick();
        idle();
        ChoseFileDlg dlg = frag(a, ChoseFileDlg.class);
        // In attach mode the picker's download button is labelled with the attach string.
        assertEquals(a.getString(R.string.attach), dlg.mDownloadToBtn.getText().toString());
        pick(dlg, "External Storage");
        pick(dlg, "Notes");
        dlg.mDownloadToBtn.performClick();

        // The cloud copy is named after the local folder, followed by the device model in
        // parentheses.
        String cloud = "Notes (" + Build.MODEL + ")";
        waitFor(() -> userFile(cloud + "/n1.txt").exists());
        AttachedFolders page = frag(a, AttachedFolders.class);
        ListView rows = page.getView().findViewById(R.id.attached_list);
        // A row shows the local folder path, then a new line, an arrow and the cloud folder name.
        assertEquals(notes.getPath() + "\n→ " + cloud, rows.getAdapter().getItem(0));

        local("Notes/n2.txt", "two");
        // Syncing again copies the file added since the attach; n1.txt keeps its 3 bytes, the
        // length of "one".
        page.getView().findViewById(R.id.attached_sync).performClick();
        waitFor(() -> userFile(cloud + "/n2.txt").exists());
        assertEquals(3, userFile(cloud + "/n1.txt").length());
    }
}
