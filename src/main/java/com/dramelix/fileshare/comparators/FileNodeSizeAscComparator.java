/*
 * Compares Size with Long.compare, which avoids the overflow that subtracting two longs could
 * give.
 */
package com.dramelix.fileshare.comparators;

import com.dramelix.fileshare.FileNode;

import java.util.Comparator;

/**
 * Smallest first.
 */
public class FileNodeSizeAscComparator implements Comparator<FileNode> {
	@Override
	public int compare(FileNode a, FileNode b) {
		return Long.compare(a.Size, b.Size);
	}
}
