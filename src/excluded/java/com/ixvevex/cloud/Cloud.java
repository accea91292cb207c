/*
 * Routes a finished recording to Dropbox, automatic email and Google Drive, according to the
 * user's settings and the current network state. Each route either hands the file to that
 * service's uploader or marks the file's own status field PENDING and saves it. Marked files are
 * later picked up by queue methods such as Dropbox.processeDropboxSyncQuee. SYNC_STATUS supplies
 * the integers stored in those RecordingFile fields. Google Drive work runs on new threads,
 * because building a GoogleDrive object fetches an auth token over the network. When that fetch
 * throws UserRecoverableAuthException, the saved account name is cleared, which unlinks Drive for
 * later calls.
 */
package com.ixvevex.cloud;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.ixvevex.asr.App;
import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.R;
import com.ixvevex.asr.model.RecordingFile;

import java.io.File;
import java.io.IOException;

public class Cloud {

	static String tag = "Cloud";
	/**
	 * Integer codes stored in the RecordingFile status fields; an item saved with 1 (PENDING) is
	 * what the pending-upload queries select.
	 */
	public enum SYNC_STATUS {
		NO_STATUS(0),
		PENDING(1),
		PROCESSING(2),
		SENT(3); 
			
		private int value;
		private SYNC_STATUS(int value) { this.value=value; }
		public int getValue() { return value; }
	}

	/**
	 * Delete recording file from dropbox if enabled in settings
	 */
	public static void deleteDropbox(File f) {
		Boolean deletefromdropbox = App.getAppSettings().getSettingBoolean("DELETE_FROM_DROPBOX", false);
		if (deletefromdropbox) {
			Dropbox.deleteFileFromDropBox(f);
		}
	}
	
	
	
