/*
 * Lets the user browse local storage, pick one or more files and hand them to a callback for
 * upload. The screen starts either at a fixed root list of storage folders or directly in
 * Pictures, depending on the fragment arguments. Opening a folder pushes the current node onto
 * mPathNodes, and a background DirLocalAsyncTask lists and sorts that folder into listAdapter. A
 * follow-up ThumbAsyncTask fills in picture thumbnails for rows that are on screen. The Up button
 * pops mPathNodes, the upload button passes listAdapter.selectedNodes to the callback with
 * mRequestId, and view mode is shared through static MainActivity fields.
 */
package com.dramelix.fileshare;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.dramelix.fileshare.comparators.FileNodeDateAscComparator;
import com.dramelix.fileshare.comparators.FileNodeDateDescComparator;
import com.dramelix.fileshare.comparators.FileNodeExtAscComparator;
import com.dramelix.fileshare.comparators.FileNodeExtDescComparator;
import com.dramelix.fileshare.comparators.FileNodeNameAscComparator;
import com.dramelix.fileshare.comparators.FileNodeNameDescComparator;
import com.dramelix.fileshare.comparators.FileNodeSizeAscComparator;
import com.dramelix.fileshare.comparators.FileNodeSizeDescComparator;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A fragment that owns one adapter for both the listing and the selection, plus at most one
 * listing task and one thumbnail task at a time.
 */
public class ChoseFileUploadDlg extends Fragment {

    /**
     * Holds the entries of the folder being shown and the set of selected file nodes that is sent
     * on upload.
     */
    FileUploadArrayAdapter listAdapter = null;
    public TextView mEmptyText;
    public ListView mList;
    boolean mFolderOnly = false;
    String mTitle = "";
    TextView mTitleText;
    boolean mUpload = false;
    /**
     * Stack of the folders visited above CurrentNode; the home action pops the last one to go back
     * one level.
     */
    ArrayList<FileNode> mPathNodes = new ArrayList<>();
    /**
     * Null while the root list is shown, which is also why root entries are never pushed onto
     * mPathNodes.
     */
    FileNode CurrentNode = null;
    /**
     * Passed back unchanged in OnFilesChosed so the receiver can tell which request produced the
     * files.
     */
    int mRequestId = 0;
    /**
     * The running thumbnail task, if any; StopAsyncTask polls its mDone flag before dropping it.
     */
    ThumbAsyncTask mThumTask = null;
    DirLocalAsyncTask mDirTask = null;
    TextView mItemSelected = null;
    Activity mContext = null;
    View mListContainer = null;
    View mProgress = null;
    private MenuItem sortIcon;
    /**
     * Applied only inside DirLocalAsyncTask, so the root list is never sorted and a new choice
     * takes effect on the next folder listing.
     */
    private SortMode sortMode = SortMode.DATE_DSC;
    private MenuItem changingViewIcon;

    public ChoseFileCallBack mCallback;


    /**
     * Every default is read from MainActivity.mThisActivity, so that activity must already exist
     * when the fragment is constructed; ChoseFile can override these values afterwards.
     */
    public ChoseFileUploadDlg() {
        mRequestId = 1;
        mTitle = MainActivity.mThisActivity.getString(R.string.mainactivity_select_file_to_upload);
        mUpload = true;
        mFolderOnly = false;
        mCallback = MainActivity.mThisActivity;
        mContext  = MainActivity.mThisActivity;
    }
    /**
     * Cancels the thumbnail task and then waits on the calling thread, in 50 ms steps, until the
     * task reports mDone; any exception is logged and the reference is cleared either way.
     */
    void StopAsyncTask() {
        try {
            if (null == mThumTask) return;

            mThumTask.cancel(true);

            // The wait ends because doInBackground checks isCancelled in its item loop and in its
            // position wait, then sets mDone before returning.
            while (!mThumTask.mDone)
                Thread.sleep(50);
        } catch (Exception ex) {
            Log.e("GladProvider", "ChoseFileUploadDlg, StopAsyncTask: " + ex.getMessage());
        }
        mThumTask = null;
    }

