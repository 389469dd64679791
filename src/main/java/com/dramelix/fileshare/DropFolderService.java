package com.dramelix.fileshare;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * TODO
 */
public class DropFolderService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
