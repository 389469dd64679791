/*
 * Callbacks that pages make into the main activity: moving to a folder path, opening a file with
 * its size, refreshing the page and acting on files.
 */
package com.dramelix.fileshare;

/**
 * What the pages ask of the main activity.
 */
public interface MainActivityCallBack {
	void setCurrentDir(String dir);
	void OpenFileFragment(String dir, long filesize);
	void refreshCurrentFragment();
	void programShowOptionsMenu();
	MainApplication getMainAppcalition();
	void UploadToFile(String filename);
	void DeleteFile(String filename, long filesize);
	void RenameFile(String file);
	void addFileToCurrentFolder();
	void addFolder();
}
