/*
 * Swaps the arguments of Long.compare, so larger Size values come first; equal sizes compare as 0.
 */
package com.dramelix.fileshare.comparators;

import com.dramelix.fileshare.FileNode;

import java.util.Comparator;

/**
 * Largest first.
 */
public class FileNodeSizeDescComparator implements Comparator<FileNode> {
	@Override
	public int compare(FileNode a, FileNode b) {
		return Long.compare(b.Size, a.Size);
	}
}
