/*
 * Turns on the public link for the item the main activity has selected and copies that link to the
 * clipboard. onPreExecute shows a loading dialog on the UI thread. doInBackground asks the storage
 * client to enable sharing for MainActivity's mActualPath and mCurrentShareIsFolder. onPostExecute
 * closes the dialog and reports the outcome with a toast. Only a URI string or null passes between
 * the background step and the UI step, so every failure reaches the UI as the same null case.
 */
package com.dramelix.fileshare;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.gladinet.client.WcfClientLibStorage;

public class EnablePublicLinkAsyncTask extends AdvancedAsyncTask<String, Integer, String> {

    PeerACLResult mRes = null;
    DialogLoading dialogLoading;

    @Override
    protected void onPreExecute() {

        DialogLoading.Builder builder = new DialogLoading.Builder(
                MainActivity.mThisActivity).setMessage(
                MainActivity.mThisActivity.getString(R.string.loading));

        dialogLoading = builder.create();
        dialogLoading.show();

    }

    @Override
    protected String doInBackground(String... params) {

        WcfClientLibStorage client = AsyncDir.getClient();
        if (client == null) {
            return null;
        }

        // The final true asks for the link to be enabled rather than disabled.
        PeerACLResult res = client.PeerEnableDisableSharePublicLink(MainActivity.mThisActivity.mActualPath, MainActivity.mThisActivity.mCurrentShareIsFolder, true);

        if (res == null ) {
            return null;
        }

        // Kept whenever the server answered, even when the reply below has no public URI.
        mRes = res;

        if (res.mHasPublicUri == false) {
            return null;
        }

        return res.mPublicUri;

    }

    @Override
    protected void onBackgroundError(Exception e) {

    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(String result) {

        if (dialogLoading.isShowing()) {
            dialogLoading.dismiss();
        }

        try {

            // Null here covers a missing client, no reply, or a reply without a public URI.
            if (result != null) {
                ClipboardManager clipboard = (ClipboardManager) MainActivity.mThisActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("PublicLink", result);
                clipboard.setPrimaryClip(clip);
                // The toast has its own catch, so a failure to show it is only logged and the link
                // stays on the clipboard.
                try {
                    Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.public_link_copied), Toast.LENGTH_LONG)
                        .show();
                } catch (Exception e) {
                    Log.e("GladProvider", "EnablePublicLinkAsyncTask, onPostExecute 1: " + e.getMessage());
                }

            }
            else {
                Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.public_link_toggle_fail), Toast.LENGTH_LONG)
                    .show();
                Log.d("GladProvider", "EnablePublicLinkAsyncTask, onPostExecute 2: Public Link may be denied");
            }

        } catch (Exception e) {
            Log.e("GladProvider", "EnablePublicLinkAsyncTask, onPostExecute 3: " + e.getMessage());
        }

    }
}
