/*
 * Uploads a list of local files to one URL with HTTP PUT, as a background task that shows a
 * progress dialog. doInBackground first adds up the sizes of all files, so the progress bar covers
 * the whole batch. It then sends each file in 1 KB chunks, with the token and the URL-encoded
 * cloud path carried in request headers. When the device is offline, it copies the file to a
 * temporary sibling and queues a SYNCPUT task instead, and sets the activity's
 * mUploadOfflineAction flag; onPostExecute shows a notice for that flag and clears it. A partial
 * wake lock is held during the transfer and released in finally.
 */
package com.dramelix.fileshare;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.gladinet.client.WcfClientLibBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Only the first list passed to execute is read; progress is published as Integers and there is no
 * result.
 */
public class FileMultiUploadTask extends
		AdvancedAsyncTask<ArrayList<UploadItem>, Integer, Void> {
	/**
	 * mUrl and mToken must be set before execute; every file goes to this same URL, and only the
	 * header path differs per file.
	 */
	public String mUrl;
	public String mToken;
	public MainActivity mActivity;
	/**
	 * These two are written only in the offline branch, so they hold the last item queued for
	 * later upload.
	 */
	String mLocalFullPath;
	String mCloudFullPath;
	/**
	 * totalSize is the byte count of the whole batch, and totalTransfer is the bytes sent so far
	 * across all files; their ratio drives the bar.
	 */
	long totalSize = 0;
	long totalTransfer = 0;

	/**
	 * Because it is static, temp suffixes keep counting across tasks: a first offline copy of
	 * a.txt becomes a.txt.t1, and the next becomes a.txt.t2.
	 */
	private static int tempCount = 1;

	private DialogProgress mDialog;

	// can use UI thread here
	protected void onPreExecute() {
		// Created on the UI thread before any progress callback; onProgressUpdate and
		// onPostExecute both rely on it being non-null.
		mDialog = new DialogProgress(MainActivity.mThisActivity);
		mDialog.setMessage(MainActivity.mThisActivity
				.getString(R.string.uploading) + "...");
		mDialog.setIndeterminate(false);
		mDialog.setProgress(0);
		mDialog.show();
	}

	// automatically done on worker thread (separate from UI thread)
	protected Void doInBackground(final ArrayList<UploadItem>... uploadItems) {
		// If the wake lock cannot be acquired, wl stays null and the upload proceeds without it.
		WakeLock wl = null;
		try {
			PowerManager pm = (PowerManager) MainActivity.mThisActivity
					.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					MainActivity.mThisActivity
							.getString(R.string.productname)
							+ ":UploadDownload");
			wl.acquire();
		} catch (Exception e) {
			Log.e("GladProvider",
					"FileMultiUploadTask, doInBackground 1: " + e.getMessage());
		}
		try {
			// Upload files
			ArrayList<UploadItem> uploadInfo = uploadItems[0];
			// Query total size - start
			for (int i = 0; i < uploadInfo.size(); i++) {
				String localFileName = uploadInfo.get(i).LocalFilePath;
				long fileSize = new File(localFileName).length();
				totalSize += fileSize;
			}
			// Query total size - end

			// overall progress, carried over from file to file
			int progress = 0;
			for (int i = 0; i < uploadInfo.size(); i++) {
				String localFileName = uploadInfo.get(i).LocalFilePath;

				File file = new File(localFileName);
				long fileSize = file.length();

				InputStream is = new FileInputStream(file);
				byte[] buffer = new byte[1024];
				long transferred = 0;
				URL urlPost = new URL(mUrl);
				HttpURLConnection conn = WcfClientLibBase
						.getHttpConnection(urlPost);
				conn.setRequestMethod("PUT");
				conn.setDoOutput(true);
				conn.addRequestProperty("x-glad-token", mToken);

				final String filename = uploadInfo.get(i).CloudFilePath;
				conn.addRequestProperty("x-glad-altpath",
						(URLEncoder.encode(filename, "UTF-8")));

				// Set to stream
				conn.setFixedLengthStreamingMode((int) fileSize);

				// This check comes before getOutputStream, so no request is sent for an offline
				// file, and the loop skips to the next item.
				if (!Connectivity.isConnected(MainActivity.mThisActivity)) {
					is.close();
					// Offline: queue a copy of the file for later upload
					mLocalFullPath = file.getPath();
					mCloudFullPath = filename;
					final String localFullPath = file.getPath();
					final long currentLength = fileSize;
					// Post-increment takes the current count for this copy and advances it for the
					// next one.
					final int tempIndex = tempCount++;
					// The copy runs here, before the loop moves on to the next item, so
					// onPostExecute sees the flag it sets. The queued copy is deleted once its
					// upload succeeds.
					Runnable task = new Runnable() {
						String localPath = localFullPath;
						String cloudPath = filename;
						long length = currentLength;

						public void run() {
							try {
								String tempFullPath = localPath + ".t"
										+ tempIndex;
								boolean success = FileOpenInManager.copyFile(
										localPath, tempFullPath);
								// If the copy fails, nothing is queued, the flag is left
								// unchanged, and the temp file is removed.
								if (success) {
									TaskManager tm = new TaskManager(
											MainActivity.mThisActivity);
									tm.Open();
									tm.AddTask("SYNCPUT", cloudPath,
											tempFullPath, "delAfterSucceed",
											length);
									tm.Close();

									MainActivity.mThisActivity.mUploadOfflineAction = true;
								} else {
									try {
										File tempFile = new File(tempFullPath);
										tempFile.delete();
									} catch (Exception ex) {
										Log.e("GladProvider",
												"FileMultiUploadTask, doInBackground 3: "
														+ ex.getMessage());
									}
								}
							} catch (Exception e) {
								Log.e("GladProvider",
										"FileMultiUploadTask, doInBackground 4: "
												+ e.getMessage());
							}
						}
					};
					task.run();
					continue;
				}

				OutputStream os = conn.getOutputStream();

				// The three-value form also updates the dialog text; for example, the second of
				// three files publishes index 2 and total 3.
				publishProgress(progress, i + 1, uploadInfo.size());

				while (transferred < fileSize) {
					// Reads at most the bytes still owed, up to the buffer size; a 2500-byte file
					// goes in reads of 1024, 1024 and 452.
					int readCount = (int) ((fileSize - transferred) > buffer.length ? buffer.length
							: fileSize - transferred);
					readCount = is.read(buffer, 0, readCount);
					os.write(buffer, 0, readCount);
					os.flush();
					transferred += readCount;
					totalTransfer += readCount;
					// calculate progress
					float finish = totalTransfer;

					// Scaled to 99 so that 100 appears only after a success code; with 2000 of
					// 4000 bytes sent, 0.5 * 99 = 49.5 truncates to 49.
					progress = (int) ((finish / totalSize) * 99);
					publishProgress(progress);
				}
				is.close();
				os.close();
				os.flush();

				final int code = conn.getResponseCode();

				// Codes below 300 fill the bar, codes of 400 and up show a toast, and codes from
				// 300 to 399 do neither.
				if (code < 300) {
					publishProgress(100);
				} else if (code >= 400) {
					final String response = conn.getResponseMessage();
					// The toast is posted to the UI thread. Its text is the generic failure if the
					// server message is empty, otherwise the response prefix plus either the
					// locked-file text for 409 or the server message.
					MainActivity.mThisActivity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								Toast
										.makeText(
												MainActivity.mThisActivity,
												TextUtils.isEmpty(response) ? MainActivity.mThisActivity
														.getString(R.string.failed_upload)
														: MainActivity.mThisActivity
																.getString(R.string.failed_upload_response)
																+ (code == 409 ? MainActivity.mThisActivity
																		.getString(R.string.file_locked)
																		: response),
												Toast.LENGTH_LONG).show();
							} catch (Exception e) {
								Log.e("GladProvider",
										"FileMultiUploadTask, doInBackground 2: "
												+ e.getMessage());
							}
						}
					});
				}
			}
		} catch (MalformedURLException e) {
			Log.e("GladProvider",
					"FileMultiUploadTask, doInBackground 5: " + e.getMessage());
			e.printStackTrace();
		} catch (final IOException e) {
			// An IOException stops the whole loop, so files after the failing one are not
			// attempted.
			Log.e("GladProvider",
					"FileMultiUploadTask, doInBackground 6: " + e.getMessage());
			MainActivity.mThisActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {

						Toast.makeText(
								MainActivity.mThisActivity,
								MainActivity.mThisActivity
										.getString(R.string.failed_upload_response)
										+ e.getMessage(), Toast.LENGTH_SHORT)
								.show();

					} catch (Exception ex) {
						Log.e("GladProvider",
								"FileMultiUploadTask, doInBackground 7: "
										+ ex.getMessage());
					}
				}
			});
		} catch (final Exception e) {
			Log.e("GladProvider",
					"FileMultiUploadTask, doInBackground 8: " + e.getMessage());
			MainActivity.mThisActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {

						Toast.makeText(
								MainActivity.mThisActivity,
								MainActivity.mThisActivity
										.getString(R.string.failed_upload_response)
										+ e.getMessage(), Toast.LENGTH_SHORT)
								.show();

					} catch (Exception ex) {
						Log.e("GladProvider",
								"FileMultiUploadTask, doInBackground 9: "
										+ ex.getMessage());
					}
				}
			});
		} finally {
			// Released in finally, so the lock is freed however the loop ended.
			if (wl != null) {
				wl.release();
			}
		}
		return null;
	}

	protected void onProgressUpdate(Integer... progress) {
		// One-value updates move only the bar; three-value updates also rewrite the message.
		mDialog.setProgress(progress[0]);

		if (progress.length > 2) {
			int fileIndex = progress[1];
			int totalFiles = progress[2];
			mDialog.setMessage(String.format(MainActivity.mThisActivity
					.getString(R.string.uploading_files), fileIndex,
					totalFiles));
		}
	}

	// can use UI thread here
	protected void onPostExecute(final Void unused) {
		try {
			mDialog.dismiss();
			// Now refresh the list
			if (!MainActivity.mThisActivity.mUploadAction) {
				mActivity.refreshCurrentFragment();
			} else {
				mActivity.refreshCurrentFragment();
				// after handling the upload intent it should return.
				MainActivity.mThisActivity.OnFinishUploadIntent();
			}

			// The flag was set by an offline copy during doInBackground; it is cleared so that a
			// later task does not repeat the notice.
			if (MainActivity.mThisActivity.mUploadOfflineAction) {
				Toast.makeText(
						MainActivity.mThisActivity,
						MainActivity.mThisActivity
								.getString(R.string.file_upload_offline),
						Toast.LENGTH_LONG).show();
				MainActivity.mThisActivity.mUploadOfflineAction = false;
			}

		} catch (Exception e) {
			Log.e("GladProvider",
					"FileMultiUploadTask, onPostExecute: " + e.getMessage());
		}
	}

	protected void onBackgroundError(Exception e) {
	}

}
