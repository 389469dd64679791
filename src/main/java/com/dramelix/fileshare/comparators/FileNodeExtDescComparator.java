/*
 * Reverses the ascending order by swapping the arguments to byExtension, so ties also fall back to
 * name Z to A.
 */
package com.dramelix.fileshare.comparators;

import com.dramelix.fileshare.FileNode;

import java.util.Comparator;

/**
 * Extension Z to A, then name.
 */
public class FileNodeExtDescComparator implements Comparator<FileNode> {
	@Override
	public int compare(FileNode a, FileNode b) {
		return FileNodeExtAscComparator.byExtension(b, a);
	}
}
