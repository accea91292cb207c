package com.ixvevex.cloud;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.AppUtils;
import com.ixvevex.asr.jobscheduler.PendingUploadJob;
import com.ixvevex.asr.service.ServiceStarter;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * The upload dispatcher: runs the pending queue of every service the user has switched on. Each
 * service has its upload service and the setting that switches it on.
 */
public class DropboxSync {
    public static final Map<CloudServiceType, Class<? extends Service>> SERVICES = new EnumMap<>(CloudServiceType.class);
    public static final Map<CloudServiceType, String> SWITCHES = new EnumMap<>(CloudServiceType.class);

    static {
        SERVICES.put(CloudServiceType.FTP, FTPIntentService.class);
        SWITCHES.put(CloudServiceType.FTP, AppPreferences.CloudPreferenceKeys.UPLOAD_TO_FTP_WHEN_RECORDING_FINISHED);
        SERVICES.put(CloudServiceType.WEBDAV, WebDAVIntentService.class);
        SWITCHES.put(CloudServiceType.WEBDAV, AppPreferences.CloudPreferenceKeys.UPLOAD_TO_WEBDAV_WHEN_RECORDING_FINISHED);
        SERVICES.put(CloudServiceType.WEBHOOOK, WebHookIntentService.class);
        SWITCHES.put(CloudServiceType.WEBHOOOK, AppPreferences.CloudPreferenceKeys.UPLOAD_TO_WEB_HOOK_WHEN_FINISHED);
        SERVICES.put(CloudServiceType.DROPBOX, DroboxV2IntentService.class);
        SWITCHES.put(CloudServiceType.DROPBOX, "DROPBOX_LINK");
        SERVICES.put(CloudServiceType.GOOGLEDRIVE, GoogleDriveServiceAuthenticating.class);
        SWITCHES.put(CloudServiceType.GOOGLEDRIVE, AppPreferences.CloudPreferenceKeys.GOOGLE_DRIVE_LINK);
        SERVICES.put(CloudServiceType.ONEDRIVE, OneDriveIntentService.class);
        SWITCHES.put(CloudServiceType.ONEDRIVE, AppPreferences.CloudPreferenceKeys.ONE_DRIVE_LINK_NEW);
        SERVICES.put(CloudServiceType.AUTO_EMAIL, AutoEmailIntentService.class);
        SWITCHES.put(CloudServiceType.AUTO_EMAIL, AppPreferences.CloudPreferenceKeys.SEND_EMAIL_WHEN_RECORDING_FINISHED);
        SERVICES.put(CloudServiceType.GMAILOAUTH, GmailIntentService.class);
        SWITCHES.put(CloudServiceType.GMAILOAUTH, AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_SEND_EMAIL);
    }

    /**
     * After a recording is saved: each switched-on service uploads it now when the network allows
     * (Wi-Fi, or mobile data where PendingUploadJob allows it); else the pending uploads wait for
     * PendingUploadJob.
     */
    public static void uploadRecording(Context context, File file) {
        if (!AppUtils.isNetworkAvailable(context) || !(AppHelper.isConnectedViaWifi(context) || PendingUploadJob.mobileDataAllowed(context))) {
            PendingUploadJob.schedule(context);
            return;
        }
        AppPreferences preferences = AppPreferences.getInstance(context);
        for (Map.Entry<CloudServiceType, Class<? extends Service>> service : SERVICES.entrySet()) {
            if (preferences.getBoolean(SWITCHES.get(service.getKey()), false)) {
                ServiceStarter.startService(context, CloudIntentService.uploadIntent(context, service.getValue(), file));
            }
        }
    }

    /**
     * Sends the service its recordings again: every one (onlyFailed false) or those still pending,
     * after deleting the uploaded ones on the server first when cleanFirst is set.
     */
    public static void resync(Context context, CloudServiceType type, boolean cleanFirst, boolean onlyFailed) {
        Class<? extends Service> service = SERVICES.get(type);
        if (service != null) {
            Intent intent = new Intent(context, service);
            intent.putExtra(CloudIntentService.UPLOAD_JOB, CloudIntentService.ACTION_PROCESS_QUEUE);
            intent.putExtra("UPLOAD_JOB_COMMAND_CLEAN_FIRST", cleanFirst);
            intent.putExtra("UPLOAD_JOB_COMMAND_ONLY_FAILED", onlyFailed);
            ServiceStarter.startService(context, intent);
        }
    }

    public static void startSync(Context context, boolean cleanFirst, boolean onlyFailed) {
        resync(context, CloudServiceType.DROPBOX, cleanFirst, onlyFailed);
    }

    public static void reSyncGoogleDrive(Context context, boolean cleanFirst, boolean onlyFailed) {
        resync(context, CloudServiceType.GOOGLEDRIVE, cleanFirst, onlyFailed);
    }

    public static void reSyncOneDrive(Context context, boolean cleanFirst, boolean onlyFailed) {
        resync(context, CloudServiceType.ONEDRIVE, cleanFirst, onlyFailed);
    }

    public static void processUploads(Context context) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        for (Map.Entry<CloudServiceType, Class<? extends Service>> service : SERVICES.entrySet()) {
            if (preferences.getBoolean(SWITCHES.get(service.getKey()), false)) {
                resync(context, service.getKey(), false, true);
            }
        }
    }
}
