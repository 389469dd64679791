package com.dramelix.fileshare;

/**
 * One file to upload: where it is on the device and where it goes in the cloud.
 */
public class UploadItem {
	public String LocalFilePath;
	public String CloudFilePath;
}
