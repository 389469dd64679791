/*
 * Maps one slash-separated path string, currentDir, onto a stack of pager pages. Page 0 is the
 * root, and each later page stands for one more path segment, so the page count is the number of
 * slashes plus two for a non-empty path. getItem cuts the path prefix for a position and picks the
 * fragment type from markers in that prefix. Changing currentDir calls notifyDataSetChanged, after
 * which getItemPosition keeps only the directory pages whose folder is still on the path.
 * Directory pages are tracked by position so the deepest one can be refreshed, and
 * saveState/restoreState carry currentDir across re-creation of the pager.
 */
package com.dramelix.fileshare;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dramelix.fileshare.deviceInfo.DevicesFragment;

import java.util.HashMap;
import java.util.Map;

public class SectionsPagerAdapter extends FragmentStatePagerAdapterAdvanced {
    /**
     * Empty means only the root page exists; null is also tolerated and gives one page in
     * getCount.
     */
    String   currentDir = "";
    /**
     * Holds only the directory-listing pages, keyed by position; getItem adds them and destroyItem
     * removes them, so a missing key means that page is not a live directory page.
     */
    private Map < Integer, DirListFragment > mPageReferenceMap = new HashMap <> ();
    /**
     * The last object handed to setPrimaryItem, read by RefreshPrimaryItem; it can be any fragment
     * type.
     */
    Object   PrimaryItem = null ;
    public SectionsPagerAdapter (FragmentManager fm) {
        super (fm);
    }

    public String getCurrentDir () {
        return currentDir;
    }
    /**
     * Stores the path, rebuilds the pages, then shows the deepest page's title, whose position is
     * getCurrentPosition of the new path.
     */
    public void setCurrentDir (String value) {
        currentDir = value;
        notifyDataSetChanged ();
        String title = (String) getPageTitle (getCurrentPosition(value));
        MainActivity.mThisActivity.setPageTitle (title);
    }

    /**
     * Same steps as setCurrentDir, except that the title is computed before notifyDataSetChanged;
     * the title reads only currentDir, which is already assigned.
     */
    public void setCurrentDirNoRefresh (String value) {
        currentDir = value;
        String title = (String) getPageTitle (getCurrentPosition(value));
        notifyDataSetChanged ();
        MainActivity.mThisActivity.setPageTitle (title);
    }

    /**
     * Returns the index of the deepest page for a path: slashes plus one, or 0 for null or empty.
     * Example: "a/b" has one slash and gives 2, so pages 0, 1 and 2 exist.
     */
    public static int getCurrentPosition (String dir){
        if (dir == null)
            return 0;
        if (dir.length () == 0)
            return 0;
        int i;
        int level = 0;
        for (i = 0; i < dir.length (); i++) {
            char c = dir.charAt (i);
            if (c == '/')
                level++;
        }
        return level + 1;
    }

    /**
     * Drops the last segment of the given path and stores the result, e.g. "a/b" becomes "a" and
     * "a" becomes "". Only the field changes: no notifyDataSetChanged and no title update happen
     * here.
     */
    public void setCurrentDirToParentOf (String currentDir) {
        if (currentDir == null) {
            this.currentDir = "";
            return;
        }
        if (currentDir.length () == 0) {
            this.currentDir = "";
            return;
        }
        int index = currentDir.lastIndexOf ('/');
        if (index < 0) {
            this.currentDir = "";
            return;
        }
        this.currentDir = currentDir.substring (0, index);
    }


    /**
     * A directory page stays only while its folder is currentDir or one of its parent folders. A null or empty
     * folder returns 0. Any other fragment type fails the cast and ends in the catch, so it
     * returns POSITION_NONE and is recreated.
     */
    @Override
    public int getItemPosition(Object object) {
        try {
            DirListFragment dir = (DirListFragment) object;
            String folder = dir.getCurrentDir ();
            Log.i ("dir", "getItemPosition : " + folder);
            if (folder == null)
                return 0;
            if (folder.length () == 0)
                return 0;
            if (currentDir != null) {
                // Appending "/" to both sides matches whole segments only. With currentDir "a/bc",
                // folder "a/b" fails because "a/bc/" does not start with "a/b/", while folder "a"
                // passes.
                if ((currentDir + "/").startsWith (folder + "/")) {
                    return POSITION_UNCHANGED;
                }
            }
            return POSITION_NONE;
        }
        catch (Exception e) {
            Log.e ("GladProvider", "SectionsPagerAdapter, getItemPosition: " + e.getMessage ());
        }
        return POSITION_NONE;
    }

