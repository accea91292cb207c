/*
 * Uploads recordings to and deletes them from OneDrive from a background service. Each entry point
 * creates a new LiveAuthClient and passes it an OneDriveJob as the auth listener. Once sign-in
 * completes, the job builds a LiveConnectClient from the session and hands it to an UploadJob or
 * DeleteJob through JobRunner. The listeners raise the shared pendingCount when a job starts and
 * lower it when it finishes, then call stopIfIdle. A null session or a non-transient auth error
 * goes to handleFailure, which clears the status, may unlink OneDrive, zeroes the count and asks
 * the service to stop.
 */
package com.ixvevex.cloud;

import android.content.Context;
import android.os.Build;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;
import com.ixvevex.asr.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.CloudHelper;
import unnamed.CloudService;
import unnamed.CloudStatus;
import unnamed.CloudType;
import unnamed.DeleteJob;
import unnamed.EmailRequest;
import unnamed.FolderName;
import unnamed.JobRunner;
import unnamed.Logger;
import unnamed.Prefs;
import unnamed.ProgressListener;
import unnamed.UploadJob;
import unnamed.UploadResult;

public class OneDriveServiceAuthenticating extends CloudService {
    private final String cloudFolder = null;
    private final int notificationId = 707;
    //notifications are always enabled on Android 8.0+
    final boolean notificationsEnabled = Build.VERSION.SDK_INT >= 26 || Prefs.getInstance(CloudHelper.getAppContext()).get(Prefs.Key.ONE_DRIVE_UPLOAD_NOTIFICATION, true);

    /**
     * Reads the folder preference, defaulting to "ASRRecordings", and returns it normalized
     * through FolderName.
     */
    private String getCloudFolder() {
        if (cloudFolder == null) {
            String folderName = Prefs.getInstance(CloudHelper.getAppContext()).get(Prefs.Key.ONE_DRIVE_CLOUD_FOLDER, "ASRRecordings");
            FolderName folder = new FolderName(folderName);
            return folder.normalize();
        } else {
            return cloudFolder;
        }
    }

    private LiveAuthClient createAuthClient() {
        return new LiveAuthClient(context, "YOUR_ONEDRIVE_CLIENT_ID");
    }

    private LiveConnectClient createConnectClient(LiveConnectSession session) {
        return new LiveConnectClient(session);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager.cancel(4999);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            showNotification(getString(R.string.uploading));//show a notification right away on Android 8.0+
    }

    @Override
    public void deleteFile(String name) {
        // Uses the four-argument constructor, which takes the file name before the folder.
        createAuthClient().initialize(new OneDriveJob(context, JobAction.DELETE, name, getCloudFolder()));
    }

    @Override
    public void upload(EmailRequest emailRequest) {
        List<EmailRequest> list = new ArrayList<>();
        // The sanitized name is stored on the request so that the upload and the progress
        // broadcast in UploadListener use the same remote name.
        String remoteName = CloudHelper.sanitizeFileName(emailRequest.getFile().getName());
        emailRequest.setRemoteName(remoteName);
        list.add(emailRequest);
        // A single-file upload never asks the job to clean first; only queue processing forwards
        // keepOldFile as cleanFirst.
        createAuthClient().initialize(new OneDriveJob(context, JobAction.UPLOAD, getCloudFolder(), list, false));
    }

    @Override
    public void processPendingUploads(boolean keepOldFile, boolean onlyFailed) {
        // onlyFailed is passed through, so the caller decides whether only failed OneDrive uploads
        // are retried or all pending ones are.
        List<EmailRequest> emailRequests = CloudHelper.getPendingUploads(CloudType.ONEDRIVE, onlyFailed, false);

        if (Logger.debug) {
            Logger.getInstance().log("OneDriveServiceAuthenticating", "There are " + emailRequests.size() + " pending uploads");
        }

        if (emailRequests.size() > 0) {
            createAuthClient().initialize(new OneDriveJob(context, JobAction.PROCESS_QUEE, getCloudFolder(), emailRequests, keepOldFile));
        } else {
            if (Logger.debug) {
                Logger.getInstance().log("OneDriveServiceAuthenticating", "There are no pending file");
            }
            // With nothing queued, no auth round trip is started and the service is asked to stop
            // right away.
            stopIfIdle();
        }
    }

    /**
     * Chooses the work OneDriveJob starts after authentication. PROCESS_QUEE differs from UPLOAD
     * only in passing the job's cleanFirst flag instead of false.
     */
    public enum JobAction {
        UPLOAD, DELETE, PROCESS_QUEE
    }

    @Override
    public void onDestroy() {

        if (Logger.debug) {
            Logger.getInstance().log("OneDriveServiceAuthenticating", "onDestroy");
        }
        notificationManager.cancel(this.notificationId);
        super.onDestroy();
    }

