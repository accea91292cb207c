package com.ixvevex.cloud;

import android.os.Build;

import com.ixvevex.asr.AppUtils;
import com.ixvevex.asr.R;

/**
 * Sends each recording through Gmail as the Gmail settings set it up: from the picked account with
 * its OAuth2 token, to the recipient of the settings or else to the account itself, with the
 * subject and message of the settings and the recording attached. The last result is kept for the
 * Gmail settings; a failed one stays pending and ends the service.
 */
public class GmailIntentService extends CloudIntentService {
    public int notificationId = 712;
    // Always on from API 26, otherwise only when enabled in the Gmail settings
    public boolean notificationEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || AppPreferences.getInstance(AppContext.getContext()).getBoolean(AppPreferences.CloudPreferenceKeys.GMAIL_UPLOAD_NOTIFICATION, true);

    @Override
    public void onCreate() {
        super.onCreate();
        // the error notification of an earlier run
        notificationManager.cancel(5001);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotification(getString(R.string.cloud_please_wait));
        }
    }

    @Override
    public void onDestroy() {
        notificationManager.cancel(notificationId);
        super.onDestroy();
    }

    @Override
    public void upload(UploadJob job) {
        send(job, CloudConfigManager.getGmailCredentials());
    }

    @Override
    public void processQueue(boolean cleanFirst, boolean forceAll) {
        GmailCredentials credentials = CloudConfigManager.getGmailCredentials();
        for (UploadJob job : AppContext.getPendingUploadJobs(CloudServiceType.GMAILOAUTH, forceAll, false)) {
            if (!send(job, credentials)) {
                break;
            }
        }
    }

    /** Sends one recording and reports its result; false when it failed. */
    public final boolean send(UploadJob job, GmailCredentials credentials) {
        showNotification(job.getDisplayName());
        EmailResult result = new EmailResult();
        if (!credentials.hasAccount() || credentials.token == null) {
            result.setResultCode(EmailResult.ResultCode.MISCONFIGURED);
        } else if (job.getFile().exists()) {
            result = EmailServiceRegistry.sendWithToken(credentials, AppContext.buildSubject(job, this, credentials.subject),
                    AppContext.buildBody(job, this, credentials.body), job.getFile(), job.getDisplayName());
        }
        if (AppUtils.debugEnabled) {
            AppUtils.getLogger().log("GmailIntentService", job.getFile().getName() + ": " + result.getResultCode());
        }
        AppPreferences preferences = AppPreferences.getInstance(this);
        preferences.setInt(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_LAST_EMAIL_RESULT, result.getResultCode().getCode());
        CloudConfigManager.sendResult(this, result.getResultCode(), job.getFile(), CloudServiceType.GMAILOAUTH);
        if (result.getResultCode() == EmailResult.ResultCode.SUCCESS) {
            return true;
        }
        preferences.putString(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_LAST_EMAIL_RESULT_DATA, result.getMessage());
        stopSelf();
        return false;
    }

    public final void showNotification(String text) {
        if (notificationEnabled) {
            String title = String.format("%s - %s", getString(R.string.application_name), getString(R.string.settings_gmail));
            postNotification(AppContext.getNotificationIcon(), title, text, notificationId);
        }
    }
}
