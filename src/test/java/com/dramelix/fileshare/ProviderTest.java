/*
 * Exercises the app's documents provider through a ContentResolver, as another app would, and also
 * the local file picker activity. setUp registers the provider under AUTH and seeds Docs/a.txt in
 * the stub server's user folder. Tests that sign in first list, read, create, write and delete.
 * Without sign-in only the roots answer. A written descriptor is uploaded after it closes, so the
 * tests poll until the file has its new length and the file lock can be taken, then release that
 * lock.
 */
package com.dramelix.fileshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.widget.ListAdapter;

import com.gladinet.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;


/** J39 documents provider through a ContentResolver, J40 FileExplore picker. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    static final String AUTH = "com.dramelix.fileshare.documents";
    StubServer server;
    ContentResolver cr;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        TestApp.reset(null);
        // Clearing the static activity reference keeps a signed-in activity from an earlier test
        // from being seen, which the sign-in-free test depends on.
        MainActivity.mThisActivity = null;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTH;
        info.exported = true;
        info.grantUriPermissions = true;
        // DocumentsProvider refuses to attach unless it is exported, grants URI permissions and
        // guards both reads and writes with MANAGE_DOCUMENTS.
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(GladDocumentProvider.class).create(info);
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        TestApp.userFile("Docs").mkdirs();
        // Five bytes, which the size check below expects.
        Files.write(TestApp.userFile("Docs/a.txt").toPath(), "hello".getBytes());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static Uri doc(String id) {
        return DocumentsContract.buildDocumentUri(AUTH, id);
    }

    static String read(ParcelFileDescriptor pfd) throws Exception {
        try (InputStream is = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
            return new String(is.readAllBytes());
        }
    }

    static void write(ParcelFileDescriptor pfd, String text) throws Exception {
        try (FileOutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(pfd)) {
            os.write(text.getBytes());
        }
    }

    /**
     * Runs a query with no projection and collects one named column from every row; the try block
     * closes the cursor.
     */
    List<String> column(Uri uri, String column) {
        List<String> out = new ArrayList<>();
        try (Cursor c = cr.query(uri, null, (Bundle) null, null)) {
            while (c.moveToNext())
                out.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return out;
    }

    @Test
    public void providerListsReadsCreatesAndWrites() throws Exception {
        TestApp.signedIn();
        // The roots answer a single row, titled by the server and summarized by the signed-in
        // user.
        assertEquals(List.of("Stub Cloud"), column(DocumentsContract.buildRootsUri(AUTH), Root.COLUMN_TITLE));
        assertEquals(List.of(TestApp.USER), column(DocumentsContract.buildRootsUri(AUTH), Root.COLUMN_SUMMARY));
        assertEquals(List.of("Docs"), column(DocumentsContract.buildChildDocumentsUri(AUTH, "GladNameSpaceRoot"), Document.COLUMN_DOCUMENT_ID));
        try (Cursor c = cr.query(doc("Docs/a.txt"), null, (Bundle) null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(5, c.getLong(c.getColumnIndexOrThrow(Document.COLUMN_SIZE)));
            assertEquals("text/plain", c.getString(c.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE)));
            // Modification times are kept at whole seconds, so the file time is cut the same way:
            // 12345678 ms becomes 12345000.
            assertEquals(TestApp.userFile("Docs/a.txt").lastModified() / 1000 * 1000, c.getLong(c.getColumnIndexOrThrow(Document.COLUMN_LAST_MODIFIED)));
        }
        Files.write(TestApp.userFile("Docs/R.TXT").toPath(), "r".getBytes());
        Files.write(TestApp.userFile("Docs/x.zzq").toPath(), "x".getBytes());
        // The type comes from the extension regardless of case, and the unknown extension zzq
        // yields text/log.
        assertEquals(List.of("text/plain"), column(doc("Docs/R.TXT"), Document.COLUMN_MIME_TYPE));
        assertEquals(List.of("text/log"), column(doc("Docs/x.zzq"), Document.COLUMN_MIME_TYPE));
        assertEquals("hello", read(cr.openFileDescriptor(doc("Docs/a.txt"), "r")));

        // New documents get the id parent/name.
        assertEquals("Docs/New", create("Docs", Document.MIME_TYPE_DIR, "New"));
        assertTrue(TestApp.userFile("Docs/New").isDirectory());
        assertEquals("Docs/b.txt", create("Docs", "text/plain", "b.txt"));
        Uri b = doc("Docs/b.txt");
        write(cr.openFileDescriptor(b, "w"), "written");
        File uploaded = TestApp.userFile("Docs/b.txt");
        // the upload runs on its own thread after the close listener; the lock is free after it
        TestApp.waitFor(() -> uploaded.exists() && uploaded.length() == 7 && LockMgr.mLockMgr.GrabFileLock("Docs/b.txt"));
        // The lock taken inside the wait is released so it is not left held for the rest of the
        // test.
        LockMgr.mLockMgr.ReleaseFileLock("Docs/b.txt");
        Uri docs = DocumentsContract.buildChildDocumentsUri(AUTH, "Docs");
        // Sorted because the listing order is not part of the check.
        assertEquals(List.of("Docs/New", "Docs/R.TXT", "Docs/a.txt", "Docs/b.txt", "Docs/x.zzq"),
                column(docs, Document.COLUMN_DOCUMENT_ID).stream().sorted().toList());
        // Deleting through the resolver removes the local file and drops it from the next listing.
        assertTrue(DocumentsContract.deleteDocument(cr, doc("Docs/a.txt")));
        assertFalse(TestApp.userFile("Docs/a.txt").exists());
        assertEquals(List.of("Docs/New", "Docs/R.TXT", "Docs/b.txt", "Docs/x.zzq"),
                column(docs, Document.COLUMN_DOCUMENT_ID).stream().sorted().toList());
    }

    @Test
    public void refusesAllButRootsWithoutSignIn() throws Exception {
        // Without sign-in the roots still answer one row.
        assertEquals(1, column(DocumentsContract.buildRootsUri(AUTH), Root.COLUMN_ROOT_ID).size());
        // DocumentsProvider.query logs the FileNotFoundException and answers no cursor
        assertNull(cr.query(DocumentsContract.buildChildDocumentsUri(AUTH, "GladNameSpaceRoot"), null, (Bundle) null, null));
        assertNull(cr.query(doc("Docs/a.txt"), null, (Bundle) null, null));
        // Opening a file is refused with FileNotFoundException rather than a null.
        assertThrows(FileNotFoundException.class, () -> cr.openFileDescriptor(doc("Docs/a.txt"), "r"));
    }

    /** The new document's id; a refusal (createDocument answers null) reaches the caller as the id "null". */
    String create(String parent, String mime, String name) throws Exception {
        return DocumentsContract.getDocumentId(DocumentsContract.createDocument(cr, doc(parent), mime, name));
    }

    @Test
    public void createRefusesBadNames() throws Exception {
        TestApp.signedIn();
        // The bad name is the assertion message, so a failure names it; a slash, .. and an empty
        // name must all be refused.
        for (String bad : new String[]{"a/b.txt", "..", ""})
            assertEquals(bad, "null", create("Docs", "text/plain", bad));
    }

    @Test
    public void createRefusesExistingNames() throws Exception {
        TestApp.signedIn();
        assertEquals("null", create("Docs", "text/plain", "a.txt"));
        // An existing folder name is refused as well, and the existing file keeps its five bytes.
        assertEquals("null", create("GladNameSpaceRoot", Document.MIME_TYPE_DIR, "Docs"));
        assertEquals("hello", new String(Files.readAllBytes(TestApp.userFile("Docs/a.txt").toPath())));
    }

    @Test
    public void secondWriterIsRefused() throws Exception {
        TestApp.signedIn();
        // The first writer holds the file while its descriptor is open.
        ParcelFileDescriptor first = cr.openFileDescriptor(doc("Docs/a.txt"), "w");
        assertThrows(FileNotFoundException.class, () -> cr.openFileDescriptor(doc("Docs/a.txt"), "w"));
        // Closing it uploads three bytes; the wait then grabs the lock to show it was freed, and
        // the next line releases it.
        write(first, "new");
        TestApp.waitFor(() -> TestApp.userFile("Docs/a.txt").length() == 3 && LockMgr.mLockMgr.GrabFileLock("Docs/a.txt"));
        LockMgr.mLockMgr.ReleaseFileLock("Docs/a.txt");
    }

    static List<String> items(AlertDialog d) {
        // Collects each adapter item's toString, the text the assertions compare.
        ListAdapter adapter = d.getListView().getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            out.add(adapter.getItem(i).toString());
        return out;
    }

    @Test
    public void fileExplorePicksALocalFile() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        new File(ext, "Pics").mkdirs();
        Files.write(new File(ext, "Pics/p.jpg").toPath(), new byte[]{1});
        // A dot file, which the listing must leave out.
        Files.write(new File(ext, ".hidden").toPath(), new byte[]{1});
        Activity a = Robolectric.buildActivity(FileExplore.class).setup().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(items(d).contains("Pics"));
        assertFalse(items(d).contains(".hidden"));
        shadowOf(d).clickOnItem(items(d).indexOf("Pics"));
        d = ShadowAlertDialog.getLatestAlertDialog();
        // Inside a subfolder the first entry is Up, followed by the folder's files.
        assertEquals(List.of("Up", "p.jpg"), items(d));
        // Tapping Up returns to the start folder, which has no Up entry.
        shadowOf(d).clickOnItem(0);
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(items(d).contains("Up"));
        shadowOf(d).clickOnItem(items(d).indexOf("Pics"));
        // Index 1 is p.jpg after Up; picking it finishes the activity with RESULT_OK and the full
        // path in the FileName extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(new File(ext, "Pics/p.jpg").getPath(), shadowOf(a).getResultIntent().getStringExtra("FileName"));
    }

    @Test
    public void fileExploreStartFolderThatIsNoFolder() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        // The storage folder is replaced by a plain file, so the picker finds nothing to list.
        Files.delete(ext.toPath());
        Files.write(ext.toPath(), new byte[]{1});
        Robolectric.buildActivity(FileExplore.class).setup();
        assertEquals(List.of(), items(ShadowAlertDialog.getLatestAlertDialog()));
        // A start folder beneath a plain file cannot exist; the dialog then has no list view at
        // all.
        ShadowEnvironment.setExternalStorageDirectory(new File(ext, "sub").toPath());
        Robolectric.buildActivity(FileExplore.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog().getListView());
    }
}
