/*
 * Uploads recordings to a Google Drive folder titled ASRRecordings, replays pending uploads,
 * performs a full resync and deletes a file by name. The constructor builds an authorized Drive
 * client at once and throws UserRecoverableAuthException if the user must re-consent. Because the
 * token fetch blocks, instances must be created off the main thread. Every upload first looks up
 * the folder by title, creating it if absent, and parents the new file under it. It then records
 * SENT, or PENDING with an incremented try count, on the RecordingFile. Other errors are printed
 * and leave mService null, which performFullSync and deleteFileFromDrive check before doing
 * anything.
 */
package com.ixvevex.cloud;

import android.content.Context;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.ixvevex.asr.App;
import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.model.RecordingFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GoogleDrive {
	private Drive mService;
	private String mAccount;
	private Context mContext = App.getContext();
	String tag = getClass().getName();

	/**
	 * Throws only the recoverable auth exception; any other setup failure leaves the object usable
	 * but without a service.
	 */
	public GoogleDrive(String accountName) throws UserRecoverableAuthException {
		mAccount = accountName;
		mService = getDriveService();
	}

	/**
	 * Upload file to google drive
	 */

	public void uploadFileToDrive(RecordingFile rf) {
		try {
			// Passing false looks up or creates the folder without clearing it; this costs one
			// list request per upload.
			String dirId = getFoldeRId(false);
			AppHelper.Log(tag, "Uploading " + rf.Name);
			String mimeType = AppHelper.getMime(rf.Name);
			File mediaFile = new File(rf.FilePath);
			FileContent fileContent = new FileContent(mimeType, mediaFile);
			com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
			body.setTitle(rf.Name);
			body.setMimeType(mimeType);
			body.setParents(buildParentFolderList(dirId));
			// Each call inserts a new Drive file, so uploading the same recording twice leaves two
			// files with the same title.
			com.google.api.services.drive.model.File file = mService.files().insert(body, fileContent).execute();
			if (file != null) {
				AppHelper.Log(tag, "uploaded");
				rf.GDriveSyncStatus = Cloud.SYNC_STATUS.SENT.getValue();
			} else {
				rf.GDriveSyncStatus = Cloud.SYNC_STATUS.PENDING.getValue();
				rf.GDriveSyncTries += 1;
			}

			// Reached only when insert returns. If any step throws, the catches below print the
			// error and the recording is neither updated nor saved, so its previous status stays.
			rf.save();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/***
	 * Will iterate through recordings where Google Drive is pending and will upload
	 * them
	 */
	public void processeGoogleDriveSyncQuee() {

		List<RecordingFile> list = RecordingFile.findPendingGdriveUploads();

		AppHelper.Log(tag, "There are " + list.size() + " pending GoogleDriveSync jobs");
		for (RecordingFile rf : list) {
			AppHelper.Log(tag, "Processing " + rf.FilePath);
			// Uploads run one after another on the caller's thread, each doing its own folder
			// lookup.
			uploadFileToDrive(rf);

		}

	}

	/**
	 * Remove existing files from the folder and upload all recordings to google drive
	 */
	public void performFullSync() {
		if (mService == null) {
			AppHelper.Log(tag, "Google Drive service is not available");
			return;
		}

		try {
			// Passing true empties an existing folder first, so after the loop it holds exactly
			// one copy of each stored recording.
			String dirId = getFoldeRId(true);
			List<RecordingFile> recordings = RecordingFile.listAll(RecordingFile.class);

			for (RecordingFile item : recordings) {

				AppHelper.Log(tag, "Uploading " + item.Name);
				String mimeType = AppHelper.getMime(item.Name);
				File mediaFile = new File(item.FilePath);
				FileContent fileContent = new FileContent(mimeType, mediaFile);
				com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
				body.setTitle(item.Name);
				body.setMimeType(mimeType);
				body.setParents(buildParentFolderList(dirId));
				// The folder id is looked up once before the loop and reused for every insert.
				com.google.api.services.drive.model.File file = mService.files().insert(body, fileContent).execute();
				if (file != null) {
					AppHelper.Log(tag, "uploaded");
					item.GDriveSyncStatus = Cloud.SYNC_STATUS.SENT.getValue();
				} else {
					item.GDriveSyncStatus = Cloud.SYNC_STATUS.PENDING.getValue();
					item.GDriveSyncTries += 1;
				}
				item.save();

			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Remove all files from folder
	 * 
	 * @param folderId
	 */
	private void removeFileFromFolder(String folderId) {
		try {
			Drive.Children.List request = mService.children().list(folderId);
			// Pages through the folder's children until the page token is null or empty. An
			// IOException on a page clears the token, which ends the loop without retrying.
			do {
				try {
					ChildList children = request.execute();

					for (ChildReference child : children.getItems()) {
						// Removes the child reference, taking the file out of this folder.
						mService.children().delete(folderId, child.getId()).execute();
					}

					request.setPageToken(children.getNextPageToken());
				} catch (IOException e) {
					request.setPageToken(null);
					e.printStackTrace();
				}
			} while (request.getPageToken() != null && request.getPageToken().length() > 0);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get folder that we will share files in. Will create one if not found and
	 * return its id
	 * 
	 * @throws IOException
	 */
	private String getFoldeRId(boolean removefiles) throws IOException {

		// With the drive.file scope requested in getDriveService, this query sees only files this
		// app created or opened. If several folders match, the first listed is used.
		FileList fl = mService.files().list().setQ("title = 'ASRRecordings' and trashed = false").execute();
		String folderId = "";
		if (fl.getItems().size() == 0) {
			// folder has not been created. Lets create one
			com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
			body.setTitle("ASRRecordings");
			body.setMimeType("application/vnd.google-apps.folder");
			body.setDescription("ASR Recordings folder - Do not delete");
			// A newly created folder is empty, so removefiles has nothing to do on this path.
			com.google.api.services.drive.model.File file = mService.files().insert(body).execute();
			folderId = file.getId();

		} else {

			// folder found get its id
			folderId = fl.getItems().get(0).getId();

			// remove all files if needed
			if (removefiles) {
				removeFileFromFolder(folderId);
			}

		}

		return folderId;
	}

	private List<ParentReference> buildParentFolderList(String folderId) {

		List<ParentReference> parents = new ArrayList<ParentReference>();

		ParentReference fileParent = new ParentReference();

		fileParent.setId(folderId);
		parents.add(fileParent);

		return parents;
	}

	/**
	 * Get Drive services. Always return the same instance
	 * 
	 * @throws UserRecoverableAuthException
	 * 
	 */
	private Drive getDriveService() throws UserRecoverableAuthException {
		if (mService == null) {

			try {
				// The drive.file scope limits access to files this app created or opened.
				GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(mContext, "https://www.googleapis.com/auth/drive.file");
				credential.setSelectedAccountName(mAccount);
				// Fetching the token now makes an auth problem surface in the constructor as
				// UserRecoverableAuthException instead of on the first request.
				credential.getToken();
				mService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
			} catch (Exception e) {
				if (e instanceof UserRecoverableAuthException) {
					throw (UserRecoverableAuthException) e;
				} else {
					e.printStackTrace();
				}

			}

		}

		// Returns the cached service, or null if setup failed, because the build above runs only
		// while mService is null.
		return mService;
	}

	public void deleteFileFromDrive(File file) throws IOException {
		if (mService == null) {
			AppHelper.Log(tag, "Google Drive service is not available");
			return;
		}
		AppHelper.Log(tag, "Deleting " + file.getName() + " from google drive");
		// escape backslashes and quotes so the file name stays a literal in the query
		String escapedName = file.getName().replace("\\", "\\\\").replace("'", "\\'");
		// Searches the whole accessible Drive by title, not just the ASRRecordings folder.
		FileList fl = mService.files().list().setQ("title = '" + escapedName + "' and trashed = false").execute();
		if (fl.getItems().size() > 0) {
			// When several files share the title, only the first listed is deleted; files.delete
			// removes it permanently rather than moving it to trash.
			String fileId = fl.getItems().get(0).getId();
			mService.files().delete(fileId).execute();
		} else {
			AppHelper.Log(tag, file.getName() + " was not on google drive");
		}
	}

}
