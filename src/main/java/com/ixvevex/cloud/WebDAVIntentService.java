/*
 * Uploads recordings to a WebDAV server from a background service, either one file, one job or the
 * whole pending queue. onCreate builds a single WebDavClient from the stored WebDAV config and the
 * cleaned cloud folder name, and every upload path connects through it first. Queued uploads
 * switch the client into queue mode, while uploadFile switches it off. Results go to
 * CloudConfigManager, and a FAIL, a MISCONFIGURED result or a failed connection goes to
 * handleUploadFailure, which may mark WebDAV disconnected and stops the service.
 */
package com.ixvevex.cloud;

import android.os.Build;

import com.ixvevex.asr.R;

import java.io.File;
import java.util.List;

import com.ixvevex.asr.AppUtils;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;

public class WebDAVIntentService extends CloudIntentService {
    public WebDavClient webDavClient;
    /**
     * True on Android O and later; below O the WEBDAV_UPLOAD_NOTIFICATION preference decides,
     * defaulting to true.
     */
    public boolean notificationsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || AppPreferences.getInstance(AppContext.getContext()).getBoolean(AppPreferences.CloudPreferenceKeys.WEBDAV_UPLOAD_NOTIFICATION, true);
    public String TAG = "WebDAVIntentService";
    public int notificationId = 711;
    public String cloudFolder = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The folder is resolved once here, so a later change to the folder preference reaches the
        // client only when a new service instance is created.
        webDavClient = webDavClient = new WebDavClient(CloudConfigManager.getWebDavConfig(), "ASRRecordings", getCloudFolder());
        // cancel the earlier cloud notification if any
        notificationManager.cancel(4996);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotification(getString(R.string.cloud_please_wait));
        }
    }

    @Override
    public void onDestroy() {
        if (AppUtils.debugEnabled) {
            AppUtils.getLogger().log(TAG, "onDestroy");
        }
        notificationManager.cancel(notificationId);
        super.onDestroy();
    }

    public final String getCloudFolder() {
        String folder = cloudFolder;
        if (folder == null) {
            String rawName = AppPreferences.getInstance(AppContext.getContext()).getString(AppPreferences.CloudPreferenceKeys.WEBDAV_CLOUD_FOLDER, "ASRRecordings");
            folder = new FolderNameHelper(rawName).getCleanName();
        }
        return folder;
    }

    @Override
    public void upload(UploadJob uploadJob) {
        if (AppUtils.debugEnabled) {
            AppUtils.getLogger().log(TAG, "upload()");
        }

        // Each call connects before uploading. A refused connection is passed on as an ordinary
        // failure, not a misconfiguration, so only the retry count can lead to a disconnect.
        if (webDavClient.connect()) {
            // Queue mode is on for job uploads; uploadFile turns it off for a direct single-file
            // upload.
            webDavClient.setQueueMode(true);
            //set base folder
            uploadJob.setBaseFolder(AppContext.getBaseFolder(uploadJob.getFile().getName()));
            showNotification(uploadJob.getDisplayName());
            //begin uploading
            EmailResult result = webDavClient.upload(uploadJob);
            CloudConfigManager.handleUploadResult(serviceContext, result.getResultCode(), uploadJob.getFile(), CloudServiceType.WEBDAV);
            if (result.getResultCode() == EmailResult.ResultCode.MISCONFIGURED || result.getResultCode() == EmailResult.ResultCode.FAIL) {
                handleUploadFailure(uploadJob, result.getResultCode() == EmailResult.ResultCode.MISCONFIGURED);
            }
        } else {
            //we can't connect Cancelling!
            if (AppUtils.debugEnabled) {
                AppUtils.getLogger().log(TAG, "Cannot connect to the WEbDav service at the moment");
            }
            // With no connection there is no result to report; handleUploadFailure still checks
            // this file's retry count and stops the service.
            handleUploadFailure(uploadJob, false);
        }
    }

    /**
     * Misconfiguration clears the connected status and, when AUTO_DISCONNECT is on (default true),
     * turns off upload-when-finished. Other failures do both only when the file's WebDAV retry
     * count is above 15, so a count of 16 disconnects and 15 does not. A null job skips the count
     * lookup.
     */
    public final void handleUploadFailure(UploadJob uploadJob, boolean isMisconfigured) {
        if (AppUtils.debugEnabled) {
            AppUtils.getLogger().log(TAG, "WebDAV connection failed");
        }
        if (isMisconfigured) {
            //connection failed, remove connected status
            CloudConfigManager.setDisconnected(serviceContext, CloudServiceType.WEBDAV);
            //Disconnect if AUTO_DISCONNECT is TRUE in settings
            boolean disconnect = AppPreferences.getInstance(AppContext.getContext()).getBoolean(AppPreferences.CloudPreferenceKeys.AUTO_DISCONNECT, true);
            if (AppUtils.debugEnabled) {
                AppUtils.getLogger().log(TAG, "WebDAV connection failure and AUTO_DISCONNECT is " + disconnect);
            }
            if (disconnect) {
                //disconnect properly
                AppPreferences.getInstance(AppContext.getContext()).setBoolean(AppPreferences.CloudPreferenceKeys.UPLOAD_TO_WEBDAV_WHEN_RECORDING_FINISHED, false);
            }
        } else if (uploadJob != null) {
            //for errors other than misconfiguration, disconnect if this file has been tried more than 15 times
            RecordingFile item = RecordingRepository.getInstance().findByPath(uploadJob.getFile().getAbsolutePath());
            if (item != null) {
                if (item.getWebDavRetryCount() > 15) {
                    if (AppUtils.debugEnabled) {
                        AppUtils.getLogger().log(TAG, "WebDAV has been trying to upload this file for more than 15 times. Disconnect cloud service!");
                    }
                    //connection failed, remove connected status
                    CloudConfigManager.setDisconnected(serviceContext, CloudServiceType.WEBDAV);
                    //disconnect properly
                    AppPreferences.getInstance(AppContext.getContext()).setBoolean(AppPreferences.CloudPreferenceKeys.UPLOAD_TO_WEBDAV_WHEN_RECORDING_FINISHED, false);
                }
            }
        }

        // Reached in every branch, including the null job passed when processQueue cannot connect.
        this.stopSelf();
    }

    @Override
    public void uploadFile(String filePath) {
        // If connect fails, nothing is uploaded: an unreachable server is a failure, a refused login a misconfiguration.
        if (webDavClient.connect()) {
            // This path reports no result through handleUploadResult and never calls
            // handleUploadFailure, so the service is not stopped here.
            webDavClient.setQueueMode(false);
            webDavClient.uploadFile(filePath);
        } else {
            // A non-null connectError picks FAIL and a null one picks MISCONFIGURED. The result
            // goes out through sendResult for that file, bypassing the retry-count logic.
            CloudConfigManager.sendResult(serviceContext, webDavClient.connectError != null ? EmailResult.ResultCode.FAIL
                    : EmailResult.ResultCode.MISCONFIGURED, new File(filePath), CloudServiceType.WEBDAV);
        }
    }

    @Override
    public void processQueue(boolean cleanUpFirst, boolean pauseModeEnabled) {
        if (AppUtils.debugEnabled) {
            AppUtils.getLogger().log(TAG, "processQueue");
        }
        // One connection serves the whole queue; it is opened before cleanup and before the
        // pending list is read.
        if (webDavClient.connect()) {
            webDavClient.setQueueMode(true);
            if (cleanUpFirst) {
                if (AppUtils.debugEnabled) {
                    AppUtils.getLogger().log("UPLOAD_JOB_ACTION_PROCESS_QUEUE", "cleanFirst: True, deleting files");
                }
                webDavClient.cleanUp();
                // Queue mode is set again after cleanUp, so the uploads below run with it on
                // whatever state cleanUp leaves.
                webDavClient.setQueueMode(true);
            }
            List uploadJobs = AppContext.getPendingUploadJobs(CloudServiceType.WEBDAV, pauseModeEnabled, false);
            if (uploadJobs.size() > 0) {
                if (AppUtils.debugEnabled) {
                    AppUtils.getLogger().log(TAG, "There are " + uploadJobs.size() + " pending uploads");
                }
                // size() is read on every pass; the loop ends at the end of the list or at the
                // first FAIL or MISCONFIGURED result.
                for (int i = 0; i < uploadJobs.size(); i++) {
                    UploadJob uploadJob = (UploadJob) uploadJobs.get(i);
                    showNotification(uploadJob.getDisplayName());
                    if (AppUtils.debugEnabled) {
                        AppUtils.getLogger().log(TAG, "Processing " + uploadJob.getFile().getAbsolutePath());
                    }
                    EmailResult result = webDavClient.upload(uploadJob);
                    CloudConfigManager.handleUploadResult(serviceContext, result.getResultCode(), uploadJob.getFile(), CloudServiceType.WEBDAV);
                    if (result.getResultCode() == EmailResult.ResultCode.MISCONFIGURED || result.getResultCode() == EmailResult.ResultCode.FAIL) {
                        // handleUploadFailure stops the service, and the return keeps the rest of
                        // the list from being tried.
                        handleUploadFailure(uploadJob, result.getResultCode() == EmailResult.ResultCode.MISCONFIGURED);
                        return;
                    }
                }
            } else {
                if (AppUtils.debugEnabled) {
                    AppUtils.getLogger().log(TAG, "There are no pending files");
                }
            }
        } else {
            //cancelling...
            if (AppUtils.debugEnabled) {
                AppUtils.getLogger().log(TAG, "Cannot connect to the WebDAV server at the moment");
            }
            // A null job makes handleUploadFailure skip the retry check, so it only logs and stops
            // the service.
            handleUploadFailure(null, false);
        }
    }

    public final void showNotification(String title) {
        if (notificationsEnabled) {
            // Builds the notification text from the application name and the WebDAV label, joined
            // with " - ".
            String msg = String.format("%s - %s", getString(R.string.application_name), getString(R.string.cloud_webdav));
            postNotification(AppContext.getNotificationChannel(), msg, title, notificationId);
        }
    }
}
