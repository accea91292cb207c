/*
 * Uploads recordings to OneDrive from a background service, either one job or every pending job in
 * the queue. onBeforeProcessIntent lazily builds the OneDriveSyncJob uploader that both upload and
 * processQueue use, and getCloudFolder supplies the target folder name from preferences. Each
 * upload result is reported to CloudConfigManager. A FAIL or MISCONFIGURED result goes to
 * handleUploadFailure, which may mark OneDrive disconnected and then stops the service. Progress
 * appears in a single notification under notificationId, which onDestroy cancels.
 */
package com.ixvevex.cloud;

import android.content.Intent;
import android.os.Build;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;

import java.io.File;
import java.util.List;

import com.ixvevex.asr.AppUtils;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.cloud.onedrive.OneDriveClients;
import com.ixvevex.cloud.onedrive.OneDriveSyncJob;

public class OneDriveIntentService extends CloudIntentService {
    public static String TAG = "OneDriveIntentService";
    public OneDriveSyncJob uploader;
    /**
     * True on Android O and later whatever the preference says; below O the
     * ONE_DRIVE_UPLOAD_NOTIFICATION preference decides, defaulting to true. It is evaluated once,
     * when the service object is created.
     */
    public boolean notificationsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || AppPreferences.getInstance(AppContext.getContext()).getBoolean(AppPreferences.CloudPreferenceKeys.ONE_DRIVE_UPLOAD_NOTIFICATION, true);
    public int notificationId = 707;
    public String cloudFolder = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // cancel the earlier cloud notification if any
        notificationManager.cancel(4999);
        // Only on O and later is a waiting notification posted at creation; earlier versions show
        // nothing until the first upload posts its title.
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

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Keeps the delivered intent in the inherited currentIntent field after the base class has
        // handled the start.
        this.currentIntent = intent;
    }


    /**
     * While cloudFolder is null, the preference is read again on every call. It defaults to
     * ASRRecordings and is passed through FolderNameHelper for a cleaned name. The result is not
     * stored back in the field.
     */
    public final String getCloudFolder() {
        String folder = cloudFolder;
        if (folder == null) {
            String rawName = AppPreferences.getInstance(AppContext.getContext()).getString(AppPreferences.CloudPreferenceKeys.ONE_DRIVE_CLOUD_FOLDER, "ASRRecordings");
            folder = new FolderNameHelper(rawName).getCleanName();
        }
        return folder;
    }

    @Override
    public void upload(UploadJob uploadJob) {
        //set base folder
        uploadJob.setBaseFolder(AppContext.getBaseFolder(uploadJob.getFile().getName()));
        showNotification(uploadJob.getDisplayName());
        // Relies on uploader having been created by onBeforeProcessIntent; if it is still null,
        // this line throws NullPointerException.
        EmailResult result = uploader.upload(uploadJob, getCloudFolder());
        CloudConfigManager.handleUploadResult(serviceContext, result.getResultCode(), uploadJob.getFile(), CloudServiceType.ONEDRIVE);

        // Any non-success code, not only FAIL and MISCONFIGURED, overwrites
        // LAST_EMAIL_RESULT_DATA, so only the latest failure's data is kept.
        if (result.getResultCode() != EmailResult.ResultCode.SUCCESS) {
            //save the result data of the failed upload
            AppPreferences.getInstance(AppContext.getContext()).setString(AppPreferences.CloudPreferenceKeys.LAST_EMAIL_RESULT_DATA, result.getResultData());
        }
        if (result.getResultCode() == EmailResult.ResultCode.MISCONFIGURED || result.getResultCode() == EmailResult.ResultCode.FAIL) {
            handleUploadFailure(uploadJob, result.getResultCode() == EmailResult.ResultCode.MISCONFIGURED);
        }

    }

    /**
     * A misconfiguration always clears the connected status, but it turns the link flag off only
     * when AUTO_DISCONNECT is on (default true). Any other failure disconnects only when the
     * file's recorded try count exceeds 15, whatever AUTO_DISCONNECT says: a count of 15 keeps the
     * service connected and 16 disconnects it. A null job, or a path with no repository record,
     * skips that check. Both branches end by stopping the service.
     */
    public final void handleUploadFailure(UploadJob uploadJob, boolean isMisconfigured) {
        if (AppUtils.debugEnabled) {
            AppUtils.getLogger().log(TAG, "ONEDRIVE connection failed");
        }
        if (isMisconfigured) {
            //connection failed, remove connected status
            CloudConfigManager.setDisconnected(serviceContext, CloudServiceType.ONEDRIVE);

            //Disconnect if AUTO_DISCONNECT is TRUE in settings
            boolean disconnect = AppPreferences.getInstance(AppContext.getContext()).getBoolean(AppPreferences.CloudPreferenceKeys.AUTO_DISCONNECT, true);

            if (AppUtils.debugEnabled) {
                AppUtils.getLogger().log(TAG, "ONEDRIVE connection failure and AUTO_DISCONNECT is " + disconnect);
            }
            if (disconnect) {
                //disconnect properly
                AppPreferences.getInstance(AppContext.getContext()).setBoolean(AppPreferences.CloudPreferenceKeys.ONE_DRIVE_LINK_NEW, false);
            }
        } else if (uploadJob != null) {
            RecordingFile item = RecordingRepository.getInstance().findByPath(uploadJob.getFile().getAbsolutePath());
            if (item != null) {
                //for errors other than misconfiguration, disconnect if this file has been tried more than 15 times
                if (item.getOneDriveTryCount() > 15) {
                    if (AppUtils.debugEnabled) {
                        AppUtils.getLogger().log(TAG, "OneDrive has been trying to upload this file for more than 15 times. Disconnect cloud service!");
                    }
                    //connection failed, remove connected status
                    CloudConfigManager.setDisconnected(serviceContext, CloudServiceType.ONEDRIVE);
                    //disconnect properly
                    AppPreferences.getInstance(AppContext.getContext()).setBoolean(AppPreferences.CloudPreferenceKeys.ONE_DRIVE_LINK_NEW, false);
                }
            }
        }

        this.stopSelf();
    }

    @Override
    public void onBeforeProcessIntent(Intent intent) {
        if (AppUtils.debugEnabled) {
            AppUtils.getLogger().log(TAG, "onBeforeProcessIntent");
        }
        if (uploader == null) {
            // Built once per service instance and reused for every later intent that instance
            // processes.
            uploader = new OneDriveSyncJob(OneDriveClients.create(App.getAppContext()));
        }
    }

    @Override
    public void uploadFile(String filePath) {
        // Wraps the path in a new UploadJob and takes the same route as a queued upload, including
        // failure handling.
        upload(new UploadJob(new File(filePath)));
    }

    @Override
    public void processQueue(boolean cleanUpFirst, boolean pauseModeEnabled) {
        if (cleanUpFirst) {
            if (AppUtils.debugEnabled) {
                AppUtils.getLogger().log(TAG, "cleanFirst: True, deleting files");
            }
            // Cleanup runs before the pending list is read, so the jobs fetched next reflect its
            // effects.
            uploader.cleanUp();
        }
        List uploadJobs = AppContext.getPendingUploadJobs(CloudServiceType.ONEDRIVE, pauseModeEnabled, false);
        int totalFiles = uploadJobs.size();
        if (totalFiles > 0) {
            if (AppUtils.debugEnabled) {
                AppUtils.getLogger().log(TAG, "There are " + totalFiles + " pending ONEDRIVE jobs");
            }
            for (int i = 0; i < totalFiles; i++) {
                UploadJob uploadJob = (UploadJob) uploadJobs.get(i);
                showNotification(uploadJob.getDisplayName());
                if (AppUtils.debugEnabled) {
                    AppUtils.getLogger().log(TAG, "Processing " + uploadJob.getFile().getAbsolutePath());
                }
                EmailResult result = uploader.upload(uploadJob, getCloudFolder());
                CloudConfigManager.handleUploadResult(serviceContext, result.getResultCode(), uploadJob.getFile(), CloudServiceType.ONEDRIVE);
                // The first FAIL or MISCONFIGURED result ends the method after handleUploadFailure
                // has called stopSelf, and the remaining jobs in the list are not tried in this
                // call. Other non-success codes let the loop go on to the next job.
                if (result.getResultCode() == EmailResult.ResultCode.MISCONFIGURED || result.getResultCode() == EmailResult.ResultCode.FAIL) {
                    handleUploadFailure(uploadJob, result.getResultCode() == EmailResult.ResultCode.MISCONFIGURED);
                    return;
                }
            }
        } else {
            if (AppUtils.debugEnabled) {
                AppUtils.getLogger().log(TAG, "There are no pending files!");
            }
        }
    }

    /**
     * The title is the current job's display name or the waiting message, and the text joins the
     * app name and the OneDrive label with " - ". Each post uses notificationId, the same id
     * onDestroy cancels.
     */
    public final void showNotification(String title) {
        if (notificationsEnabled) {
            String msg = String.format("%s - %s", getString(R.string.app_name), getString(R.string.cloud_one_drive));
            postNotification(AppContext.getNotificationChannel(), msg, title, notificationId);
        }
    }
}
