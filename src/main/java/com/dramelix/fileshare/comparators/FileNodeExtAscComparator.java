/*
 * Orders nodes by the text after the last dot in Key, ignoring case, and breaks ties by the whole
 * Key.
 */
package com.dramelix.fileshare.comparators;

import com.dramelix.fileshare.FileNode;

import java.util.Comparator;

/**
 * Extension A to Z, then name.
 */
public class FileNodeExtAscComparator implements Comparator<FileNode> {
	@Override
	public int compare(FileNode a, FileNode b) {
		return FileNodeExtAscComparator.byExtension(a, b);
	}

	static int byExtension(FileNode a, FileNode b) {
		int c = extension(a.Key).compareToIgnoreCase(extension(b.Key));
		return c != 0 ? c : a.Key.compareToIgnoreCase(b.Key);
	}

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		// A name without a dot gets "", which sorts before any other extension; for "a.tar.gz" the
		// extension is "gz".
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
