/*
 * Wraps the Dropbox Sync API for recordings, covering uploading one file or all of them, deleting
 * one file or every root entry, and replaying pending uploads. Each public operation first checks
 * for a linked account through a fresh account manager, then does its file-system work in an
 * AsyncTask background. Uploads write to a path equal to the recording's Name, overwriting an
 * existing file there. Each upload stores SENT on success, or PENDING with an incremented try
 * count on any exception, and then saves the row. processeDropboxSyncQuee is the retry path for
 * rows left PENDING here or by Cloud.
 */
package com.ixvevex.cloud;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.ixvevex.asr.App;
import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.model.RecordingFile;

import java.io.File;
import java.util.List;

public final class Dropbox {
	public final static String appKey = "YOUR_DROPBOX_APP_KEY";
	public final static String appSecret = "YOUR_DROPBOX_APP_SECRET";
	static String tag = "Dropbox";

	private Dropbox() {
	}

	public static DbxAccountManager getAccountManager(Context context) {
		// Built from the application context so the manager does not hold on to an activity.
		return DbxAccountManager.getInstance(context.getApplicationContext(), appKey, appSecret);
	}

	public static DbxFileSystem getFileSystem() {
		// Returns null when the linked account is unauthorized; callers use the result inside try
		// blocks, so a null makes their first file call throw and be handled there.
		DbxFileSystem dbxFs = null;
		try {
			dbxFs = DbxFileSystem.forAccount(Dropbox.getAccountManager(App.getContext()).getLinkedAccount());
		} catch (DbxException.Unauthorized e1) {
			e1.printStackTrace();
		}
		return dbxFs;

	}

	public static void uploadAllToDropBox() {
		if (Dropbox.hasLinkedAccount()) {
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					// Every stored recording is uploaded, not only pending ones, and each gets its
					// own status update.
					List<RecordingFile> recordings = RecordingFile.listAll(RecordingFile.class);
					DbxFileSystem dbxFs = Dropbox.getFileSystem();
					for (RecordingFile item : recordings) {
						try {
							AppHelper.Log(tag, "Uploading " + item.Name);
							DbxPath path = new DbxPath(item.Name);
							// Opening an existing path instead of creating it means re-uploading a
							// recording overwrites the earlier copy.
							DbxFile testFile = dbxFs.exists(path) ? dbxFs.open(path) : dbxFs.create(path);
							try {
								testFile.writeFromExistingFile(new File(item.FilePath), false);
							} finally {
								// Closed in finally so the file handle is released even when the
								// write throws.
								testFile.close();
							}
							item.DrobBoxSyncStatus = Cloud.SYNC_STATUS.SENT.getValue();
						} catch (Exception e) {
							// update sync to pending
							item.DrobBoxSyncStatus = Cloud.SYNC_STATUS.PENDING.getValue();
							// The try counter only grows on failure and is never reset here on
							// success.
							item.DrobBoxSyncTries++;
							e.printStackTrace();
						}

						// update row
						item.save();

					}

					return null;
				}
			}.execute();
		} else {
			AppHelper.Log(tag, "Not uploading, there is no linked account");
		}

	}

	public static void uploadFileToDropBox(final RecordingFile rf) {

		if (Dropbox.hasLinkedAccount()) {
			// Runs off the main thread because the Dropbox file-system calls and the save can
			// block.
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {

					DbxFileSystem dbxFs = Dropbox.getFileSystem();
					try {
						AppHelper.Log(tag, "Uploading " + rf.Name);
						DbxPath path = new DbxPath(rf.Name);
						DbxFile testFile = dbxFs.exists(path) ? dbxFs.open(path) : dbxFs.create(path);
						try {
							testFile.writeFromExistingFile(new File(rf.FilePath), false);
						} finally {
							testFile.close();
						}
						rf.DrobBoxSyncStatus = Cloud.SYNC_STATUS.SENT.getValue();

					} catch (Exception e) {
						rf.DrobBoxSyncStatus = Cloud.SYNC_STATUS.PENDING.getValue();
						rf.DrobBoxSyncTries++;
						e.printStackTrace();
					}

					rf.save();
					return null;
				}
			}.execute();
		} else {
			AppHelper.Log(tag, "Not uploading, there is no linked account");
		}

	}

	public static void deleteFileFromDropBox(final File f) {
		if (Dropbox.hasLinkedAccount()) {
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {

					DbxFileSystem dbxFs = Dropbox.getFileSystem();
					try {
						AppHelper.Log(tag, "deleting " + f.getName());
						// Deletes by bare file name at the Dropbox root, matching uploads only
						// when the recording's Name equals the local file name.
						dbxFs.delete(new DbxPath(f.getName()));
					} catch (Exception e) {
						e.printStackTrace();
					}

					return null;
				}
			}.execute();
		} else {
			AppHelper.Log(tag, "Not deleting, there is no linked account");
		}

	}

	public static void deleteAllFilesDropBox() {
		if (Dropbox.hasLinkedAccount()) {
			new AsyncTask<Void, Void, Void>() {

				protected Void doInBackground(Void... params) {

					DbxFileSystem dbxFs = Dropbox.getFileSystem();
					try {
						// Lists only the root of the app's Dropbox area. The first failed delete
						// ends the loop, leaving the remaining entries in place.
						List<DbxFileInfo> infos = dbxFs.listFolder(DbxPath.ROOT);
						for (DbxFileInfo info : infos) {
							AppHelper.Log(tag, "deleting " + info.path);
							dbxFs.delete(info.path);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					return null;

				}
			}.execute();
		} else {
			AppHelper.Log(tag, "Not deleting, there is no linked account");
		}

	}

	public static Boolean hasLinkedAccount() {
		DbxAccountManager mAccountManager = Dropbox.getAccountManager(App.getContext());
		if (mAccountManager.hasLinkedAccount()) {
			return true;

		} else {
			return false;
		}
	}

	/***
	 * Will iterate through recordings where Drobbox is pending and will upload
	 * them
	 */
	public static void processeDropboxSyncQuee() {

		// Each pending row starts its own upload task; this method returns before any of them
		// finish.
		List<RecordingFile> list = RecordingFile.findPendingDropboxUploads();
		AppHelper.Log(tag, "There are " + list.size() + " pending dropbox jobs");
		for (RecordingFile rf : list) {
			AppHelper.Log(tag, "Processing " + rf.FilePath);
			Dropbox.uploadFileToDropBox(rf);

		}

	}
}
