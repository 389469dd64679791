/*
 * Drives the sharing screens of the signed-in app for one file, a.txt in the user's root. It
 * checks the mails written to outbox.txt, the shared item as a second account sees it, public
 * links and refusals. share signs in once per test and keeps the activity in a, and later calls
 * reuse it. click and type wait for a view before touching it, because the screens change after
 * each tap. Some tests restart the server with account options that deny write grants or sharing,
 * and contact picking is served by a one-row provider registered under the contacts authority.
 */
package com.dramelix.fileshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;

import com.gladinet.client.WcfClientLibStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** J29-J33: sharing with people, contacts, file requests, public links, the share manager. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Set by the first share call of a test; JUnit makes a new instance per test method, so each
     * test signs in once.
     */
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.server.stop();
    }

    /** Signs in with a.txt in the root, opens its page and taps one of its share actions. */
    void share(int action) throws Exception {
        if (a == null) {
            Files.write(TestApp.userFile("a.txt").toPath(), "hello".getBytes());
            a = TestApp.signedIn();
        }
        // The 5 is the size of the hello content written above.
        a.OpenFileFragment("/a.txt", 5);
        click(action);
    }

    void click(int id) {
        TestApp.waitFor(() -> a.findViewById(id) != null);
        a.findViewById(id).performClick();
        // Running the looper lets whatever the tap opens attach before the next lookup.
        TestApp.idle();
    }

    void type(int id, String text) {
        TestApp.waitFor(() -> a.findViewById(id) != null);
        ((TextView) a.findViewById(id)).setText(text);
    }

    void waitToast(String text) {
        TestApp.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    String outbox() throws Exception {
        File f = new File(TestApp.data, "outbox.txt");
        // An empty string when no mail was ever written, which lets a test assert that nothing was
        // sent.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /** Picks the only device contact from the contacts page the given button opens. */
    void pickContact(int contactsButton) {
        // The permission is granted before the tap so the contacts page opens without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registering the provider under the contacts authority makes every contacts query answer
        // the single fake row.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        click(contactsButton);
        TestApp.waitFor(() -> a.findViewById(R.id.share_contacts_list) != null);
        ListView list = a.findViewById(R.id.share_contacts_list);
        // Entries read as the name followed by the email in angle brackets.
        assertEquals("Carol <carol@example.com>", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        TestApp.idle();
    }

    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            // The two row values fill the caller's projection in order, so the projection must
            // have exactly two columns, name first and email second; MatrixCursor rejects a row of
            // another length.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{"Carol", "carol@example.com"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void shareWithKnownAndUnknownPeople() throws Exception {
        share(R.id.file_action_share);
        // Recipients are separated by semicolons; the first has an account on the server, the
        // second does not.
        type(R.id.share_user_emails, TestApp.OTHER + ";guest@example.com");
        type(R.id.share_user_notes, "have a look");
        click(R.id.share_user_continue);
        // Only a recipient without an account brings up this account step, whose continue button
        // leads on to the protection options.
        click(R.id.share_acct_fab_continue); // guest@ has no account
        TestApp.waitFor(() -> a.findViewById(R.id.share_protect_write) != null);
        assertFalse(a.findViewById(R.id.share_protect_write).isEnabled()); // no guest account: read only
        click(R.id.share_protect_commit);
        waitToast(a.getString(R.string.share_email_sent));
        TestApp.waitFor(() -> a.findViewById(R.id.dirfrag_list_holder) != null);
        // The drawer toggle is read by reflection from the activity's mToggle field.
        ActionBarDrawerToggle toggle = ReflectionHelpers.getField(a, "mToggle");
        assertTrue(toggle.isDrawerIndicatorEnabled()); // ShareAccount showed the up button instead
        // Each recipient gets a mail of its own in the outbox, and the notes are included.
        String mail = outbox();
        assertTrue(mail.contains("To: " + TestApp.OTHER + "\nSubject: Shared: a.txt"));
        assertTrue(mail.contains("To: guest@example.com\nSubject: Shared: a.txt"));
        assertTrue(mail.contains("Notes: have a look"));

        // The recipient sees it in Shared with me.
        WcfClientLibStorage bob = new WcfClientLibStorage(a);
        // A second client signs in as the other account straight through the service, outside the
        // UI.
        bob.updateUserEndPoint(TestApp.url() + "/namespace/n.svc/");
        // The Context field of the login answer becomes the token for the next call.
        bob.x_glad_token = bob.Call("Login", new JSONObject().put("User", TestApp.OTHER).put("Password", "other")).getString("Context");
        JSONArray shared = bob.Call("Dir", new JSONObject().put("Path", "69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8")).getJSONArray("Contents");
        // Listing that path as the recipient shows a.txt as the first entry.
        assertEquals("a.txt", shared.getJSONObject(0).getString("Key"));
    }

    @Test
    public void shareWithoutWriteWhenServerRefusesIt() throws Exception {
        TestApp.server.stop();
        // The restarted server denies this account write grants, so the write option is disabled
        // even for a recipient who has an account.
        TestApp.startServer("account." + TestApp.USER + ".grantwrite=false");
        share(R.id.file_action_share);
        type(R.id.share_user_emails, TestApp.OTHER);
        click(R.id.share_user_continue);
        TestApp.waitFor(() -> a.findViewById(R.id.share_protect_write) != null);
        assertFalse(a.findViewById(R.id.share_protect_write).isEnabled());
    }

    @Test
    public void shareRefusesMissingEmailsAndPassword() throws Exception {
        share(R.id.file_action_share);
        click(R.id.share_user_continue);
        // Continue with no recipients is refused with a toast.
        waitToast(a.getString(R.string.share_email_missing));
        type(R.id.share_user_emails, TestApp.OTHER);
        click(R.id.share_user_continue); // bob has an account: straight to the options
        click(R.id.share_protect_password_check);
        click(R.id.share_protect_commit);
        // Ticking password protection without typing a password is refused at commit, and no mail
        // is written.
        waitToast(a.getString(R.string.share_password_missing));
        assertEquals("", outbox());
    }

    @Test
    public void shareRefusedByServer() throws Exception {
        TestApp.server.stop();
        TestApp.startServer("account." + TestApp.USER + ".shareoff=SHARE_FILE,REQUEST_FILE");
        share(R.id.file_action_share);
        // The server's refusal text is shown inside the share-disabled message, and the recipients
        // form never opens.
        waitToast(a.getString(R.string.share_disabled, "SHARE_FILE is turned off for this account."));
        assertNull(a.findViewById(R.id.share_user_emails));
        // Only SHARE_FILE and REQUEST_FILE are switched off, so the public link still works.
        share(R.id.file_action_public_link); // not turned off
        waitToast(a.getString(R.string.public_link_copied));

        assertTrue(TestApp.userFile("a.txt").delete()); // a failed answer is no refusal
        // click taps share again on the page already open; with the file gone the call fails with
        // NOT_FOUND, which is shown as a share failure, not as a disabled feature.
        click(R.id.file_action_share);
        waitToast(a.getString(R.string.share_failed_share) + ": NOT_FOUND");
    }

    @Test
    public void recipientFromContacts() throws Exception {
        share(R.id.file_action_share);
        type(R.id.share_user_emails, TestApp.OTHER);
        // denied once before: a tap on contacts asks again
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        // With a rationale due, the tap requests exactly READ_CONTACTS.
        click(R.id.share_user_contacts);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // With the permission now granted, the same button opens the contacts page.
        pickContact(R.id.share_user_contacts);
        TestApp.waitFor(() -> a.findViewById(R.id.share_user_emails) != null);
        // The picked address is appended after the typed one with a semicolon.
        assertEquals(TestApp.OTHER + ";carol@example.com",
                ((TextView) a.findViewById(R.id.share_user_emails)).getText().toString());
    }

    @Test
    public void requestFile() throws Exception {
        share(R.id.file_action_request);
        // The picked contact becomes the request's recipient.
        pickContact(R.id.share_request_contacts);
        type(R.id.share_request_message, "send the invoice");
        click(R.id.share_request_send);
        waitToast(a.getString(R.string.share_email_sent));
        assertTrue(outbox().contains("To: carol@example.com\nSubject: File request: a.txt"));
        assertTrue(outbox().contains("Message: send the invoice"));
    }

    @Test
    public void publicLinkOnClipboard() throws Exception {
        share(R.id.file_action_public_link);
        waitToast(a.getString(R.string.public_link_copied));
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is built on the server address under /public/.
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().startsWith(TestApp.url() + "/public/"));
    }

    @Test
    public void shareManager() throws Exception {
        share(R.id.file_action_share_manager);
        TestApp.waitFor(() -> a.findViewById(R.id.share_acls_filename) != null);
        assertEquals("a.txt", ((TextView) a.findViewById(R.id.share_acls_filename)).getText().toString());
        type(R.id.share_acls_add_email, TestApp.OTHER);
        // The Full option chosen before Add shows as (Full) on the new entry.
        click(R.id.share_acls_add_full);
        click(R.id.share_acls_add);
        ListView list = a.findViewById(R.id.share_acls_list);
        // The list is filled only after the server answers, so its count is polled.
        TestApp.waitFor(() -> list.getCount() == 1);
        assertEquals(TestApp.OTHER + " (Full)", list.getAdapter().getItem(0));
        click(R.id.share_acls_public_link);
        waitToast(a.getString(R.string.public_link_copied));
        click(R.id.share_acls_invite);
        click(R.id.share_user_cancel); // back to the share manager, which reads the link again
        TestApp.waitFor(() -> a.findViewById(R.id.share_acls_link) != null
                && ((TextView) a.findViewById(R.id.share_acls_link)).getText().toString().startsWith(TestApp.url() + "/public/"));
        click(R.id.share_acls_close);
        // Close removes the share manager, so its list disappears.
        TestApp.waitFor(() -> a.findViewById(R.id.share_acls_list) == null);
    }

    @Test
    public void publicLinkRefused() throws Exception {
        share(R.id.file_action_share_manager);
        TestApp.waitFor(() -> a.findViewById(R.id.share_acls_public_link) != null);
        assertTrue(TestApp.userFile("a.txt").delete()); // the item is gone: the server refuses the link
        click(R.id.share_acls_public_link);
        // The refusal shows the toggle-failed toast.
        waitToast(a.getString(R.string.public_link_toggle_fail));
    }
}