    /**
     * Shared failure path for auth errors and missing sessions. Unlinking only happens when
     * AUTO_DISCONNECT is on, which is its default.
     */
    private void handleFailure(String reason) {
        CloudStatus.clear(context, CloudType.ONEDRIVE);
        boolean autoDisconnect = Prefs.getInstance(CloudHelper.getAppContext()).get(Prefs.Key.AUTO_DISCONNECT, true);
        if (Logger.debug) {
            Logger.getInstance().log("OneDriveServiceAuthenticating", "OneDrive failure with " + reason + " and AUTO_DISCONNECT is " + autoDisconnect);
        }

        if (autoDisconnect) {
            Prefs.getInstance(CloudHelper.getAppContext()).put(Prefs.Key.ONE_DRIVE_LINK, false);
        }
        // Zeroing the counter drops any jobs already counted as started before stopIfIdle runs.
        pendingCount = 0;
        stopIfIdle();
    }

    private void showNotification(String message) {
        // On Android 8.0 and later this flag is always true, so the preference only matters on
        // older versions.
        if (notificationsEnabled) {
            String title = String.format("%s - %s", getString(R.string.app_name), getString(R.string.onedrive));
            postNotification(CloudHelper.getNotificationContext(), title, message, notificationId);
        }
    }

    /**
     * OneDrive job
     */
    class OneDriveJob implements LiveAuthListener {

        private final Context context;

        private final String folder;

        private final JobAction action;

        private List<EmailRequest> files;

        private String fileName;

        private boolean cleanFirst;

        /**
         * Used for UPLOAD and PROCESS_QUEE; fileName stays null.
         */
        public OneDriveJob(Context context, JobAction action, String folder, List<EmailRequest> files, boolean cleanFirst) {
            this.context = context;
            this.action = action;
            this.folder = folder;
            this.files = files;
            this.cleanFirst = cleanFirst;
        }

        /**
         * Used for DELETE; files stays null and cleanFirst stays false.
         */
        public OneDriveJob(Context context, JobAction action, String fileName, String folder) {
            this.context = context;
            this.action = action;
            this.folder = folder;
            this.fileName = fileName;
        }

        @Override
        public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
            if (Logger.debug) {
                Logger.getInstance().log("OneDriveServiceAuthenticating", "onAuthComplete complete");
            }
            // A null session means there is no client to work with, so no job runs and the failure
            // path is taken.
            if (session != null) {
                switch (action) {
                    case UPLOAD:
                        JobRunner.run(new UploadJob(OneDriveServiceAuthenticating.this.context, createConnectClient(session), folder, new UploadListener(), false, files));
                        break;
                    case DELETE:
                        // Uses the job's own context, which the service filled from its context
                        // field when creating the job.
                        JobRunner.run(new DeleteJob(context, createConnectClient(session), fileName, folder, new DeleteListener()));
                        break;
                    case PROCESS_QUEE:
                        if (Logger.debug) {
                            Logger.getInstance().log("OneDriveServiceAuthenticating", "UPLOAD_JOB_ACTION_PROCESS_QUEUE cleanFirst: " + cleanFirst);
                        }
                        JobRunner.run(new UploadJob(OneDriveServiceAuthenticating.this.context, createConnectClient(session), folder, new UploadListener(), cleanFirst, files));
                        break;
                }
            } else {
                if (Logger.debug) {
                    Logger.getInstance().log("OneDriveServiceAuthenticating", "LiveConnectSession was null! Disconnect and warn");
                }

                pendingCount = 0;
                handleFailure("LiveConnectSession was null!");
            }
        }


        @Override
        public void onAuthError(LiveAuthException exception, Object userState) {
            if (Logger.debug) {

                Logger.getInstance().log("OneDriveServiceAuthenticating", "OneDrive error. Token is: " + exception.getMessage());
            }
            String token = exception.getMessage();
            // An error message containing "try again" is treated as transient: nothing is reset
            // and the service is left running. Any other message unlinks the service and stops it
            // through handleFailure.
            if (!token.contains("try again")) {
                pendingCount = 0;
                handleFailure(token);
            }
        }
    }

    /**
     * Counts uploads for the idle check. onError only shows the message; the counter changes only
     * in onStarted and onFinished.
     */
    class UploadListener implements ProgressListener<UploadResult> {
        public UploadListener() {
        }

        @Override
        public void onStarted(UploadResult result) {
            pendingCount++;
        }

        @Override
        public void onError(String message, int errorCode) {
            showNotification(message);
        }

        @Override
        public void onProgress(UploadResult result) {
            // Broadcasts the file's remote name and target folder path for the OneDrive status.
            CloudStatus.broadcast(context, result.getRequest().getRemoteName(), result.getFolder().getPath(), CloudType.ONEDRIVE);
        }

        @Override
        public void onFinished(UploadResult result) {

            pendingCount--;
            stopIfIdle();
        }
    }

    /**
     * Counts deletes the same way as uploads, ignoring progress and errors.
     */
    class DeleteListener implements ProgressListener<Void> {
        private DeleteListener() {
        }

        @Override
        public void onStarted(Void result) {
            pendingCount++;
        }

        @Override
        public void onProgress(Void result) {
        }

        @Override
        public void onFinished(Void result) {
            pendingCount--;
            stopIfIdle();
        }

        @Override
        public void onError(String message, int errorCode) {
        }
    }
}
