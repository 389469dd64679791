/*
 * Robolectric tests of the folder list. Each test starts the local test server, seeds files into
 * the signed-in user's storage, and drives the current pager page of MainActivity through row
 * taps, long-press actions, page buttons, menu items and drawer buttons. Each test then polls the
 * shown list until it matches. The helpers read the current DirListFragment's adapter keys in
 * display order, so every expected list depends on the sort mode fixed in setUp. MainActivity's
 * sort, view, deleted and copy modes and the storage filter are static, so resetModes runs before
 * and after each test to keep one test's state out of the next.
 */
package com.dramelix.fileshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gladinet.client.WcfClientLibStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * The prefix GetCurrentDir reports after a file is opened from the recent list.
     */
    static final String RECENT = "ACBCC443-8F37-42EE-B2F2-7B9F222E4602";
    /**
     * GetCurrentDir returns this while a global search result is listed; it is also the prefix
     * after a result is opened.
     */
    static final String SEARCH = "4A1ADDAD-93CF-4F43-A7F3-D1036A522665";
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Modes are reset and the sort is forced to ascending before sign-in, so the first root
        // listing already comes out as dest, docs, top.txt.
        TestApp.startServer();
        resetModes();
        MainActivity.sortMode = SortMode.NAME_ASC;
        // Only dest and docs appear at the root as folders; report.txt, notes.txt and keep.md sit
        // one level down.
        seed("docs/report.txt", "docs/notes.txt", "top.txt", "dest/keep.md");
        a = TestApp.signedIn();
        waitList("dest", "docs", "top.txt");
    }

    @After
    public void tearDown() {
        TestApp.server.stop();
        resetModes();
    }

    /**
     * Restores the static values the app reads: descending name sort, view mode 1 with the listrow
     * layout, show-deleted mode 1, no pending copy and no storage filter.
     */
    static void resetModes() {
        MainActivity.sortMode = SortMode.NAME_DSC;
        MainActivity.ViewMode = 1;
        MainActivity.ViewRc = R.layout.listrow;
        MainActivity.ShowDeletedMode = 1;
        MainActivity.mIsCopyFile = false;
        WcfClientLibStorage.Filter = null;
    }

    /**
     * Parent folders are made as needed, and each file's bytes are its own relative path, so a
     * test can tell which file was opened by reading it back.
     */
    static void seed(String... paths) throws Exception {
        for (String p : paths) {
            File f = TestApp.userFile(p);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), p.getBytes());
        }
    }

    /**
     * The pager holds one list fragment per visited folder, and this returns the one for the
     * current item.
     */
    DirListFragment page() {
        return a.mSectionsPagerAdapter.getFragment(a.mViewPager.getCurrentItem());
    }

    /**
     * Returns an empty list while the page or its view is not yet built, so a polling waitList
     * does not throw during page changes.
     */
    List<String> names() {
        List<String> out = new ArrayList<>();
        DirListFragment p = page();
        ListAdapter ad = p == null || p.getView() == null ? null : p.getListAdapter();
        for (int i = 0; ad != null && i < ad.getCount(); i++)
            out.add(((FileNode) ad.getItem(i)).Key);
        return out;
    }

    /**
     * Compares the whole list, order included; with no arguments it waits until the list is empty.
     */
    void waitList(String... expected) {
        TestApp.waitFor(() -> names().equals(Arrays.asList(expected)));
    }

    /**
     * Builds the row's view from the adapter and clicks it as a finger would. indexOf gives -1 for
     * an unlisted name, so callers wait for the name to be listed first.
     */
    void tap(String name) {
        ListView lv = page().getListView();
        int i = names().indexOf(name);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        TestApp.idle();
    }

    /** Long-presses a row and picks an action of its list. */
    void action(String name, String label) {
        ListView lv = page().getListView();
        int i = names().indexOf(name);
        // Calls the long-click listener directly; the action list it opens is taken as the latest
        // alert dialog.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(i, null, lv), i, i);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The item is picked by its label, so the label must match the dialog's text exactly.
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(label));
        TestApp.idle();
    }

    /**
     * Looks up the id only inside the current page's view, so a same-id button on another pager
     * page is not hit.
     */
    void click(int id) {
        page().getView().findViewById(id).performClick();
        TestApp.idle();
    }

    /**
     * The search field is found under the decor view because it lives in the drawer rather than in
     * the page.
     */
    void drawerSearch(String text) {
        TestApp.type(a.getWindow().getDecorView(), R.id.editSearchText, text);
        a.findViewById(R.id.btn_search).performClick();
        TestApp.idle();
    }

    @Test
    public void j10BrowseOpensFolderTitleBackAndRefresh() throws Exception {
        tap("docs");
        waitList("notes.txt", "report.txt");
        assertEquals("docs", a.getSupportActionBar().getTitle().toString());
        // A file added after the folder was listed shows up only after refresh, which proves the
        // list is fetched again.
        seed("docs/new.txt");
        shadowOf(a).clickMenuItem(R.id.dirfrag_refresh);
        waitList("new.txt", "notes.txt", "report.txt");
        a.onBackPressed();
        TestApp.idle();
        assertEquals("", page().getCurrentDir());
        waitList("dest", "docs", "top.txt");

        // from the root page, with docs' page still beside it, a folder whose name holds "docs"
        seed("mydocs/m.txt");
        // Opening docs again from the root while its earlier page still sits beside it must show
        // docs' own files.
        tap("docs");
        waitList("new.txt", "notes.txt", "report.txt");
        // Back on item 0, refresh must list the new mydocs folder, and tapping it must open mydocs
        // rather than the existing docs page.
        a.mViewPager.setCurrentItem(0);
        shadowOf(a).clickMenuItem(R.id.dirfrag_refresh);
        waitList("dest", "docs", "mydocs", "top.txt");
        tap("mydocs");
        waitList("m.txt");
        // Setting the directory with a trailing slash must land on the same docs listing.
        a.setCurrentDir("docs/"); // a path ending with a slash
        waitList("new.txt", "notes.txt", "report.txt");
    }

    @Test
    public void j10ListingFailureShowsServerReason() throws Exception {
        tap("docs");
        waitList("notes.txt", "report.txt");
        // Files go first because File.delete does not remove a non-empty directory.
        for (File f : TestApp.userFile("docs").listFiles())
            f.delete();
        TestApp.userFile("docs").delete();
        shadowOf(a).clickMenuItem(R.id.dirfrag_refresh);
        // The listing now fails on the server, and the toast carries the server's reason code.
        TestApp.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("NOT_FOUND"));
    }

    /** The file page on screen: the inner pager's current page. */
    View shownFile() {
        // isMenuVisible picks the page the inner pager shows among the loaded neighbours; the
        // result is null until that page exists, so callers poll.
        return FileTest.find(a.getSupportFragmentManager(), f -> f instanceof FileFragment && f.isMenuVisible());
    }

    @Test
    public void j15FileInSecondFolderShowsThatFile() throws Exception {
        tap("docs");
        waitList("notes.txt", "report.txt");
        tap("notes.txt");
        TestApp.waitFor(() -> shownFile() != null);
        assertEquals("notes.txt", FileTest.text(shownFile(), R.id.file_name));
        // Two backs go from the file page to docs, then to the root.
        a.onBackPressed();
        TestApp.idle();
        waitList("notes.txt", "report.txt");
        a.onBackPressed();
        TestApp.idle();
        waitList("dest", "docs", "top.txt");
        tap("dest");
        waitList("keep.md");
        tap("keep.md");
        TestApp.waitFor(() -> shownFile() != null);
        assertEquals("keep.md", FileTest.text(shownFile(), R.id.file_name));
        shownFile().findViewById(R.id.file_action_open).performClick();
        // A one-element array lets the polling lambda hand the started intent out.
        Intent[] started = new Intent[1];
        TestApp.waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        // seed wrote "dest/keep.md" as the content, so reading it back proves the opened file came
        // from dest and not from docs.
        assertEquals("dest/keep.md", new String(Files.readAllBytes(new File(started[0].getData().getPath()).toPath())));
    }

    @Test
    public void j11SortViewDeletedAndRestore() throws Exception {
        // notes.txt is deleted before docs is first listed, so without show-deleted mode only
        // report.txt appears.
        AsyncDir.Call("DeleteFile", new JSONObject().put("Path", "docs/notes.txt"));
        tap("docs"); // listed before show-deleted mode
        waitList("report.txt");
        a.onBackPressed();
        TestApp.idle();
        click(R.id.dirfrag_sort); // NAME_ASC -> NAME_DSC
        assertEquals(SortMode.NAME_DSC, MainActivity.sortMode);
        // Descending sort keeps folders ahead of files and reverses them among themselves: docs,
        // dest, then top.txt, not top.txt first.
        waitList("docs", "dest", "top.txt");

        // The view toggle moves ViewMode from 1 to 0, and a row built after that carries the grid
        // layout's checkbox.
        shadowOf(a).clickMenuItem(R.id.dirfrag_change_view);
        assertEquals(0, MainActivity.ViewMode);
        ListView lv = page().getListView();
        assertNotNull(lv.getAdapter().getView(0, null, lv).findViewById(R.id.checkBoxSelected)); // grid row

        AsyncDir.Call("DeleteFile", new JSONObject().put("Path", "top.txt"));
        shadowOf(a).clickMenuItem(R.id.dirfrag_show_deleted);
        // With show-deleted on, the deleted top.txt stays at index 2 and is flagged Deleted.
        TestApp.waitFor(() -> names().equals(Arrays.asList("docs", "dest", "top.txt"))
                && ((FileNode) page().getListAdapter().getItem(2)).Deleted);
        // Tapping a deleted row restores it; the test waits for the file on disk and then for the
        // row to lose its Deleted flag.
        tap("top.txt");
        TestApp.waitFor(() -> TestApp.userFile("top.txt").exists());
        TestApp.waitFor(() -> names().contains("top.txt") && !((FileNode) page().getListAdapter().getItem(2)).Deleted);
        tap("docs");
        // In descending order report.txt comes before notes.txt, and the earlier-deleted notes.txt
        // now shows at index 1 as Deleted.
        TestApp.waitFor(() -> names().equals(Arrays.asList("report.txt", "notes.txt")));
        assertTrue(((FileNode) page().getListAdapter().getItem(1)).Deleted);
    }

    @Test
    public void j11RestoringFolderIsRefused() throws Exception {
        AsyncDir.Call("DeleteFolder", new JSONObject().put("Path", "dest"));
        shadowOf(a).clickMenuItem(R.id.dirfrag_show_deleted);
        // With ascending sort, the deleted dest folder is row 0 of three.
        TestApp.waitFor(() -> names().size() == 3 && ((FileNode) page().getListAdapter().getItem(0)).Deleted);
        tap("dest");
        assertEquals(a.getString(R.string.cannot_restore_folder), ShadowToast.getTextOfLatestToast());
        assertFalse(TestApp.userFile("dest").exists());

        AsyncDir.Call("DeleteFile", new JSONObject().put("Path", "top.txt"));
        // top.txt is deleted and then recreated, so the list holds a live row and a deleted row of
        // the same name, four rows in all.
        seed("top.txt"); // the name is taken again
        shadowOf(a).clickMenuItem(R.id.dirfrag_refresh);
        TestApp.waitFor(() -> names().size() == 4);
        ListView lv = page().getListView();
        // The order of the two same-named rows is not fixed, so whichever of index 2 or 3 is
        // Deleted is tapped.
        int i = ((FileNode) lv.getAdapter().getItem(2)).Deleted ? 2 : 3;
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        assertEquals("Could not restore top.txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j12SearchGlobalFromRootLocalInFolder() {
        // From the root, search is global: the current dir becomes SEARCH, and the opened result's
        // dir is SEARCH plus the file's full path.
        drawerSearch("report");
        assertEquals(SEARCH, a.GetCurrentDir());
        waitList("report.txt");
        tap("report.txt");
        assertEquals(SEARCH + "/docs/report.txt_***15", a.GetCurrentDir());

        // The My Files button goes back to the root list.
        a.findViewById(R.id.myfiles).performClick();
        TestApp.idle();
        tap("docs");
        waitList("notes.txt", "report.txt");
        // Inside a folder, search is local and ignores case: NOTE matches notes.txt while the dir
        // stays docs, and zzz leaves an empty list.
        drawerSearch("NOTE");
        waitList("notes.txt");
        assertEquals("docs", a.GetCurrentDir());
        drawerSearch("zzz");
        waitList();
    }

    @Test
    public void j13RecentAndSharedWithMe() throws Exception {
        // A modification time a minute ahead makes report.txt the newest, so it comes first among
        // the four seeded files.
        TestApp.userFile("docs/report.txt").setLastModified(System.currentTimeMillis() + 60000);
        a.findViewById(R.id.recent).performClick();
        TestApp.idle();
        TestApp.waitFor(() -> names().size() == 4 && names().get(0).equals("report.txt"));
        tap("report.txt");
        assertEquals(RECENT + "/docs/report.txt_***15", a.GetCurrentDir());
        TestApp.waitFor(() -> a.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FileFragment && ((FileFragment) f).isRecentorSearch));

        // The other user's file is written straight into that user's storage folder.
        File bobs = new File(TestApp.data, "files/" + TestApp.OTHER + "/plan.txt");
        bobs.getParentFile().mkdirs();
        Files.write(bobs.toPath(), "plan".getBytes());
        // A separate client logs in as the other user and shares plan.txt with the test user,
        // permission 0.
        WcfClientLibStorage bob = new WcfClientLibStorage(a);
        bob.updateUserEndPoint(TestApp.url() + "/namespace/n.svc/");
        bob.x_glad_token = bob.Call("Login", new JSONObject().put("User", TestApp.OTHER).put("Password", "other")).getString("Context");
        bob.Call("ShareFileFolder", new JSONObject().put("Path", "plan.txt").put("Emails", TestApp.USER).put("Permission", 0));
        a.findViewById(R.id.myshares).performClick();
        TestApp.idle();
        waitList("plan.txt");
        assertEquals(a.getString(R.string.page_shared_with_me), a.getSupportActionBar().getTitle().toString());
        tap("plan.txt");
        // Opening a shared item gives a fixed prefix plus the file name as the current dir.
        assertEquals("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8/plan.txt_***4", a.GetCurrentDir());
        TestApp.waitFor(() -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FileFragments));
    }

    @Test
    public void j14OfflineShowsDisconnectedRow() {
        for (int i = 0; i < 2; i++) // sent to the background and back, twice
            TestApp.controller.pause().stop().restart().start().resume();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so the online state can be put back afterwards.
        NetworkInfo online = cm.getActiveNetworkInfo();
        View row = page().getView().findViewById(R.id.dirfrag_disconnected);
        assertEquals(View.GONE, row.getVisibility());
        // A null active network plus the connectivity broadcast shows the row; restoring the
        // network and broadcasting again hides it.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.idle();
        assertEquals(View.VISIBLE, row.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.idle();
        assertEquals(View.GONE, row.getVisibility());
    }

    @Test
    public void j28CopyThenMoveRefreshesSource() {
        // Copy shows the paste button; pasting in dest adds the copy, keeps the source, and
        // empties the selection.
        action("top.txt", "Copy");
        assertEquals(View.VISIBLE, page().getView().findViewById(R.id.dirfrag_paste).getVisibility());
        tap("dest");
        waitList("keep.md");
        click(R.id.dirfrag_paste);
        waitList("keep.md", "top.txt");
        assertTrue(TestApp.userFile("top.txt").exists());
        assertTrue(MainActivity.mSelectedFiles.isEmpty());

        a.onBackPressed();
        TestApp.idle();
        // Move of the docs folder is pasted into dest; afterwards cutFromFolder is empty and the
        // root is listed again without docs.
        action("docs", "Move");
        tap("dest");
        click(R.id.dirfrag_paste);
        waitList("docs", "keep.md", "top.txt");
        assertTrue(TestApp.userFile("dest/docs/notes.txt").exists());
        assertEquals("", MainActivity.cutFromFolder);
        a.onBackPressed(); // the source lists again without the moved folder
        TestApp.idle();
        waitList("dest", "top.txt");
    }

    @Test
    public void j28PasteNameClashShowsReasonAndCancelClears() throws Exception {
        // dest already holds a top.txt, so pasting the copy clashes by name.
        seed("dest/top.txt");
        action("top.txt", "Copy");
        tap("dest");
        waitList("keep.md", "top.txt");
        click(R.id.dirfrag_paste);
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("SAME_NAME_FILE_EXIST"));
        assertEquals(1, MainActivity.mSelectedFiles.size());
        shadowOf(a).clickMenuItem(R.id.dirfrag_cancel_intent);
        assertTrue(MainActivity.mSelectedFiles.isEmpty());
        assertEquals(View.GONE, page().getView().findViewById(R.id.dirfrag_paste).getVisibility());
    }
}
