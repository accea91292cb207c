/*
 * Sends recordings to a configured web hook from a background service, either one job or every
 * pending job in the queue. Each file gets its own WebHookUploader built from the stored web hook
 * config and the file's absolute path. Results are reported to CloudConfigManager, and FAIL or
 * MISCONFIGURED goes to handleUploadFailure, which may turn off upload-when-finished and then
 * stops the service. A single notification under notificationId shows progress and is cancelled in
 * onDestroy.
 */
package com.ixvevex.cloud;

import android.os.Build;

import com.ixvevex.asr.R;

import java.util.List;

import com.ixvevex.asr.AppUtils;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;

public class WebHookIntentService extends CloudIntentService {
    /**
     * True on Android O and later; below O the WEBHOOK_UPLOAD_NOTIFICATION preference decides,
     * defaulting to true.
     */
    public boolean notificationsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || AppPreferences.getInstance(AppContext.getContext()).getBoolean(AppPreferences.CloudPreferenceKeys.WEBHOOK_UPLOAD_NOTIFICATION, true);
    public int notificationId = 2906;

    @Override
    public void onCreate() {
        super.onCreate();
        // cancel the earlier cloud notification if any
        notificationManager.cancel(4992);
        // On O and later a waiting notification is posted as soon as the service is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotification(getString(R.string.cloud_please_wait));
        }
    }

    @Override
    public void onDestroy() {
        if (AppUtils.debugEnabled) {
            AppUtils.getLogger().log("WebHookIntentService", "onDestroy");
        }
        notificationManager.cancel(notificationId);
        super.onDestroy();
    }

    @Override
    public void upload(UploadJob uploadJob) {
        //set base folder
        uploadJob.setBaseFolder(AppContext.getBaseFolder(uploadJob.getFile().getName()));
        showNotification(uploadJob.getDisplayName());
        // The config is read again on each call, and a new uploader is built for this file alone.
        EmailResult result = new WebHookUploader(
                CloudConfigManager.getWebHookConfig(), uploadJob.getFile().getAbsolutePath()).upload();

        CloudConfigManager.handleUploadResult(serviceContext, result.getResultCode(), uploadJob.getFile(), CloudServiceType.WEBHOOOK);
        if (result.getResultCode() == EmailResult.ResultCode.MISCONFIGURED || result.getResultCode() == EmailResult.ResultCode.FAIL) {
            handleUploadFailure(uploadJob, result.getResultCode() == EmailResult.ResultCode.MISCONFIGURED);
        }
    }

    /**
     * Misconfiguration clears the connected status and, if AUTO_DISCONNECT is on (default true),
     * turns off upload-when-finished. Other failures do the same only once the file's web hook
     * retry count is above 15: a count of 16 disconnects, 15 keeps it connected. The service is
     * stopped in every case.
     */
    public final void handleUploadFailure(UploadJob uploadJob, boolean isMisconfigured) {
        if (AppUtils.debugEnabled) {
            AppUtils.getLogger().log("WebHookIntentService", "WebHook connection failed");
        }
        if (isMisconfigured) {
            //connection failed, remove connected status
            CloudConfigManager.setDisconnected(serviceContext, CloudServiceType.WEBHOOOK);

            //Disconnect if AUTO_DISCONNECT is TRUE in settings
            boolean disconnect = AppPreferences.getInstance(AppContext.getContext()).getBoolean(AppPreferences.CloudPreferenceKeys.AUTO_DISCONNECT, true);

            if (AppUtils.debugEnabled) {
                AppUtils.getLogger().log("WebHookIntentService", "WebHook connection failure and AUTO_DISCONNECT is " + disconnect);
            }
            if (disconnect) {
                //disconnect properly
                AppPreferences.getInstance(AppContext.getContext()).setBoolean(AppPreferences.CloudPreferenceKeys.UPLOAD_TO_WEB_HOOK_WHEN_FINISHED, false);
            }
        } else if (uploadJob != null) {
            RecordingFile item = RecordingRepository.getInstance().findByPath(uploadJob.getFile().getAbsolutePath());
            if (item != null) {
                //for errors other than misconfiguration, disconnect if this file has been tried more than 15 times
                if (item.getWebHookRetryCount() > 15) {
                    if (AppUtils.debugEnabled) {
                        AppUtils.getLogger().log("WebHookIntentService", "WebHook has been trying to upload this file for more than 15 times. Disconnect cloud service!");
                    }
                    //connection failed, remove connected status
                    CloudConfigManager.setDisconnected(serviceContext, CloudServiceType.WEBHOOOK);
                    //disconnect properly
                    AppPreferences.getInstance(AppContext.getContext()).setBoolean(AppPreferences.CloudPreferenceKeys.UPLOAD_TO_WEB_HOOK_WHEN_FINISHED, false);
                }
            }
        }

        this.stopSelf();
    }


    @Override
    public void processQueue(boolean cleanUpFirst, boolean pauseModeEnabled) {
        // cleanUpFirst is not used here. The config is read once and shared by the uploaders of
        // every job in this pass.
        WebHookConfig webHookConfig = CloudConfigManager.getWebHookConfig();
        List uploadJobs = AppContext.getPendingUploadJobs(CloudServiceType.WEBHOOOK, pauseModeEnabled, false);
        int totalFiles = uploadJobs.size();
        if (totalFiles > 0) {
            if (AppUtils.debugEnabled) {
                AppUtils.getLogger().log("WebHookIntentService", "There are " + totalFiles + " pending WEBHOOOK jobs");
            }
            for (int i = 0; i < totalFiles; i++) {
                UploadJob uploadJob = (UploadJob) uploadJobs.get(i);
                if (AppUtils.debugEnabled) {
                    AppUtils.getLogger().log("WebHookIntentService", "Processing " + uploadJob.getFile().getAbsolutePath());
                }
                showNotification(uploadJob.getDisplayName());
                EmailResult result = new WebHookUploader(
                        webHookConfig, uploadJob.getFile().getAbsolutePath()).upload();
                CloudConfigManager.handleUploadResult(serviceContext, result.getResultCode(), uploadJob.getFile(), CloudServiceType.WEBHOOOK);
                // The first FAIL or MISCONFIGURED result stops the service through
                // handleUploadFailure, and the return leaves the remaining jobs untried; other
                // non-success codes continue to the next job.
                if (result.getResultCode() == EmailResult.ResultCode.MISCONFIGURED || result.getResultCode() == EmailResult.ResultCode.FAIL) {
                    handleUploadFailure(uploadJob, result.getResultCode() == EmailResult.ResultCode.MISCONFIGURED);
                    return;
                }
            }
        } else {
            if (AppUtils.debugEnabled) {
                AppUtils.getLogger().log("WebHookIntentService", "There are no pending files!");
            }
        }
    }


    public final void showNotification(String title) {
        if (notificationsEnabled) {
            // Builds the notification text from the application name and the web hook label,
            // joined with " - ".
            String msg = String.format("%s - %s", getString(R.string.application_name), getString(R.string.cloud_webhook));
            postNotification(AppContext.getNotificationChannel(), msg, title, notificationId);
        }
    }
}