    @Override
    public void onCreate(Bundle SavedInstance) {
        super.onCreate(SavedInstance);

        // this fragment contributes its own options menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops thumbnail work whenever the fragment leaves the screen, so the task does not keep
        // touching this fragment's list.
        StopAsyncTask();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The view toggle icon depends on the static mode, where 1 means list mode as set by
        // setListView.
        inflater.inflate(R.menu.upload_file_menu, menu);
        changingViewIcon =  menu.findItem(R.id.upload_change_view);
        if( MainActivity.ViewModeUpload == 1 ) {
            changingViewIcon.setIcon(R.drawable.ic_top_view_icon);
        } else {
            changingViewIcon.setIcon(R.drawable.ic_top_view_list);
        }
        // Shows the Up arrow while this picker is active; it is hidden again only when the picker
        // is left through the home action.
        MainActivity.mThisActivity.ShowUpButtonInstead(true);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // Each Up press resets to list mode, then goes back one level. Example: root, then
            // Camera, then a subfolder leaves mPathNodes as [Camera]. The first Up pops and
            // reloads Camera. The second finds an empty stack with loadRootList false and shows
            // the root list. The third finds loadRootList true and leaves the picker.
            case android.R.id.home:
                setListView();

                if (mPathNodes.size() == 0) {
                    if (loadRootList) {
                        loadRootList = false;
                        MainActivity.mThisActivity.RestoreUI();
                        MainActivity.mThisActivity.ShowUpButtonInstead(false);
                    } else {
                        LoadRootList();
                    }
                } else {
                    FileNode node = mPathNodes.remove(mPathNodes.size() - 1);
                    LoadFolderContent(node);
                }
                return true;
            case R.id.upload_change_view:
                changeView();
                return true;
            // Each sort option only records the mode and reloads the current level; the sorting
            // itself happens in DirLocalAsyncTask.
            case R.id.file_upload_sort_date_desc:
                sortMode = SortMode.DATE_DSC;
                reloadFileList();
                return true;
            case R.id.file_upload_sort_date_asc:
                sortMode = SortMode.DATE_ASC;
                reloadFileList();
                return true;
            case R.id.file_upload_sort_ext_desc:
                sortMode = SortMode.EXT_DSC;
                reloadFileList();
                return true;
            case R.id.file_upload_sort_ext_asc:
                sortMode = SortMode.EXT_ASC;
                reloadFileList();
                return true;
            case R.id.file_upload_sort_name_desc:
                sortMode = SortMode.NAME_DSC;
                reloadFileList();
                return true;
            case R.id.file_upload_sort_name_asc:
                sortMode = SortMode.NAME_ASC;
                reloadFileList();
                return true;
            case R.id.file_upload_sort_size_desc:
                sortMode = SortMode.SIZE_DSC;
                reloadFileList();
                return true;
            case R.id.file_upload_sort_size_asc:
                sortMode = SortMode.SIZE_ASC;
                reloadFileList();
                return true;
            // Cancel leaves without calling the callback, so nothing is reported as chosen.
            case R.id.upload_file_cancel:
                StopAsyncTask();
                MainActivity.mThisActivity.RestoreUI();
                setListView();
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Reloads whatever level is shown: the current folder, or the root list when CurrentNode is
     * null.
     */
    private void reloadFileList() {
        if(CurrentNode != null) {
            LoadFolderContent(CurrentNode);
        } else {
            LoadRootList();
        }
    }

    /**
     * Works only after onCreateView has assigned mTitleText.
     */
    public void setText(String text) { mTitleText.setText(text); }
    /**
     * Builds the view, sizes it, wires the list and the upload button, and loads the first level.
     * The minimum size is 90% of the visible window frame; for example, a 1080 by 2000 frame gives
     * a minimum of 972 by 1800.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
        View v = inflater.inflate(R.layout.chosefileupload, parent, false);
        MainActivity.mThisActivity.ShowUpButtonInstead(true);
        Rect rect = new Rect();
        mContext.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        v.setMinimumHeight((int) (rect.height() * 0.9));
        v.setMinimumWidth((int) (rect.width() * 0.9));

        mTitleText = (TextView) v.findViewById(R.id.titleText);
        setText(mTitle);
        // The title text is still kept up to date by setText even though it is hidden.
        mTitleText.setVisibility(View.GONE);

        mList = (ListView) v.findViewById(android.R.id.list);
        mListContainer = v.findViewById(R.id.listContainer);

        mProgress = v.findViewById(R.id.uploadProgress);

        mEmptyText = (TextView)v.findViewById(R.id.emptyText);
        mEmptyText.setId(16711681);
        mItemSelected = (TextView) v.findViewById(R.id.textViewItemSelected);

        // A new adapter is made for each created view, so the listing and the selection do not
        // survive view re-creation.
        listAdapter = new FileUploadArrayAdapter(getActivity());

        mList.setAdapter(listAdapter);

        // Captured into a local at view creation, so a later change to mCallback does not affect
        // this view's upload button.
        ChoseFileCallBack callback = mCallback;

        Bundle args = this.getArguments();

        String currentdirectory="root";
        boolean useAlternateFolder = false;
        // Without arguments the picker starts at the root list.
        if(args != null) {
            currentdirectory = args.getString("currentDir", "root");
            useAlternateFolder = args.getBoolean("useAlternateFolder", false);
        }

        // Pictures is opened directly only when the flag is set and currentDir is not "root"; the
        // directory value itself is not otherwise used here.
        if(useAlternateFolder && !currentdirectory.equals("root")) {
            loadPhotoDir();
        } else {
            LoadRootList();
        }

        // A click on a folder descends into it; a click on a file toggles its selection and
        // updates the row and the info line.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int index, long id) {
                FileNode node = listAdapter.getItem(index);
                if (node.IsFolder) {
                    v.setBackgroundResource(R.color.selectblue);
                    // The folder being left is pushed only when one is open, so descending from
                    // the root list leaves the stack empty.
                    if (CurrentNode != null) mPathNodes.add(CurrentNode);
                    LoadFolderContent(node);
                } else {
                    listAdapter.toggleSelectedNode(node);
                    int idx = listAdapter.findNode(node);
                    // findNode is checked after the toggle, so an index of zero or more means the
                    // file is now selected.
                    boolean selected = idx >= 0;
                    ImageView icon = (ImageView)v.findViewById(R.id.fileIcon);

                    CheckBox chBox = (CheckBox)v.findViewById(R.id.checkBoxSelected);
                    if (chBox != null) {
                        chBox.setChecked(selected);
                        if (selected) {
                            v.setBackgroundResource(R.color.selectblue);
                        } else {
                            v.setBackgroundResource(R.color.white);
                        }
                    }
                    // Reapplies an already loaded thumbnail to the clicked row's icon.
                    if (node.mTB != null) {
                        icon.setImageBitmap(node.mTB);
                    }
                    updateInfoLine();
                }
            }
        });
        // Needs at least one selected file. The thumbnail task is stopped before leaving, and a
        // failure in RestoreUI is only logged so the callback still receives the selection.
        FloatingActionButton uploadButton = (FloatingActionButton) v.findViewById(R.id.menu_upload_file_upload);
        if(uploadButton != null) {
            uploadButton.setOnClickListener(i -> {
                if (listAdapter.selectedNodes == null || listAdapter.selectedNodes.size() == 0) {
                    Snackbar.make(v, MainActivity.mThisActivity.getString(R.string.select_file_upload), Snackbar.LENGTH_LONG).show();
                    return;
                }
                StopAsyncTask();
                try {
                    MainActivity.mThisActivity.RestoreUI();
                } catch (Exception ex) {
                    Log.e("GladProvider", "ChoseFileUploadDlg, onCreateView 2: " + ex.getMessage());
                }
                callback.OnFilesChosed(mRequestId, listAdapter.selectedNodes);
            });
        }

        return v;
    }

    /**
     * Shows the spinner instead of the list while a folder is being read; hideProgress reverses
     * this.
     */
    void showProgress() {
        if (mProgress != null)
            mProgress.setVisibility(View.VISIBLE);

        if (mListContainer != null)
            mListContainer.setVisibility(View.GONE);
    }

    void hideProgress() {
        if (mProgress != null)
            mProgress.setVisibility(View.GONE);

        if (mListContainer != null)
            mListContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Switches between list and icon mode based on the static mode, then asks MainActivity to
     * refresh the current fragment.
     */
    void changeView() {
        if( MainActivity.ViewModeUpload == 1 )
        {
            setIconView();
        }
        else
        {
            setListView();
        }
        MainActivity.mThisActivity.refreshCurrentFragment();
    }
    /**
     * Records list mode (1) and the row layout in MainActivity's static fields, redraws the list
     * and re-applies the current directory.
     */
    public void setListView() {
        MainActivity.ViewModeUpload = 1;
        MainActivity.ViewUpload = R.layout.filerowselected;

        mList.invalidateViews();
        mList.refreshDrawableState();
        reset();
    }
    /**
     * Same as setListView but records icon mode (0) and the grid row layout.
     */
    public void setIconView() {
        MainActivity.ViewModeUpload = 0;
        MainActivity.ViewUpload = R.layout.filegridrowselected;
        mList.invalidateViews();
        mList.refreshDrawableState();
        reset();
    }
    /**
     * Reads MainActivity's current directory and sets it back unchanged.
     */
    void reset(){
        String pa = MainActivity.mThisActivity.GetCurrentDir();
        MainActivity.mThisActivity.setCurrentDir(pa);
    }
    /**
     * Opens a folder. The thumbnail task is stopped before the adapter is cleared because that
     * task walks the adapter's items in the background. Clearing loadRootList makes an Up press at
     * the top of the stack return to the root list instead of leaving.
     */
    void LoadFolderContent(FileNode node ) {

        StopAsyncTask();
        CurrentNode = node;
        listAdapter.clear();

            setText(mContext.getString(R.string.mainactivity_select_file_to_upload) + " - "+ node.getKey());

        // The full path is what DirLocalAsyncTask reads to know which folder to list.
        listAdapter.currentDir = node.getOrigKey();
        showProgress();
        // A listing still loading would add its entries too, so only the newest one is kept.
        if (mDirTask != null) mDirTask.cancel(true);
        mDirTask = new DirLocalAsyncTask();
        mDirTask.execute(listAdapter);
        loadRootList = false;
    }

    /**
     * Reads one folder into its own fileList in the background; the entries reach the adapter only
     * in onPostExecute, on the UI thread.
     */
    public class DirLocalAsyncTask extends AdvancedAsyncTask<FileUploadArrayAdapter, Integer, FileUploadArrayAdapter> {

        FileUploadArrayAdapter myArrayAdapter = null;
        String [] fList = null;
        ArrayList<FileNode> fileList = new ArrayList<FileNode>();

        public DirLocalAsyncTask() { }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected FileUploadArrayAdapter doInBackground(FileUploadArrayAdapter... params) {
            myArrayAdapter = params[0];

            try {
                String dir = myArrayAdapter.currentDir;

                File f = new File(dir);

                // If list() returns null, reading its length throws; the exception is logged and
                // fileList stays empty, so the empty text is shown.
                fList = f.list();
                for ( int i = 0; i < fList.length; i++ ){
                    File newFile = new File(f, fList[i]);
                    FileNode node = new FileNode();
                    node.setKey(fList[i]);
                    node.setOrigKey(newFile.getPath());

                    // The modification time is stored twice: as a fixed "yyyy-MM-dd HH:mm:ss"
                    // string and as a locale-formatted string.
                    Date lastModDate = new Date(newFile.lastModified());
                    String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastModDate);
                    node.setLastModifiedWithLocale(lastModDate.toLocaleString());
                    node.setLastModified(formattedDate);

                    // Only files get a size; folder nodes keep the FileNode default.
                    if(newFile.isDirectory())
                    {
                        node.setIsFolder(true);
                    }
                    else
                    {
                        node.setSize(newFile.length());
                    }
                    fileList.add(node);
                }

                // Chooses the comparator from the sortMode value read at this moment; any
                // unmatched mode falls back to newest first.
                switch(sortMode) {
                    case DATE_ASC:
                        Collections.sort(fileList, new FileNodeDateAscComparator());
                        break;
                    case DATE_DSC:
                        Collections.sort(fileList, new FileNodeDateDescComparator());
                        break;
                    case NAME_ASC:
                        Collections.sort(fileList, new FileNodeNameAscComparator());
                        break;
                    case NAME_DSC:
                        Collections.sort(fileList, new FileNodeNameDescComparator());
                        break;
                    case SIZE_ASC:
                        Collections.sort(fileList, new FileNodeSizeAscComparator());
                        break;
                    case SIZE_DSC:
                        Collections.sort(fileList, new FileNodeSizeDescComparator());
                        break;
                    case EXT_ASC:
                        Collections.sort(fileList, new FileNodeExtAscComparator());
                        break;
                    case EXT_DSC:
                        Log.d("ChoseFileUploadDlg", "sort ExtDesc");
                        Collections.sort(fileList, new FileNodeExtDescComparator());
                        break;
                    default:
                        Log.d("ChoseFileUploadDlg", "sort default");
                        Collections.sort(fileList, new FileNodeDateDescComparator());
                }

            }
            catch (Exception ex) {
                Log.e("GladProvider", "ChoseFileUploadDlg, doInBackground 3: " + ex.getMessage());
            }

            return myArrayAdapter;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(FileUploadArrayAdapter response) {
            try {
                // Entries are added one by one, and the thumbnail task starts only when the folder
                // has entries, over the filled adapter.
                if (fileList.size() > 0) {
                    for (int i = 0; i < fileList.size(); i++) {
                        listAdapter.add(fileList.get(i));
                    }
                    mEmptyText.setVisibility(View.GONE);
                    mList.setVisibility(View.VISIBLE);
                    // Stored in the field so StopAsyncTask can cancel and wait for it.
                    mThumTask = new ThumbAsyncTask(mList);

                    mThumTask.execute(listAdapter);

                } else {
                    mEmptyText.setVisibility(View.VISIBLE);
                    mList.setVisibility(View.GONE);
                }

                // The info line and the spinner are updated for both outcomes, empty or not.
                updateInfoLine();

                hideProgress();
            }
            catch (Exception ex) {
                Log.e("GladProvider", "ChoseFileUploadDlg, onPostExecute: " + ex.getMessage());
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
        }
    }

    /**
     * Fills the status line from the adapter's folder, file and selected counts, using the
     * files_selected format string.
     */
    private void updateInfoLine() {

        if (mItemSelected != null) {
            FileUploadArrayAdapter.InfoLine infoLine = listAdapter.getInfoLine();
            mItemSelected.setText(
                String.format(
                    MainActivity.mThisActivity.getString(R.string.files_selected),
                    infoLine.CountFolder,
                    infoLine.CountFile,
                    infoLine.CountSelected
                )
            );
        }
	}

    /**
     * Gives each picture entry a MediaStore thumbnail and pushes it into its row if that row is
     * visible.
     */
    public class ThumbAsyncTask extends AdvancedAsyncTask<FileUploadArrayAdapter, Integer, FileUploadArrayAdapter> {
        /**
         * Set at the end of doInBackground, even after cancellation or an exception, and again in
         * onPostExecute.
         */
        public boolean mDone = false;

        ListView mList;

        public ThumbAsyncTask(ListView list) {
            mList = list;
        }

        /**
         * Finds the MediaStore image id whose DATA column equals the path and returns its micro
         * thumbnail, or null when the image is not indexed. If nothing matches and the path starts
         * with "/sdcard", the query is retried under "/storage/sdcard0". For example,
         * "/sdcard/DCIM/a.jpg" keeps substring(7), "/DCIM/a.jpg", and becomes
         * "/storage/sdcard0/DCIM/a.jpg".
         */
        public Bitmap getBitmap(ContentResolver cr, String filePath) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, // the content provider
                    new String[]{MediaStore.Images.Media._ID}, // that column
                    MediaStore.Images.Media.DATA + "=?", // where the column data equals
                    new String[]{filePath}, // and my own fullpath
                    null                 // we don't need to sort, since we can only get one result
            );

            if ((cursor == null || cursor.getCount() == 0) && filePath.startsWith("/sdcard")) {
                filePath = "/storage/sdcard0" + filePath.substring(7);
                if (cursor != null)
                    cursor.close();
                String where = MediaStore.Images.Media.DATA + " = ?";
                //sometimes cursor was null - this could help to avoid crash
                cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID}, where,
                        new String[]{filePath}, null);
            }

            // Every return path closes the cursor it opened.
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }

