/*
 * Share screen that shows the item being shared, its path and a folder or file-type icon taken
 * from MainActivity, and offers a choice between sharing without an account and creating a guest.
 * Continuing, from the menu or the floating button, passes only whether the guest option is
 * checked to MainActivity.ShareAccountClicked. Cancel calls CancelShare, and up goes back to the
 * "@sharedlg" page.
 */
package com.dramelix.fileshare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ShareAccount extends Fragment {
    FragmentActivity mMainActivity = null;
    /**
     * Assigned in onCreateView; its checked state is the only choice passed on when continuing.
     */
    private RadioButton m_CreateUserBtn = null;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // Needed for onOptionsItemSelected to receive menu and home/up clicks. onCreateOptionsMenu
        // adds no items of its own.
        setHasOptionsMenu (true);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        switch (item.getItemId ()) {
            case R.id.share_acct_cancel:
                MainActivity.mThisActivity.CancelShare ();
                return true;
            case R.id.share_acct_continue:
                MainActivity.mThisActivity.ShareAccountClicked (m_CreateUserBtn.isChecked ());
                return true;

            case android.R.id.home:
                // Up navigates through the path mechanism: SectionsPagerAdapter.getItem turns
                // "@sharedlg" into a ShareUser page.
                MainActivity.mThisActivity.setCurrentDir ("@sharedlg");

                return true;
        }

        return false;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate (R.layout.share_account, container, false);
        final RadioButton no_user = v.findViewById (R.id.radio_no_account);
        m_CreateUserBtn = v.findViewById (R.id.radio_create_guest);

        // The no-account option starts selected, so continuing right away passes false.
        no_user.setChecked (true);

        MainActivity.mThisActivity.ShowUpButtonInstead (true);
        MainActivity.mThisActivity.ShowUpButtonInstead (true);

        TextView fileName = v.findViewById (R.id.share_acls_filename);
        if (fileName != null)
            fileName.setText (MainActivity.mThisActivity.mActualPath);
        ImageView fileIcon = v.findViewById (R.id.share_acls_fileicon);
        // The file-type icon is looked up from the path even for folders, but is used only when
        // the share is not a folder.
        final int fileClassIcon = SuffixMap.staticMap.GetFileClass (MainActivity.mThisActivity.mActualPath);
        if (fileIcon != null) {
            if (MainActivity.mThisActivity.mCurrentShareIsFolder) {
                fileIcon.setImageResource (R.drawable.ic_folder_plain);
            }
            else {
                fileIcon.setImageResource (fileClassIcon);
            }
        }
        // Capture button clicks
        FloatingActionButton buttonSignin = v.findViewById (R.id.share_acct_fab_continue);
        if (buttonSignin != null)
            buttonSignin.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    // Does the same as the continue menu item.
                    MainActivity.mThisActivity.ShareAccountClicked (m_CreateUserBtn.isChecked ());
                }
            });

        return v;
    }
}
