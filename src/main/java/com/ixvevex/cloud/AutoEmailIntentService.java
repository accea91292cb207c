/*
 * Sends recordings as email attachments from a background job service, records each outcome, and
 * turns the auto-email feature off after a configuration failure or too many failed tries.
 * handleJob handles one job: it sets the display name, posts a notification, calls uploadFile, and
 * stores the result code in preferences. It also stores the message when the result is not
 * SUCCESS, records the result, and passes MISCONFIGURED or FAIL to handleConnectionFailure.
 * processPendingJobs runs the same send-and-record path over each pending AUTO_EMAIL job with one
 * settings snapshot, stopping at the first MISCONFIGURED or FAIL. handleConnectionFailure ends
 * with stopSelf, so either failure code stops the service.
 */
package com.ixvevex.cloud;

import android.os.Build;

import com.ixvevex.asr.R;

import java.util.List;

import com.ixvevex.asr.AppUtils;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.cloud.AppPreferences.CloudPreferenceKeys;

public class AutoEmailIntentService extends CloudJobService {

    /**
     * The same id is used to post every notification and to cancel it in onDestroy, so each file's
     * notification replaces the previous one and one cancel removes it.
     */
    public int notificationId = 706;
    // Always on from API 26, otherwise only when enabled in preferences
    public boolean notificationEnabled = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) || (AppPreferences.getInstance(AppContext.getContext()).getBoolean(CloudPreferenceKeys.AUTO_EMAIL_UPLOAD_NOTIFICATION, true));

    /**
     * Returns a fresh EmailResult: FAIL when the file is missing, MISCONFIGURED when the settings
     * are not configured, otherwise whatever EmailServiceRegistry.send returns. The file check
     * comes first, so a missing file with bad settings reports FAIL, not MISCONFIGURED. The method
     * neither records nor reacts to the result; both callers do that.
     */
    public final EmailResult uploadFile(UploadJob uploadJob, AutoEmailSettings settings) {
        if (AppUtils.debugEnabled)
            AppUtils.getLogger().log("AutoEmailIntentService", "Sending email file " + uploadJob.getFile().getAbsolutePath());

        EmailResult result = new EmailResult();
        if (uploadJob.getFile().exists()) {
            if (settings.isConfigured()) {

                result = EmailServiceRegistry.send(settings.host, settings.username, settings.password,
                        AppContext.buildSubject(uploadJob, context, settings.subjectTemplate),
                        AppContext.buildBody(uploadJob, context, settings.bodyTemplate),
                        uploadJob.getFile(), uploadJob.getDisplayName());

            } else {
                result.setResultCode(EmailResult.ResultCode.MISCONFIGURED);
            }
        } else {
            if (AppUtils.debugEnabled)
                AppUtils.getLogger().log("AutoEmailIntentService", "Cannot find file " + uploadJob.getFile().getAbsolutePath());
            result.setResultCode(EmailResult.ResultCode.FAIL);
        }
        return result;
    }

    @Override
    public void handleJob(final UploadJob uploadJob) {
        // The display name must be set first, because showNotification reads it and uploadFile
        // passes it to send as the attachment name.
        uploadJob.setDisplayName(AppContext.getDisplayName(uploadJob.getFile().getName()));
        showNotification(uploadJob.getDisplayName());
        // Send the file
        EmailResult result = uploadFile(uploadJob, CloudConfigManager.getAutoEmailSettings());
        // The code is stored for every outcome, but the message only on non-success, so after a
        // success the stored message still belongs to the last failure.
        AppPreferences.getInstance(AppContext.getContext()).setInt(CloudPreferenceKeys.LAST_EMAIL_RESULT, result.getResultCode().getCode());
        CloudConfigManager.recordResult(context, result.getResultCode(), uploadJob.getFile(), CloudServiceType.AUTO_EMAIL);
        if (result.getResultCode() != EmailResult.ResultCode.SUCCESS) {
            AppPreferences.getInstance(AppContext.getContext()).setString(CloudPreferenceKeys.LAST_EMAIL_RESULT_DATA, result.getMessage());
        }
        // Other non-success codes are stored and recorded here but do not disconnect or stop the
        // service.
        if (result.getResultCode() == EmailResult.ResultCode.MISCONFIGURED || result.getResultCode() == EmailResult.ResultCode.FAIL) {
            handleConnectionFailure(uploadJob, result.getResultCode() == EmailResult.ResultCode.MISCONFIGURED);
        }
    }

    /**
     * With misconfigured true it always disconnects, and also switches off
     * SEND_EMAIL_WHEN_RECORDING_FINISHED when AUTO_DISCONNECT is true (the default). Otherwise it
     * looks the recording up by absolute path and disconnects only after many tries. With
     * misconfigured false and a null job, the only effect is stopSelf.
     */
    public final void handleConnectionFailure(UploadJob job, boolean misconfigured) {
        if (AppUtils.debugEnabled)
            AppUtils.getLogger().log("AutoEmailIntentService", "AutoEmail connection failed");
        if (misconfigured) {
            CloudConfigManager.disconnect(context, CloudServiceType.AUTO_EMAIL);
            boolean autoDisconnectEnabled = AppPreferences.getInstance(AppContext.getContext()).getBoolean(CloudPreferenceKeys.AUTO_DISCONNECT, true);
            if (AppUtils.debugEnabled)
                AppUtils.getLogger().log("AutoEmailIntentService", "AutoEmail connection failure and AUTO_DISCONNECT is " + autoDisconnectEnabled);
            if (autoDisconnectEnabled) {
                AppPreferences.getInstance(AppContext.getContext()).setBoolean(CloudPreferenceKeys.SEND_EMAIL_WHEN_RECORDING_FINISHED, false);
            }
        }
        else if (job != null) {

            // If it has been trying to upload this file for more than 15 times then turn it off.
            RecordingFile recording = RecordingRepository.getInstance().findByPath(job.getFile().getAbsolutePath());
            // The test is strictly greater than 15: a try count of 15 stays connected, and 16
            // disconnects. A path not found in the repository never disconnects.
            if (recording != null && recording.getAutoEmailTryCount() > 15) {
                if (AppUtils.debugEnabled)
                    AppUtils.getLogger().log("AutoEmailIntentService", "AutoEmail has been trying to upload this file for more than 15 times. Disconnect cloud service!");
                CloudConfigManager.disconnect(context, CloudServiceType.AUTO_EMAIL);
                AppPreferences.getInstance(AppContext.getContext()).setBoolean(CloudPreferenceKeys.SEND_EMAIL_WHEN_RECORDING_FINISHED, false);
            }
        }
        stopSelf();
    }

    @Override
    public void processPendingJobs(boolean retryOnError, boolean ignoreMaxAttempts) {
        // Settings are read once, so every job in this batch uses the same host, credentials and
        // templates.
        AutoEmailSettings settings = CloudConfigManager.getAutoEmailSettings();

        List<UploadJob> scheduled = AppContext.getPendingUploadJobs(CloudServiceType.AUTO_EMAIL, ignoreMaxAttempts, false);
        int jobSize = scheduled.size();
        if (jobSize > 0) {
            if (AppUtils.debugEnabled)
                AppUtils.getLogger().log("AutoEmailIntentService", "There are " + jobSize + " pending auto email jobs");


            for (int i = 0; i < jobSize; i++) {
                if (AppUtils.debugEnabled)
                    AppUtils.getLogger().log("AutoEmailIntentService", "Processing " + scheduled.get(i).getFile().getAbsolutePath());
                showNotification(scheduled.get(i).getDisplayName());

                // Unlike handleJob, this loop does not write LAST_EMAIL_RESULT or its message to
                // preferences.
                EmailResult result = uploadFile(scheduled.get(i), settings);
                CloudConfigManager.recordResult(context, result.getResultCode(), scheduled.get(i).getFile(), CloudServiceType.AUTO_EMAIL);
                if (result.getResultCode() == EmailResult.ResultCode.MISCONFIGURED || result.getResultCode() == EmailResult.ResultCode.FAIL) {
                    handleConnectionFailure(scheduled.get(i),
                            (result.getResultCode() == EmailResult.ResultCode.MISCONFIGURED));
                    // handleConnectionFailure has already called stopSelf, so the remaining jobs
                    // are left pending for a later run.
                    break;
                }
            }
        } else {
            if (AppUtils.debugEnabled)
                AppUtils.getLogger().log("AutoEmailIntentService", "There are no pending files!");
        }

    }

    /**
     * When notificationEnabled is false this does nothing. Otherwise the title is the app name and
     * the auto-email label joined by " - ", for example "App - Email", and the message is the file
     * name.
     */
    public final void showNotification(String filename) {
        if(notificationEnabled){
            String appName = getString(R.string.application_name);
            String title = String.format("%s - %s", appName, getString(R.string.cloud_auto_email));
            String message = filename;
            postNotification(AppContext.getChannelId(), title, message, notificationId);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Remove notification 5000 if it is still shown
        notificationManager.cancel(5000);

        // From API 26 notificationEnabled is always true, so this posts a placeholder notification
        // as soon as the service is created.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
            showNotification(getString(R.string.cloud_please_wait));
    }

    @Override
    public void onDestroy() {
        if (AppUtils.debugEnabled)
            AppUtils.getLogger().log("AutoEmailIntentService", "onDestroy");
        notificationManager.cancel(notificationId);
        super.onDestroy();
    }


}