            cursor.moveToFirst();

            String imgId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();
            if (null == imgId) {
                return null;
            }
            long imgIdLong = Long.parseLong(imgId);
            Bitmap tempBitmap = null;

            // A failed thumbnail lookup is logged and yields null, which leaves the row's icon
            // unchanged.
            try {
                tempBitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, imgIdLong,
                        MediaStore.Images.Thumbnails.MICRO_KIND, null);

            }
            catch (Exception ex) {
                Log.e("GladProvider", "ChoseFileUploadDlg, getBitmap: " + ex.getMessage());
            }

            return tempBitmap;
        }

        @Override
        protected FileUploadArrayAdapter doInBackground(FileUploadArrayAdapter... params) {
            FileUploadArrayAdapter adapter = params[0];

            try {
                // Walks the adapter in order and stops early as soon as the task is cancelled.
                for (int i = 0; i < adapter.getCount() && !isCancelled(); i++) {
                    final FileNode fn = adapter.getItem(i);

                    // The file class comes from the name suffix, and only the picture class gets a
                    // thumbnail.
                    fn.mFileClass = SuffixMap.staticMap.GetFileClass(fn.Key);
                    if (fn.mFileClass == R.drawable.picture) {
                        if (isCancelled()) break;

                        // The bitmap is cached on the node, so a node is converted only once.
                        if (fn.mTB == null) {
                            Log.d("ChoseFileUploadDlg", "Convert:" + fn.Key + "," + fn.getVersion());
                            fn.mTB = getBitmap(MainActivity.mThisActivity.getContentResolver(), fn.OrigKey);
                            Log.d("ChoseFileUploadDlg", "Convert:-done:" + fn.Key);
                        }
                        // wait until the row has been given a position or the task is cancelled
                        while (!isCancelled()) {
                            if (fn.mPosition != -1) break;

                            Thread.sleep(100);
                        }

                        final int row = i;

                        // The row is updated on the UI thread only while it is visible. Its child
                        // index is row minus the first visible position; for example, first
                        // visible 10 and row 13 give child 3. The tag check stops a view that now
                        // shows another file from getting this bitmap.
                        MainActivity.mThisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int firstVisible = mList.getFirstVisiblePosition();
                                    int lastVisible = mList.getLastVisiblePosition();
                                    if (row < firstVisible || row > lastVisible)
                                        return;

                                    View row_node = mList.getChildAt(row - firstVisible);

                                    String orig = (String) row_node.getTag();
                                    if (fn.OrigKey.equals(orig)) {

                                        ImageView icon = (ImageView) row_node.findViewById(R.id.fileIcon);
                                        if(fn.mTB != null && icon != null) {
                                            icon.setImageBitmap(fn.mTB);
                                        }
                                    }
                                }
                                catch (Exception ex) {
                                    Log.e("GladProvider", "ChoseFileUploadDlg, doInBackground 1: " + ex.getMessage());
                                }
                            }
                        });
                    }

                }
            }
            catch (Exception ex) {
                Log.e("GladProvider", "ChoseFileUploadDlg, doInBackground 2: " + ex.getMessage());
            }

            // Set after the loop and its catch, so StopAsyncTask's wait ends whether the task
            // finished, was cancelled or failed.
            mDone = true;
            return adapter;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(FileUploadArrayAdapter response) {
            mDone = true;
        }

        @Override
        protected void onBackgroundError(Exception e) {
        }
    }

    /**
     * Overrides the defaults set by the constructor. It must be called before onCreateView, which
     * reads mTitle, mCallback and mContext.
     */
    public void ChoseFile(Activity activity,FragmentManager fm,ChoseFileCallBack callback, int requestId,String p_title) {
        mTitle = p_title;
        mUpload = true;
        mFolderOnly = false;
        mRequestId = requestId;
        mCallback = callback;
        mContext  = activity;
    }

    /**
     * True while a root level is on screen; the home action then leaves the picker instead of
     * reloading the root. It is cleared by LoadFolderContent.
     */
    boolean loadRootList =false;
	/**
	 * Builds the fixed root entries synchronously. Camera, External Storage and /storage are
	 * always added, while Music, Movies and Pictures are added only if they exist under external
	 * storage. A pending listing is cancelled first so its results cannot land on top of the root
	 * list.
	 */
	void LoadRootList()
	{
        setText(mTitle);
		mEmptyText.setVisibility(View.INVISIBLE);
		mList.setVisibility(View.VISIBLE);
		if (mDirTask != null) mDirTask.cancel(true);
		hideProgress();
		listAdapter.clear();
	    CurrentNode = null;
        String exPath =  Common.getExternalStorage(false).getPath();
        FileNode newNode = new FileNode();
        newNode.setIsFolder(true);
        newNode.setKey("Camera");
        newNode.setOrigKey(exPath + "/DCIM/Camera");
        listAdapter.add(newNode);
        File checkFile = new File(exPath + "/Music");
        if(checkFile.exists()){
            newNode = new FileNode();
            newNode.setIsFolder(true);
            newNode.setKey("Music");
            newNode.setOrigKey(exPath + "/Music");
            listAdapter.add(newNode);
        }
        checkFile = new File(exPath + "/Movies");
        if(checkFile.exists()){
            newNode = new FileNode();
            newNode.setIsFolder(true);
            newNode.setKey("Movies");
            newNode.setOrigKey(exPath + "/Movies");
            listAdapter.add(newNode);
        }
        checkFile = new File(exPath + "/Pictures");
        if(checkFile.exists()){
            newNode = new FileNode();
            newNode.setIsFolder(true);
            newNode.setKey("Pictures");
            newNode.setOrigKey(exPath + "/Pictures");
            listAdapter.add(newNode);
        }
        newNode = new FileNode();
            newNode.setIsFolder(true);
            newNode.setKey("External Storage");
        newNode.setOrigKey(exPath);
            listAdapter.add(newNode);
        newNode = new FileNode();
        newNode.setIsFolder(true);
        newNode.setKey("Storage");
        newNode.setOrigKey("/storage");
        listAdapter.add(newNode);

        // Set last, so the next Up press with an empty stack leaves the picker.
        loadRootList = true;
    }
    /**
     * Starts directly in Pictures when it exists, otherwise falls back to the root list.
     */
    private void loadPhotoDir(){
        setText(mTitle);
        mEmptyText.setVisibility(View.INVISIBLE);
        mList.setVisibility(View.VISIBLE);
        listAdapter.clear();
        CurrentNode = null;
        String exPath =  Common.getExternalStorage(false).getPath();
        FileNode newNode = new FileNode();
        File checkFile = new File(exPath + "/Pictures");
        if(checkFile.exists()){
            newNode = new FileNode();
            newNode.setIsFolder(true);
            newNode.setKey("Pictures");
            newNode.setOrigKey(exPath+ "/Pictures");
            listAdapter.add(newNode);
            LoadFolderContent(newNode);
        } else {
            LoadRootList();
        }
        // Runs after LoadFolderContent has cleared the flag. From Pictures with an empty stack,
        // the first Up press therefore leaves the picker instead of showing the root list.
        loadRootList = true;
    }
}
