/*
 * Lets the user browse external storage in a list dialog and returns the chosen file's path to the
 * calling activity. loadFileList reads the visible entries of the current path into fileList and
 * builds an icon adapter over them. onCreateDialog shows that list and, on a tap, descends into a
 * folder, climbs back up, or finishes with the result. Navigation state lives in path, pathStack
 * and firstLvl: each descent pushes the folder name and each "Up" pops it.
 */
package com.dramelix.fileshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class FileExplore extends Activity {

	private static final String TAG = "F_PATH";

	/**
	 * True only at the start folder, where no "Up" entry is added.
	 */
	private Boolean firstLvl = true;

	private Item[] fileList;
	private File path = new File(Common.getExternalStorage(false).getPath());
	private String chosenFile;
	private static final int DIALOG_LOAD_FILE = 1000;

	ListAdapter adapter;
	/**
	 * Names of the folders entered from the start path, in order, popped one at a time by "Up".
	 */
	ArrayList<String> pathStack = new ArrayList<String>();

	private class Item {
		public String file;
		public int icon;

		public Item(String file, Integer icon) {
			this.file = file;
			this.icon = icon;
		}

		@Override
		public String toString() {
			return file;
		}
	}

	@Override
	public void onBackPressed() {
		FileExplore.this.finish();
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadFileList();
		showDialog(DIALOG_LOAD_FILE);

		Log.d(TAG, path.getAbsolutePath());
	}

	private void loadFileList() {
		try {
			// Creates the folder if it is missing, so the first listing has something to read.
			path.mkdirs();
		}
		catch (SecurityException e) {
			Log.e("GladProvider","FileExplore "+ TAG + ", loadFileList: " + e.getMessage() + " and unable to write on the sd card");
		}
		if (path.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					// Hidden entries, and anything that is neither a file nor a folder, are left
					// out.
					boolean show = sel.isFile() || sel.isDirectory();
					if (show) {
						show = !sel.isHidden();
					}
					return show;
				}
			};

			String[] fList = path.list(filter);
			if (fList == null) {
				// An unreadable folder is listed as empty.
				fList = new String[0];
			}
			this.fileList = new Item[fList.length];
			for (int i = 0; i < fList.length; i++) {
				// Convert into file path
				this.fileList[i] = new Item(fList[i], R.drawable.file_icon);
				File sel = new File(path, fList[i]);

				if (sel.isDirectory()) {
					this.fileList[i].icon = R.drawable.directory_icon;
					Log.d("DIRECTORY", this.fileList[i].file);
				} else {
					Log.d("FILE", this.fileList[i].file);
				}
			}
			if (!firstLvl) {
				// Shifts the entries down one slot so that "Up" sits first.
				Item temp[] = new Item[this.fileList.length + 1];
				for (int i = 0; i < this.fileList.length; i++) {
					temp[i + 1] = this.fileList[i];
				}
				temp[0] = new Item("Up", R.drawable.directory_up);
				this.fileList = temp;
			}
		} else {
			Log.e(TAG, "path does not exist");
			// No adapter is built on this path, and onCreateDialog returns an empty dialog while
			// fileList is null.
			return;
		}

		adapter = new ArrayAdapter<Item>(this,
				android.R.layout.select_dialog_item, android.R.id.text1,
				this.fileList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// creates view
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view
						.findViewById(android.R.id.text1);
				// put the image on the text view
				textView.setCompoundDrawablesWithIntrinsicBounds(
						fileList[position].icon, 0, 0, 0);

				// Pads the icon by 5 dp rounded to pixels, for example 10 px at density 2.0.
				textView.setCompoundDrawablePadding((int) (5 * getResources()
						.getDisplayMetrics().density + 0.5f));

				return view;
			}
		}; //end adapter
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (fileList == null) {
			Log.e(TAG, "No files loaded");
			return builder.create();
		}
		switch (id) {
			case DIALOG_LOAD_FILE:
				builder.setTitle(getString(R.string.file_choose));
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								chosenFile = fileList[which].file;
								File sel = new File(path + "/" + chosenFile);
								if (sel.isDirectory()) {
									firstLvl = false;
									pathStack.add(chosenFile);
									fileList = null;
									// Adds chosen directory to list
									path = new File(sel + "");
									loadFileList();
									// Removing the dialog before showing it again makes
									// onCreateDialog run anew with the new path and list.
									removeDialog(DIALOG_LOAD_FILE);
									showDialog(DIALOG_LOAD_FILE);
									Log.d(TAG, path.getAbsolutePath());
								}
								else if (chosenFile.equalsIgnoreCase("up") && !sel.exists()) {
									// Go back up one level
									String s = pathStack.remove(pathStack.size() - 1);
									// An "Up" tap reaches this branch only when no real entry has
									// that name. The path is cut at the last occurrence of the
									// popped name, so "/storage/Docs" with "Docs" becomes
									// "/storage/".
									path = new File(path.toString().substring(0, path.toString().lastIndexOf(s)));
									fileList = null;
									if (pathStack.isEmpty()) {
										firstLvl = true;
									}
									loadFileList();
									removeDialog(DIALOG_LOAD_FILE);
									showDialog(DIALOG_LOAD_FILE);
									Log.d(TAG, path.getAbsolutePath());
								}
								else {
									Intent returnIntent = new Intent();
									// Any file tap ends here, and its full path goes back under
									// the "FileName" extra with RESULT_OK.
									returnIntent.putExtra("FileName", path + "/" + chosenFile);
									setResult(RESULT_OK, returnIntent);
									FileExplore.this.finish();
								}
							}
						});
				break;
		}
		// builder.show() both creates and displays the dialog that is handed back to the
		// framework.
		return builder.show();
	}
}
