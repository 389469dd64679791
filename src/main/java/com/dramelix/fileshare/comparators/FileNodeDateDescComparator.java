package com.dramelix.fileshare.comparators;

import com.dramelix.fileshare.FileNode;

import java.util.Comparator;

/**
 * Newest first; dates are "yyyy-MM-dd HH:mm:ss", so text order is time order.
 */
public class FileNodeDateDescComparator implements Comparator<FileNode> {
	@Override
	public int compare(FileNode a, FileNode b) {
		return b.LastModified.compareTo(a.LastModified);
	}
}
