/*
 * Lists the three operations a file action can name: copy, cut and delete.
 */
package com.dramelix.fileshare;

public enum FileActions {
	COPY,
	CUT,
	DELETE
}