    /**
     * Builds a new fragment for a position. The target is the path prefix up to that page's
     * segment, e.g. currentDir "a/b" gives "a" for position 1 and "a/b" for position 2. The marker
     * tests use contains on the whole prefix and run in the order written, so the first matching
     * branch wins when a prefix holds several markers.
     */
    @Override
    public Fragment getItem (int position) {
        Fragment viewer = null;
        Log.i ("Aapter", "pos: " + position + "," + currentDir);
        String target = null;
        if (position == 0) {
            target = "";
        }
        else {
            // The added trailing slash makes the deepest level end at a '/' too, so the last
            // position yields the whole path, even when the path itself ends with a slash.
            String s = currentDir + "/";
            int l = 0;
            for (int i = 0; i < s.length (); i++) {
                char c = s.charAt (i);
                if (c == '/')
                    l++;
                // Stops at the position-th slash. Positions are bounded by getCount, so the added
                // trailing slash guarantees a match.
                if (l == position) {
                    target = s.substring (0, i);
                    break;
                }
            }
        }

        // A "_***" anywhere in the prefix selects a file view. Prefixes starting with the
        // identifiers that getPageTitle shows as the recent and search pages get a FileFragment;
        // others get FileFragments.
        if (-1 != target.lastIndexOf ("_***")) {
            if (target.startsWith ("ACBCC443-8F37-42EE-B2F2-7B9F222E4602") || target.startsWith ("4A1ADDAD-93CF-4F43-A7F3-D1036A522665")) {
                FileFragment fileFragment = new FileFragment();
                fileFragment.isRecentorSearch = true;
                Bundle b = new Bundle ();
                b.putString ("currentDir", target);
                fileFragment.setArguments (b);
                // Gets the full currentDir, not the target prefix, so it sees the deepest segment
                // even when this page is not the deepest.
                fileFragment.SetFile (currentDir);
                viewer = fileFragment;
            }
            else {
                FileFragments fileFragments = new FileFragments ();
                Bundle b = new Bundle ();
                b.putString ("currentDir", target);
                fileFragments.setArguments (b);
                viewer = fileFragments;
            }
        }
        else if (target.contains ("@taskman")) {
            TaskManagerUI ui = new TaskManagerUI ();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            ui.setArguments (b);
            viewer = ui;
            Log.i ("Aapter", "add-taskman: " + position + "," + currentDir + "," + target);
        }
        else if (target.contains ("@attachedfolders")) {
            AttachedFolders ui = new AttachedFolders ();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            ui.setArguments (b);
            viewer = ui;
            Log.i ("Aapter", "add-taskman: " + position + "," + currentDir + "," + target);
        }
        else if (target.contains ("@offlinemgr")) {
            OfflineItemsDlgFragment ui = new OfflineItemsDlgFragment ();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            ui.setArguments (b);
            viewer = ui;
            Log.i ("Aapter", "add-taskman: " + position + "," + currentDir + "," + target);
        }
        else if (target.contains ("@addfolder")) {
            CreateFolderDlg ui = new CreateFolderDlg ();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            ui.setArguments (b);
            viewer = ui;
            Log.i ("Aapter", "add-taskman: " + position + "," + currentDir + "," + target);
        }
        else if (target.contains ("@logout2login")) {
            LogoutDlg ui = new LogoutDlg ();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            ui.setArguments (b);
            viewer = ui;
            Log.i ("Aapter", "add-taskman: " + position + "," + currentDir + "," + target);
        }
        else if (target.contains ("@addfile")) {
            ChoseFileUploadDlg ui = new ChoseFileUploadDlg ();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            ui.setArguments (b);
            viewer = ui;
            Log.i ("Aapter", "add-taskman: " + position + "," + currentDir + "," + target);
        }
        else if (target.contains ("@addPhoto")) {
            ChoseFileUploadDlg ui = new ChoseFileUploadDlg ();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            // Same dialog as "@addfile", distinguished only by this flag.
            b.putBoolean ("useAlternateFolder", true);
            ui.setArguments (b);
            viewer = ui;
            Log.i ("Aapter", "add-taskman: " + position + "," + currentDir + "," + target);
        }
        else if (target.contains ("@sharedlg")) {
            ShareUser ui = new ShareUser ();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            ui.setArguments (b);
            viewer = ui;
            Log.i ("Aapter", "add-taskman: " + position + "," + currentDir + "," + target);
        }
        else if (target.contains ("@chosefile")) {
            ChoseFileDlg ui = new ChoseFileDlg ();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            ui.setArguments (b);
            viewer = ui;
            Log.i ("Aapter", "add-chosefile: " + position + "," + currentDir + "," + target);
        }
        else if (target.contains ("@ShareAcls")) {
            ShareAcls ui = new ShareAcls ();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            ui.setArguments (b);
            viewer = ui;
            Log.i ("Aapter", "add-taskman: " + position + "," + currentDir + "," + target);
        }
        else if (target.contains ("@sharerf")) {
            ShareRequest ui = new ShareRequest ();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            ui.setArguments (b);
            viewer = ui;
            Log.i ("Aapter", "add-taskman: " + position + "," + currentDir + "," + target);
        }
        else if (target.contains ("@VersionFileRevisions")) {
            VersionFileRevisions ui = new VersionFileRevisions ();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            ui.setArguments (b);
            viewer = ui;
            Log.i ("Aapter", "add-taskman: " + position + "," + currentDir + "," + target);
        }

        else if (target.contains ("@webapp")) {//WebApplication
            WebApplication ui = new WebApplication ();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            ui.setArguments (b);
            viewer = ui;
            // Start is called right after construction, before the pager has attached the
            // fragment.
            ui.Start ();
            Log.i ("Aapter", "add-taskman: " + position + "," + currentDir + "," + target);
        }

        else if (target.contains ("@shareContacts")) {
            ContactFragment ui = new ContactFragment ();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            ui.setArguments (b);
            viewer = ui;
            Log.i ("Aapter", "add-taskman: " + position + "," + currentDir + "," + target);
        }
        else if (target.contains ("@shareacct")) {
            ShareAccount ui = new ShareAccount ();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            ui.setArguments (b);
            viewer = ui;
            Log.i ("Aapter", "add-taskman: " + position + "," + currentDir + "," + target);
        }
        else if (target.contains ("@shareprotect")) {
            ShareProtect ui = new ShareProtect ();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            ui.setArguments (b);
            viewer = ui;
            Log.i ("Aapter", "add-taskman: " + position + "," + currentDir + "," + target);
        }

        else if (target.contains("@Settings")) {
            Settings ui = new Settings();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            ui.setArguments (b);
            viewer = ui;
            Log.i ("Aapter", "add-taskman: " + position + "," + currentDir + "," + target);
        }
        else if (target.contains("@myDevices")) {
            DevicesFragment ui = new DevicesFragment();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            ui.setArguments (b);
            viewer = ui;
        }
        else {
            // Any prefix without a marker is a directory listing. Only these are recorded in
            // mPageReferenceMap, which is what lets getFragment and RefreshCurrentFrame reach
            // them.
            DirListFragment dir = new DirListFragment ();
            Bundle b = new Bundle ();
            b.putString ("currentDir", target);
            dir.setArguments (b);
            mPageReferenceMap.put (position, dir);
            viewer = dir;
        }
        return viewer;
    }