	/**
	 * Delete recording file from google drive if enabled in settings 
	 */
	public static void deleteGoogleDrive(File f) {
		Boolean deletefromgoogledrive = App.getAppSettings().getSettingBoolean("DELETE_FROM_GOOGLE_DRIVE", false);
		// Only runs when the setting is on and the device is online; otherwise nothing happens and
		// no pending delete is recorded.
		if (deletefromgoogledrive  && AppHelper.isOnline(App.getContext()) ) {
			final String accountName = App.getAppSettings().getSettingString("GOOGLE_DRIVE_ACCOUNTNAME", ""); 
			if(!accountName.equals("")){
				final File fcopy=f;
				// A new thread is used because the GoogleDrive constructor fetches a token and the
				// Drive calls block.
				new Thread(new Runnable() {
					public void run() {
						try {
							GoogleDrive drive = new GoogleDrive(accountName);
							try {
								drive.deleteFileFromDrive(fcopy);
							} catch (IOException e) {
								AppHelper.Log(tag, "Deleting file from google drive failed");
								e.printStackTrace();
							}
						} catch (UserRecoverableAuthException e) {
							// Toasts must be shown from the main thread
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									Toast.makeText(App.getContext(),R.string.google_drive_token_expired,Toast.LENGTH_SHORT).show();
								}
							});
							// Clearing the account name makes later uploads and deletes treat
							// Google Drive as not linked until the user signs in again.
							App.getAppSettings().saveSettingString("GOOGLE_DRIVE_ACCOUNTNAME", "");
							e.printStackTrace();
						} 
					}
				}).start();
				 
			} else{
				AppHelper.Log(tag, "Google drive account not linked but delete called why?");
			}
		}
	} 
	
	
	
	/**
	 * Send recording files to cloud services (email,dropbox and google cloud)
	 */
	public static void cloudUploadAndEmail(final RecordingFile rf) {
		
		// Network state is read once, so all three routes decide on the same snapshot even if
		// connectivity changes partway through.
		Boolean send_email = App.getAppSettings().getSettingBoolean("SEND_EMAIL_WHEN_RECORDING_FINISHED", false);
		Boolean is_online = AppHelper.isOnline(App.getContext());
		Boolean is_wifi = AppHelper.isConnectedViaWifi(App.getContext());
		Boolean dropbox_wifi_only = App.getAppSettings().getSettingBoolean("DROPBOX_WIFI_ONLY", false);
		Boolean autoemail_wifi_only = App.getAppSettings().getSettingBoolean("AUTO_EMAIL_WIFI_ONLY", false);
		Boolean GOOGLE_DRIVE_WIFI_ONLY = App.getAppSettings().getSettingBoolean("GOOGLE_DRIVE_WIFI_ONLY", false); 

		//send to dropbox
		sendtoDropbox(rf, dropbox_wifi_only, is_wifi);
		
		//send auto email
		sendAutoEmail(rf, autoemail_wifi_only, is_online, is_wifi, send_email);
	
		/*
		 * Send to google drive
		 */
		sendToGoogleDrive(rf,GOOGLE_DRIVE_WIFI_ONLY,is_online,is_wifi);
		

	}
	
	public static void sendToGoogleDrive(final RecordingFile rf,boolean GOOGLE_DRIVE_WIFI_ONLY,boolean is_online,boolean is_wifi){
		
		/**
		 * Upload to Google Drive
		 */
		final String accountName = App.getAppSettings().getSettingString("GOOGLE_DRIVE_ACCOUNTNAME", "");
		// An empty saved account name means Drive was never linked or was unlinked after an auth
		// failure.
		if (!accountName.equals("")) {

			//there is a google account setup. Check if always or wifi only
			if (is_online) {

				// start thread
				new Thread(new Runnable() {
					public void run() {
						try {
							GoogleDrive drive = new GoogleDrive(accountName);

							// upload if needed
							if (GOOGLE_DRIVE_WIFI_ONLY && is_wifi) {
								AppHelper.Log(tag, "Gdrive wifi ony, syncing");
								drive.uploadFileToDrive(rf);

							} else if (!GOOGLE_DRIVE_WIFI_ONLY) {
								AppHelper.Log(tag, "Gdrive always sync, syncing");
								drive.uploadFileToDrive(rf);
							} else {
								AppHelper.Log(tag, "Gdrive wifi only and wifi is NOT connected, NOT syncing");
								rf.GDriveSyncStatus = SYNC_STATUS.PENDING.getValue();
								rf.save();
							}

						} catch (UserRecoverableAuthException e) {
							
							// Unable to authenticate, account maybe revoked
							App.getAppSettings().saveSettingString("GOOGLE_DRIVE_ACCOUNTNAME", "");
							e.printStackTrace();
						}

					}
				}).start();

			} else {
				AppHelper.Log(tag, "Google drive always but phone is offline, NOT sending");
				rf.GDriveSyncStatus = SYNC_STATUS.PENDING.getValue();
				rf.save();
			}

		} else {
			AppHelper.Log(tag, "There is no GDrive account setup. Not syncing");
		}

	}
	
	public static void sendtoDropbox(RecordingFile rf,boolean dropbox_wifi_only,boolean is_wifi){
		
		/**
		 * Send to dropbox
		 */

		if (Dropbox.hasLinkedAccount()) {

			// Unlike the other two routes, this does not check is_online. With wifi-only off, the
			// upload is attempted anyway, and a failure inside uploadFileToDropBox marks the file
			// PENDING there.
			if (dropbox_wifi_only && is_wifi) {
				AppHelper.Log(tag, "Dropbox wifi only and wifi is connected, syncing");
				Dropbox.uploadFileToDropBox(rf);
			} else if (!dropbox_wifi_only) {
				AppHelper.Log(tag, "Dropbox always sync, syncing");
				Dropbox.uploadFileToDropBox(rf);
			} else {
				AppHelper.Log(tag, "Dropbox wifi only and wifi is NOT connected, NOT syncing");
				rf.DrobBoxSyncStatus = SYNC_STATUS.PENDING.getValue();
				rf.save();
			}

		} else {
			AppHelper.Log(tag, "Dropbox is not linked. NOT Syncing");
		}
	
	}
	
	

	
	public static void sendAutoEmail(RecordingFile rf,boolean autoemail_wifi_only,boolean is_online,boolean is_wifi,boolean send_email){
		
		/**
		 * Auto email
		 */

		if (send_email) {

			if (is_online) {

				// Single & on two booleans evaluates both sides but gives the same result as &&.
				if (autoemail_wifi_only & is_wifi) {
					AppHelper.Log(tag, "Auto email wifi only and wifi is connected, sending");
					MailSender.sendMail(rf);
				} else if (!autoemail_wifi_only) {
					AppHelper.Log(tag, "Auto email always, sending");
					MailSender.sendMail(rf);
				} else {
					AppHelper.Log(tag, "Auto email only Wi-Fi and Wi-Fi is NOT connected, NOT sending");
					// Both the wifi-only miss and the offline case below store PENDING, so the
					// same queue can resend either.
					rf.AutoEmailStatus = SYNC_STATUS.PENDING.getValue();
					rf.save();
				}

			} else {
				AppHelper.Log(tag, "Auto email always but phone is offline, NOT sending");
				rf.AutoEmailStatus = SYNC_STATUS.PENDING.getValue();
				rf.save();
			}
		} else {
			AppHelper.Log(tag, "Auto email is off, NOT sending");
		}
	
	}

}
