/*
 * Exposes the cloud file share to the Android document picker as one root whose document IDs are
 * slash-joined paths. Child and document queries, opening and deleting first check that the
 * settings store holds a login token and endpoint. Then they list a folder through AsyncDir, look
 * up one entry through GladFileMgr, or fetch a local copy before returning a descriptor.
 * includeFile turns each FileNode into a cursor row and builds its ID from the parent path and the
 * node's Key, so the IDs it emits are the ones later passed back to queryDocument, openDocument
 * and deleteDocument. Opening takes a LockMgr lock first, and a CloseListener learns of the
 * descriptor's close.
 */
package com.dramelix.fileshare;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.gladinet.client.OfflineManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class GladDocumentProvider extends DocumentsProvider {
    private static final String Summary = "Fileshare Root";
    /**
     * Root ID, and the prefix that LockFile and TouchFile strip before handing a path to the lock
     * manager.
     */
    private static final String ROOT = "GladNameSpaceRoot";
    /**
     * Drops the root prefix and the one character after it. For example,
     * "GladNameSpaceRoot/a/b.txt" gives "a/b.txt" and "/GladNameSpaceRoot/a" gives "a"; other IDs
     * pass unchanged. openDocument refuses to open when this returns false.
     */
    boolean LockFile(String docId)
    {
        String fullName = docId;
        if(docId.startsWith(ROOT))
            fullName = docId.substring(ROOT.length() + 1);
        else if(docId.startsWith("/" + ROOT))
            fullName = docId.substring(ROOT.length() + 2);
        return LockMgr.mLockMgr.GrabFileLock(fullName);
    }

    /**
     * Strips the prefix the same way as LockFile, then touches the path in the lock manager;
     * queryDocument calls it for files only.
     */
    void TouchFile(String docId)
    {
        String fullName = docId;
        if(docId.startsWith(ROOT))
            fullName = docId.substring(ROOT.length() + 1);
        else if(docId.startsWith("/" + ROOT))
            fullName = docId.substring(ROOT.length() + 2);
        LockMgr.mLockMgr.Touch(fullName);
    }
    /**
     * Columns used when a caller passes a null projection; the two resolve methods below pick
     * between the caller's array and these.
     */
    private static final String[] DEFAULT_ROOT_PROJECTION = new String[] {
            Root.COLUMN_ROOT_ID, Root.COLUMN_MIME_TYPES, Root.COLUMN_FLAGS,
            Root.COLUMN_ICON, Root.COLUMN_TITLE, Root.COLUMN_SUMMARY,
            Root.COLUMN_DOCUMENT_ID,Root.COLUMN_AVAILABLE_BYTES
    };
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[] {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE,
    };
    private static String[] resolveRootProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_ROOT_PROJECTION;
    }
    private static String[] resolveDocumentProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION;
    }

    /**
     * No setup is done here; every query opens its own GladSettings and reads what it needs.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Builds the single root row. The title is the stored product name, or the string resource
     * when none is stored; the summary is the stored user name, or empty. The token is read only
     * to choose a log line.
     */
    @Override
    public Cursor queryRoots(String[] projection) {
        Log.w("GladProvider","Query Roots");
        final MatrixCursor result = new MatrixCursor(resolveRootProjection(projection));
        GladSettings mGladSettings = new GladSettings();
        String userName = "";
        String productName = null;
        String lToken = null;
        try {
            productName = mGladSettings.GetSetting(GladSettings.PRODUCT_NAME);
            if (productName == null)
                productName = getContext().getString(R.string.productname);
            String temp = mGladSettings.GetSetting("UserName");
            if (temp != null)
                userName = temp;
            lToken = mGladSettings.GetSetting("ltoken");
        }catch (Exception e){
            Log.e("GladProvider","GladDocumentProvider, queryRoots: " + e.getMessage());
        }
        // Runs even when a read above threw, because the catch only logs.
        mGladSettings.Close();
        if(lToken == null || lToken.isEmpty()){
            Log.w("GladProvider","Query Roots:no application");
        }
        else{
            Log.w("GladProvider","Query Roots:has application");
        }

        // The row is added whether or not a token exists, so the root stays listed while signed
        // out and the later queries throw instead.
        final MatrixCursor.RowBuilder row = result.newRow();
        row.add(Root.COLUMN_ROOT_ID, ROOT);
        row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE);
        row.add(Root.COLUMN_TITLE, productName);
        row.add(Root.COLUMN_SUMMARY, userName);
        // The root's document ID differs from ROOT, and queryDocument treats both IDs as the root
        // folder.
        row.add(Root.COLUMN_DOCUMENT_ID, "GladCloudRoot");
        row.add(Root.COLUMN_MIME_TYPES, getChildMimeTypes());
        // A fixed figure written into the row, not read from the server.
        row.add(Root.COLUMN_AVAILABLE_BYTES, 1000000);
        row.add(Root.COLUMN_ICON, R.drawable.ic_logo);

        return result;
    }
    /**
     * True only when both ltoken and lendpoint are non-null and non-empty; opens and closes a
     * fresh settings store on every call.
     */
    private boolean HasApplication() {
        GladSettings mGladSettings = new GladSettings();
        String lToken = mGladSettings.GetSetting("ltoken");
        String lEndpoint = mGladSettings.GetSetting("lendpoint");
        mGladSettings.Close();
        return lToken != null && !lToken.isEmpty() && lEndpoint != null && !lEndpoint.isEmpty();
    }
    /**
     * Throws FileNotFoundException when not signed in or when the listing is null or unsuccessful.
     * Otherwise it adds one row per listed entry with the listed folder as parent.
     */
    @Override
    public Cursor queryChildDocuments(String docId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        Log.w("GladProvider","queryChildDocuments:" + docId);
        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        if(HasApplication() == false){
            Log.w("GladProvider","queryChildDocuments:" + docId + ",not application");
            throw new FileNotFoundException("Client is not runing");
        }
        String tempDocId = docId;
        // The root ID maps to the empty path, so the server's top level is listed and its children
        // get bare IDs such as "Docs", while listing "Docs" yields "Docs/a.txt".
        if(docId.compareTo("GladNameSpaceRoot") == 0)
            tempDocId = "";
        DirResult dirResult = AsyncDir.Dir(tempDocId);
        if(dirResult == null) {
            Log.w("GladProvider","queryChildDocuments:failed to list dir");
            throw new FileNotFoundException();
        }
        if(!dirResult.isSuccess()) {
            Log.w("GladProvider","queryChildDocuments:failed to list dir:" + dirResult.getReason());
            throw new FileNotFoundException();
        }
        // An exception on one entry ends the loop, and the rows already added are still returned.
        try {
            final String parent = tempDocId;
            for (int i = 0; i < dirResult.Contents.size(); i++) {
                includeFile(result, parent, dirResult.Contents.get(i));
            }
        }catch (Exception e){
            Log.e("GladProvider","GladDocumentProvider, queryChildDocuments: " + e.getMessage());
        }
        return result;
    }

    /**
     * Root IDs get a synthetic folder row. Any other ID is looked up in GladFileMgr, then split at
     * its last slash so the row's rebuilt ID equals docId. For example, "Docs/Sub/a.txt" gives
     * parent "Docs/Sub" and Key "a.txt", while "a.txt" gives parent "" and Key "a.txt".
     */
    @Override
    public Cursor queryDocument(String docId, String[] projection) throws FileNotFoundException {
        Log.w("GladProvider","queryDocument:" + docId);
        if(HasApplication() == false){
            Log.w("GladProvider","queryDocument:" + docId + ",not application");
            throw new FileNotFoundException("Client is not runing");
        }
        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        if (docId.compareTo("GladCloudRoot") == 0 || docId.compareTo(ROOT) == 0) {
            FileNode root = new FileNode();
            root.Key = ROOT;
            root.Size = 0;
            root.IsFolder = true;
            // Written in the same pattern includeFile parses, so the root row carries the current
            // time.
            root.LastModified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            // With an empty parent the row's ID is ROOT, even when "GladCloudRoot" was asked for.
            includeFile(result, "", root);
        }else {
            FileNode dn = GladFileMgr.GFMGetFileNode(docId);
            if(dn == null){
                Log.w("GladProvider","queryDocument:" + docId + ",failed to get file info");
                throw new FileNotFoundException();
            }
            int lastSlash = docId.lastIndexOf('/');
            FileNode out = new FileNode();
            String parent = "";
            if(lastSlash == -1){
                out.Key = docId;
            }
            else{
                parent = docId.substring(0, lastSlash);
                out.Key = docId.substring(lastSlash + 1);
                Log.w("GladProvider","queryDocument:" + docId + "," + parent + "," + out.Key);
            }
            out.Size = dn.getSize();
            out.LastModified = dn.getLastModified();
            out.setIsFolder(dn.isIsFolder());
            if(dn.IsFolder == false)
                TouchFile(docId);
            includeFile(result, parent, out);
        }
        return result;
    }

    /**
     * Returns null for a name that is not one path segment, or when the target already exists.
     * Otherwise it returns docId + "/" + displayName, e.g. "Docs" and "report.txt" give
     * "Docs/report.txt". A folder is made on the server and its parent listing is re-synced. A
     * file is only entered in the local file table, with the root prefix stripped.
     */
    @Override
    public String createDocument(String docId, String mimeType, String displayName) {
        if(!isSingleName(displayName)){
            Log.w("GladProvider","createDocument: invalid name," + displayName);
            return null;
        }
        String targetName = docId + "/" + displayName;
        Log.w("GladProvider","createDocument:" + targetName + "," + mimeType);
        FileNode currentNode = GladFileMgr.GFMGetFileNode(targetName);
        if(currentNode != null)
            return null;
        if(mimeType.contains("/directory")){
            AsyncMD.CreateDir(targetName);
            AsyncDir.SyncedDir(docId);
        }
        else{
            String fullName = targetName;
            if(targetName.startsWith(ROOT))
                fullName = targetName.substring(ROOT.length() + 1);
            else if(targetName.startsWith("/" + ROOT))
                fullName = targetName.substring(ROOT.length() + 1);
            GladFileMgr.GFMInsertFileItem(fullName, 0, 120, 0, 1, 0, true, 0, 0, 0);
        }
        return targetName;
    }

    /**
     * Rejects null, empty, "." and "..", and any name containing '/', '\\' or NUL, so the created
     * ID gains exactly one segment below docId.
     */
    private static boolean isSingleName(String name) {
        if(name == null || name.isEmpty())
            return false;
        if(name.equals(".") || name.equals(".."))
            return false;
        return name.indexOf('/') == -1 && name.indexOf('\\') == -1 && name.indexOf('\0') == -1;
    }

    /**
     * Deletes a file on the server, as its row's FLAG_SUPPORTS_DELETE offers, and forgets its
     * folder's saved listing.
     */
    @Override
    public void deleteDocument(String docId) throws FileNotFoundException {
        if(HasApplication() == false)
            throw new FileNotFoundException("Client is not runing");
        Result result = DeleteAsyncTask.Delete(AsyncDir.getClient(), "DeleteFile", docId);
        if(result == null || !result.isSuccess())
            throw new FileNotFoundException(result == null ? null : result.getReason());
        GladFileMgr.GFMForgetListing(GladFileMgr.getParentFolder(docId));
    }

    /**
     * Only logs; returning null reports that no rename took place.
     */
    @Override
    public String renameDocument(String docId, String displayName) {
        Log.w("GladProvider","renameDocument:" + docId + "," + displayName);
        return null;
    }

    /**
     * A null mode is read as "r". Any mode containing 'w' ensures a file-table entry, maps the ID
     * to its local path without downloading, and opens that file read-write with truncation. Other
     * modes download first and open the result read-only. Every failure, including a refused lock,
     * surfaces as FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openDocument(String docId, String mode,
                                             CancellationSignal signal) throws FileNotFoundException{
        Log.w("GladProvider","+++openDocument:" + docId + "," + mode);
        if(mode == null)
            mode = "r";
        if(HasApplication() == false){
            Log.w("GladProvider","openDocument:" + docId + ",not application");
            throw new FileNotFoundException("Client is not runing");
        }
        if(LockFile(docId) == false){
            throw new FileNotFoundException();
        }
       try {
            String theLocal = null;
            if(mode != null && mode.indexOf('w') != -1){
                FileNode dn = GladFileMgr.GFMGetFileNode(docId);
                if(dn == null){
                    GladFileMgr.GFMInsertFileItem(docId, 0, 120, 0, 1, 0, true, 0, 0, 0);
                }
                theLocal = OfflineManager.getLocalFilePathByCloudFullPath(docId);
            }
            else{
                theLocal = AsyncDownloadFile.DownloadFile(docId);
                if(theLocal == null)
                    throw new FileNotFoundException();
            }
            // Uses the main looper, so the CloseListener runs on the main thread.
            Handler handler = new Handler(getContext().getMainLooper());
           try {
                File theFile = new File(theLocal);
                // Creates an empty file, so a write to a document with no local copy yet still
                // opens.
                if (theFile.exists() == false) {
                    theFile.createNewFile();
                }
               Log.w("GladProvider","openDocument:" + docId + "," + mode + "," + theLocal + "," + theFile.length());
               if(mode != null && mode.indexOf('w') != -1)
                    return ParcelFileDescriptor.open(theFile, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE, handler, new CloseListener(docId, theLocal, mode));
                else
                    return ParcelFileDescriptor.open(theFile, ParcelFileDescriptor.MODE_READ_ONLY, handler, new CloseListener(docId, theLocal, mode));
            }catch (IOException exception){
               Log.e("GladProvider","GladDocumentProvider, openDocument: " + exception.getMessage());
               throw new FileNotFoundException();
            }
        }catch (Exception e){
           Log.e("GladProvider","GladDocumentProvider, openDocument: " + docId + "," + e.getMessage() + "," + mode);
           throw new FileNotFoundException();
       }
    }
    /**
     * Each type is followed by "\n", the last included; the order comes from the HashSet and is
     * not fixed.
     */
    private String getChildMimeTypes() {
        final Set<String> mimeTypes = new HashSet<>();

        // Flatten the list into a string and insert newlines between the MIME type.
        final StringBuilder mimeTypesString = new StringBuilder();
        mimeTypes.add("application/*");
        mimeTypes.add("image/*");
        mimeTypes.add("text/*");
        mimeTypes.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        for (String mimeType : mimeTypes) {
            mimeTypesString.append(mimeType).append("\n");
        }

        return mimeTypesString.toString();
    }
    /**
     * Adds one row per node. Folders get the directory MIME type and the create flag; files get
     * write and delete flags. The ID is the Key alone at the top level and parent + "/" + Key
     * below it. The display name is always the Key, and the icon comes from SuffixMap by name.
     */
    private void includeFile(MatrixCursor result, String parentId, FileNode dn) {
        // The default applies to folders only until replaced, to file names without a dot and to
        // unknown extensions. The extension is the text after the last dot, e.g. "a.tar.gz" gives
        // "gz", looked up in lower case.
        String mimeType = "text/log";
        final int flags;
        if (dn.IsFolder) {
            mimeType = Document.MIME_TYPE_DIR;
            flags = Document.FLAG_DIR_SUPPORTS_CREATE;
        }
        else{
            flags = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE;
            try{
                int index = dn.Key.lastIndexOf('.');
                if(index != -1){
                    String extension = dn.Key.substring(index + 1);
                    String mine = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
                    if(mine != null)
                        mimeType = mine;
                }
            }
            catch (Exception x){
                Log.e("GladProvider","GladDocumentProvider, includeFile: " + dn.Key + ", excep:" + x.getMessage());
            }
        }
        final String displayName = dn.Key;
        final MatrixCursor.RowBuilder row = result.newRow();
        // An empty parent means the top level, so the ID carries no leading slash.
        if(parentId.compareTo("") == 0) {
            row.add(Document.COLUMN_DOCUMENT_ID, dn.Key);
        }
        else {
            row.add(Document.COLUMN_DOCUMENT_ID, parentId + "/" + dn.Key);//append the parent path
        }
        row.add(Document.COLUMN_DISPLAY_NAME, displayName);
        row.add(Document.COLUMN_SIZE, dn.Size);
        row.add(Document.COLUMN_MIME_TYPE, mimeType);
        // Milliseconds from the server's "yyyy-MM-dd HH:mm:ss" time; null (unknown) when it is
        // in another form.
        Long lastModified = null;
        try {
            lastModified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dn.LastModified).getTime();
        } catch (Exception e) {
            // left unknown
        }
        row.add(Document.COLUMN_LAST_MODIFIED, lastModified);
        row.add(Document.COLUMN_FLAGS, flags);
        row.add(Document.COLUMN_ICON, SuffixMap.staticMap.GetFileClass(dn.Key));
    }

}
