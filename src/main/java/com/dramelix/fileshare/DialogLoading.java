/*
 * Builds an indeterminate progress dialog that the user cannot cancel. The Builder stores an
 * optional title and message and applies each one only when it is set, so unset ones keep
 * ProgressDialog's defaults.
 */
package com.dramelix.fileshare;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinning wait dialog with a title and a message, made by its Builder.
 */
public class DialogLoading extends ProgressDialog {

	public DialogLoading(Context context) {
		super(context);
		setIndeterminate(true);
		// Because it cannot be cancelled, a back press does not close it, and it stays until code
		// dismisses it.
		setCancelable(false);
	}

	public static class Builder {
		private final Context mContext;
		private String mTitle = null;
		private String mMessage = null;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public DialogLoading create() {
			DialogLoading dialog = new DialogLoading(mContext);
			if (mTitle != null)
				dialog.setTitle(mTitle);
			if (mMessage != null)
				dialog.setMessage(mMessage);
			return dialog;
		}
	}
}
