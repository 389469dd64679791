package com.dramelix.fileshare;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * TODO
 */
public class FileUploadArrayAdapter extends ArrayAdapter<FileNode> {
	public String currentDir = "";
	public ArrayList<FileNode> selectedNodes = new ArrayList<>();

	public static class InfoLine {
		public int CountFolder;
		public int CountFile;
		public int CountSelected;
	}

	public FileUploadArrayAdapter(Context context) {
		super(context, MainActivity.ViewUpload, R.id.filename);
	}

	public void toggleSelectedNode(FileNode node) {
	}

	public int findNode(FileNode node) {
		return -1;
	}

	public InfoLine getInfoLine() {
		return new InfoLine();
	}
}
