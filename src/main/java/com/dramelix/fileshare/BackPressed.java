package com.dramelix.fileshare;

/**
 * A page that wants to hear the back key.
 */
public interface BackPressed {
	void onBackPressed();
}
