/*
 * Swaps the arguments of the case-insensitive Key comparison, so names run Z to A; names that
 * differ only in case compare as 0.
 */
package com.dramelix.fileshare.comparators;

import com.dramelix.fileshare.FileNode;

import java.util.Comparator;

/**
 * Name, Z to A, ignoring case.
 */
public class FileNodeNameDescComparator implements Comparator<FileNode> {
	@Override
	public int compare(FileNode a, FileNode b) {
		return b.Key.compareToIgnoreCase(a.Key);
	}
}
