/*
 * Stores name/value string pairs in a SQLite table GSettings, inside a database file under a
 * config folder chosen once per process. Each instance opens its own database on construction and
 * must be closed with Close. Reads and writes return null or false when the open failed, instead
 * of throwing. Static helpers copy, move and delete folders. WipeDevice deletes the whole config
 * folder and forgets which tables were created, so later instances create them again.
 */
package com.dramelix.fileshare;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gladinet.client.OfflineManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GladSettings {
    public static final String PRODUCT_NAME = "ProductName";
    public static String TENANT_THEME = "TenantTheme";
    public static String USER_THEME = "UserTheme";
    public static String SSO_LINK = "SsoLink";
    private static String m_ConfigRoot = null;
    /**
     * Per-process record of the names passed to Initialize whose CREATE statements already ran;
     * shared by all instances and guarded by synchronizing on it.
     */
    static Map<String, Boolean> mTableCreated = new HashMap<>();
    SQLiteDatabase mDB = null;
    String mDBName = null;
    /**
     * Opens "settings.db" under the config root; the other constructor opens tablename + ".db",
     * e.g. "cache" gives ".../cache.db". Both keep a table named GSettings.
     */
    public GladSettings()
    {
        mDBName = GetConfigRoot() + "/settings.db";
        Log.i("DBName", "Settings:" + mDBName);
        Initialize("settings");
    }
    public GladSettings(String tablename)
    {
        mDBName = GetConfigRoot() + "/" + tablename + ".db";
        Initialize(tablename);
    }
    /**
     * Overwrites the target in 1 KB chunks. Returns false on any exception; both files are closed
     * either way.
     */
    public static boolean copy(File src, File target) {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[1024];
            int i;
            while ((i = in.read(buf)) > 0){
                out.write(buf, 0, i);
            }
            return true;
        }catch (Exception e){
           Log.e("GladProvider","GladSettings, copy: " + e.getMessage());
        }
        return false;
    }
    /**
     * Moves recursively by copying each file and deleting the source only when its copy succeeded.
     * The source folder's own delete is attempted last whatever happened, and the method returns
     * true in every case that does not throw.
     */
    public static boolean MoveFolder(String dir, String moveToDir) {
        File target = new File(moveToDir);
        File file = new File(dir);
        // check if targetDir exists
        if (!target.exists())
            target.mkdirs();
        String[] content = file.list();
        for (int i = 0; i < content.length; i++) {
            File temp = new File(dir, content[i]);
            String from = dir + "/" + content[i];
            String to = moveToDir + "/" + content[i];
            if (temp.isDirectory())
                MoveFolder(from, to);
            else {
                File source = new File(from);
                File dest = new File(to);
                boolean success = copy(source, dest);
                if (success)
                    source.delete();
            }
        }
        file.delete();
        return true;
    }
    /**
     * The path is computed once and cached. The fallback to the activity cache dir applies only
     * when the storage is not mounted for writing and an activity exists.
     */
    public static String GetConfigRoot(){
        // Once set, the cached path is returned even if storage state changes later.
        if(m_ConfigRoot != null)
            return m_ConfigRoot;
        File theExternal = Common.getExternalStorage(false);
        String theState = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        if(theState != null){
            if(theState.equals(Environment.MEDIA_MOUNTED))
                mExternalStorageAvailable = true;
        }
        // The activity's cache folder replaces the external one only when storage is not mounted
        // and an activity exists.
        if(!mExternalStorageAvailable && MainActivity.mThisActivity != null){
            theExternal = MainActivity.mThisActivity.getCacheDir();
        }
        String configRoot = theExternal + "/"  +  MainActivity.configStore;
        File theCfgRoot = new File(configRoot);
        if(!theCfgRoot.exists()){
            theCfgRoot.mkdirs();
        }
        m_ConfigRoot = configRoot;
        return m_ConfigRoot;
    }
    /**
     * Creates the database file's folder, may ask for storage permission, then opens the database.
     * The table and index are created once per name per process. Errors are logged, and mDB stays
     * null when the open fails.
     */
    void Initialize(String tablename)
    {
        try {
            int index = mDBName.lastIndexOf('/');
            if (index != -1) {
                String removeFileName = mDBName.substring(0, index);
                File directory = new File(removeFileName);
                directory.mkdirs();
            }
        }catch (Exception e){
            Log.e("GladProvider","GladSettings, Initialize 1: " + e.getMessage());
        }
        Log.i("DBName", "Settings-1:" + mDBName);
        try{
            // Without an activity (e.g. the documents provider alone) nothing can be asked.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R && MainActivity.mThisActivity != null) {
                if (ContextCompat.checkSelfPermission(MainActivity.mThisActivity,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.mThisActivity,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(MainActivity.mThisActivity,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                110);
                    }
                }
            }
            mDB = SQLiteDatabase.openOrCreateDatabase(mDBName, null);
            if(mDB == null)
                return;
            // The name is marked before the statements run; IF NOT EXISTS keeps a rerun harmless
            // after WipeDevice clears the map.
            synchronized (mTableCreated) {
                if (mTableCreated.containsKey(tablename) == false) {
                    mTableCreated.put(tablename, true);
                    mDB.execSQL("CREATE TABLE IF NOT EXISTS GSettings(Name TEXT,   Value TEXT)");
                    mDB.execSQL("CREATE INDEX IF NOT EXISTS Inde2 ON GSettings(Name)");
                    Log.d("settings_db", "Created GSettings " + tablename);

                }
            }
        }catch (Exception e){
           Log.e("GladProvider","GladSettings, Initialize 2: " + e.getMessage());
        }
    }
    public void Close()
    {
        if(mDB != null)
            mDB.close();
    }
    /**
     * A plain insert, so adding an existing name stores a second row.
     */
    public boolean AddSettings(String name, String value)
    {
        try {
            if (mDB == null) {
                return false;
            }
            ContentValues cv = new ContentValues();
            cv.put("Name", name);
            cv.put("Value", value);
            long row = mDB.insert("GSettings", null, cv);
            if (-1 != row) {
                return true;
            }
            return false;
        }
        catch (Exception e){
           Log.e("GladProvider","GladSettings, AddSettings: " + e.getMessage());
        }
        return false;
    }
    /**
     * Sets Value on every row with that name; false when no row matched.
     */
    public boolean UpdateSettings(String name, String value)
    {
        try {
            if (mDB == null) {
                return false;
            }
            ContentValues cv = new ContentValues();
            cv.put("Value", value);
            int rowupdated = mDB.update("GSettings", cv, "Name = ?", new String[]{name});
            if (0 != rowupdated) {
                return true;
            }
            return false;
        }
        catch (Exception e){
           Log.e("GladProvider","GladSettings, UpdateSettings: " + e.getMessage());
        }
        return false;
    }
    /**
     * Updates when the name exists, otherwise inserts, so a name first set here gets one row.
     */
    public boolean SetSettings(String name, String value)
    {
        if(UpdateSettings(name, value))
            return true;
        else
            return AddSettings(name, value);
    }
    /**
     * Removes every row with that name; false when none existed.
     */
    public boolean DelSettings(String name)
    {
        try {
            if (mDB == null) {
                return false;
            }
            int row = mDB.delete("GSettings", "Name = ?", new String[]{name});
            if (0 != row) {
                return true;
            }
            return false;
        }
        catch (Exception e){
           Log.e("GladProvider","GladSettings, DelSettings: " + e.getMessage());
        }
        return false;
    }
    /**
     * Returns the Value of the first row SQLite yields for the name. It returns null when no row
     * matches, when the database is not open, or on error.
     */
    public String GetSetting(String name) {
        try {
            if (mDB == null) {
                return null;
            }
            Cursor cursor = mDB.rawQuery("SELECT * FROM GSettings WHERE Name = ?", new String[]{name});
            if(cursor.moveToNext()){
                String value = cursor.getString(cursor.getColumnIndex("Value"));
                cursor.close();
                return value;
            }
            if(cursor != null)
                cursor.close();
        }catch(Exception e){
            Log.e("GladProvider","GladSettings, GetSettings: " + e.getMessage());
        }
        return null;
    }
    /**
     * Returns null when the database is not open, but a list cut short at the failure point on
     * error; a name stored twice appears twice.
     */
    public ArrayList<String> GetSettingNames() {
        ArrayList<String> nameList = new ArrayList<String>();
        try {
            if(mDB == null){
                return null;
            }
            Cursor cursor = mDB.rawQuery("SELECT * FROM GSettings", null);
            while(cursor.moveToNext()){
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                nameList.add(name);
            }
            if(cursor != null)
                cursor.close();
        }catch(Exception e) {
            Log.e("GladProvider","GladSettings, GetSettingsName: " + e.getMessage());
        }
        return nameList;
    }
    /**
     * Deletes depth-first. A file or folder that cannot be deleted now is scheduled for deletion
     * at exit, and true is returned either way. A missing folder lists as null and takes the first
     * branch.
     */
    static boolean RecurDelFolder(String rootFolder){
        File root = new File(rootFolder);
        String[] contents = root.list();
        if(contents == null || contents.length == 0){
            boolean delResult =  root.delete();
            if(!delResult)
                root.deleteOnExit();
            return  true;
        }
        for(int i = 0; i<contents.length; i++){
            File oneContent = new File(root, contents[i]);
            if(oneContent.isDirectory()){
                String newRoot = oneContent.getPath();
                RecurDelFolder(newRoot);
            }
            else{
                boolean delResult = oneContent.delete();
                if(!delResult)
                    oneContent.deleteOnExit();
            }
        }
        boolean delResult = root.delete();
        if(!delResult)
            root.deleteOnExit();
        return true;
    }
    /**
     * The cached config path is kept, so a later GladSettings reuses it and Initialize recreates
     * the folder and tables. Returns true even when a step threw.
     */
    public static boolean WipeDevice()
    {
        try{
            String root = GetConfigRoot();
            RecurDelFolder(root);
            mTableCreated.clear();
            OfflineManager.clearEverything();
        }
        catch (Exception e){
           Log.e("GladProvider","GladSettings, WipeDevice: " + e.getMessage());
        }
        return true;
    }
}