    /**
     * Returns null when no directory page is recorded at that position, for example when the page
     * there is a dialog or has been destroyed.
     */
    public DirListFragment getFragment (int key) {
        DirListFragment dir = null;
        try {
            dir = mPageReferenceMap.get (key);
        }
        catch (Exception e) {
            Log.e ("GladProvider", "SectionsPagerAdapter, getFragment: " + e.getMessage ());
        }
        return dir;
    }

    @Override
    public void destroyItem (View container, int position, Object object) {
        super.destroyItem (container, position, object);
        // Removing the entry keeps the map limited to pages that still exist.
        mPageReferenceMap.remove (position);
    }

    /**
     * One page for a null path; otherwise the deepest index plus one, e.g. "" gives 1 and "a/b"
     * gives 3.
     */
    @Override
    public int getCount () {
        if (currentDir == null) {
            Log.i ("Aapter", "getCount,null: ");
            return 1;
        }
        int val = getCurrentPosition (currentDir);
        Log.i ("Aapter", "getCount: " + currentDir + "," + val);
        return val + 1;
    }

    @Override
    public CharSequence getPageTitle (int position) {
        if (position == 0) {
            // The product name setting is read on every call for page 0. When it is null, the last
            // value kept in MainActivity.productName is shown instead.
            GladSettings nsettings = new GladSettings ();
            String name = nsettings.GetSetting ("ProductName");
            nsettings.Close ();
            if (name != null)
                MainActivity.productName = name;
            return MainActivity.productName;
        }
        if (currentDir == null)
            return "";//root
        // Segment position-1 titles page position, e.g. "a/b" gives "b" for position 2.
        String[] tokens = currentDir.split ("/");
        // split drops trailing empty strings, so a path such as "a/" yields one token while
        // getCount gives 3 pages; position 2 then gets an empty title.
        if (position > tokens.length)
            return "";
        String title = tokens[position - 1];
        // Text before the last "_***" is shown, so "b_***x" is titled "b". The three fixed
        // identifiers are then swapped for localized page names.
        int pos = title.lastIndexOf ("_***");
        if (pos == -1) {
            if (title.equalsIgnoreCase ("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8")) {
                return MainActivity.mThisActivity.getString (R.string.page_shared_with_me);
            }
            if (title.equalsIgnoreCase ("ACBCC443-8F37-42EE-B2F2-7B9F222E4602")) {
                return MainActivity.mThisActivity.getString (R.string.page_recent);
            }
            if (title.equalsIgnoreCase ("4A1ADDAD-93CF-4F43-A7F3-D1036A522665")) {
                return MainActivity.mThisActivity.getString (R.string.page_search);
            }
            Log.d ("pageTitle", "getPageTitle: "+title);
            return title;
        }
        title = title.substring (0, pos);
        if (title.equalsIgnoreCase ("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8")) {
            title = MainActivity.mThisActivity.getString (R.string.page_shared_with_me);
        }
        else if (title.equalsIgnoreCase ("ACBCC443-8F37-42EE-B2F2-7B9F222E4602")) {
            title = MainActivity.mThisActivity.getString (R.string.page_recent);
        }
        else if (title.equalsIgnoreCase ("4A1ADDAD-93CF-4F43-A7F3-D1036A522665")) {
            title = MainActivity.mThisActivity.getString (R.string.page_search);
        }
        Log.d ("pageTitle", "getPageTitle: "+title);
        return title;
    }

