package com.dramelix.fileshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Follows the network (CONNECTIVITY_ACTION, registered by MainActivity): the folder pages show or
 * hide their disconnected row, and once the network is back the service runs the queued tasks.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		MainActivity main = MainActivity.mThisActivity;
		if (main == null)
			return;
		try {
			SectionsPagerAdapter pages = main.mSectionsPagerAdapter;
			if (pages != null) {
				for (int i = 0; i < pages.getCount(); i++) {
					DirListFragment page = pages.getFragment(i);
					if (page != null)
						page.updateDisconnectRow();
				}
			}
			if (Connectivity.isConnected(context))
				main.NotifyServiceSyncAttachFolder();
		} catch (Exception e) {
			Log.e("GladProvider", "NetworkStateReceiver, onReceive: " + e.getMessage());
		}
	}
}
