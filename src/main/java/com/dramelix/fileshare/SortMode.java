package com.dramelix.fileshare;

/**
 * The orders a file list can be sorted in.
 */
public enum SortMode {
	NAME_ASC,
	NAME_DSC,
	DATE_ASC,
	DATE_DSC,
	SIZE_ASC,
	SIZE_DSC,
	EXT_ASC,
	EXT_DSC
}
