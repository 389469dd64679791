/*
 * Grants a recipient access to one stored object as a background task. A loading dialog opens
 * first, then the server is asked for the object's existing share. A share is created only when
 * the server answers SHARE_DOESNT_EXIST, and an access entry for the recipient is then added with
 * full or limited rights and an expiry in minutes. onPostExecute dismisses the dialog that
 * onPreExecute opened, shows a failure message when needed, and always refreshes the current
 * fragment.
 */
package com.dramelix.fileshare;

import android.util.Log;

import com.gladinet.client.WcfClientLibStorage;

public class ShareAsyncTask extends AdvancedAsyncTask <String, Integer, Result> {

    private DialogLoading dialogLoading;
    String  mObject = null;
    /**
     * Passed only to PeerAddShare when a new share has to be created.
     */
    long mSize = 0;
    /**
     * Chooses between the two flag sets passed to PeerAddShareAcl.
     */
    boolean mFull = false;
    long mExpireMin = 0;
    boolean mIsFolder = false;

    WcfClientLibStorage mclient;

    public ShareAsyncTask (WcfClientLibStorage client, String object, long size, boolean full, long expireMin, boolean isFolder) {
        mObject = object;
        mSize = size;
        mFull = full;
        mclient = client;
        mExpireMin = expireMin;
        mIsFolder = isFolder;
    }

    @Override
    protected void onPreExecute () {
        dialogLoading = new DialogLoading.Builder (MainActivity.mThisActivity).setTitle (MainActivity.mThisActivity.getString (R.string.sharing))
                .setMessage (MainActivity.mThisActivity.getString (R.string.please_wait)).create ();
        dialogLoading.show ();
    }

    @Override
    protected Result doInBackground (String... params) {
        Result result = new Result ();
        String recipient = params[0];
        try {
            PeerACLResult pFindShare = null;
            GuidResult pAddShare = null;
            String shareObject = mObject;
            String shareId = "";
            Result pAddShareACL;

            pFindShare = mclient.PeerEnumShareACL (shareObject);
            if (pFindShare == null) {
                result.setReason (MainActivity.mThisActivity.getString (R.string.share_failed_retrieve_share));
                return result;
            }
            else if (!pFindShare.isSuccess ()) {
                // Any failure other than a missing share aborts, with the server's reason appended
                // to the message.
                if (!pFindShare.getReason ().equalsIgnoreCase ("SHARE_DOESNT_EXIST")) {
                    result.setReason (MainActivity.mThisActivity.getString (R.string.share_failed_retrieve_share) + ": " + pFindShare.getReason ());
                    return result;
                }
                //share is not there, create a new one

                int value = mObject.lastIndexOf ('/');
                String shareName = "";
                if (value < 0)
                    shareName = mObject;
                else
                    shareName = mObject.substring (value + 1);
                pAddShare = mclient.PeerAddShare (shareName, mObject, mIsFolder, "", "", true, 0, mSize);
                if (pAddShare == null) {
                    result.setReason (MainActivity.mThisActivity.getString (R.string.share_failed_create_share));
                    return result;
                }
                else if (!pAddShare.isSuccess () && !pAddShare.getReason ().equalsIgnoreCase ("SHARE_ALREADY_EXIST")) {
                    result.setReason (MainActivity.mThisActivity.getString (R.string.share_failed_create_share) + ": " + pAddShare.getReason ());
                    return result;
                }
                else
                    shareId = pAddShare.getGuid ();
            }
            else {
                //if the share object exists, we reuse it
                shareId = pFindShare.getShareObject ().getShareId ();
            }

            // Both branches can leave an empty or null id, so it is checked once before any access
            // is granted.
            if (shareId == null || shareId.equals ("")) {
                result.setReason ("Invalid share object id");
                return result;
            }

            // Full access sets all three flags; otherwise only the first is true. The recipient,
            // id and expiry are passed the same way in both calls.
            if (mFull)
                pAddShareACL = mclient.PeerAddShareAcl (recipient, shareId, true, true,  true, "", mExpireMin);
            else
                pAddShareACL = mclient.PeerAddShareAcl (recipient, shareId, true, false, false, "", mExpireMin);

            if (pAddShareACL == null) {
                result = new Result ();
                result.setReason (MainActivity.mThisActivity.getString (R.string.share_failed_send_share));
                return result;
            }
            else if (!pAddShareACL.isSuccess ()) {
                // The server's own result object is returned, with the localized prefix added to
                // its reason.
                pAddShareACL.setReason (MainActivity.mThisActivity.getString (R.string.share_failed_send_share) + ": "
                                            + pAddShareACL.getReason ());
                return pAddShareACL;
            }
            // The success flag is set explicitly on the result that onPostExecute checks.
            pAddShareACL.setSuccess (true);
            return pAddShareACL;
        }
        catch (Exception e) {
            Log.e ("GladProvider", "ShareAsyncTask, doInBackground: " + e.getMessage ());
        }
        // Reached only after an exception; this result carries no reason, so the user sees a plain
        // failure message.
        Result resultFailed = new Result ();
        resultFailed.setSuccess (false);
        return resultFailed;
    }

    @Override
    protected void onPostExecute (Result result) {
        // Guarded so that a dismissal error does not stop the message and refresh below.
        try {
            if (dialogLoading.isShowing ())
                dialogLoading.dismiss ();
        }
        catch (Exception e) {
            Log.e ("GladProvider", "ShareAsyncTask, onPostExecute: " + e.getMessage ());
        }
        if (result == null || !result.isSuccess ()) {
            if (result != null && null != result.getReason ())
                MainActivity.mThisActivity.msbox (MainActivity.mThisActivity.getString (R.string.sharing),
                                                  MainActivity.mThisActivity.getString (R.string.failed) + ": "
                                                      + result.getReason ());
            else
                MainActivity.mThisActivity.msbox (MainActivity.mThisActivity.getString (R.string.sharing),
                                                  MainActivity.mThisActivity.getString (R.string.failed));
        }
        // Runs after both success and failure.
        MainActivity.mThisActivity.refreshCurrentFragment ();
    }

    @Override
    protected void onBackgroundError (Exception m) {
    }

}
