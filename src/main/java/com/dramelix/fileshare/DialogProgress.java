package com.dramelix.fileshare;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A dialog with a 0-100 progress bar and a message.
 */
public class DialogProgress extends ProgressDialog {

	public DialogProgress(Context context) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setMax(100);
		setCancelable(false);
	}
}
