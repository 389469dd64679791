/*
 * Callback contract reporting either one chosen file path or a list of chosen nodes.
 */
package com.dramelix.fileshare;

import java.util.ArrayList;

public interface ChoseFileCallBack {
	public void OnFileChosed(int id, String fileLocation);
	public void OnFilesChosed(int mReplyResult, ArrayList<FileNode> filenodes);	
}
