package com.dramelix.fileshare;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Local files and folders of the upload picker, in rows of MainActivity.ViewUpload. Each row's tag
 * is its node's OrigKey (the local path); selected files are kept in selectedNodes.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		FileNode node = getItem(position);
		ImageView icon = view.findViewById(R.id.fileIcon);
		TextView attr = view.findViewById(R.id.fileattr);
		CheckBox check = view.findViewById(R.id.checkBoxSelected);
		boolean selected = findNode(node) >= 0;

		if (node.IsFolder) {
			icon.setImageResource(R.drawable.ic_folder_plain);
			attr.setVisibility(View.GONE);
			check.setVisibility(View.GONE);
		} else {
			node.mFileClass = SuffixMap.staticMap.GetFileClass(node.Key);
			if (node.mTB != null)
				icon.setImageBitmap(node.mTB);
			else
				icon.setImageResource(node.mFileClass);
			attr.setText(FileArrayAdapter.FormatBytes(node.Size) + " , " + node.LastModified);
			attr.setVisibility(View.VISIBLE);
			check.setVisibility(View.VISIBLE);
			check.setChecked(selected);
		}
		view.setBackgroundResource(selected ? R.color.selectblue : R.color.white);
		view.setTag(node.OrigKey);
		node.mPosition = position;
		return view;
	}

	/** Selects the node when it is not selected, else unselects it. */
	public void toggleSelectedNode(FileNode node) {
		int index = findNode(node);
		if (index >= 0)
			selectedNodes.remove(index);
		else
			selectedNodes.add(node);
	}

	/** The node's index in selectedNodes (matched by OrigKey), or -1. */
	public int findNode(FileNode node) {
		for (int i = 0; i < selectedNodes.size(); i++) {
			if (selectedNodes.get(i).OrigKey.equals(node.OrigKey))
				return i;
		}
		return -1;
	}

	/** Counts of the listed folders and files and of the selected files. */
	public InfoLine getInfoLine() {
		InfoLine info = new InfoLine();
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).IsFolder)
				info.CountFolder++;
			else
				info.CountFile++;
		}
		info.CountSelected = selectedNodes.size();
		return info;
	}
}
