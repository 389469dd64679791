/*
 * Compares Key with compareToIgnoreCase, so "apple" and "Apple" compare as equal and keep their
 * input order under a stable sort.
 */
package com.dramelix.fileshare.comparators;

import com.dramelix.fileshare.FileNode;

import java.util.Comparator;

/**
 * Name, A to Z, ignoring case.
 */
public class FileNodeNameAscComparator implements Comparator<FileNode> {
	@Override
	public int compare(FileNode a, FileNode b) {
		return a.Key.compareToIgnoreCase(b.Key);
	}
}
