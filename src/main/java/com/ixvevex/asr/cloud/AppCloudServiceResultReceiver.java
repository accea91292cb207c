/*
 * Records the outcome of a cloud delivery on the matching recording and shows a per-service error
 * notification. handleFileResult looks the recording up by the file's absolute path and hands it
 * to updateServiceStatus, which writes that service's status and try count and saves the entity
 * through the RecordingRepository singleton. showServiceErrorNotification picks a fixed
 * notification ID and message for the service and passes them to showErrorNotification, which
 * builds and posts a notification that opens the cloud settings screen. The two paths don't call
 * each other; each is reached through its own overridden hook of CloudServiceResultReceiver.
 */
package com.ixvevex.asr.cloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.cloud.settings.NewCloudSettingsActivity;

import java.io.File;

import com.ixvevex.asr.AppUtils;
import com.ixvevex.cloud.CloudServiceResultReceiver;
import com.ixvevex.cloud.CloudServiceType;
import com.ixvevex.cloud.EmailResult;
import com.ixvevex.asr.debug.Logger;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.asr.room.entities.RecordingFile;

/**
 * updateServiceStatus is public and static, so it can also be called with a recording that was
 * found some other way than through handleFileResult.
 */
public class AppCloudServiceResultReceiver extends CloudServiceResultReceiver {
    /**
     * Stores the status for one service on the recording and saves it. Only FAIL and MISCONFIGURED
     * raise that service's try count, by one each time; any other code stores the status and
     * leaves the count alone. For example, two FAIL results and then a success leave the count at
     * 2. A service type outside the eight cases changes no field but still triggers the database
     * update.
     */
    public static void updateServiceStatus(CloudServiceType cloudServiceType, EmailResult.ResultCode status, RecordingFile recordingFile) {
        // These are the only two codes that count as a failed try; every case compares with ==,
        // which matches only this exact constant.
        final EmailResult.ResultCode FAIL = EmailResult.ResultCode.FAIL;
        final EmailResult.ResultCode MISCONFIGURED = EmailResult.ResultCode.MISCONFIGURED;
        // The case labels are unqualified constants, so CloudServiceType is an enum, and a null
        // type throws NullPointerException here before anything is saved.
        switch (cloudServiceType) {
            case AUTO_EMAIL:
                // The column receives status.getValue(), not the constant itself; every case
                // follows the same pattern.
                recordingFile.setAutoEmailStatus(status.getValue());
                if (App.DEBUG) {
                    Logger.log("AppCloudServiceResultReceiver", "AUTO_EMAIL status set to: " + status.getValue());
                }
                if (status == FAIL || status == MISCONFIGURED) {
                    if (App.DEBUG) {
                        // The count is read for the message before the increment below, so the log
                        // shows the old and new value, for example from 2 to 3.
                        Logger.log("AppCloudServiceResultReceiver", "AUTO_EMAIL did not work, increasing AUTOEMAIL try count from " + recordingFile.getAutoEmailTryCount() + " to " + (recordingFile.getAutoEmailTryCount() + 1));
                    }
                    // This changes only the in-memory entity; the new count reaches storage when
                    // the update at the end of the method runs.
                    recordingFile.setAutoEmailTryCount(recordingFile.getAutoEmailTryCount() + 1);
                }
                break;

            case FTP:
                recordingFile.setFtpStatus(status.getValue());
                if (App.DEBUG) {
                    Logger.log("AppCloudServiceResultReceiver", "FTP status set to: " + status.getValue());
                }
                if (status == FAIL || status == MISCONFIGURED) {
                    if (App.DEBUG) {
                        Logger.log("AppCloudServiceResultReceiver", "FTP did not work, increasing FTP try count from " + recordingFile.getFtpTryCount() + " to " + (recordingFile.getFtpTryCount() + 1));
                    }
                    recordingFile.setFtpTryCount(recordingFile.getFtpTryCount() + 1);
                }

                break;
            case WEBDAV:
                recordingFile.setWebDavStatus(status.getValue());
                if (App.DEBUG) {
                    Logger.log("AppCloudServiceResultReceiver", "WebDav status set to: " + status.getValue());
                }
                if (status == FAIL || status == MISCONFIGURED) {
                    if (App.DEBUG) {
                        Logger.log("AppCloudServiceResultReceiver", "WebDav did not work, increasing WebDav try count from " + recordingFile.getWebDavTryCount() + " to " + (recordingFile.getWebDavTryCount() + 1));
                    }
                    recordingFile.setWebDavTryCount(recordingFile.getWebDavTryCount() + 1);
                }

                break;
            case DROPBOX:
                recordingFile.setDropboxStatus(status.getValue());
                if (App.DEBUG) {
                    Logger.log("AppCloudServiceResultReceiver", "Dropbox status set to: " + status.getValue());
                }
                if (status == FAIL || status == MISCONFIGURED) {
                    if (App.DEBUG) {
                        Logger.log("AppCloudServiceResultReceiver", "Dropbox did not work, increasing Dropbox try count from " + recordingFile.getDropboxTryCount() + " to " + (recordingFile.getDropboxTryCount() + 1));
                    }
                    recordingFile.setDropboxTryCount(recordingFile.getDropboxTryCount() + 1);
                }

                break;
            case GOOGLEDRIVE:
                recordingFile.setGoogleDriveStatus(status.getValue());
                if (App.DEBUG) {
                    Logger.log("AppCloudServiceResultReceiver", "GoogleDrive status set to: " + status.getValue());
                }
                if (status == FAIL || status == MISCONFIGURED) {
                    if (App.DEBUG) {
                        Logger.log("AppCloudServiceResultReceiver", "GoogleDrive did not work, increasing GoogleDrive try count from " + recordingFile.getGoogleDriveTryCount() + " to " + (recordingFile.getGoogleDriveTryCount() + 1));
                    }
                    recordingFile.setGoogleDriveTryCount(recordingFile.getGoogleDriveTryCount() + 1);
                }

                break;
            case ONEDRIVE:
                recordingFile.setOneDriveStatus(status.getValue());
                if (App.DEBUG) {
                    Logger.log("AppCloudServiceResultReceiver", "OneDrive status set to: " + status.getValue());
                }
                if (status == FAIL || status == MISCONFIGURED) {
                    if (App.DEBUG) {
                        Logger.log("AppCloudServiceResultReceiver", "OneDrive did not work, increasing OneDrive try count from " + recordingFile.getOneDriveTryCount() + " to " + (recordingFile.getOneDriveTryCount() + 1));
                    }
                    recordingFile.setOneDriveTryCount(recordingFile.getOneDriveTryCount() + 1);
                }
                break;
            // The WEBHOOOK constant is used as it is spelled in the enum; this case and GMAILOAUTH
            // write nothing to the debug log.
            case WEBHOOOK:
                recordingFile.setWebHookStatus(status.getValue());
                if (status == FAIL || status == MISCONFIGURED) {
                    recordingFile.setWebHookTryCount(recordingFile.getWebHookTryCount() + 1);
                }
                break;
            case GMAILOAUTH:
                // The Gmail status and tries are public fields assigned directly rather than
                // through setters; the increment rule is the same as for the other services.
                recordingFile.cloudGmailOauthStatus = status.getValue();
                if (status == FAIL || status == MISCONFIGURED) {
                    recordingFile.cloudGmailOauthTries++;
                }
                break;
        }
        if (App.DEBUG) {
            Logger.log("AppCloudServiceResultReceiver", "Updating file details");
        }

        // Runs after every case, and also when no case matched, saving the whole entity as it now
        // stands, not only the two fields that changed.
        RecordingRepository.getInstance().update(recordingFile);
    }

