package com.dramelix.fileshare;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.gladinet.client.OfflineManager;
import com.gladinet.client.WcfClientLibStorage;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The implemented interfaces let file choosers, the contacts list, the file downloader and the
 * share-capability check report back to this activity. That is why so many methods here are public
 * callbacks instead of private helpers.
 */
public class MainActivity extends AppCompatActivity implements MainActivityCallBack,
        ChoseFileCallBack, ContactFragment.OnListFragmentInteractionListener,
        AsyncDownloadFileWithCallback.DownloadCallback, AsyncCanShare.ShareableListener {
    /**
     * Chooser request ids. ChoseFile stores one in mRequestId, and onFileChosed and OnFileChosed
     * branch on it: 3 attaches a local folder, 2 uploads over an existing cloud file, 1 adds files
     * to the current folder.
     */
    public static final int REQUEST_ATTACH_FOLDER = 3;
    private static final int REQUEST_UPDATE_FILE = 2;
    private static final int REQUEST_ADDFILE_TO_FOLDER = 1;
    /**
     * Activity-result codes used with startActivityForResult. They share numeric values with the
     * chooser ids above, but they reach onActivityResult and never the chooser callbacks, so the
     * two sets do not meet.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_SHARE_FILE = 2;
    /**
     * Matched in onRequestPermissionsResult to resume the contacts flow after the READ_CONTACTS
     * prompt.
     */
    private static final int PERMISSION_REQUEST_READ_CONTACTS = 0;
    /**
     * Static so it outlives a single activity instance. It is also written to and read from the
     * saved instance state, so it survives recreation.
     */
    static String mFileUri = "";
    /**
     * Screen size in pixels, filled from DisplayMetrics in onCreate and again by getDeviceInfo.
     */
    public static int DeviceWidth;
    public static int DeviceHeight;
    /**
     * Server base URL with its scheme. It starts as the build resource, then SetLoginView and
     * ContinueBtnClicked overwrite it with the normalized address the user typed. Other code
     * derives endpoints from it, such as accesspoint + "/namespace/n.svc/".
     */
    public static String accesspoint = "";
    public static byte[] iv = null;
    /**
     * Pin strings read by LoadCertPinning; null when the resource yields no qualifying line.
     */
    public static List<String> m_certpins = null;
    public static String versionString = "";
    public static String productName = "";
    /**
     * Set from WifiInfo in onCreate; any failure there leaves it at its empty default.
     */
    public static String macAddress = "";
    /**
     * Single sign-on details. SetContinueView shows the sign-on link when ssolink is non-empty and
     * labels it with ssoname. SSOBtnClicked loads ssolink in a WebView. The exit row in the drawer
     * blanks the first three of these.
     */
    public static String ssoname = "";
    public static String ssoguid = "";
    public static String ssolink = "";
    public static String ssoap = "";
    public static String webuitheme = "";
    /**
     * Token for resending the two-factor code; ShowTwoFactorUI hides the resend button while it is
     * empty.
     */
    public static String secondauthtoken = "";
    public static int ViewRc = R.layout.listrow;
    public static int ViewUpload = R.layout.filerowselected;
    /**
     * One hour in milliseconds (1000 * 60 * 60 = 3,600,000), beside the ten-second interval on the
     * next line.
     */
    public static long remoteWipeExtraLongSleepingTime = 1000 * 60 * 60; // every 1 hour
    public static long remoteWipeSleepingTime = 10 * 1000; // every 10 seconds
    public static boolean mShowHint = false;
    public static SortMode sortMode = SortMode.NAME_DSC;
    /**
     * Shared selection state for multi-select actions. The cancel item in onOptionsItemSelected
     * clears it before it would cancel an upload intent.
     */
    public static FileNode mCurrentFileNode = null;
    public static ArrayList<FileNode> mSelectedFiles = new ArrayList<>();
    public static int ViewMode = 1;
    public static int ViewModeUpload = 1;
    public static int ShowDeletedMode = 1;
    public static String configStore = ".config_fileshare";
    /**
     * cutFromFolder is the source folder of a move, and cutComplete says the move finished.
     * refreshAfterCut reloads that folder once when the user navigates back into it and then
     * clears the flag. restoreDeletedFile also uses cutFromFolder as the folder whose versions
     * hold the deleted file.
     */
    public static String cutFromFolder = null;
    public static boolean cutComplete = false;
    public static boolean mIsCopyFile = false;
    public static ArrayList<String> files = new ArrayList<String>();
    public static String PACKAGE_NAME;
    /**
     * Battery state written by updateBatteryStatus. The level stays at 50 until the first battery
     * intent has been read.
     */
    public static boolean androidIsCharging;
    public static boolean androidUsbCharing;
    public static boolean androidAcCharging;
    public static int androidBatteryLevel = 50;
    /**
     * Lookup table for GetMimeType. Keys are lower-case extensions that include the leading dot,
     * because GetMimeType looks up the text from the last '.' on, lower-cased. The keys ending in
     * '#' match only paths whose last dot is followed by exactly that text.
     */
    public static final HashMap<String, String> MimeTypes = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            put(".doc", "application/msword");
            put(".docx", "application/msword");
            put(".csv", "text/csv");
            put(".tsv", "text/tab-separated-values");
            put(".tab", "text/tab-separated-values");
            put(".xls", "application/vnd.ms-excel");
            put(".ppt", "application/vnd.ms-powerpoint");
            put(".pps", "application/vnd.ms-powerpoint");
            put(".ods#", "application/x-vnd.oasis.opendocument.spreadsheet");
            put(".odt#", "application/vnd.oasis.opendocument.text");
            put(".ods", "application/x-vnd.oasis.opendocument.spreadsheet");
            put(".odt", "application/vnd.oasis.opendocument.text");
            put(".rtf", "application/rtf");
            put(".sxw", "application/vnd.sun.xml.writer");
            put(".txt", "text/plain");
            put(".log", "text/plain");
            put(".pdf", "application/pdf");
            put(".vsd", "application/vnd.visio");
            put(".htm", "text/html");
            put(".xml", "text/xml");
            put(".h", "text/plain");
            put(".m", "text/plain");
            put(".c", "text/plain");
            put(".cs", "text/plain");
            put(".cpp", "text/plain");

            put(".js", "text/javascript");
            put(".css", "text/css");
            put(".html", "text/html");

            put(".jpg", "image/jpeg");
            put(".png", "image/png");
            put(".tif", "image/tiff");
            put(".bmp", "image/bmp");
            put(".jpeg", "image/jpeg");
            put(".gif", "image/gif");

            put(".mpeg", "video/mpeg");
            put(".mpg", "video/mpeg");
            put(".mpe", "video/mpeg");
            put(".avi", "video/x-msvideo");
            put(".wmv", "video/x-ms-wmv");
            put(".asf", "video/x-ms-asf");
            put(".asx", "video/x-ms-asx");
            put(".wm", "video/x-ms-wm");
            put(".swf", "application/x-shockwave-flash");
        }
    };
    /**
     * Static handle to the running activity, set in onCreate. Lambdas, dialogs and other classes
     * use it to call back in, so it points at the newest instance after a recreation.
     */
    public static MainActivity mThisActivity = null;
    /**
     * Upload mode. onCreate turns it on when the app is launched by ACTION_SEND or
     * ACTION_SEND_MULTIPLE. A single shared file goes to mUploadFile as a local path; several go
     * to mUploadFiles as Uris and are resolved later in FinishUploadIntent.
     */
    public boolean mUploadAction = false;
    public String mUploadFile = "";
    public ArrayList<Uri> mUploadFiles = null;
    public boolean mUploadOfflineAction = false;
    /**
     * Progress dialog shown while afterTokenExpired signs in again with saved credentials.
     */
    public DialogLoading dialog;
    /**
     * Search text and mode. The drawer search button sets both and refreshCurrentFragment then
     * calls RefreshDirSearch. The My Files row turns local mode off, and globalSearch hands the
     * text to WcfClientLibStorage.Filter and consumes it.
     */
    public String searchInFolder = null;
    public boolean searchModeLocal = false;
    public boolean savePwdChecked = false;
    /**
     * Guard so that afterTokenExpired tries a silent sign-in once per activity instance; nothing
     * in this class sets it back to false.
     */
    public boolean autoLogin = false;
    public BroadcastReceiver mBroadcastReceiver;
    /**
     * Values from managed app restrictions, filled by resolveRestrictions. When present they take
     * priority over saved preferences on the login screen.
     */
    public String mUserEmail;
    public String mAccessPoint;
    /**
     * Lets globalSearch skip its refresh on the first call and refresh on later calls.
     */
    boolean mFirst = true;
    /**
     * Created and registered in onCreate on API 25 and later; stays null on older systems, which
     * is why onStart and onStop check it.
     */
    NetworkStateReceiver mNetworkReceiver = null;
    /**
     * Set by onStop. onStart uses it to tell a restart, which must rebind the service and
     * re-register the network receiver, from the first start, where onCreate already did both.
     */
    boolean mStopped = false;
    boolean mDone = false;
    /**
     * One-shot message that SetLoginView shows as a toast and then clears.
     */
    String sLoginReasonHint = null;
    boolean bKeepSignedIn = false;
    AlertDialog twofactorDlg;
    private String CustomUrlEndpoint = null;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * Context token from the first sign-in step, passed to SecondLoginAsyncTask with the
     * two-factor code; set through changemSecondContext.
     */
    String mSecondContext = null;
    /**
     * Detail text appended to the invalid-address toast in checkAccessPoint, then cleared.
     */
    public String invalidReason = null;
    Toolbar toolbar = null;
    private CustomDrawerLayout mDrawerLayout = null;
    private ActionBarDrawerToggle mToggle = null;
    private String mCurrentFile = null;
    /**
     * Share-flow state. InviteUser, RequestFile, GetPublicLink and ShareFileFolder fill it, and
     * the share pages and the Commit methods read it back. All of it goes into the saved instance
     * state so the flow survives recreation.
     */
    public String mCurrentShareUri = "";
    public String mCurrentVersionUri = "";
    public boolean mCurrentShareIsFolder = false;
    public String mShareEmails = "";
    public String mShareNotes = "";
    public boolean mNeedsCreateAccount = true;
    public boolean mCanWrite = true;
    public boolean mCreateGuestUser = false;
    public long mShareSize = 0;
    public String mActualPath = "";
    public String mCurrentViewShareUri = "";
    public String mCurrentViewRevisionUri = "";
    public String mCurrentAppId = "";
    boolean mInShareAcls = false;
    /**
     * Last page the pager reported. The OnLoginSuccess listener compares the new position with it
     * to spot a backward swipe.
     */
    int m_LastPageSelected = -1;
    /**
     * Output file of the current camera capture, kept across recreation through its path in the
     * saved state.
     */
    File mLastPhoto = null;
    /**
     * Guards mBmpMap and the icon-cache writes in CachedBitmap, because thumbnails may be
     * requested from more than one thread.
     */
    ReentrantLock mlock = new ReentrantLock();
    private Map<String, Bitmap> mBmpMap = new HashMap<String, Bitmap>();
    int lastPageSelected = -1;
    boolean backPressed = false;
    String mCurrentUri = "";
    /**
     * Chooser arguments saved by ChoseFile and read by setPageTitle and onFileChosed once the user
     * picks something.
     */
    public boolean mFolderOnly = false;
    public String mTitle = "";
    public boolean mUpload = false;
    public int mRequestId = 0;
    public String mUserData = "";
    public long mUserDataLong = 0;
    public boolean MobileJSExist = false;
    /**
     * Reply address attached to each message sent to the bound service.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Null until onServiceConnected runs and again after a disconnect; the Notify methods do
     * nothing while it is null.
     */
    Messenger mService = null;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };
    private String contactFragmentCaller;
    /**
     * Semicolon-separated address lists built one pick at a time by the addTo methods.
     */
    private String shareUserWithContactsEmails = null;
    private String shareRequestWithContactsEmails;
    /**
     * Local copy of a file handed to the share chooser. onActivityResult queues its deletion once
     * the chooser returns, then clears it.
     */
    private String sharedFileName;
    /**
     * Last fragment passed to onAttachFragment; onBackPressed offers the back press to it first.
     */
    private Fragment topMostFragment = null;

    /**
     * Registering with a null receiver returns the current sticky battery intent without
     * installing any receiver. If no intent is returned, the null is caught inside
     * updateBatteryStatus.
     */
    public void getBatteryStatus() {
        Intent intent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        updateBatteryStatus(intent);
    }

    /**
     * Charging counts as either CHARGING or FULL. The plugged extra sets the USB and AC flags, so
     * both are false on battery and on other power sources. Missing extras read as -1, which
     * matches no constant, and the level falls back to 0. Any failure, such as a null intent, is
     * logged and leaves the fields unchanged.
     */
    public void updateBatteryStatus(Intent intent) {
        try {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            androidIsCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            int chargeplug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            androidUsbCharing = chargeplug == BatteryManager.BATTERY_PLUGGED_USB;
            androidAcCharging = chargeplug == BatteryManager.BATTERY_PLUGGED_AC;
            Log.d("Power", "androidIsCharging " + androidIsCharging);
            Log.d("Power", "androidUsbCharing " + androidUsbCharing);
            Log.d("Power", "androidAcCharging " + androidAcCharging);
            androidBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            Log.d("Power", "androidLevel = " + MainActivity.androidBatteryLevel);
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, updateBatteryStatus: " + e.getMessage());
        }
    }

    /**
     * The extension is taken from the last dot to the end and lower-cased. "Report.DOCX" gives
     * ".docx" and maps to application/msword. "backup.tar.gz" gives ".gz", which is not in the
     * table, so the result is application/octet-stream. A null path or a path without any dot also
     * returns octet-stream. A dot only in a folder name, as in "dir.v2/readme", gives
     * ".v2/readme", which matches nothing.
     */
    public static String GetMimeType(String path) {
        if (path == null)
            return "application/octet-stream";

        int indexOfExtension = path.lastIndexOf('.');
        if (indexOfExtension == -1)
            return "application/octet-stream";

        String ext = path.substring(indexOfExtension).toLowerCase();
        String mime = null;

        try {
            mime = MimeTypes.get(ext);
        } catch (Exception ex) {
            Log.e("GladProvider", "MainActivity, GetMimeType: " + ex.getMessage());
            mime = null;
        }
        if (mime == null)
            mime = "application/octet-stream";
        return mime;
    }

    /**
     * Uses the JDK's built-in name table; it can return null for names it does not know.
     */
    public static String GetMimeTypeGuess(String path) {
        return URLConnection.guessContentTypeFromName(path);
    }

    private void SetStrictMode() {
        // Disable strict mode for FileUriExposedException
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                Log.e("GladProvider", "MainActivity, SetStrictMode: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an authenticated download URL for Glide. The base is UserEndPoint cut at
     * "/namespace", so a value ending in "/namespace/n.svc/" keeps just the scheme and host part.
     * '+' becomes ':' and '#' becomes '|' before URL encoding: "a/b+c#d" becomes "a/b:c|d",
     * encoded as "a%2Fb%3Ac%7Cd". The token goes in a request header. Any failure, including an
     * endpoint without "/namespace" (indexOf -1 makes substring throw), returns null.
     */
    public GlideUrl getGlideUrlByPath(String path) {
        WcfClientLibStorage tClient = mThisActivity.getMainAppcalition().getClient();
        String uri = null;
        try {
            String userEndPoint = tClient.UserEndPoint;
            uri = userEndPoint.substring(0, userEndPoint.indexOf("/namespace"));
            uri += "/storage/u.svc/download.dn?f=";
            uri += URLEncoder.encode(path.replace('+', ':').replace('#', '|'), "UTF-8");

            Log.i("Glide", "Uri is " + uri);

            return new GlideUrl(uri, new LazyHeaders.Builder()
                    .addHeader("x-glad-token", mThisActivity.getMainAppcalition().getClient().x_glad_token)
                    .build());
        } catch (Exception ex) {
            Log.e("GladProvider", "MainActivity, getGlideUrlByPath: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Keeps only trimmed lines longer than 80 characters, so blank or short lines in the raw
     * resource are skipped. An IOException mid-read keeps what was collected so far. An empty
     * result sets m_certpins to null, not to an empty list.
     */
    public void LoadCertPinning() {
        try {
            List<String> list = new ArrayList<String>();
            InputStream is = getResources().openRawResource(R.raw.certpin);
            if (is == null) {
                m_certpins = null;
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String s = null;
            try {
                while ((s = reader.readLine()) != null) {
                    s = s.trim();
                    if (s.length() > 80)
                        list.add(s);
                }
                is.close();
                reader.close();
            } catch (IOException ioe) {
                Log.e("GladProvider", "MainActivity, LoadCertPinning 1: " + ioe.getMessage());
            }
            if (list.size() > 0) {
                m_certpins = list;
                return;
            }
            m_certpins = null;
        } catch (Exception ex) {
            Log.e("GladProvider", "MainActivity, LoadCertPinning 2: " + ex.getMessage());
        }
    }

    public void setPageTitle(String title) {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar == null)
            return;

        if (title.compareTo("@taskman") == 0)
            actionbar.setTitle(R.string.menu_taskman);
        else if (title.compareTo("@offlinemgr") == 0)
            actionbar.setTitle(R.string.page_offline_favorites);
        else if (title.compareTo("@attachedfolders") == 0)
            actionbar.setTitle(getString(R.string.locally_synchronized_folders));
        else if (title.compareTo("@ShareAcls") == 0)
            actionbar.setTitle(R.string.sharing);
        else if (title.compareTo("@sharedlg") == 0)
            actionbar.setTitle(R.string.page_share);
        else if (title.compareTo("@shareContacts") == 0)
            actionbar.setTitle(this.getString(R.string.share_contact_title));
        else if (title.compareTo("@shareacct") == 0)
            actionbar.setTitle(R.string.page_share_acct);
        else if (title.compareTo("@shareprotect") == 0)
            actionbar.setTitle(R.string.page_share_protect);
        else if (title.compareTo("@sharerf") == 0)
            actionbar.setTitle(R.string.page_share_request);
        else if (title.compareTo("@VersionFileRevisions") == 0)
            actionbar.setTitle(R.string.page_history_revisions);
        else if (title.compareTo("@addfolder") == 0)
            actionbar.setTitle(R.string.menu_createfolder);
        else if (title.compareTo("@addfile") == 0)
            actionbar.setTitle(getString(R.string.mainactivity_select_file_to_upload));
        else if (title.compareTo("@addPhoto") == 0)
            actionbar.setTitle(getString(R.string.mainactivity_select_file_to_upload));
        else if (title.compareTo("@chosefile") == 0)
            actionbar.setTitle(mTitle);
        else if (title.compareTo("@Settings") == 0)
            actionbar.setTitle(getString(R.string.menu_settings));
        else if (title.compareTo("@myDevices") == 0)
            actionbar.setTitle(R.string.my_devices);
        else
            actionbar.setTitle(title);
    }

    /**
     * All three releases share one try block, so the first failure is logged and skips the later
     * steps, while super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        Log.i("main", "onDestroy ");
        try {
            if (mConnection != null) {
                this.unbindService(mConnection);
            }
            if (mNetworkReceiver != null)
                this.unregisterReceiver(mNetworkReceiver);
            if (mBroadcastReceiver != null) {
                this.unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
        } catch (Exception ex0) {
            Log.e("GladProvider", "MainActivity, onDestroy: " + ex0.getMessage());
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.i("main", "onPause ");
        super.onPause();
    }

    /**
     * mBroadcastReceiver is nulled so that onStart builds and registers a fresh one; mStopped
     * tells onStart to rebind the service.
     */
    @Override
    public void onStop() {
        Log.i("main", "onStop ");
        mStopped = true;

        try {
            if (mConnection != null) {
                this.unbindService(mConnection);
            }
            if (mNetworkReceiver != null)
                this.unregisterReceiver(mNetworkReceiver);
            if (mBroadcastReceiver != null) {
                this.unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
        } catch (Exception ex0) {
            Log.e("GladProvider", "MainActivity, onStop: " + ex0.getMessage());
        }

        super.onStop();
    }

    /**
     * The restrictions receiver is created on every start, first start included, so changes pushed
     * by a device admin while the screen is visible are applied at once through
     * resolveRestrictions.
     */
    @Override
    public void onStart() {
        Log.i("main", "onStart ");
        if (mStopped) {
            // onStop let go of the service and the network receiver that onCreate set up.
            mStopped = false;
            doBindService();
            // The network receiver exists only when onCreate ran on API 25 or later, so older
            // systems skip the re-registration.
            if (mNetworkReceiver != null)
                registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        try {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    resolveRestrictions();
                }
            };
            registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        } catch (Exception ex) {
            Log.e("GladProvider", "MainActivity, onStart: " + ex.getMessage());
        }
        super.onStart();
    }

    /**
     * Restrictions are read again on every resume, so a managed configuration that changed while
     * the activity was in the background applies before the login fields are used.
     */
    @Override
    public void onResume() {
        Log.i("main", "onResume ");
        resolveRestrictions();

        super.onResume();
    }

    /**
     * Each key here matches a read in onCreate. mLastPhoto is stored as a path so that
     * onActivityResult still finds the camera output if the activity is recreated while the camera
     * app is open.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Serialize/save my object here
        outState.putString("mCurrentShareUri", mCurrentShareUri);
        outState.putString("mCurrentVersionUri", mCurrentVersionUri);
        outState.putBoolean("mCurrentShareIsFolder", mCurrentShareIsFolder);
        outState.putString("mShareEmails", mShareEmails);
        outState.putString("mShareNotes", mShareNotes);
        outState.putBoolean("mNeedsCreateAccount", mNeedsCreateAccount);
        outState.putBoolean("mCanWrite", mCanWrite);
        outState.putBoolean("mCreateGuestUser", mCreateGuestUser);
        outState.putLong("mShareSize", mShareSize);
        outState.putString("mActualPath", mActualPath);
        outState.putString("mCurrentViewShareUri", mCurrentViewShareUri);
        outState.putString("mCurrentViewRevisionUri", mCurrentViewRevisionUri);
        outState.putString("mCurrentAppId", mCurrentAppId);
        outState.putString("mFileUri", mFileUri);
        outState.putString("mCurrentFile", mCurrentFile);
        outState.putString("webuitheme", webuitheme);
        outState.putString("ssoname", ssoname);
        outState.putString("ssoguid", ssoguid);
        outState.putString("ssolink", ssolink);
        if (mLastPhoto != null)
            outState.putString("mLastPhoto", mLastPhoto.getPath());
    }

    /**
     * Order matters here: the StrictMode change and pin loading come first, saved state is
     * restored before anything reads the share fields, and the window feature and theme are set
     * before super.onCreate so they take effect. At the end the presence of a stored endpoint and
     * token decides between the login view and the main view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("main", "OnCreate ");

        SetStrictMode();
        LoadCertPinning();

        // Getters with no default give null for keys that were never saved; mLastPhoto is rebuilt
        // only when its path was saved.
        if (savedInstanceState != null) {
            // Restore my object here
            mCurrentShareUri = savedInstanceState.getString("mCurrentShareUri");
            mCurrentVersionUri = savedInstanceState.getString("mCurrentVersionUri");
            mCurrentShareIsFolder = savedInstanceState.getBoolean("mCurrentShareIsFolder");
            mShareEmails = savedInstanceState.getString("mShareEmails");
            mShareNotes = savedInstanceState.getString("mShareNotes");
            mNeedsCreateAccount = savedInstanceState.getBoolean("mNeedsCreateAccount");
            mCanWrite = savedInstanceState.getBoolean("mCanWrite");
            mCreateGuestUser = savedInstanceState.getBoolean("mCreateGuestUser");
            mShareSize = savedInstanceState.getLong("mShareSize");
            mActualPath = savedInstanceState.getString("mActualPath");
            mCurrentViewShareUri = savedInstanceState.getString("mCurrentViewShareUri");
            mCurrentViewRevisionUri = savedInstanceState.getString("mCurrentViewRevisionUri");
            mCurrentAppId = savedInstanceState.getString("mCurrentAppId");
            mFileUri = savedInstanceState.getString("mFileUri");
            mCurrentFile = savedInstanceState.getString("mCurrentFile");
            webuitheme = savedInstanceState.getString("webuitheme");
            ssoname = savedInstanceState.getString("ssoname");
            ssoguid = savedInstanceState.getString("ssoguid");
            ssolink = savedInstanceState.getString("ssolink");
            if (savedInstanceState.getString("mLastPhoto") != null)
                mLastPhoto = new File(savedInstanceState.getString("mLastPhoto"));
        }

        //Resolve battery status
        getBatteryStatus();

        // The connectivity broadcast is registered here and released in onStop, then registered
        // again in onStart after a stop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            mNetworkReceiver = new NetworkStateReceiver();
            registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionString = pInfo.versionName;
        } catch (Exception ex) {
            Log.e("GladProvider", "MainActivity, onCreate version: " + ex.getMessage());
        }

        try {
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            macAddress = info.getMacAddress();
        } catch (Exception ex) {
            Log.e("GladProvider", "MainActivity, onCreate WiFi: " + ex.getMessage());
        }

        Intent intent = getIntent();
        String action = intent.getAction();

        if (action != null) {
            try {
                // For a single shared item the content Uri is resolved to a file path. When no
                // direct path exists, the content is copied into the cache, and
                // OnFinishUploadIntent deletes that copy after the upload.
                if (Intent.ACTION_SEND.equals(action)) {
                    mUploadAction = true;
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    String path = "";

                    if (uri != null) {
                        path = FileUtils.getPath(this, uri);

                        if (TextUtils.isEmpty(path)) {
                            path = FileUtils.getPathCopiedToCache(this, uri);
                        }
                    }
                    mUploadFile = path;
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    mUploadAction = true;
                    // Several items stay as Uris here; FinishUploadIntent resolves each one when
                    // the user picks the target folder.
                    ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (uris != null) mUploadFiles = uris;
                }

                // Shared-item launches ask for a dialog look without a title bar. The branded
                // theme set a few lines below replaces the dialog theme.
                setTheme(android.R.style.Theme_Dialog);
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception ex) {
                Log.e("GladProvider", "MainActivity, onCreate no file: " + ex.getMessage());
                mUploadAction = false;
                mUploadFile = null;
            }
        }

        productName = getResources().getString(R.string.productname);
        accesspoint = getResources().getString(R.string.accesspoint);
        // Set before any code that may call back through mThisActivity, including the login and
        // main views built below.
        mThisActivity = this;

        // Product name, stored endpoint and stored token are read once here; the settings object
        // is closed after the theme has been chosen.
        GladSettings gs = new GladSettings();
        String store = gs.GetSetting("ProductName");
        String lendpoint = gs.GetSetting("lendpoint");
        String ltoken = gs.GetSetting("ltoken");

        setTheme(getBrandedTheme(gs));
        gs.Close();

        super.onCreate(savedInstanceState);

        PACKAGE_NAME = getApplicationContext().getPackageName();

        final DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getDisplay().getMetrics(metrics);
        } else {
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        DeviceHeight = metrics.heightPixels;
        DeviceWidth = metrics.widthPixels;
        // Binding starts here; mService becomes usable only after onServiceConnected fires.
        doBindService();

        if (store != null)
            this.setTitle(store);

        // In upload mode the window title reads as "upload to" plus the product name, or a plain
        // upload title when no product name is stored.
        if (mUploadAction) {
            if (null != store)
                this.setTitle(getString(R.string.mainactivity_upload_to) + " " + store);
            else
                this.setTitle(R.string.upload);
        }

        // A stored endpoint and token mean an earlier session. The client is rebuilt from them and
        // placed on the application object. With biometric or PIN login on, the login view is
        // shown so that unlock can gate entry; otherwise the main screen opens directly.
        if ((lendpoint != null) && (ltoken != null)) {
            WcfClientLibStorage tClient = new WcfClientLibStorage(this, ltoken, null);
            tClient.updateUserEndPoint(lendpoint);

            MainApplication ma = (MainApplication) getApplicationContext();
            ma.setClient(tClient);

            if (BiometricUtils.isBiometricEnabled() || BiometricUtils.isPinEnabled()) {
                SetLoginView();
            } else {
                OnLoginSuccess();
            }
        } else {
            SetLoginView();
        }
    }

    /**
     * The user's theme beats the tenant's, and "blue" is the fallback when neither is stored.
     * ThemeColor turns the name into a style resource id.
     */
    private int getBrandedTheme(GladSettings settings) {
        String theme = settings.GetSetting(GladSettings.USER_THEME);
        if (null == theme) {
            theme = settings.GetSetting(GladSettings.TENANT_THEME);
        }
        // Use default color if null
        if (null == theme) {
            theme = "blue";
        }
        ThemeColor themeColor = ThemeColor.getThemeColor(theme);
        Log.d("MainActivity", "getBrandedTheme: " + theme);
        return themeColor.getThemeId();
    }

    /**
     * Same measurement as in onCreate; call it to refresh DeviceWidth and DeviceHeight after the
     * display changes.
     */
    public void getDeviceInfo() {
        final DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getDisplay().getMetrics(metrics);
        } else {
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        DeviceHeight = metrics.heightPixels;
        DeviceWidth = metrics.widthPixels;
    }

    /**
     * Only the contacts request is handled. On a grant, shareGetContacts runs again, finds the
     * permission this time and opens the contacts page; a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_READ_CONTACTS: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    shareGetContacts();
                }
                return;
            }
        }
    }

    /**
     * Shows the first sign-in step: address and user name editable, password hidden, Continue
     * visible. Fields are filled in priority order: managed restrictions, then saved preferences
     * when the restriction is absent, then the build's default address unless it equals the fixed
     * default URL checked below.
     */
    public void SetLoginView() {
        setContentView(R.layout.login);
        this.setTitle(R.string.login_please_login);

        if (sLoginReasonHint != null) {
            Toast.makeText(getBaseContext(), sLoginReasonHint, Toast.LENGTH_SHORT).show();
            sLoginReasonHint = null;
        }

        Button loginBtn = (Button) this.findViewById(R.id.loginBtn);
        Button continueBtn = (Button) this.findViewById(R.id.Btn_Continue);
        Button linkSingleSignOn = (Button) this.findViewById(R.id.linkSingleSignOn);
        ImageView passwordIcon = (ImageView) this.findViewById(R.id.passwrodIcon);
        TextInputLayout passwordET = this.findViewById(R.id.input_layout_password);
        TextInputEditText loginAccessPoint = (TextInputEditText) this.findViewById(R.id.loginAccessPoint);
        TextInputEditText loginUser = (TextInputEditText) this.findViewById(R.id.loginUser);
        CheckBox savePasswordChkBox = (CheckBox) this.findViewById(R.id.savePasswordCheckBox);
        Button linkForgotPassword = (Button) this.findViewById(R.id.linkForgotPassword);

        loginBtn.setVisibility(View.GONE);
        passwordIcon.setVisibility(View.GONE);
        continueBtn.setVisibility(View.VISIBLE);
        passwordET.setVisibility(View.GONE);
        loginAccessPoint.setClickable(true);
        loginAccessPoint.setAlpha(1f);
        loginUser.setClickable(true);
        loginUser.setAlpha(1f);
        savePasswordChkBox.setVisibility(View.INVISIBLE);
        linkForgotPassword.setVisibility(View.INVISIBLE);
        linkSingleSignOn.setVisibility(View.GONE);

        // Restrictions are read before the fields are filled, so a managed address or user name
        // wins over saved ones.
        resolveRestrictions();

        if (mAccessPoint != null) {
            loginAccessPoint.setText(mAccessPoint);
        }
        if (mUserEmail != null) {
            loginUser.setText(mUserEmail);
        }


        SharedPreferences sp = this.getSharedPreferences("gladinet", Context.MODE_PRIVATE);

        if (sp != null) {
            String username = sp.getString("username", "");
            String customurl = sp.getString("customurl", "");

            if (!TextUtils.isEmpty(username) && mUserEmail == null) {
                loginUser.setText(username);
            }
            // The saved address also becomes the static accesspoint, so code that reads it before
            // Continue is pressed sees the same server.
            if (!TextUtils.isEmpty(customurl) && mAccessPoint == null) {
                loginAccessPoint.setText(customurl);
                accesspoint = customurl;
            }
        }

        // Pre-fills the resource address when the field is still empty, unless that resource still
        // holds the fixed default compared against here.
        if (TextUtils.isEmpty(loginAccessPoint.getText()) &&
                !getString(R.string.accesspoint)
                        .equals("https://gcloud.vendor.example")) {
            loginAccessPoint.setText(getString(R.string.accesspoint));
            accesspoint = getString(R.string.accesspoint);
        }

        if (TextUtils.isEmpty(loginAccessPoint.getText())) {
            loginAccessPoint.append("https://");
        } else if (loginAccessPoint.getText().toString().equals("https://")) {
            loginAccessPoint.requestFocus();
        } else if (TextUtils.isEmpty(loginUser.getText())) {
            loginUser.requestFocus();
        }

        TextView tCopyRight = (TextView) this.findViewById(R.id.textcopyright);

        GladSettings tGset = new GladSettings();
        String tCrightText = tGset.GetSetting("CopyRight");
        tGset.Close();

        if (tCrightText == null)
            tCopyRight.setText(getString(R.string.copyrightstr));
        else
            tCopyRight.setText(tCrightText);

        TextView textViewVersion = (TextView) this.findViewById(R.id.textViewVersion);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            textViewVersion.setText(getString(R.string.login_version) + " " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("GladProvider", "MainActivity, SetLoginView: " + e.getMessage());
            textViewVersion.setText("");
        }

        continueBtn.setOnClickListener(v -> ContinueBtnClicked());

        // When biometric or PIN login is on, Continue is pressed automatically so the user reaches
        // the unlock step without typing.
        if(BiometricUtils.isBiometricEnabled() || BiometricUtils.isPinEnabled()) {
            ContinueBtnClicked();
        }

        ShowBasicLoginUI();
    }

    /**
     * Returns the layout to the first step without reloading it, keeping whatever the fields hold.
     * SetContinueView calls it on the first touch of the dimmed address or user field.
     */
    public void EditLoginView() {
        ImageView passwordIcon = (ImageView) this.findViewById(R.id.passwrodIcon);
        TextInputLayout passwordET = this.findViewById(R.id.input_layout_password);
        Button loginBtn = (Button) this.findViewById(R.id.loginBtn);
        Button continueBtn = (Button) this.findViewById(R.id.Btn_Continue);
        Button linkSingleSignOn = (Button) this.findViewById(R.id.linkSingleSignOn);
        TextInputEditText loginAccessPoint = (TextInputEditText) this.findViewById(R.id.loginAccessPoint);
        TextInputEditText loginUser = (TextInputEditText) this.findViewById(R.id.loginUser);
        CheckBox savePasswordChkBox = (CheckBox) this.findViewById(R.id.savePasswordCheckBox);
        Button linkForgotPassword = (Button) this.findViewById(R.id.linkForgotPassword);

        loginBtn.setVisibility(View.GONE);
        continueBtn.setVisibility(View.VISIBLE);
        passwordIcon.setVisibility(View.GONE);
        passwordET.setVisibility(View.GONE);
        linkSingleSignOn.setVisibility(View.GONE);
        savePasswordChkBox.setVisibility(View.INVISIBLE);
        linkForgotPassword.setVisibility(View.INVISIBLE);

        loginAccessPoint.setClickable(true);
        loginAccessPoint.setAlpha(1f);
        loginUser.setClickable(true);
        loginUser.setAlpha(1f);

    }

    /**
     * isInvokedFromActivity is the string "true" when the code follows a sign-in typed on this
     * screen and "false" when it follows a silent sign-in from saved credentials. In the "false"
     * case the dialog cannot be dismissed by tapping outside or pressing back, and Cancel signs
     * out; in the other case Cancel just closes the dialog.
     */
    public void ShowTwoFactorUI(String isInvokedFromActivity) {
        View textEntryView = this.getLayoutInflater().inflate(R.layout.twofactor, null);
        TextInputEditText ed1 = textEntryView.findViewById(R.id.twocode);
        ed1.requestFocus();

        Button resendCode = textEntryView.findViewById(R.id.two_factor_send_code);

        if (MainActivity.secondauthtoken.isEmpty()) {
            resendCode.setVisibility(View.INVISIBLE);
        }

        // Resend asks the server to mail a new code using secondauthtoken and reports the outcome
        // as a toast.
        resendCode.setOnClickListener((x -> {
            AsyncSend2FCodeToEmail.Send2FCodeToEmailListener listener =
                    new AsyncSend2FCodeToEmail.Send2FCodeToEmailListener() {
                        @Override
                        public void onSuccess(Result result) {
                            Toast.makeText(getBaseContext(), R.string.code_sent, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFail(Result result) {
                            // An empty server reason is replaced by the generic failure text.
                            String message = result.getReason().isEmpty() ?
                                    getString(R.string.failed_complete_operation)
                                    : result.getReason();
                            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                        }
                    };

            AsyncSend2FCodeToEmail task = new AsyncSend2FCodeToEmail(listener, MainActivity.secondauthtoken);
            task.execute("");
        }));

        if (isInvokedFromActivity.equals("false")) {
            twofactorDlg = new AlertDialog.Builder(mThisActivity)
                    .setTitle(R.string.two_factor)
                    .setView(textEntryView)
                    .setPositiveButton(R.string.login_sign_in, (dialog, whichButton) ->
                            mThisActivity.TwoBtnClicked(isInvokedFromActivity))
                    .setNegativeButton(R.string.cancel, (di, which) -> {
                        Toast.makeText(mThisActivity, mThisActivity.getString(R.string.login_failed), Toast.LENGTH_LONG).show();
                        mThisActivity.ExitIntentLogout();
                    })
                    .setCancelable(false)
                    .show();
        } else {
            twofactorDlg = new AlertDialog.Builder(mThisActivity)
                    .setTitle(R.string.two_factor)
                    .setView(textEntryView)
                    .setPositiveButton(R.string.login_sign_in, (dialog, whichButton) ->
                            mThisActivity.TwoBtnClicked(isInvokedFromActivity))
                    .setNegativeButton(R.string.cancel, (di, which) -> di.cancel())
                    .show();
        }
    }

    public void ShowBasicLoginUI() {
        try {
            SharedPreferences sp = this.getSharedPreferences("gladinet", Context.MODE_PRIVATE);

            if (sp != null) {
                String username = sp.getString("username", "");
                String customurl = sp.getString("customurl", "");
            }
        } catch (Exception ex0) {
            Log.e("GladProvider", "MainActivity, ShowBasicLoginUI: " + ex0.getMessage());
        }
    }

    /**
     * Reads the code from the open two-factor dialog. An empty code shows a message box and stops.
     * With "false" the user, address and encrypted password come from the stored settings written
     * by LoginBtnClicked. Otherwise they come from the on-screen fields. The task receives code,
     * address, second-step context, user, password and the flag, in that order.
     */
    public void TwoBtnClicked(String isInvokedFromActivity) {
        String userInput = "";

        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (null != imm) {
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception ex0) {
            Log.e("GladProvider", "MainActivity, TwoBtnClicked: " + ex0.getMessage());
        }

        if (MainActivity.mThisActivity.twofactorDlg != null) {
            TextInputEditText codeEdit = MainActivity.mThisActivity.twofactorDlg.findViewById(R.id.twocode);
            codeEdit.clearFocus();
            userInput = codeEdit.getText().toString();
        }

        if (userInput.isEmpty()) {
            msbox("", "Bad code");
        } else {
            if (isInvokedFromActivity.equals("false")) {
                GladSettings gl = new GladSettings();
                String encrPassword = gl.GetSetting("Pass");
                String userName = gl.GetSetting("UserName");
                String accessPoint = gl.GetSetting("accessP");
                gl.Close();

                SecondLoginAsyncTask secondLoginTask = new SecondLoginAsyncTask();
                secondLoginTask.execute(userInput, accessPoint, mSecondContext, userName, encrPassword, "false");
            } else {
                SecondLoginAsyncTask secondLoginTask = new SecondLoginAsyncTask();

                TextInputEditText tAccessPoint = findViewById(R.id.loginAccessPoint);
                String accessPoint = tAccessPoint.getText().toString();

                // An empty address field falls back to the normalized static accesspoint from
                // ContinueBtnClicked.
                if (accessPoint == null || accessPoint.length() == 0)
                    accessPoint = accesspoint;

                if (accessPoint != null)
                    accessPoint = accessPoint.trim();

                TextView editView = (TextView) findViewById(R.id.loginUser);
                String userName = editView.getText().toString();

                if (userName != null)
                    userName = userName.trim();
                TextInputEditText tPassword = findViewById(R.id.loginPassword);
                String password = tPassword.getText().toString();

                secondLoginTask.execute(userInput, accessPoint, mSecondContext, userName, password, "true");
            }
        }
    }

    /**
     * The button is disabled first so that a second tap cannot start a second request. An empty
     * password re-enables it and stops. The sign-in task starts before the settings are written,
     * and afterTokenExpired later reads the same keys: "PassSaved" as "true" or "false", "Pass"
     * holding the encrypted password or an empty string, and "accessP" holding the raw address
     * text.
     */
    public void LoginBtnClicked() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (null != imm) {
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception ex0) {
            Log.e("GladProvider", "MainActivity, LoginBtnClicked: " + ex0.getMessage());
        }

        TextInputEditText loginUserEdit = this.findViewById(R.id.loginUser);
        TextInputEditText passwordEdit = this.findViewById(R.id.loginPassword);
        TextInputEditText accessPointEdit = this.findViewById(R.id.loginAccessPoint);
        Button loginBtn = (Button) this.findViewById(R.id.loginBtn);
        CheckBox savePasswordChkBox = (CheckBox) this.findViewById(R.id.savePasswordCheckBox);

        loginUserEdit.clearFocus();
        passwordEdit.clearFocus();

        loginBtn.setEnabled(false);
        String username = loginUserEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String accessPoint = accessPointEdit.getText().toString();

        if (TextUtils.isEmpty(password)) {
            Toast.makeText(getBaseContext(), R.string.share_password_missing, Toast.LENGTH_LONG).show();
            loginBtn.setEnabled(true);
            passwordEdit.requestFocus();
            return;
        }

        LoginAsyncTask loginTask = new LoginAsyncTask();
        loginTask.execute(username, password, accessPoint, "true");

        String encodepass = "";
        GladSettings gs = new GladSettings();

        if (savePasswordChkBox.isChecked()) {
            savePwdChecked = true;
            encodepass = Common.AesEncrypt(password);
        } else {
            savePwdChecked = false;
        }
        gs.SetSettings("PassSaved", String.valueOf(savePwdChecked));
        gs.SetSettings("Pass", encodepass);
        gs.SetSettings("accessP", accessPoint);
        gs.Close();
    }

    /**
     * Runs at most once per activity instance because of autoLogin. With "PassSaved" equal to
     * "true", the stored password is decrypted and a silent sign-in starts behind a progress
     * dialog, passing "false" so that any two-factor step uses stored values. Without it, the user
     * sees a token-expired toast and is signed out.
     */
    public void afterTokenExpired() {
        if (!autoLogin) {
            autoLogin = true;
            GladSettings gs = new GladSettings();
            String password = gs.GetSetting("Pass");
            String userName = gs.GetSetting("UserName");
            String url = gs.GetSetting("accessP");
            String passSaved = gs.GetSetting("PassSaved");
            gs.Close();
            password = Common.AesDecrypt(password);
            if (passSaved.equals("true")) {
                dialog = new DialogLoading.Builder(mThisActivity)
                        .setTitle(mThisActivity.getString(R.string.token_expired))
                        .setMessage(mThisActivity.getString(R.string.auto_login))
                        .create();
                dialog.show();
                LoginAsyncTask loginTask = new LoginAsyncTask();
                loginTask.execute(userName, password, url, "false");
            } else {
                Toast.makeText(mThisActivity, mThisActivity.getString(R.string.token_expired), Toast.LENGTH_LONG).show();
                ExitIntentLogout();
            }
        }
    }

    public void ContinueBtnClicked() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (null != imm)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex0) {
            Log.e("GladProvider", "MainActivity, PreLoginBtnClicked inm: " + ex0.getMessage());
        }

        TextInputEditText loginUser = this.findViewById(R.id.loginUser);
        TextInputEditText loginAccessPoint = this.findViewById(R.id.loginAccessPoint);
        Button continueBtn = this.findViewById(R.id.Btn_Continue);

        loginUser.clearFocus();
        loginAccessPoint.clearFocus();

        CustomUrlEndpoint = loginAccessPoint.getText().toString();
        if (CustomUrlEndpoint != null)
            CustomUrlEndpoint = CustomUrlEndpoint.trim().toLowerCase();

        accesspoint = CustomUrlEndpoint;
        if (TextUtils.isEmpty(CustomUrlEndpoint) || CustomUrlEndpoint.equals("http://") || CustomUrlEndpoint.equals("https://")) {
            Toast.makeText(getBaseContext(), R.string.missing_accesspoint, Toast.LENGTH_LONG).show();
            loginAccessPoint.requestFocus();
            return;
        }
        if (CustomUrlEndpoint.startsWith("http://")) {
            String str = CustomUrlEndpoint.substring(7);
            if (str == null || str.length() == 0)
                return;
            str = str.trim();
            accesspoint = "http://" + str;
        } else if (CustomUrlEndpoint.startsWith("https://")) {
            String str = CustomUrlEndpoint.substring(8);
            if (str == null || str.length() == 0)
                return;
            str = str.trim();
            accesspoint = "https://" + str;
        } else {
            accesspoint = "https://" + CustomUrlEndpoint;
        }

        CustomUrlEndpoint = accesspoint;
        String username = loginUser.getText().toString();

        if (TextUtils.isEmpty(username)) {
            Toast.makeText(getBaseContext(), R.string.missing_username, Toast.LENGTH_LONG).show();
            loginUser.requestFocus();
            return;
        }
        username = username.trim();
        loginUser.setText(username.trim());
        continueBtn.setEnabled(false);

        // The address and name go to preferences for pre-filling the next login screen. The name
        // and the "/namespace/n.svc/" endpoint built from the address go to the settings store,
        // where onCreate looks for "lendpoint".
        try {
            SharedPreferences sp = mThisActivity.getSharedPreferences("gladinet", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("customurl", accesspoint);
                editor.putString("username", username);
                editor.commit();
            }


            GladSettings gs = new GladSettings();
            gs.SetSettings("UserName", username);

            String endPoint = accesspoint + "/namespace/n.svc/";
            gs.SetSettings("lendpoint", endPoint);
            gs.Close();

            if (getApplicationContext() != null) {
                ((MainApplication) getApplicationContext()).setUsername(username);
            }

            checkAccessPoint(new WcfClientLibStorage(mThisActivity), username);
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, PreLoginBtnClicked: " + e.getMessage());
        }
    }

    /**
     * The helloWorld check runs on a new thread so the network call stays off the main thread.
     * Both outcomes are posted back to the main looper because they touch views. Success continues
     * with the branding request for this address and user. Failure re-enables the first-step
     * controls and appends invalidReason to the toast.
     */
    private void checkAccessPoint(WcfClientLibStorage client, String username) {
        Runnable runnable = () -> {
            boolean success = client.helloWorld();
            if (success) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    new BrandingSettingsAsyncTask(client, getApplicationContext())
                            .execute(accesspoint, username);
                });
            } else {
                new Handler(Looper.getMainLooper()).post(() -> {
                    enablePreLoginAgain();
                    Toast.makeText(this,
                            getString(R.string.invalid_access_point) + ": " + invalidReason, Toast.LENGTH_LONG).show();
                    invalidReason = null;
                });
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Shows the second sign-in step: the address and user fields are dimmed to 35% opacity and
     * made non-clickable, and the password field, save checkbox, forgot link and Login button
     * appear. With a stored endpoint and token, the password field gets a biometric icon, or a PIN
     * icon when biometrics are off, and the prompt opens at once.
     */
    public void SetContinueView() {
        TextInputEditText userNameET = this.findViewById(R.id.loginUser);
        TextInputEditText accessPointET = this.findViewById(R.id.loginAccessPoint);
        TextInputEditText passwordET = this.findViewById(R.id.loginPassword);
        ImageView passwordIcon = (ImageView) this.findViewById(R.id.passwrodIcon);
        TextInputLayout passwordLayout = this.findViewById(R.id.input_layout_password);
        Button loginBtn = this.findViewById(R.id.loginBtn);
        Button continueBtn = this.findViewById(R.id.Btn_Continue);
        Button linkSingleSignOn = this.findViewById(R.id.linkSingleSignOn);
        CheckBox savePasswordChkBox = (CheckBox) this.findViewById(R.id.savePasswordCheckBox);
        Button linkForgotPassword = (Button) this.findViewById(R.id.linkForgotPassword);
        try {
            userNameET.setClickable(false);
            userNameET.setAlpha(0.35f);
            accessPointET.setClickable(false);
            accessPointET.setAlpha(0.35f);

            passwordIcon.setVisibility(View.VISIBLE);
            passwordLayout.setVisibility(View.VISIBLE);
            savePasswordChkBox.setVisibility(View.VISIBLE);
            linkForgotPassword.setVisibility(View.VISIBLE);
            loginBtn.setVisibility(View.VISIBLE);
            loginBtn.setEnabled(true);
            continueBtn.setEnabled(true);
            continueBtn.setVisibility(View.GONE);

            if (isTokenValid()) {
                if (BiometricUtils.isBiometricEnabled()) {
                    passwordLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
                    passwordLayout.setEndIconDrawable(R.drawable.ic_login_fingerprint_black);
                    passwordLayout.setEndIconContentDescription(R.string.biometrics_authentication);
                    passwordLayout.setEndIconVisible(true);
                    passwordLayout.setEndIconOnClickListener(v -> SetBiometricLogin());
                    SetBiometricLogin();
                } else if(BiometricUtils.isPinEnabled()) {
                    passwordLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
                    passwordLayout.setEndIconDrawable(R.drawable.ic_login_pin_black);
                    passwordLayout.setEndIconContentDescription(R.string.pin_code);
                    passwordLayout.setEndIconVisible(true);
                    passwordLayout.setEndIconOnClickListener(v -> SetPinLogin());
                    SetPinLogin();
                }
            }else{
                passwordLayout.setEndIconVisible(false);
            }

            // The forgot-password link is the address on screen, or the static accesspoint when
            // the field is empty, followed by "/portal/ForgotPassword.aspx".
            String endpoint = accessPointET.getText().toString() == "" ?
                    accesspoint
                            + "/portal/ForgotPassword.aspx"
                    : accessPointET.getText().toString()
                    + "/portal/ForgotPassword.aspx";

            linkForgotPassword.setOnClickListener(v -> {
                Intent myIntent = new Intent();
                myIntent.setAction(Intent.ACTION_VIEW);
                myIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                myIntent.setData(Uri.parse(endpoint));
                startActivity(myIntent);
            });

            // The sign-on link shows only when the server supplied a link; its label uses ssoname,
            // or "Single Sign On" when ssoname is empty.
            if (ssolink != null && !ssolink.isEmpty()) {
                String singleSignOn = ssoname == "" ?
                        "Single Sign On" : ssoname;
                String singleSignOnString = String.format(getString(R.string.single_sign_on), singleSignOn);
                linkSingleSignOn.setText(singleSignOnString);
                linkSingleSignOn.setVisibility(View.VISIBLE);
            } else {
                linkSingleSignOn.setVisibility(View.GONE);
            }

            passwordET.requestFocus();

            TextView tCopyRight = this.findViewById(R.id.textcopyright);

            GladSettings tGset = new GladSettings();
            String tCrightText = tGset.GetSetting("CopyRight");
            tGset.Close();

            if (tCrightText == null)
                tCopyRight.setText(getString(R.string.copyrightstr));
            else
                tCopyRight.setText(tCrightText);

        } catch (Exception ex) {
            Log.e("GladProvider", "MainActivity, SetContinueView: " + ex.getMessage());
        }

        //Check PIN or Biometric Login
        passwordLayout.setEndIconOnClickListener(v -> {
            if (BiometricUtils.isBiometricEnabled()) {
                SetBiometricLogin();
            } else if (BiometricUtils.isPinEnabled()) {
                SetPinLogin();
            }

        });
        loginBtn.setOnClickListener(v -> LoginBtnClicked());
        linkSingleSignOn.setOnClickListener(v -> SSOBtnClicked());
        // The first press on either dimmed field returns to step one through EditLoginView. Both
        // listeners then remove themselves, so later touches act normally. Returning false lets
        // the field handle the touch as well.
        userNameET.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                EditLoginView();
            v.setOnTouchListener(null);
            accessPointET.setOnTouchListener(null);
            return false;
        });

        accessPointET.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                EditLoginView();
            v.setOnTouchListener(null);
            userNameET.setOnTouchListener(null);
            return false;
        });
    }

    /**
     * The container exists only in some layouts, so a missing view is skipped.
     */
    public void hideLoginProgress() {
        try {
            ConstraintLayout loginProgressContainer = this.findViewById(R.id.loginProgressContainer);
            if (loginProgressContainer != null) {
                loginProgressContainer.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            Log.e("GladProvider", "MainActivity, hideLoginProgress: " + ex.getMessage());
        }
    }

    public void showLoginProgress() {
        try {
            ConstraintLayout loginProgressContainer = this.findViewById(R.id.loginProgressContainer);
            if (loginProgressContainer != null) {
                loginProgressContainer.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.e("GladProvider", "MainActivity, showLoginProgress: " + ex.getMessage());
        }
    }

    /**
     * Re-enables both sign-in buttons after a failed attempt; each is skipped when the current
     * layout does not have it.
     */
    public void enableLoginAgain() {
        Button loginBtn = this.findViewById(R.id.loginBtn);
        Button continueBtn = this.findViewById(R.id.Btn_Continue);
        if (loginBtn != null)
            loginBtn.setEnabled(true);
        if (continueBtn != null)
            continueBtn.setEnabled(true);
    }

    /**
     * Re-enables the first-step controls after the address check fails. These views are looked up
     * without null checks, so the login layout must be showing.
     */
    public void enablePreLoginAgain() {
        Button continueBtn = this.findViewById(R.id.Btn_Continue);
        TextInputEditText editLoginUser = this.findViewById(R.id.loginUser);
        TextInputEditText editLoginAccessPoint = this.findViewById(R.id.loginAccessPoint);

        continueBtn.setEnabled(true);
        editLoginUser.setEnabled(true);
        editLoginAccessPoint.setEnabled(true);
    }

    /**
     * Adds the picked address to the list that belongs to the page that opened the contacts list,
     * then returns to that page.
     */
    @Override
    public void contactToAdd(String contactEmail) {
        if ("@sharerf".equals(contactFragmentCaller))
            addToShareRequestWithContactsEmails(contactEmail);
        else
            addToShareUserWithContactsEmails(contactEmail);
        setCurrentDir(contactFragmentCaller);
    }

    public void setContactCaller(String caller) {
        this.contactFragmentCaller = caller;
    }

    public String getContactFragmentCaller() {
        return this.contactFragmentCaller;
    }

    /**
     * The server allows the action when the result context is "True", ignoring case. The parent
     * path is everything before the last '/': "Team/Docs/a.pdf" gives "Team/Docs", and a top-level
     * "a.pdf" gives "". That parent is passed on as the page that CloseShare returns to. A refusal
     * shows a toast with getContext1 filled into the message.
     */
    @Override
    public void canShare(Result result, String caller, FileNode fileNode, String capability) {
        int cloudPathIndex;
        String parentPath;

        if (result.getContext() != null &&
                result.getContext().equalsIgnoreCase("True")) {


            switch (capability) {
                case "SHARE_FILE":
                    cloudPathIndex = fileNode.cloudFullPath.lastIndexOf('/');
                    parentPath = "";
                    if (cloudPathIndex != -1) {
                        parentPath = fileNode.cloudFullPath.substring(0, cloudPathIndex);
                    }
                    InviteUser(fileNode.cloudFullPath, fileNode.IsFolder, parentPath, fileNode.Size);
                    break;
                case "REQUEST_FILE":
                    cloudPathIndex = fileNode.cloudFullPath.lastIndexOf('/');
                    parentPath = "";
                    if (cloudPathIndex != -1) {
                        parentPath = fileNode.cloudFullPath.substring(0, cloudPathIndex);
                    }
                    RequestFile(fileNode.cloudFullPath, fileNode.IsFolder, parentPath, fileNode.Size);
                    break;
                case "PUBLIC_LINK":
                    cloudPathIndex = fileNode.cloudFullPath.lastIndexOf('/');
                    parentPath = "";
                    if (cloudPathIndex != -1) {
                        parentPath = fileNode.cloudFullPath.substring(0, cloudPathIndex);
                    }
                    GetPublicLink(fileNode.cloudFullPath, fileNode.IsFolder, parentPath, fileNode.Size);
                    break;
                case "SHARE_MANAGER":
                    cloudPathIndex = fileNode.cloudFullPath.lastIndexOf('/');
                    parentPath = "";
                    if (cloudPathIndex != -1) {
                        parentPath = fileNode.cloudFullPath.substring(0, cloudPathIndex);
                    }
                    ShareFileFolder(fileNode.cloudFullPath, fileNode.IsFolder, parentPath, fileNode.Size);
                    break;
                default:
                    break;
            }
        } else {
            Toast.makeText(
                    getBaseContext(),
                    getString(
                            R.string.share_disabled,
                            result.getContext1()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turning the drawer indicator off lets the action bar show a back arrow in place of the
     * drawer icon. Needs mToggle from SetNormalView.
     */
    public void ShowUpButtonInstead(boolean bShow) {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar == null)
            return;

        if (bShow) {
            actionbar.setDisplayHomeAsUpEnabled(false);
            mToggle.setDrawerIndicatorEnabled(false);
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);
        } else {
            mToggle.setDrawerIndicatorEnabled(true);
        }
    }

    /**
     * Builds the signed-in layout: toolbar, drawer toggle and the drawer rows. Each row closes the
     * drawer and navigates with setCurrentDir, using either a pseudo-page key or a fixed
     * identifier string in place of a folder path.
     */
    public void SetNormalView() {
        setContentView(R.layout.activity_main);
        mDrawerLayout = (CustomDrawerLayout) findViewById(R.id.drawer_layout);
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);

        toolbar.setTitle(productName);
        setSupportActionBar(toolbar);

        //Setup the drawerLayout and events
        mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.close);
        mDrawerLayout.addDrawerListener(mToggle);
        mToggle.syncState();

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().show();

        // In upload mode the home button is turned off, so the drawer cannot be opened from the
        // toolbar while a folder is being picked.
        if (MainActivity.mThisActivity.mUploadAction) {
            toolbar.setSubtitle(R.string.mainactivity_click_upload);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }

        final CustomDrawerLayout fmDrawerLayout = mDrawerLayout;

        fmDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        ConstraintLayout attachrow = (ConstraintLayout) this.findViewById(R.id.attachrow);
        attachrow.setOnClickListener((v) -> {
            fmDrawerLayout.closeDrawer(Gravity.START);
            MainActivity.mThisActivity.setCurrentDir("@attachedfolders");
        });

        ConstraintLayout myAccount = (ConstraintLayout) findViewById(R.id.myaccount);
        myAccount.setOnClickListener((v) -> {
            fmDrawerLayout.closeDrawer(Gravity.START);
            MainActivity.mThisActivity.setCurrentDir("@Settings");
        });

        ConstraintLayout myFiles = (ConstraintLayout) findViewById(R.id.myfiles);
        // Turns local search mode off and resets lastPageSelected before going to the root, so the
        // refresh that follows does a plain reload and not a search.
        myFiles.setOnClickListener((v) -> {
            searchModeLocal = false;
            fmDrawerLayout.closeDrawer(Gravity.START);
            lastPageSelected = -1;
            MainActivity.mThisActivity.setCurrentDir("");
            refreshCurrentFragment();
        });

        ImageButton btnSearch = this.findViewById(R.id.btn_search);
        TextInputEditText editSearchText = this.findViewById(R.id.editSearchText);

        // The search text is copied into searchInFolder before the field is cleared, and
        // refreshCurrentFragment then runs RefreshDirSearch with it because searchModeLocal is
        // set.
        btnSearch.setOnClickListener((v) -> {
            searchModeLocal = true;
            fmDrawerLayout.closeDrawer(Gravity.START);
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (null != imm)
                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            } catch (Exception ex0) {
                Log.e("GladProvider", "MainActivity, SetNormalView inm: " + ex0.getMessage());
            }
            searchInFolder = editSearchText.getText().toString();
            editSearchText.getText().clear();
            refreshCurrentFragment();
        });

        ConstraintLayout recent = (ConstraintLayout) this.findViewById(R.id.recent);
        recent.setOnClickListener((v) -> {
            fmDrawerLayout.closeDrawer(Gravity.START);
            MainActivity.mThisActivity.setCurrentDir("ACBCC443-8F37-42EE-B2F2-7B9F222E4602");
        });

        ConstraintLayout myShares = (ConstraintLayout) this.findViewById(R.id.myshares);
        myShares.setOnClickListener((v) -> {
            fmDrawerLayout.closeDrawer(Gravity.START);
            MainActivity.mThisActivity.setCurrentDir("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8");
        });

        ConstraintLayout offlineRow = (ConstraintLayout) this.findViewById(R.id.offlinerow);
        offlineRow.setOnClickListener((v) -> {
            fmDrawerLayout.closeDrawer(Gravity.START);
            MainActivity.mThisActivity.setCurrentDir("@offlinemgr");
        });


        ConstraintLayout taskmanRow = (ConstraintLayout) this.findViewById(R.id.taskmanrow);
        taskmanRow.setOnClickListener((v) -> {
            fmDrawerLayout.closeDrawer(Gravity.START);
            MainActivity.mThisActivity.setCurrentDir("@taskman");
        });

        ConstraintLayout exitrow = (ConstraintLayout) this.findViewById(R.id.exitrow);
        // After the user confirms, the stored PIN and the PIN and fingerprint flags are cleared
        // along with the single sign-on fields before signing out, so the next login starts
        // without quick-unlock.
        exitrow.setOnClickListener((v) -> {
            fmDrawerLayout.closeDrawer(Gravity.START);
            new AlertDialog.Builder(mThisActivity)
                    .setIcon(R.drawable.error)
                    .setTitle(R.string.exit)
                    .setMessage(R.string.exit_now)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        GladSettings gs = new GladSettings();
                        gs.DelSettings("PinCode");
                        gs.SetSettings("Pin", "");
                        gs.SetSettings("Fingerprint", "");
                        gs.Close();
                        ssoname = "";
                        ssoguid = "";
                        ssolink = "";
                        MainActivity.mThisActivity.ExitIntentLogout();
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        });
    }

    /**
     * The pending search text moves to the static client filter and is then cleared here. The
     * first call skips the refresh and every later call refreshes the visible page.
     */
    public void globalSearch() {
        searchModeLocal = false;
        WcfClientLibStorage.Filter = searchInFolder;
        MainActivity.mThisActivity.setCurrentDir("4A1ADDAD-93CF-4F43-A7F3-D1036A522665");// "global search"
        searchInFolder = null;
        if (!mFirst)
            refreshCurrentFragment();
        mFirst = false;
    }

    public void OpenWebApplication(String fullPath, String cloudFullPath, String appId) {
        mCurrentShareUri = fullPath;

        if (mCurrentShareUri.startsWith("/"))
            mCurrentShareUri = mCurrentShareUri.substring(1);

        mCurrentViewShareUri = cloudFullPath;
        mCurrentAppId = appId;
        setCurrentDir("@webapp");
    }

    /**
     * Collects installed, launchable apps whose package name starts with a fixed prefix listed for
     * the file's extension family (word processing, spreadsheet, presentation, or PDF, whose list
     * is shorter). An extension belongs to at most one family, so each package is added at most
     * once. A file without an extension matches no family and yields an empty list.
     */
    public ArrayList<ApplicationInfo> GetApplications(String filepath) {
        final PackageManager pm = getPackageManager();

        ArrayList<ApplicationInfo> dupList = new ArrayList<ApplicationInfo>();


        String endPoint = Uri.fromFile(new File(filepath)).toString();
        String fileExt = MimeTypeMap.getFileExtensionFromUrl(endPoint);


        //get a list of installed apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages) {
            String packageName = packageInfo.packageName;

            if (null == pm.getLaunchIntentForPackage(packageName)) {
                continue;
            }

            if (0 == fileExt.compareToIgnoreCase("doc")
                    || 0 == fileExt.compareToIgnoreCase("docx")) {
                if (packageName.startsWith("com.microsoft.office.word") ||
                        packageName.startsWith("cn.wps.moffice_eng") ||
                        packageName.startsWith("com.mobisystems.office") ||
                        packageName.startsWith("com.dataviz.docstogo") ||
                        packageName.startsWith("com.microsoft.office.officehubrow")) {
                    Log.d("LoadApps", "Installed package :" + packageName);
                    Log.d("LoadApps",
                            "Launch Activity :" + pm.getLaunchIntentForPackage(packageName));
                    dupList.add(packageInfo);
                }
            }

            if (0 == fileExt.compareToIgnoreCase("xls")
                    || 0 == fileExt.compareToIgnoreCase("xlsx")) {
                if (packageName.startsWith("com.microsoft.office.excel") ||
                        packageName.startsWith("cn.wps.moffice_eng") ||
                        packageName.startsWith("com.mobisystems.office") ||
                        packageName.startsWith("com.dataviz.docstogo") ||
                        packageName.startsWith("com.microsoft.office.officehubrow")) {
                    Log.d("LoadApps", "Installed package :" + packageName);
                    Log.d("LoadApps",
                            "Launch Activity :" + pm.getLaunchIntentForPackage(packageName));
                    dupList.add(packageInfo);
                }
            }

            if (0 == fileExt.compareToIgnoreCase("ppt")
                    || 0 == fileExt.compareToIgnoreCase("pptx")) {
                if (packageName.startsWith("com.microsoft.office.powerpoint") ||
                        packageName.startsWith("cn.wps.moffice_eng") ||
                        packageName.startsWith("com.mobisystems.office") ||
                        packageName.startsWith("com.dataviz.docstogo") ||
                        packageName.startsWith("com.microsoft.office.officehubrow")) {
                    Log.d("LoadApps", "Installed package :" + packageName);
                    Log.d("LoadApps",
                            "Launch Activity :" + pm.getLaunchIntentForPackage(packageName));
                    dupList.add(packageInfo);
                }
            }

            if (0 == fileExt.compareToIgnoreCase("pdf")) {
                if (packageName.startsWith("cn.wps.moffice_eng") ||
                        packageName.startsWith("com.mobisystems.office") ||
                        packageName.startsWith("com.dataviz.docstogo")) {
                    Log.d("LoadApps", "Installed package :" + packageName);
                    Log.d("LoadApps",
                            "Launch Activity :" + pm.getLaunchIntentForPackage(packageName));
                    dupList.add(packageInfo);
                }
            }
        }

        return dupList;
    }

    /**
     * Strips the "_***<size>" file-page suffix before building the address. "Docs/a.docx_***2048"
     * becomes "/management/builtinapps/fileoperator.aspx?f=/Docs/a.docx&a=" followed by the fixed
     * app id.
     */
    public String GetWebApplicationUrl() {
        String url = null;
        int atPos = mCurrentShareUri.lastIndexOf("_***");
        if (atPos == -1)
            url = mCurrentShareUri;
        else
            url = mCurrentShareUri.substring(0, atPos);

        url = "/management/builtinapps/" +
                "fileoperator.aspx?f=" +
                "/" + url +
                "&a=" + "47AC8B28-84C0-4B27-A58B-219504ACA965";

        return url;
    }

    /**
     * Shares the setup used by RequestFile, InviteUser and GetPublicLink: strip a leading '/',
     * record the folder flag, size and return page, and derive mActualPath by cutting at the last
     * "_***". For example "/Docs/a.pdf_***512" gives mCurrentShareUri "Docs/a.pdf_***512" and
     * mActualPath "Docs/a.pdf".
     */
    public void ShareFileFolder(String fullPath, boolean isFolder, String cloudFullPath, long nSize) {
        mCurrentShareUri = fullPath;

        if (mCurrentShareUri.startsWith("/"))
            mCurrentShareUri = mCurrentShareUri.substring(1);

        mCurrentShareIsFolder = isFolder;
        mCurrentViewShareUri = cloudFullPath;
        mShareSize = nSize;

        int atPos = mCurrentShareUri.lastIndexOf("_***");

        if (atPos == -1)
            mActualPath = mCurrentShareUri;
        else
            mActualPath = mCurrentShareUri.substring(0, atPos);

        setCurrentDir("@ShareAcls");
    }

    /**
     * Clearing mInShareAcls means a cancel from the request page returns to the folder and not to
     * the share list.
     */
    public void RequestFile(String fullPath, boolean isFolder, String cloudFullPath, long nSize) {
        mCurrentShareUri = fullPath;

        if (mCurrentShareUri.startsWith("/"))
            mCurrentShareUri = mCurrentShareUri.substring(1);

        mCurrentShareIsFolder = isFolder;
        mCurrentViewShareUri = cloudFullPath;
        mShareSize = nSize;

        int atPos = mCurrentShareUri.lastIndexOf("_***");

        if (atPos == -1)
            mActualPath = mCurrentShareUri;
        else
            mActualPath = mCurrentShareUri.substring(0, atPos);

        mInShareAcls = false;

        setCurrentDir("@sharerf");
    }

    public void InviteUser(String fullPath,
                           boolean isFolder,
                           String cloudFullPath,
                           long nSize) {
        mCurrentShareUri = fullPath;

        if (mCurrentShareUri.startsWith("/"))
            mCurrentShareUri = mCurrentShareUri.substring(1);

        mCurrentShareIsFolder = isFolder;
        mCurrentViewShareUri = cloudFullPath;
        mShareSize = nSize;

        int atPos = mCurrentShareUri.lastIndexOf("_***");

        if (atPos == -1)
            mActualPath = mCurrentShareUri;
        else
            mActualPath = mCurrentShareUri.substring(0, atPos);

        mInShareAcls = false;
        setCurrentDir("@sharedlg");
    }

    /**
     * Unlike its siblings this changes no page; it only fills the share fields and then starts the
     * public-link task.
     */
    public void GetPublicLink(String fullPath, boolean isFolder, String cloudFullPath, long nSize) {
        mCurrentShareUri = fullPath;

        if (mCurrentShareUri.startsWith("/"))
            mCurrentShareUri = mCurrentShareUri.substring(1);

        mCurrentShareIsFolder = isFolder;
        mCurrentViewShareUri = cloudFullPath;
        mShareSize = nSize;

        int atPos = mCurrentShareUri.lastIndexOf("_***");

        if (atPos == -1)
            mActualPath = mCurrentShareUri;
        else
            mActualPath = mCurrentShareUri.substring(0, atPos);

        mInShareAcls = false;
        EnablePublicLinkAsyncTask task = new EnablePublicLinkAsyncTask();
        task.execute("");
        Log.d("DirArray", "DirFragment just start async execute");
    }

    /**
     * Called from the share list page, so mInShareAcls is set and the share fields from that page
     * are reused as they are.
     */
    public void GetPublicLink() {
        mInShareAcls = true;
        EnablePublicLinkAsyncTask task = new EnablePublicLinkAsyncTask();
        task.execute("");
        Log.d("DirArray", "DirFragment just start async execute");
    }

    /**
     * Revisions keep their own URI fields, so opening version history does not disturb share
     * state; only mActualPath is shared with the share flow. CloseRevisions returns to
     * mCurrentViewRevisionUri.
     */
    public void GetFileRevisions(String fullPath, String cloudFullPath) {
        mCurrentVersionUri = fullPath;

        if (mCurrentVersionUri.startsWith("/"))
            mCurrentVersionUri = mCurrentVersionUri.substring(1);

        mCurrentViewRevisionUri = cloudFullPath;

        int atPos = mCurrentVersionUri.lastIndexOf("_***");

        if (atPos == -1)
            mActualPath = mCurrentVersionUri;
        else
            mActualPath = mCurrentVersionUri.substring(0, atPos);

        setCurrentDir("@VersionFileRevisions");
    }

    /**
     * Swaps the screen to a WebView that loads ssolink with a fresh cache. Each finished page
     * starts ClientWebLoginAsyncTask with a new client, which lets the sign-in complete whichever
     * page ends the flow. Returning false from shouldOverrideUrlLoading keeps redirects inside the
     * WebView. Back rebuilds the login view.
     */
    public void SSOBtnClicked() {
        setContentView(R.layout.web_app);
        WebView myWebView = findViewById(R.id.webView1);
        if (null != myWebView) {
            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, final String url) {
                    WcfClientLibStorage tClient = new WcfClientLibStorage(MainActivity.mThisActivity);
                    new ClientWebLoginAsyncTask(tClient).execute();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }

            };
            myWebView.setWebViewClient(webViewClient);

            Button continueBtn = this.findViewById(R.id.Btn_Continue);
            Button backBtn = this.findViewById(R.id.Btn_Back);
            Button cancelBtn = this.findViewById(R.id.Btn_Cancel);

            continueBtn.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.GONE);
            backBtn.setOnClickListener(v -> SetLoginView());

            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.clearCache(true);
            myWebView.loadUrl(ssolink);
        }
    }

    /**
     * Overload for the share list page: the share fields are already set, so it only marks the
     * origin and opens the dialog.
     */
    public void InviteUser() {
        mInShareAcls = true;
        setCurrentDir("@sharedlg");
    }

    public void RequestFile() {
        mInShareAcls = true;
        setCurrentDir("@sharerf");
    }

    public void CloseShare() {
        setCurrentDir(mCurrentViewShareUri);
    }

    public void CloseRevisions() {
        setCurrentDir(mCurrentViewRevisionUri);
    }

    /**
     * Goes back to the share list when the dialog was opened from there, or else to the folder
     * recorded in mCurrentViewShareUri.
     */
    public void CancelShare() {
        if (mInShareAcls)
            setCurrentDir("@ShareAcls");
        else
            CloseShare();
    }

    /**
     * Goes back one step in the share wizard: to the guest-account page when some recipients need
     * accounts, or else to the recipient page.
     */
    public void BackToGuestAccount() {
        if (mNeedsCreateAccount)
            setCurrentDir("@shareacct");
        else
            setCurrentDir("@sharedlg");
    }

    /**
     * If the permission is missing, the request goes out and onRequestPermissionsResult calls this
     * again after a grant.
     */
    public void shareGetContacts() {
        if (getPermissionForContacts())
            setCurrentDir("@shareContacts");
    }


    public String getShareUserWithContactsEmails() {
        return shareUserWithContactsEmails;
    }

    public void setShareUserWithContactsEmails(String emails) {
        this.shareUserWithContactsEmails = emails;
    }

    /**
     * Appends with a ';' separator unless the list is empty or already ends with one. null plus
     * "one" gives "one"; "one" plus "two" gives "one;two"; "one;" plus "two" gives "one;two".
     * Duplicates are not filtered.
     */
    public void addToShareUserWithContactsEmails(String email) {

        if (getShareUserWithContactsEmails() != null && !getShareUserWithContactsEmails().trim().equals("")) {
            if (!getShareUserWithContactsEmails().endsWith(";")) {
                setShareUserWithContactsEmails(getShareUserWithContactsEmails() + ";" + email);
            } else {
                setShareUserWithContactsEmails(getShareUserWithContactsEmails() + email);
            }
        } else {
            setShareUserWithContactsEmails(email);
        }

    }

    public String getShareRequestWithContactsEmails() {
        return shareRequestWithContactsEmails;
    }

    public void setShareRequestWithContactsEmails(String emails) {
        this.shareRequestWithContactsEmails = emails;
    }

    public void addToShareRequestWithContactsEmails(String email) {

        if (getShareRequestWithContactsEmails() != null && !getShareRequestWithContactsEmails().trim().equals("")) {
            if (!getShareRequestWithContactsEmails().endsWith(";")) {
                setShareRequestWithContactsEmails(getShareRequestWithContactsEmails() + ";" + email);
            } else {
                setShareRequestWithContactsEmails(getShareRequestWithContactsEmails() + email);
            }
        } else {
            setShareRequestWithContactsEmails(email);
        }
    }

    /**
     * Returns true only when the permission is already held; otherwise it starts the system
     * request and returns false, and the result callback continues the flow.
     */
    public boolean getPermissionForContacts() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Asked again after a denial too: the system dialog then offers not to ask again.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    PERMISSION_REQUEST_READ_CONTACTS);
            return false;
        }
        return true;
    }

    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (null != imm)
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
    }

    public void ShareUserClicked(String userEmails, String notes) {
        mShareEmails = userEmails;
        mShareNotes = notes;

        if (mShareEmails == null || mShareEmails.isEmpty()) {
            showAlert(getString(R.string.share_email_missing));
            return;
        }

        Result result = AsyncCheckEmailAccounts.CheckEmails(mCurrentShareUri, mShareEmails);
        if (result == null) {
            showAlert(getString(R.string.share_failed_check_email));
            return;
        }

        if (result.isSuccess() == false) {
            showAlert(getString(R.string.share_failed_check_email) + ": " + result.getReason());
            return;
        }

        if (result.getContext() != null && !result.getContext().isEmpty()) {
            mNeedsCreateAccount = true;
            setCurrentDir("@shareacct");
        } else {
            mNeedsCreateAccount = false;
            setCurrentDir("@shareprotect");
        }

        if (result.getContext1() != null &&
                (0 == (result.getContext1().compareToIgnoreCase("False"))))
            mCanWrite = false;
    }

    /**
     * Records whether the user chose to create guest accounts; CanGrantShareWrite reads it on the
     * next page.
     */
    public void ShareAccountClicked(boolean bUseSharedAccount) {
        mCreateGuestUser = bUseSharedAccount;
        setCurrentDir("@shareprotect");
    }

    /**
     * For recipients without accounts, write access depends on creating guest users; for existing
     * accounts it depends on the server's answer stored in mCanWrite.
     */
    public boolean CanGrantShareWrite() {
        if (mNeedsCreateAccount == true)
            return mCreateGuestUser;
        else
            return mCanWrite;
    }

    /**
     * A password is required when password protection is ticked. The "_***<size>" file-page suffix
     * is cut from the share path before sending, and the size is sent as text. A null or failed
     * result is reported and the flow stays on the page; success reports the sent mail and leaves
     * through CancelShare.
     */
    public void CommitShare(int permissionId,
                            boolean disablePreview,
                            boolean disableDownload,
                            boolean passwordCheck,
                            String password,
                            boolean emailNotification,
                            boolean allowResharing,
                            boolean expireCheck,
                            boolean uploadFiles) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (null != imm)
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex0) {
            Log.e("GladProvider", "MainActivity, CommitShare: " + ex0.getMessage());
        }

        if (passwordCheck && (password == null || password.isEmpty())) {
            showAlert(getString(R.string.share_password_missing));
            return;
        }

        int atPos = mCurrentShareUri.lastIndexOf("_***");
        String truePath = atPos == -1 ? mCurrentShareUri : mCurrentShareUri.substring(0, atPos);

        Result result = AsyncShareFileFolder.JsonShareFileFolder(
                truePath,
                mShareEmails,
                mCurrentShareIsFolder,
                "" + mShareSize,
                mShareNotes,
                mCreateGuestUser,
                permissionId,
                disablePreview,
                disableDownload,
                passwordCheck,
                password,
                emailNotification,
                allowResharing,
                expireCheck,
                uploadFiles);
        if (result == null) {
            showAlert(getString(R.string.share_failed_share));
            return;
        }

        if (result.isSuccess() == false) {
            showAlert(getString(R.string.share_failed_share) + ": " + result.getReason());
            return;
        }

        showAlert(getString(R.string.share_email_sent));
        CancelShare();
    }

    /**
     * Same path handling and result reporting as CommitShare, for a file request with the message
     * the user entered.
     */
    public void CommitShareRequest(int permissionId, String request_msg) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (null != imm)
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex0) {
            Log.e("GladProvider", "MainActivity, CommitShareRequest: " + ex0.getMessage());
        }

        int atPos = mCurrentShareUri.lastIndexOf("_***");
        String truePath = atPos == -1 ? mCurrentShareUri : mCurrentShareUri.substring(0, atPos);

        Result result = AsyncShareRequestFile.JsonShareRequestFile(
                truePath,
                mShareEmails,
                request_msg, permissionId,
                mShareNotes);

        if (result == null) {
            showAlert(getString(R.string.share_failed_share));
            return;
        }

        if (result.isSuccess() == false) {
            showAlert(getString(R.string.share_failed_share) + ": " + result.getReason());
            return;
        }

        showAlert(getString(R.string.share_email_sent));
        CancelShare();
    }

    /**
     * Builds the signed-in UI in order: layout and drawer, a ping task, the pager and adapter,
     * then a persistent random device id created the first time and kept afterwards. The drawer
     * title shows the full name, or the saved user name as a fallback. Navigation to the root
     * comes last.
     */
    public void OnLoginSuccess() {
        SetNormalView();
        try {
            PingAsyncTask pingTask = new PingAsyncTask();
            pingTask.execute("");
        } catch (Exception ex0) {
            Log.e("GladProvider", "MainActivity, OnLoginSuccess pingMobile: " + ex0.getMessage());
        }
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }

            // A lower position than the last one means the user swiped back, and the directory
            // fragment that comes into view updates its floating button and action bar for its
            // folder.
            public void onPageSelected(int position) {
                int last = m_LastPageSelected;
                m_LastPageSelected = position;

                Log.i("pager", "onPageSelected " + position + "," + last + "," + mSectionsPagerAdapter.getCurrentDir());


                String dir = (String) mSectionsPagerAdapter.getPageTitle(position);
                setPageTitle(dir);
                if (position < last) {
                    Log.i("pager", "onPageSelected,back, " + position + "," + last + "," + mSectionsPagerAdapter.getCurrentDir());

                    DirListFragment fragment = mSectionsPagerAdapter.getFragment(position);
                    if (fragment != null) {
                        Log.i("pager", "onPageSelected, dir frag: " + position + "," + last + "," + mSectionsPagerAdapter.getCurrentDir());
                        fragment.updateFabButtonStatusAndActionBarStatus();
                    } else {
                        Log.i("pager", "onPageSelected, file frag: " + position + "," + last + "," + mSectionsPagerAdapter.getCurrentDir());
                    }
                }
            }
        });

        try {
            GladSettings gs = new GladSettings();
            String store = gs.GetSetting("LocalHostId");
            if (store == null)
                gs.SetSettings("LocalHostId", UUID.randomUUID().toString());
            gs.Close();
        } catch (Exception ex0) {
            Log.e("GladProvider", "MainActivity, OnLoginSuccess: " + ex0.getMessage());
        }

        setPageTitle((String) mSectionsPagerAdapter.getPageTitle(0));

        TextView tTitle = (TextView) this.findViewById(R.id.drawerTitle);

        ImageView ivUser = (ImageView) this.findViewById(R.id.userIcon);

        loadAvatar(ivUser);

        MainApplication ma = (MainApplication)getApplicationContext();
        String fullName = ma.getFullName();

        if (null != fullName && !fullName.isEmpty()) {
            tTitle.setText(fullName);
        } else {

            SharedPreferences sp = this.getSharedPreferences("gladinet", Context.MODE_PRIVATE);
            if (sp != null) {
                String username = sp.getString("username", "");

                if (username != null && username.length() > 0)
                    tTitle.setText(username);
            }
        }

        setCurrentDir("");
    }

    /**
     * Pixel size requested for the avatar, sent as "&w=64&h=64".
     */
    private static final int PIC_SIZE = 64;

    /**
     * Probes the avatar first by decoding only its size. A width above 1 is treated as a real
     * picture and loaded into the view; anything else shows the default user icon. The probe skips
     * the memory cache but stores the original data on disk, so the second load can reuse the
     * downloaded bytes.
     */
    private void loadAvatar(ImageView ivUser) {
        String guid;

        GladSettings gs = new GladSettings();
        guid = gs.GetSetting("UserGuid");
        gs.Close();

        String sizeAppend = "&w=" + PIC_SIZE + "&h=" + PIC_SIZE;

        GlideUrl gUrl = getMainAppcalition().getClient().getAvatarURL(guid, sizeAppend);


        GlideApp.with(this).as(Size.class).skipMemoryCache(true).diskCacheStrategy(
                DiskCacheStrategy.DATA).load(gUrl).fitCenter().into(new CustomTarget<Size>() {
            @Override
            public void onResourceReady(Size resource, Transition<? super Size> transition) {
                if (resource.getWidth() > 1) {
                    loadAvatarFromURL(gUrl, ivUser);
                } else {
                    Log.d("Glide", "load User Icon ");
                    ivUser.setImageResource(R.drawable.ic_menu_user_white);
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }
        });
    }

    private void loadAvatarFromURL(GlideUrl gUrl, ImageView view) {
        GlideApp.with(this).load(gUrl).placeholder(R.drawable.ic_menu_user_white).error(
                R.drawable.ic_menu_user_white).fitCenter().into(view);
    }

    @Override
    public MainApplication getMainAppcalition() {
        return (MainApplication) getApplicationContext();
    }

    /**
     * Setting the same adapter again makes the pager rebuild its pages; the directory is read
     * first and restored afterwards.
     */
    public void Reset() {
        String dir = GetCurrentDir();
        mViewPager.setAdapter(mSectionsPagerAdapter);
        setCurrentDir(dir);
    }

    public void CancelIntent() {
        Intent intent = new Intent();
        mUploadAction = false;
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    public void ExitIntentLogout() {
        signoutAndRestart();
    }

    /**
     * file is the new name to give a single shared item. Several shared items are resolved to
     * paths, copying to the cache when needed, and uploaded together into the current folder.
     */
    public void FinishUploadIntent(String file) {
        if (mUploadFiles != null) {
            ArrayList<FileNode> uris = new ArrayList<FileNode>();
            for (int i = 0; i < mUploadFiles.size(); i++) {
                FileNode fn = new FileNode();
                Uri uri = mUploadFiles.get(i);
                String path = FileUtils.getPath(this, uri);
                if (TextUtils.isEmpty(path)) {
                    path = FileUtils.getPathCopiedToCache(this, uri);
                }
                fn.setOrigKey(path);
                uris.add(fn);
            }
            OnFilesChosed(REQUEST_ADDFILE_TO_FOLDER, uris);
        } else {
            OnFileChosedAddFileToFolder(mUploadFile, file);
        }
    }

    /**
     * The name is the timestamp in the pattern shown, then "_", a random part added by
     * createTempFile, then ".jpg". The file sits in the app's own pictures folder, and mLastPhoto
     * records it for onActivityResult.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HHmmss").format(new Date());

        String imageFileName = timeStamp + "_";
        File storageDir = getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return mLastPhoto = image;
    }

    /**
     * A photo is uploaded under its temporary name only if it has data after the wait. A share
     * result queues the cached copy for deletion through TaskManager and forgets it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("IntentResult", "RequestC: " + requestCode + " resultCode" + resultCode);
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            // Waits up to 3 seconds for the camera to finish writing the photo.
            for (int wait = 0; mLastPhoto.length() == 0 && wait < 6; wait++) {
                Log.i("mycam", "get file:" + mLastPhoto.length());
                try {
                    Thread.sleep(500);
                } catch (Exception ex0) {
                    Log.e("GladProvider", "MainActivity, onActivityResult: " + ex0.getMessage());
                }
            }
            if (mLastPhoto.length() > 0)
                OnFileChosedAddFileToFolder(mLastPhoto.getAbsolutePath(), "");
            Log.i("mycam", "get file-1:" + mLastPhoto.length());
        } else if (requestCode == REQUEST_SHARE_FILE && sharedFileName != null) {
            Log.d("IntentResult", sharedFileName);
            TaskManager.TMAddTask("CACHEDELETE", sharedFileName, null, null, 0);
            sharedFileName = null;
        }
    }

    /**
     * The empty VM policy drops any file-URI checks before the camera is launched. The photo is
     * handed over as a FileProvider content URI with write permission. If no camera app can take
     * the intent, or the file cannot be created, nothing happens.
     */
    public void FinishCameraIntent() {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.e("GladProvider", "MainActivity, FinishCameraIntent: " + ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.dramelix.fileshare.provider",
                        photoFile);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Deletes the path only if it is inside the cache, which removes the copy made in onCreate and
     * leaves the user's own file alone. The upload mode flag is cleared after finish().
     */
    public void OnFinishUploadIntent() {
        if (!TextUtils.isEmpty(mUploadFile)) {
            FileUtils.deleteFileIfInCache(mUploadFile);
        }
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
        mUploadAction = false;
    }

    public void showAlert(String message) {
        if (message != null)
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * PrimaryItem is whatever the adapter last recorded as the shown page.
     */
    public Object GetCurrentItem() {
        return mSectionsPagerAdapter.PrimaryItem;
    }

    public int GetCurrentIndex() {
        return mViewPager.getCurrentItem();
    }

    public String GetCurrentDir() {
        return mSectionsPagerAdapter.getCurrentDir();
    }

    /**
     * Both helpers read the folder shown on the current page. getCurrentDirEx falls back to the
     * adapter's directory when the page is not a directory fragment; GetCurDirEx returns null,
     * which OnFileChosedAddFileToFolder treats as the root.
     */
    public String getCurrentDirEx() {
        int idx = mViewPager.getCurrentItem();
        DirListFragment frag = mSectionsPagerAdapter.getFragment(idx);
        if (frag == null)
            return GetCurrentDir();

        return frag.currentDir;
    }

    public String GetCurDirEx() {
        int idx = mViewPager.getCurrentItem();
        DirListFragment frag = mSectionsPagerAdapter.getFragment(idx);
        if (frag == null)
            return null;

        return frag.currentDir;
    }

    /**
     * These three delegate to the directory fragment on the visible page and do nothing when that
     * page is not a directory fragment; errors are logged.
     */
    public void changeViewCurrentFragment() {
        try {
            int idx = mViewPager.getCurrentItem();
            DirListFragment frag = mSectionsPagerAdapter.getFragment(idx);
            if (frag == null)
                return;

            frag.changeViewMode();
        } catch (Exception ex) {
            Log.e("GladProvider", "MainActivity, changeViewCurrentFragment: " + ex.getMessage());
        }
    }

    public void showDeletedCurrentFragment() {
        try {
            int idx = mViewPager.getCurrentItem();
            DirListFragment frag = mSectionsPagerAdapter.getFragment(idx);
            if (frag == null)
                return;

            frag.showDeletedDir();
        } catch (Exception ex) {
            Log.e("GladProvider", "MainActivity, showDeletedCurrentFragment: " + ex.getMessage());
        }
    }

    public void changeSortCurrentFragment() {
        try {
            int idx = mViewPager.getCurrentItem();
            DirListFragment frag = mSectionsPagerAdapter.getFragment(idx);
            if (frag == null)
                return;

            frag.changeSortMode();
        } catch (Exception ex) {
            Log.e("GladProvider", "MainActivity, changeSortCurrentFragment: " + ex.getMessage());
        }
    }

    public void refreshCurrentFragmentFabStatus() {
        try {
            int idx = mViewPager.getCurrentItem();
            DirListFragment frag = mSectionsPagerAdapter.getFragment(idx);
            if (frag == null)
                return;

            frag.updateFabButtonStatusAndActionBarStatus();
            invalidateOptionsMenu();
        } catch (Exception ex) {
            Log.e("GladProvider", "MainActivity, refreshCurrentFragmentFabStatus: " + ex.getMessage());
        }
    }

    /**
     * File pages, whose key contains "_***", cannot be refreshed. Otherwise the cached listing
     * stored under "<UserId>/<dir>" is deleted so the reload has to fetch fresh data. The fragment
     * for that directory then hides its list, reloads it (as a search when local search mode is
     * on), updates its offline row, and the floating button and menu follow.
     */
    @Override
    public void refreshCurrentFragment() {
        try {
            int idx = mViewPager.getCurrentItem();
            DirListFragment frag = mSectionsPagerAdapter.getFragment(idx);
            if (frag == null)
                return;

            String dir = frag.currentDir;

            if (dir != null && -1 != dir.lastIndexOf("_***")) {
                showAlert(getString(R.string.mainactivity_cannot_refresh_file_page));
                return;
            }

            try {
                GladSettings gs = new GladSettings();
                gs.DelSettings(getMainAppcalition().getClient().UserId + "/" + dir);
                gs.Close();
            } catch (Exception ex) {
                Log.e("GladProvider", "MainActivity, refreshCurrentFragment gladsettings: " + ex.getMessage());
            }

            mSectionsPagerAdapter.notifyDataSetChanged();
            int fragIndex = SectionsPagerAdapter.getCurrentPosition(dir);
            DirListFragment fragI = mSectionsPagerAdapter.getFragment(fragIndex);
            if (fragI != null) {
                try {
                    fragI.setListShown(false);
                    if (searchModeLocal)
                        fragI.RefreshDirSearch(searchInFolder);
                    else
                        fragI.RefreshDir();
                    fragI.updateDisconnectRow();
                } catch (Exception ex) {
                    Log.e("GladProvider", "MainActivity, refreshCurrentFragment DirList: " + ex.getMessage());
                }
            }

            refreshCurrentFragmentFabStatus();
        } catch (Exception ex) {
            Log.e("GladProvider", "MainActivity, refreshCurrentFragment: " + ex.getMessage());
        }
    }

    /**
     * Looks in the memory map under the lock, then falls back to the disk cache outside it. The
     * key becomes a file name by swapping '/' for '_' and adding ".png": "Team/Docs/a.png" is read
     * from "iconcache/Team_Docs_a.png.png" under the config root. Returns null when neither has it
     * or decoding fails.
     */
    public Bitmap GetCachedBitmap(String key) {
        mlock.lock();
        Bitmap ret = null;
        try {
            ret = mBmpMap.get(key);
        } catch (Exception ex) {
            Log.e("GladProvider", "MainActivity, GetCashedBitmap 1: " + ex.getMessage());
            ret = null;
        } finally {
            mlock.unlock();
        }
        if (ret != null)
            return ret;

        try {
            String rootPath = GladSettings.GetConfigRoot() + "/iconcache";
            String path = rootPath + "/" + key.replace('/', '_') + ".png";
            File ff = new File(path);
            if (ff.exists()) {
                ret = BitmapFactory.decodeFile(path);
            }
        } catch (Exception ex2) {
            Log.e("GladProvider", "MainActivity, GetCachedBitmap 2: " + ex2.getMessage());
        }

        return ret;
    }

    /**
     * createNewFile returns false when the file exists, so an icon already on disk is kept and
     * never rewritten. The lock keeps two writers of the same key from racing; the quality
     * argument has no effect for PNG.
     */
    public void CachedBitmap(String key, Bitmap bmp) {
        mlock.lock();
        try {
            String rootPath = GladSettings.GetConfigRoot() + "/iconcache";
            File rootDir = new File(rootPath);
            if (!rootDir.exists()) {
                rootDir.mkdirs();
            }
            String path = rootPath + "/" + key.replace('/', '_') + ".png";
            File ff = new File(path);
            if (ff.createNewFile()) {
                FileOutputStream out = new FileOutputStream(ff);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
        } catch (Exception ex) {
            Log.e("GladProvider", "MainActivity, CachedBitmap: " + ex.getMessage());
        } finally {
            mlock.unlock();
        }
    }

    public boolean CacheExist(String key) {
        String rootPath = GladSettings.GetConfigRoot() + "/iconcache";
        String path = rootPath + "/" + key.replace('/', '_') + ".png";
        File ff = new File(path);
        return ff.exists();
    }

    /**
     * Encodes a file page key as path, "_***", then size: "Docs/a.pdf" with 2048 bytes becomes
     * "Docs/a.pdf_***2048". Other methods strip it with lastIndexOf("_***").
     */
    @Override
    public void OpenFileFragment(String dir, long filesize) {
        String fileTransfer = dir + "_***" + filesize;
        setCurrentDir(fileTransfer);
    }

    /**
     * The central navigation call. A null key becomes the root. For the root the title shows the
     * stored product name, or an upload title in upload mode. A leading '/' is removed before the
     * adapter and position lookup see the key.
     */
    @Override
    public void setCurrentDir(final String dirI) {
        String dir = dirI;
        if (dir == null)
            dir = "";
        if (dir == null || dir.length() == 0) {
            GladSettings gs = new GladSettings();
            String store = gs.GetSetting("ProductName");
            gs.Close();

            if (store != null) {
                this.setTitle(store);
                setPageTitle(store);
            }
            if (mUploadAction) {
                if (null != store)
                    this.setTitle(getString(R.string.mainactivity_upload_to) + " " + store);
                else
                    this.setTitle(getString(R.string.upload) + " ...");
            }
        }

        if (dir.startsWith("/"))
            dir = dir.substring(1);

        mSectionsPagerAdapter.setCurrentDir(dir);
        // All page listeners are replaced with one tied to this key: on the add-file or add-photo
        // pages, swiping to page 0 resets the adapter to the root without reloading.
        mViewPager.clearOnPageChangeListeners();
        final String finalDir = dir;
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageSelected(int position) {
                if ((finalDir.equals("@addfile") || finalDir.equals("@addPhoto")) && (position == 0))
                    setCurrentDirNoRefresh("");
            }
        });
        // The static position lookup maps the key to a pager index; errors from setCurrentItem are
        // logged and the adapter keeps the new key.
        int pos = SectionsPagerAdapter.getCurrentPosition(dir);
        try {
            mViewPager.setCurrentItem(pos);
        } catch (Exception ex) {
            Log.e("GladProvider", "MainActivity, setCurrentDir: " + ex.getMessage());
        }
    }

    /**
     * Like setCurrentDir but calls the adapter's no-refresh variant, keeps the page listeners and
     * does not strip a leading '/'. Callers pass keys that are already clean.
     */
    public void setCurrentDirNoRefresh(String dir) {
        if (dir == null || dir.length() == 0) {
            GladSettings gs = new GladSettings();
            String store = gs.GetSetting("ProductName");
            gs.Close();

            if (store != null)
                this.setTitle(store);
            if (mUploadAction) {
                if (null != store)
                    this.setTitle(getString(R.string.mainactivity_upload_to) + " " + store);
                else
                    this.setTitle(getString(R.string.upload) + " ...");
            }
        }
        mSectionsPagerAdapter.setCurrentDirNoRefresh(dir);
        int pos = SectionsPagerAdapter.getCurrentPosition(dir);
        mViewPager.setCurrentItem(pos);
        mSectionsPagerAdapter.notifyDataSetChanged();
    }

    /**
     * The back press goes in order to the offline fragment, which can consume it, then to a
     * BackPressed fragment, which is notified but does not consume it, then to the default
     * behaviour when no pager exists, as on the login screen. At the root, page 0 finishes the
     * activity and any other page jumps to page 0.
     */
    @Override
    public void onBackPressed() {
        try {
            backPressed = true;
            if (topMostFragment != null && topMostFragment instanceof OfflineItemsDlgFragment) {
                OfflineItemsDlgFragment offline_frg = (OfflineItemsDlgFragment) topMostFragment;
                if (offline_frg != null &&
                        (true == offline_frg.goBack()))
                    return;
            }
            if (topMostFragment instanceof BackPressed)
                ((BackPressed) topMostFragment).onBackPressed();
            Log.d("OnBackPressed", "after offline ");
            if (null == mViewPager) {
                super.onBackPressed();
                return;
            }

            int idx = mViewPager.getCurrentItem();
            String dir = mSectionsPagerAdapter.getCurrentDir();

            if (dir == "")
            {
                if (idx == 0) {
                    finish();
                } else
                    mViewPager.setCurrentItem(0);
                return;
            } else if (dir == null) {
                finish();
                return;
            }

            // Head back to the parent folder.
            int p = dir.lastIndexOf('/');
            // Parent of "A/B/C" is "A/B", and parent of "A" is the root. Each step also lets
            // refreshAfterCut reload the folder a move came from.
            if (p == -1) {
                setCurrentDirNoRefresh("");
                refreshAfterCut("");
            } else {
                dir = dir.substring(0, p);
                setCurrentDirNoRefresh(dir);
                refreshAfterCut(dir);
            }
        } catch (Exception ex) {
            Log.e("GladProvider", "MainActivity, onBackPressed: " + ex.getMessage());
            ex.printStackTrace();
            showAlert(ex.getLocalizedMessage());
        }
    }

    /**
     * Reloads once, when the user lands on the folder a finished move came from; clearing
     * cutComplete first stops repeat reloads.
     */
    public void refreshAfterCut(String dir) {
        if (dir.equals(cutFromFolder) && cutComplete) {
            cutComplete = false;

            int fragIndex = SectionsPagerAdapter.getCurrentPosition(cutFromFolder);
            DirListFragment fragI = mSectionsPagerAdapter.getFragment(fragIndex);
            if (fragI != null) {
                try {
                    fragI.setListShown(false);
                    fragI.RefreshDir();
                    fragI.updateDisconnectRow();
                } catch (Exception ex) {
                    Log.e("GladProvider", "MainActivity, refreshCurrentFragment DirList: " + ex.getMessage());
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_main, menu);
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Simple dismissible message box; the OK button only closes it.
     */
    public void msbox(String title, String text) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(text);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setCancelable(true);
            AlertDialog ad = builder.create();
            ad.show();
        } catch (Exception ex0) {
            Log.e("GladProvider", "MainActivity, msbox: " + ex0.getMessage());
        }
    }


    @Override
    public void programShowOptionsMenu() {
        openOptionsMenu();
    }

    /**
     * Edits the "iscustom" flag and the "customurl" preference that SetLoginView uses to pre-fill
     * the address. The address field is pre-filled only while the flag is on. On OK both values
     * are saved from the dialog, with the address saved as typed.
     */
    public void showSettingsDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.customurl, null);

        SharedPreferences sp = this.getSharedPreferences("gladinet", Context.MODE_PRIVATE);
        if (sp != null) {
            boolean iscustom = sp.getBoolean("iscustom", false);
            String customurl = sp.getString("customurl", "");

            ToggleButton toggleButtonCustom = (ToggleButton) textEntryView.findViewById(R.id.toggleButtonCustom);
            if (toggleButtonCustom != null)
                toggleButtonCustom.setChecked(iscustom);

            if (iscustom) {
                TextInputEditText editTextAccessPoint = (TextInputEditText) textEntryView.findViewById(R.id.editTextAccessPoint);
                if (customurl != null && editTextAccessPoint != null)
                    editTextAccessPoint.setText(customurl);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(R.string.menu_settings)
                .setView(textEntryView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences sp = MainActivity.this.getSharedPreferences("gladinet", Context.MODE_PRIVATE);
                        if (sp != null) {
                            SharedPreferences.Editor editor = sp.edit();
                            ToggleButton toggleButtonCustom = (ToggleButton) textEntryView.findViewById(R.id.toggleButtonCustom);
                            if (toggleButtonCustom != null) {
                                editor.putBoolean("iscustom", toggleButtonCustom.isChecked());

                                TextInputEditText editTextAccessPoint = (TextInputEditText) textEntryView.findViewById(R.id.editTextAccessPoint);
                                if (editTextAccessPoint != null)
                                    editor.putString("customurl", editTextAccessPoint.getText().toString());
                            }
                            editor.commit();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                })
                .create().show();
    }

    public String getCurrentFileUri() {
        return mFileUri;
    }

    /**
     * True for LARGE and XLARGE screen size classes, because the mask keeps the size bits and
     * those classes compare at or above LARGE.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * When the panel is shown, its width is 57.5% of the display width: a 1200-pixel display gives
     * 690.
     */
    public int getRightPanelWidth() {
        if (!showRightPanel()) return 0;
        WindowManager wm = (WindowManager) mThisActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getDisplay() : wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return (int) (point.x * 0.575);
    }

    public void setCurrentFileUri(String uri) {
        mFileUri = uri;
    }

    /**
     * Joins the new name to the adapter's current folder: "Docs" and "New" give "Docs/New", and at
     * the root the name stands alone.
     */
    public void CreateFolder(String folder) {
        String parent = mSectionsPagerAdapter.getCurrentDir();

        if (parent == null || parent.equals(""))
            parent = folder;
        else {
            parent += "/";
            parent += folder;
        }

        MDAsyncTask task = new MDAsyncTask(getMainAppcalition().getClient());
        task.execute(parent);
    }

    public void showCreateFolderDialog() {
        this.addFolder();
    }

    /**
     * The cloud target is the visible folder plus the local file's last path segment: local
     * ".../photo.jpg" in "Team" uploads as "Team/photo.jpg". A non-empty newFileName is passed to
     * the task as the name to use. The upload URL is the endpoint base before "/namespace" plus
     * "/storage/proxiedupload.up". A null or empty path does nothing.
     */
    private void OnFileChosedAddFileToFolder(String file, String newFileName) {
        if (file != null && file.length() != 0) {

            FileUploadTask uploadTask = new FileUploadTask();
            uploadTask.mActivity = this;
            uploadTask.mToken = getMainAppcalition().getClient().x_glad_token;
            if (!TextUtils.isEmpty(newFileName)) {
                uploadTask.mNewFile = newFileName;
            }
            int p = file.lastIndexOf('/');
            String newfile = p < 0 ? file : file.substring(p + 1);
            String currentDir = GetCurDirEx();
            if (currentDir == null || currentDir.equals("")) {
                uploadTask.mAltPath = newfile;
            } else {
                currentDir += "/";
                currentDir += newfile;
                uploadTask.mAltPath = currentDir;
            }

            String userEndPoint = getMainAppcalition().getClient().UserEndPoint;
            String uri = userEndPoint.substring(0, userEndPoint.indexOf("/namespace"));
            uri += "/storage/proxiedupload.up";
            uploadTask.mUrl = uri;
            uploadTask.execute(file);
        }
    }

    /**
     * Uploads the chosen local file over the cloud path in mCurrentFile, which onFileChosed sets
     * just before.
     */
    private void OnFileChosedUpdateFile(String file) {
        FileUploadTask uploadTask = new FileUploadTask();
        uploadTask.mActivity = this;
        uploadTask.mToken = getMainAppcalition().getClient().x_glad_token;
        uploadTask.mAltPath = mCurrentFile;

        String userEndPoint = getMainAppcalition().getClient().UserEndPoint;
        String uri = userEndPoint.substring(0, userEndPoint.indexOf("/namespace"));
        uri += "/storage/proxiedupload.up";
        uploadTask.mUrl = uri;
        uploadTask.execute(file);
    }

    @Override
    public void OnFileChosed(int type, String file) {
        if (type == REQUEST_ADDFILE_TO_FOLDER) {
            OnFileChosedAddFileToFolder(file, "");
        } else if (type == REQUEST_UPDATE_FILE) {
            OnFileChosedUpdateFile(file);
        }
    }

    /**
     * Builds one UploadItem per chosen file. The current directory is read again on each pass, so
     * appending the file name never carries over to the next item. Unlike the single-file path,
     * this uses the adapter's directory, not the visible fragment's.
     */
    @Override
    public void OnFilesChosed(int type, ArrayList<FileNode> nodes) {
        if (type == REQUEST_ADDFILE_TO_FOLDER) {
            ArrayList<UploadItem> uploadItems = new ArrayList<UploadItem>();
            for (int i = 0; i < nodes.size(); i++) {
                UploadItem item = new UploadItem();
                String path = nodes.get(i).OrigKey;
                int p = path.lastIndexOf('/');
                String newfile = p < 0 ? path : path.substring(p + 1);
                String currentDir = mSectionsPagerAdapter.getCurrentDir();

                if (currentDir == null || currentDir.equals("")) {
                    item.CloudFilePath = newfile;
                } else {
                    currentDir += "/";
                    currentDir += newfile;
                    item.CloudFilePath = currentDir;
                }

                item.LocalFilePath = path;
                uploadItems.add(item);
            }
            FileMultiUploadTask task = new FileMultiUploadTask();

            task.mActivity = this;
            task.mToken = getMainAppcalition().getClient().x_glad_token;
            String userEndPoint = getMainAppcalition().getClient().UserEndPoint;
            String uri = userEndPoint.substring(0, userEndPoint.indexOf("/namespace"));
            uri += "/storage/proxiedupload.up";
            task.mUrl = uri;
            task.execute(uploadItems);
        }
    }

    @Override
    public void addFileToCurrentFolder() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();

        ChoseFileUploadDlg dlg = new ChoseFileUploadDlg();
        dlg.ChoseFile(this, fragmentManager, this, REQUEST_ADDFILE_TO_FOLDER, getString(R.string.mainactivity_select_file_to_upload));
    }

    /**
     * These helpers record the current folder in mCurrentUri before moving to a pseudo-page, so
     * RestoreUI can come back to it.
     */
    public void addFileToCurrentFolder(FragmentManager fragmentManager) {
        mCurrentUri = GetCurrentDir();
        this.lastPageSelected = -1;
        setCurrentDir("@addfile");
    }

    public void addPhotoToCurrentFolder() {
        mCurrentUri = GetCurrentDir();
        this.lastPageSelected = -1;
        setCurrentDir("@addPhoto");
    }

    @Override
    public void addFolder() {
        mCurrentUri = GetCurrentDir();
        setCurrentDir("@addfolder");
    }

    public void RestoreUI() {
        ShowUpButtonInstead(false);
        setCurrentDir(mCurrentUri);
    }

    /**
     * Stores the request so that onFileChosed knows what to do with the pick and setPageTitle can
     * show the title, then opens the chooser page.
     */
    public void ChoseFile(int requestId,
                          String title,
                          boolean upload,
                          boolean folderOnly,
                          String userData,
                          long userDataLong) {
        mTitle = title;
        mUpload = upload;
        mFolderOnly = folderOnly;
        mRequestId = requestId;
        mCurrentUri = GetCurrentDir();
        mUserData = userData;
        mUserDataLong = userDataLong;
        setCurrentDir("@chosefile");
    }

    /**
     * Request 0 downloads the cloud file in mUserData, of size mUserDataLong, into the chosen
     * folder. Request 2 uploads the chosen local file over mUserData. Request 3 attaches the
     * chosen local folder under its last path segment plus the device model in brackets, such as
     * "DCIM (<model>)"; a path without '/' is ignored.
     */
    public void onFileChosed(String file) {
        if (mRequestId == 0) {
            // to save file
            DownloadAsyncTask3 task = new DownloadAsyncTask3(mUserDataLong);
            task.mDstFolder = file;
            task.execute(mUserData);
            RestoreUI();
        } else if (mRequestId == REQUEST_UPDATE_FILE) {
            mCurrentFile = mUserData;
            OnFileChosedUpdateFile(file);
            RestoreUI();
        } else if (mRequestId == REQUEST_ATTACH_FOLDER) {
            String modelAffix;
            try {
                modelAffix = " (" + Build.MODEL + ")";
            } catch (Exception ex) {
                Log.e("GladProvider", "MainActivity, onFileChosed: " + ex.getMessage());
                modelAffix = " (Android)";
            }

            int index = file.lastIndexOf('/');
            if (index == -1)
                return;

            String attachName = file.substring(index + 1) + modelAffix;

            AttachAsyncTask task = new AttachAsyncTask(mThisActivity.getMainAppcalition().getClient(), true);
            task.execute(attachName, file, mUserData);
        }
    }

    /**
     * The drawer toggle handles the home button only while its indicator is on; when the back
     * arrow is shown the press falls through to the checks below.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle the drawerlayout navigation button - opens and closes drawer
        if (mToggle.isDrawerIndicatorEnabled() && (mToggle.onOptionsItemSelected(item)))
            return true;

        if (item.getItemId() == R.id.dirfrag_refresh) {
            refreshCurrentFragment();
            return true;
        }
        if (item.getItemId() == R.id.dirfrag_change_view) {
            changeViewCurrentFragment();
            return true;
        }
        if (item.getItemId() == R.id.dirfrag_show_deleted) {
            showDeletedCurrentFragment();
            return true;
        }
        // The first press of the cancel item clears a multi-selection; with nothing selected it
        // cancels the upload intent.
        if (item.getItemId() == R.id.dirfrag_cancel_intent) {
            if (!MainActivity.mSelectedFiles.isEmpty()) {
                MainActivity.mSelectedFiles.clear();
                this.refreshCurrentFragmentFabStatus();
            } else
                mThisActivity.CancelIntent();
        }

        if (item.getItemId() == R.id.menu_refresh) {
            refreshCurrentFragment();
            return false;
        }

        if (item.getItemId() == R.id.menu_upload) {
            return false;
        }

        if (item.getItemId() == R.id.menu_signout) {
            signoutAndRestart();
            return false;
        }

        if (item.getItemId() == R.id.menu_settings) {
            showSettingsDialog();
            return false;
        }

        if (item.getItemId() == R.id.menu_createfolder) {
            showCreateFolderDialog();
            return false;
        }

        if (item.getItemId() == R.id.menu_attach) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            new AttachedFolders().manage(fragmentManager, this);
            return false;
        }

        if (item.getItemId() == R.id.menu_taskman) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            new TaskManagerUI().manage(fragmentManager, this);
            return false;
        }

        if (item.getItemId() == R.id.menu_offline) {
            return false;
        }

        return false;
    }

    /**
     * Logs out on the server when a client exists and deletes the stored token, so the next
     * onCreate shows the login screen. It then moves the pager to a logout key, refreshes the menu
     * and shows the login view.
     */
    private void signoutAndRestart() {
        GladSettings gs = new GladSettings();

        WcfClientLibStorage client = getMainAppcalition().getClient();
        if (null != client) {
            LogoutAsyncTask task = new LogoutAsyncTask();
            task.execute(client);
        }

        gs.DelSettings("ltoken");
        gs.Close();

        MainActivity.mThisActivity.setCurrentDir("@logout2login");
        invalidateOptionsMenu();
        SetLoginView();
    }

    @Override
    public void UploadToFile(String filename) {
        ChoseFile(REQUEST_UPDATE_FILE, getString(R.string.mainactivity_select_file_to_upload), false, false, filename, 0);
    }


    /**
     * The target goes through the activity's own intent extras and is read back when Yes is
     * pressed; a later call overwrites them.
     */
    @Override
    public void DeleteFile(String filename, long filesize) {
        getIntent().putExtra("com.dramelix.fileshare.Dest", filename);
        getIntent().putExtra("com.dramelix.fileshare.DestSize", filesize);

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.error)
                .setTitle(R.string.delete)
                .setMessage(R.string.confirm_deleting_this_file)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DeleteAsyncTask task = new DeleteAsyncTask(getMainAppcalition().getClient(), getIntent().getLongExtra("com.dramelix.fileshare.DestSize", 0));
                        task.execute(getIntent().getStringExtra("com.dramelix.fileshare.Dest"));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Returns to the parent of the deleted path ("Docs/a.pdf" gives "Docs", "a.pdf" gives the
     * root) and reloads it.
     */
    public void OnFileDeleted(String mFile, long size) {
        int p = mFile.lastIndexOf('/');
        String parent = p < 0 ? "" : mFile.substring(0, p);

        setCurrentDir(parent);
        mSectionsPagerAdapter.notifyDataSetChanged();
        refreshCurrentFragment();
    }

    public void DeleteFolder(String folder) {
        getIntent().putExtra("com.dramelix.fileshare.Dest", folder);

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.error)
                .setTitle(R.string.delete)
                .setMessage(R.string.confirm_deleting_this_folder)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AsyncDeleteFolderTask task = new AsyncDeleteFolderTask(getMainAppcalition().getClient());
                        task.execute(getIntent().getStringExtra("com.dramelix.fileshare.Dest"));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public ArrayList<FileNode> getSelectedFiles() {
        return mSelectedFiles;
    }

    /**
     * The name list and the folder flags are parallel: index i of each describes the same item.
     * The confirmation text uses the plural form for the count.
     */
    public void DeleteMultipleFiles(ArrayList<String> allCurDirInfo, boolean[] allCurDirInfoIsFolder) {
        getIntent().putExtra("com.dramelix.fileshare.is.folder", allCurDirInfoIsFolder);
        getIntent().putStringArrayListExtra("com.dramelix.fileshare.filenames", allCurDirInfo);

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.error)
                .setTitle(R.string.delete)
                .setMessage(getResources().getQuantityString(R.plurals.confirm_deleting_files_and_folders, allCurDirInfo.size(), allCurDirInfo.size()))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AsyncDeleteMultipleFilesOrFoldersTask task = new AsyncDeleteMultipleFilesOrFoldersTask(getMainAppcalition().getClient(),
                                getIntent().getStringArrayListExtra("com.dramelix.fileshare.filenames"),
                                getIntent().getBooleanArrayExtra("com.dramelix.fileshare.is.folder"));
                        task.execute();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public void OnFolderDeleted(String mFile) {
        int p = mFile.lastIndexOf('/');
        String parent = p < 0 ? "" : mFile.substring(0, p);

        setCurrentDir(parent);
        mSectionsPagerAdapter.notifyDataSetChanged();
        refreshCurrentFragment();
    }

    /**
     * The rename box starts with the last path segment. An empty new name shows a message box and
     * skips the rename. The task gets the full old path and the new name.
     */
    @Override
    public void RenameFile(String file) {
        if (file != null && file.length() != 0) {
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.rename, null);

            final String filename = file;
            String newFileName = file;

            int p = newFileName.lastIndexOf("/");
            if (p >= 0)
                newFileName = newFileName.substring(p + 1);

            TextInputEditText ed1 = (TextInputEditText) textEntryView.findViewById(R.id.editNewFileName);
            if (ed1 != null)
                ed1.setText(newFileName);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle(R.string.rename_file)
                    .setView(textEntryView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TextInputEditText ed1 = textEntryView.findViewById(R.id.editNewFileName);
                            if (ed1 != null) {
                                if (ed1.getText().toString().length() == 0) {
                                    msbox(getString(R.string.rename), getString(R.string.mainactivity_name_required));
                                    return;
                                }

                                RenAsyncTask task = new RenAsyncTask(getMainAppcalition().getClient());
                                task.execute(filename, ed1.getText().toString());
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create().show();
        }
    }

    /**
     * Success reloads the parent folder; failure shows the server's reason when one exists.
     */
    public void onFileRenamed(Result result, String file) {
        if (result != null && result.isSuccess()) {
            int p = file.lastIndexOf('/');
            String parent = p < 0 ? "" : file.substring(0, p);

            setCurrentDir(parent);
            mSectionsPagerAdapter.notifyDataSetChanged();
            refreshCurrentFragment();
        } else if (result != null && result.getReason() != null) {
            msbox(getString(R.string.rename), (getString(R.string.failed) + ": " + result.getReason()));
        } else {
            msbox(getString(R.string.rename), getString(R.string.failed));
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; mService is set later, in onServiceConnected.
     */
    void doBindService() {
        try {
            bindService(new Intent(this, DropFolderService.class), mConnection,
                    Context.BIND_AUTO_CREATE);
        } catch (Exception ex0) {
            Log.e("GladProvider", "MainActivity, doBindService: " + ex0.getMessage());
        }
    }

    /**
     * Both notifications are one-way messages with replyTo set to this activity's messenger; they
     * do nothing while the service is not bound.
     */
    public void NotifyServiceAttachedFolderChanged() {
        if (mService == null) return;

        Message msg = Message.obtain(null, DropFolderService.MSG_ATTACHED_CHANGED);
        msg.replyTo = mMessenger;
        try {
            mService.send(msg);
        } catch (RemoteException ex0) {
            Log.e("GladProvider", "MainActivity, NotifyServiceAttachedFolderChanged: " + ex0.getMessage());
        }
    }


    public void NotifyServiceSyncAttachFolder() {
        if (mService == null) return;

        Message msg = Message.obtain(null, DropFolderService.MSG_SYNC);
        msg.replyTo = mMessenger;
        try {
            mService.send(msg);
        } catch (RemoteException ex0) {
            Log.e("GladProvider", "MainActivity, NotifyServiceSyncAttachFolder: " + ex0.getMessage());
        }
    }

    /**
     * Bound to the main looper so replies are handled on the UI thread; with no cases, every
     * message goes to the base handler.
     */
    class IncomingHandler extends Handler {
        public IncomingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Tracks the most recently attached fragment for onBackPressed; the tag, or else toString, is
     * only used for the log line.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        String fragmentTag = null;
        if(fragment.getTag() != null){
            fragmentTag = fragment.getTag();
        }

        String fragmentName = (fragmentTag == null) ? fragment.toString() : fragmentTag;

        topMostFragment = fragment;

        Log.d("FragmentMgr", fragmentName);
    }

    public void changemSecondContext(String context) {
        this.mSecondContext = context;
    }

    //Handle biometric event
    public void SetBiometricLogin() {
        BiometricUtils.generateKey();
        if (!BiometricUtils.cipherInit()) {
            return;
        }
        String isBiometricPossible = BiometricUtils.isBiometricPossible(mThisActivity);
        if (!TextUtils.isEmpty(isBiometricPossible)) {
            Toast.makeText(mThisActivity.getBaseContext(), isBiometricPossible, Toast.LENGTH_LONG).show();
        } else {
            Executor executor = ContextCompat.getMainExecutor(mThisActivity);

            BiometricPrompt biometricPrompt = new BiometricPrompt(MainActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
                // Errors show a toast except the security-update case; an empty error text is
                // replaced by the generic failure message.
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    if (errorCode != BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED) {
                        String message = TextUtils.isEmpty(errString) ? mThisActivity.getString(R.string.failed_complete_operation) : errString.toString();
                        Toast.makeText(mThisActivity.getBaseContext(), message, Toast.LENGTH_LONG).show();
                    }

                    Log.d("GladProvider", "MainActivity, SetBiometricLogin: " + errString);
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    Log.d("GladProvider", "MainActivity, SetBiometricLogin: Biometric recognized successfully");
                    View textEntryView = getLayoutInflater().inflate(R.layout.fingerprint, null);
                    AlertDialog biometricDlg = new AlertDialog.Builder(mThisActivity)
                            .setTitle(R.string.biometrics_authentication)
                            .setView(textEntryView)
                            .create();
                    biometricDlg.show();
                    mThisActivity.OnLoginSuccess();
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (biometricDlg != null) {
                                biometricDlg.dismiss();
                            }
                        }
                    }, 1250);

                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Log.d("GladProvider", "MainActivity, SetBiometricLogin: Fingerprint no match");
                }
            });

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(mThisActivity.getString(R.string.biometrics_authentication))
                    .setNegativeButtonText(mThisActivity.getString(R.string.cancel))
                    .build();
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(BiometricUtils.cipher));
        }
    }

    // Handle PIN Event
    public void SetPinLogin(){
        View textEntryView = this.getLayoutInflater().inflate(R.layout.pincode, null);
        TextView login_pin_code_desc = textEntryView.findViewById(R.id.login_pin_code_desc);
        TextInputEditText login_pin_code_txt = textEntryView.findViewById(R.id.login_pin_code_txt);
        TextView login_pin_code_msg = textEntryView.findViewById(R.id.login_pin_code_msg);
        ImageView login_pin_code_img = textEntryView.findViewById(R.id.login_pin_code_img);
        login_pin_code_desc.setText(mThisActivity.getString(R.string.pin_code_confirm));
        login_pin_code_txt.requestFocus();

        GladSettings gl = new GladSettings();
        String pinCode = gl.GetSetting("PinCode");
        gl.Close();

        String ePincode = Common.AesDecrypt(pinCode) ;

        AlertDialog pinDlg = new AlertDialog.Builder(mThisActivity)
                .setTitle(R.string.pin_code)
                .setView(textEntryView)
                .setNegativeButton(R.string.cancel, (di, which) -> di.cancel())
                .setOnDismissListener(di -> login_pin_code_txt.setText(""))
                .show();

        login_pin_code_txt.addTextChangedListener(new TextWatcher() {
            String pincode = ePincode;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(login_pin_code_txt.getText().length() == 4) {
                    String tempPin = login_pin_code_txt.getText().toString();
                    if (pincode.equals(tempPin)) {
                        if (null != pinDlg) {
                            hideKeyboardFrom(pinDlg.getContext(), login_pin_code_txt);
                        }
                        login_pin_code_txt.setVisibility(View.GONE);
                        login_pin_code_msg.setVisibility(View.GONE);
                        login_pin_code_desc.setText(R.string.biometrics_access_app);
                        login_pin_code_desc.setTextColor(ContextCompat.getColor(
                                mThisActivity, R.color.primary));
                        login_pin_code_img.setImageResource(
                                R.drawable.ic_login_pin_done);
                        pinDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setText("");
                        OnLoginSuccess();
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (null != pinDlg) {
                                    pinDlg.dismiss();
                                }
                            }
                        }, 1150);
                    } else {
                        login_pin_code_msg.setText(getString(R.string.pin_failed_check));
                        login_pin_code_txt.setText("");
                        login_pin_code_txt.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Hides the keyboard for the window that holds the given view.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True when both the endpoint and the token are non-empty in the settings store; the token's
     * age or validity on the server is not checked.
     */
    public boolean isTokenValid() {

        String endpoint;
        String token;

        GladSettings gs = new GladSettings();
        endpoint = gs.GetSetting("lendpoint");
        token = gs.GetSetting("ltoken");
        gs.Close();
        return !TextUtils.isEmpty(endpoint) & !TextUtils.isEmpty(token);
    }


    /**
     * Begin Create Intent code
     */

    public void beginCreateShareIntent(String cloudPath) {
        AsyncDownloadFileWithCallback downloadFileWithCallback = new AsyncDownloadFileWithCallback(this);
        downloadFileWithCallback.execute(cloudPath);
    }

    /**
     * @param cloudPath   cloud path of the downloaded file, or null on failure
     * @param deleteAfter set true to remove the cached file once the share activity returns
     */
    @Override
    public void downloadCallBack(String cloudPath, boolean deleteAfter) {
        Log.d("Intent", "delete after: " + deleteAfter + " cloudpath: " + cloudPath);
        try {
            if (cloudPath != null) {
                createIntent(cloudPath);
                if (deleteAfter)
                    sharedFileName = cloudPath;
            } else {
                runOnUiThread(() -> Toast.makeText(
                        getBaseContext(),
                        getString(R.string.failed_complete_operation),
                        Toast.LENGTH_LONG).show());
            }
        } catch (Exception ex0) {
            Log.e("GladProvider", "MainActivity, downloadCallBack: " + ex0.getMessage());
        }

    }

    private void createIntent(String cloudPath) {
        String path = OfflineManager.getLocalFilePathByCloudFullPath(cloudPath);

        Uri uri = Uri.fromFile(new File(path));
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

        String  mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (null == mimeType) {
            mimeType = URLConnection.guessContentTypeFromName(uri.toString());
            if (null == mimeType) {
                mimeType = GetMimeType(path);
            }
        }

        Log.d("CreateIntent", "mimetype Vendor: " + mimeType);

        String shareTitle = getResources().getString(R.string.share_via);
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType(mimeType);

        Intent generic = Intent.createChooser(intent, shareTitle);


        if (generic.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(generic, REQUEST_SHARE_FILE);
        }
    }




    /**
     * Reads the managed configuration keys "AccessPoint" and "UserEmail". A key that is absent
     * leaves the previous value, so a restriction once seen is kept until replaced.
     */
    public void resolveRestrictions() {
        RestrictionsManager rm = (RestrictionsManager)mThisActivity.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle bundle = rm.getApplicationRestrictions();
        if (bundle.containsKey("AccessPoint")) {
            mAccessPoint = bundle.getString("AccessPoint");
        }
        if (bundle.containsKey("UserEmail")) {
            mUserEmail = bundle.getString("UserEmail");
        }
    }

    /**
     * A deleted file is restored from its version entry at cutFromFolder + "/__vers__/" + OrigKey,
     * for example "Team/__vers__/<OrigKey>". Success reloads the page; failure names the file in a
     * toast. Folders are refused with a toast.
     */
    public void restoreDeletedFile(final FileNode node) {
        String dstPath = cutFromFolder;

        if (!node.isIsFolder()) {
            dstPath += "/__vers__/" + node.OrigKey;

            Result result = AsyncRestoreDeletedFile.RestoreDeletedFile(dstPath);
            if (null == result || !result.isSuccess()) {
                Toast.makeText(mThisActivity, getString(R.string.restore_failed) + node.Key, Toast.LENGTH_SHORT).show();
            } else {
                refreshCurrentFragment();
            }
        }
        else
            Toast.makeText(mThisActivity, R.string.cannot_restore_folder, Toast.LENGTH_SHORT).show();

    }

    public void restoreDeletedFolder() {
        Toast.makeText(mThisActivity, R.string.cannot_restore_folder, Toast.LENGTH_SHORT).show();
    }

    /**
     * getRightPanelWidth checks this first and returns 0 while it is false.
     */
    public boolean showRightPanel() {
        return false;
    }
}