    @Override
    public Parcelable saveState () {
        // currentDir is added to the base class's bundle; if that bundle is null, the path is not
        // saved.
        Bundle bundle = (Bundle) super.saveState ();
        if (bundle != null) {
            bundle.putString ("currentDir" , this.currentDir);
        }
        Log.i ("Aapter", "saveState: " + currentDir);
        return bundle;
    }

    @Override
    public void restoreState (Parcelable state, ClassLoader loader) {
        // The base state is restored first. currentDir is then read from the same bundle, and
        // becomes null if the key is absent, which getCount treats as a single page.
        super.restoreState (state, loader);
        Log.i ("Aapter", "restore-1: " + currentDir);
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader (loader);
            currentDir = bundle.getString ("currentDir");
            Log.i ("Aapter", "restore-2: " + currentDir);
        }
        // Rebuilds the pages so the count and items match the restored path.
        notifyDataSetChanged();
    }

    @Override
    public void setPrimaryItem (ViewGroup container, int position, Object object) {
        super.setPrimaryItem (container, position, object);
        // Remembered so RefreshPrimaryItem can reach the page on screen without a position.
        PrimaryItem = object;
    }
    /**
     * Refreshes the deepest page when it is a directory page on screen.
     */
    public void RefreshCurrentFrame () {
        try {
            int pos = SectionsPagerAdapter.getCurrentPosition (getCurrentDir ());
            // The deepest position is used as the key, so this finds nothing when the deepest page
            // is not a directory listing.
            DirListFragment reference = getFragment (pos);
            if (reference != null) {
                try {
                    // A failure to hide the list is logged, and the reload below still runs.
                    reference.setListShown (false);
                }
                catch (Exception e) {
                    Log.e ("GladProvider", "SectionsPagerAdapter, RefreshCurrentFrame setListShown: " + e.getMessage ());
                }
                reference.RefreshDir ();
            }
        }catch (Exception e){
            Log.e ("GladProvider", "SectionsPagerAdapter, RefreshCurrentFrame: " + e.getMessage ());
        }
    }
    /**
     * Reloads the page last made primary. If that page is not a DirListFragment, the cast throws,
     * the exception is logged and nothing is reloaded.
     */
    public void RefreshPrimaryItem(){
        if(PrimaryItem == null)
            return;
        try {
            DirListFragment reference = (DirListFragment) PrimaryItem;
            if (reference != null) {
                try {
                    reference.setListShown (false);
                }
                catch (Exception e) {
                    Log.e ("GladProvider", "SectionsPagerAdapter, RefreshPrimaryItem setListShown: " + e.getMessage ());
                }
                reference.RefreshDir ();
            }
        }catch (Exception e){
            Log.e ("GladProvider", "SectionsPagerAdapter, RefreshPrimaryItem: " + e.getMessage ());
        }
    }
}