    /**
     * Posting again with the same notificationID replaces the earlier notification instead of
     * adding a second one, which is what the fixed per-service IDs rely on.
     */
    public final void showErrorNotification(Context context, int notificationID, String errorStr) {
        if (AppUtils.debugEnabled) {
            AppUtils.getInstance().log("AppCloudServiceResultReceiver", "Showing error notification");
        }
        int notifyID = notificationID;

        String contentText = errorStr;


        // Tapping opens NewCloudSettingsActivity; CLEAR_TOP with SINGLE_TOP brings an existing
        // instance to the top and delivers the intent to it instead of stacking a new copy.
        final Intent intent = new Intent(context, NewCloudSettingsActivity.class);
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        intent.setFlags(flags);
        // Request code 0 with an equal intent for every service means all these notifications
        // share one PendingIntent. FLAG_IMMUTABLE keeps the receiver from changing the intent and
        // is required on Android 12 and later unless FLAG_MUTABLE is given.
        int requestID = 0;
        int intentFlags = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestID, intent, intentFlags);
        // On Android 8.0 and later the notification appears only if a channel with this id has
        // been created; NotificationCompat ignores the id on older versions.
        String channelId = "cloudUploadErrorNotificationChannel";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        // not ongoing
        notificationBuilder.setOngoing(false);
        // ticker text
        notificationBuilder.setTicker("err");
        // auto cancel
        notificationBuilder.setAutoCancel(true);
        Notification notification;
        // The time shown with the notification is the moment it is posted.
        long when = System.currentTimeMillis();
        notificationBuilder.setWhen(when);
        // The color is resolved from resources against the given context and tints the small icon
        // and header.
        int statusBarNotificationColor = ContextCompat.getColor(context, R.color.commonNotificationBgColor);
        notificationBuilder.setColor(statusBarNotificationColor);
        notificationBuilder.setContentIntent(pendingIntent);
        // small icon
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_error);
        // content text
        notificationBuilder.setContentText(contentText);
        // Below Android 7.0 the title is set to the application name; from 7.0 the system header
        // already shows the app name, so only the content text is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // content title
            notificationBuilder.setContentTitle(context.getString(R.string.application_name));
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = notificationBuilder.build();
        notificationManager.notify(notifyID, notification);
    }

    /**
     * Each service maps to a fixed ID: 4992 for the web hook, 5001 for Gmail, 4995 to 5000 for the others. Repeated failures of one service
     * therefore replace that service's single notification. The text is cloud_error formatted with
     * the service's display name.
     */
    @Override
    public void showServiceErrorNotification(Context context, CloudServiceType cloudServiceType) {
        // A null type throws NullPointerException at the switch. The message comes from
        // String.format, so a cloud_error text with more than one argument placeholder would throw
        // MissingFormatArgumentException.
        switch (cloudServiceType) {
            case AUTO_EMAIL:
                if (AppUtils.debugEnabled) {
                    AppUtils.getInstance().log("AppCloudServiceResultReceiver", "Showing error notification for AUTO_EMAIL");
                }
                showErrorNotification(context, 5000, String.format(context.getString(R.string.cloud_error), context.getString(R.string.cloud_auto_email)));
                break;

            case FTP:
                if (AppUtils.debugEnabled) {
                    AppUtils.getInstance().log("AppCloudServiceResultReceiver", "Showing error notification for FTP");
                }
                showErrorNotification(context, 4995, String.format(context.getString(R.string.cloud_error), context.getString(R.string.cloud_ftp)));
                break;
            case WEBDAV:
                if (AppUtils.debugEnabled) {
                    AppUtils.getInstance().log("AppCloudServiceResultReceiver", "Showing error notification for WEBDAV");
                }
                showErrorNotification(context, 4996, String.format(context.getString(R.string.cloud_error), context.getString(R.string.cloud_webdav)));
                break;
            case DROPBOX:
                if (AppUtils.debugEnabled) {
                    AppUtils.getInstance().log("AppCloudServiceResultReceiver", "Showing error notification for DROPBOX");
                }
                showErrorNotification(context, 4997, String.format(context.getString(R.string.cloud_error), context.getString(R.string.cloud_dropbox)));
                break;
            case GOOGLEDRIVE:
                if (AppUtils.debugEnabled) {
                    AppUtils.getInstance().log("AppCloudServiceResultReceiver", "Showing error notification for GOOGLEDRIVE");
                }
                showErrorNotification(context, 4998, String.format(context.getString(R.string.cloud_error), context.getString(R.string.cloud_google_drive)));
                break;
            case ONEDRIVE:
                if (AppUtils.debugEnabled) {
                    AppUtils.getInstance().log("AppCloudServiceResultReceiver", "Showing error notification for ONEDRIVE");
                }
                showErrorNotification(context, 4999, String.format(context.getString(R.string.cloud_error), context.getString(R.string.cloud_one_drive)));
                break;
            // Unlike the branches above, WEBHOOOK and GMAILOAUTH post without writing a debug log.
            case WEBHOOOK:
                showErrorNotification(context, 4992, String.format(context.getString(R.string.cloud_error), context.getString(R.string.cloud_webhook)));
                break;
            case GMAILOAUTH:
                showErrorNotification(context, 5001, String.format(context.getString(R.string.cloud_error), context.getString(R.string.settings_gmail)));
                break;
        }
    }

    @Override
    public void handleFileResult(Context context, CloudServiceType cloudServiceType, EmailResult.ResultCode result, File file) {
        if (App.DEBUG) {
            Logger.log("AppCloudServiceResultReceiver", "Finding file : " + file.getAbsolutePath() + " in database");
        }
        RecordingFile recordingFile = RecordingRepository.getInstance().findByPath(file.getAbsolutePath());
        // A file with no row in the database is dropped: no status is stored and this method
        // raises no notification.
        if (recordingFile == null) {
            if (App.DEBUG) {
                Logger.log("AppCloudServiceResultReceiver", "Unable to find file : " + file.getAbsolutePath() + " in database");
            }
            return;
        }
        if (App.DEBUG) {
            Logger.log("AppCloudServiceResultReceiver", "Found file : " + recordingFile.getFile().getAbsolutePath());
        }
        // The found entity is passed on unchanged; updateServiceStatus both mutates it and saves
        // it.
        updateServiceStatus(cloudServiceType, result, recordingFile);
    }
}
