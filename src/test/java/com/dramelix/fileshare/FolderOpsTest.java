/*
 * Drives folder and file operations through the signed-in app against the in-process stub server,
 * then checks both the list shown and the files under the user's data folder. Each test gets its
 * own server from setUp and tearDown. Helpers first create files on disk, then tap through the
 * folder page, its add-folder form, the long-press menu and the confirm dialogs, running the
 * looper after each tap so the result shows. A refusal the app makes by itself is read at once
 * from the toast or message. A refusal from the server is awaited until the message carries its
 * error code.
 */
package com.dramelix.fileshare;

import static com.dramelix.fileshare.TestApp.USER;
import static com.dramelix.fileshare.TestApp.idle;
import static com.dramelix.fileshare.TestApp.userFile;
import static com.dramelix.fileshare.TestApp.waitFor;
import static com.dramelix.fileshare.UploadTest.frag;
import static com.dramelix.fileshare.UploadTest.latestMessage;
import static com.dramelix.fileshare.UploadTest.listed;
import static com.dramelix.fileshare.UploadTest.longPress;
import static com.dramelix.fileshare.UploadTest.page;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** J25 create a folder, J26 rename, J27 delete. */
@RunWith(RobolectricTestRunner.class)
public class FolderOpsTest {
    @Before
    public void setUp() throws Exception {
        // A fresh server per test keeps files and state from one test out of the next; tearDown
        // stops this same TestApp.server.
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.server.stop();
    }

    static void write(String path) throws Exception {
        // Parent folders are made first so nested paths such as dir/inside.txt can be written;
        // each file holds the four bytes of data.
        userFile(path).getParentFile().mkdirs();
        Files.write(userFile(path).toPath(), "data".getBytes());
    }

    /** Opens the add-folder page from the folder page and taps Create with the name. */
    static void createFolder(MainActivity a, String name) {
        // The folder page is only looked up once page(a) answers, since it may not exist yet right
        // after sign-in.
        waitFor(() -> page(a) != null);
        page(a).getView().findViewById(R.id.dirfrag_fab_add_folder).performClick();
        // Running the looper lets the add-folder fragment attach before its view is read.
        idle();
        View form = frag(a, CreateFolderDlg.class).getView();
        TestApp.type(form, R.id.createfolder_name, name);
        form.findViewById(R.id.createfolder_create).performClick();
        idle();
    }

    @Test
    public void createFolder() {
        MainActivity a = TestApp.signedIn();
        createFolder(a, "Reports");
        waitFor(() -> listed(a).contains("Reports"));
        assertTrue(userFile("Reports").isDirectory());
    }

    @Test
    public void createFolderRefusesEmptyAndExistingName() {
        userFile("Reports").mkdirs();
        MainActivity a = TestApp.signedIn();
        createFolder(a, "");
        assertEquals(a.getString(R.string.mainactivity_name_required), ShadowToast.getTextOfLatestToast());
        // After the empty-name refusal the form stays open, so the same form is filled in again
        // below.
        assertNotNull(frag(a, CreateFolderDlg.class));

        View form = frag(a, CreateFolderDlg.class).getView();
        TestApp.type(form, R.id.createfolder_name, "Reports");
        form.findViewById(R.id.createfolder_create).performClick();
        // A duplicate name passes the app's own check and is refused by the server, whose error
        // code arrives later, hence the wait.
        waitFor(() -> latestMessage().contains("DIR_ALREADY_EXIST"));
    }

    static void rename(MainActivity a, String name, String newName) {
        longPress(a, name, R.string.browse_action_rename);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) d.findViewById(R.id.editNewFileName)).setText(newName);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void renameFile() throws Exception {
        write("old.txt");
        MainActivity a = TestApp.signedIn();
        rename(a, "old.txt", "new.txt");
        waitFor(() -> listed(a).contains("new.txt"));
        assertFalse(listed(a).contains("old.txt"));
        assertTrue(userFile("new.txt").exists());
    }

    @Test
    public void renameRefusesEmptyNameAndClash() throws Exception {
        write("old.txt");
        write("taken.txt");
        MainActivity a = TestApp.signedIn();
        rename(a, "old.txt", "");
        // The empty name is refused at once without a server call, so no wait is needed here,
        // unlike the clash below.
        assertEquals(a.getString(R.string.mainactivity_name_required), latestMessage());
        rename(a, "old.txt", "taken.txt");
        waitFor(() -> latestMessage().contains("NAME_ALREADY_EXIST"));
        // Neither refusal touched the original file.
        assertTrue(userFile("old.txt").exists());
    }

    static void confirm(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void deleteFileFolderAndSelection() throws Exception {
        write("a.txt");
        write("b.txt");
        write("c.txt");
        write("dir/inside.txt");
        MainActivity a = TestApp.signedIn();

        longPress(a, "a.txt", R.string.browse_action_delete);
        // Cancelling with the negative button leaves the file in place.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(userFile("a.txt").exists());

        longPress(a, "a.txt", R.string.browse_action_delete);
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !listed(a).contains("a.txt"));
        assertFalse(userFile("a.txt").exists());
        // A confirmed delete leaves a copy somewhere under deleted/USER in the data folder, which
        // inDeleted searches for.
        assertTrue(inDeleted(new File(TestApp.data, "deleted/" + USER), "a.txt"));

        // A folder that still holds a file is deleted in one step.
        longPress(a, "dir", R.string.browse_action_delete);
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !listed(a).contains("dir"));

        // Selecting two entries and tapping delete-selected removes both with a single confirm,
        // leaving the list empty.
        longPress(a, "b.txt", R.string.browse_action_select);
        longPress(a, "c.txt", R.string.browse_action_select);
        page(a).getView().findViewById(R.id.dirfrag_delete_selected).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> listed(a).isEmpty());
        assertFalse(userFile("b.txt").exists() || userFile("c.txt").exists() || userFile("dir").exists());
    }

    static boolean inDeleted(File dir, String name) {
        // Searches depth first for any entry whose name contains the given name, so a.txt is found
        // in deleted/user/x/a.txt and also in a name with more text around it; listFiles answers
        // null for a plain file or a missing folder, which ends that branch, and the first match
        // returns true.
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().contains(name) || inDeleted(files[i], name))
                return true;
        }
        return false;
    }
}
