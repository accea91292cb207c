/*
 * Uploads recordings to Dropbox, deletes remote copies and drains the queue of pending Dropbox
 * jobs. Each of these paths first checks that DropboxClient has a live client. Every upload result
 * is broadcast through CloudConfigManager.sendResult. A missing client, or a MISCONFIGURED or FAIL
 * result, goes to disconnectAndWarn, which may disconnect the service and then calls stopSelf. The
 * remote folder comes from getCloudFolder, and the notification that showNotification posts under
 * id 710 is cancelled again in onDestroy.
 */
package com.ixvevex.cloud;

import android.os.Build;

import com.ixvevex.asr.R;

import java.util.List;

import com.ixvevex.cloud.AppPreferences.CloudPreferenceKeys;
import com.ixvevex.asr.AppUtils;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;

import static com.ixvevex.asr.AppUtils.debugEnabled;

public class DroboxV2IntentService extends CloudIntentService {
  
  public String tag = "DroboxV2IntentService";
  public int notificationId = 710;
  /**
   * On Android 8.0 (API 26) and later this is true whatever the DROPBOX_UPLOAD_NOTIFICATION
   * preference says; below that the preference decides, and it defaults to true.
   */
  public boolean notificationsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || AppPreferences.get(AppContext.getContext()).getBoolean(CloudPreferenceKeys.DROPBOX_UPLOAD_NOTIFICATION, true);

  public String cloudFolder = null;
  /**
   * While the field is null, this reads the folder preference (default "ASRRecordings") on each
   * call and normalizes it through FolderNameHelper; a non-null field is returned as set.
   */
  public final String getCloudFolder() {
    String cloudFolder = this.cloudFolder;
    if (cloudFolder == null) {
      String raw = AppPreferences.get(AppContext.getContext()).getString(CloudPreferenceKeys.DROPBOX_CLOUD_FOLDER, "ASRRecordings");
      cloudFolder = new FolderNameHelper(raw).getFolderName();
    }
    return cloudFolder;
  }

  public DroboxV2IntentService() {
  }

  @Override
  public void upload(CloudFile file) {
    // With no client nothing is uploaded, and passing false only checks this file's retry count
    // rather than disconnecting the service.
    if (DropboxClient.getInstance().getClient() == null) {
      this.disconnectAndWarn(file, false);
      return;
    }
    // The unique remote name is set before the notification and the upload, so both use the same
    // name.
    file.setRemoteName(AppContext.uniqueName(file.getFile().getName()));
    this.showNotification(file.getRemoteName());
    EmailResult uploadResult = DropboxClient.getInstance().upload(file.getFile(), file.getRemoteName(), this.getCloudFolder());
    CloudConfigManager.sendResult(this.context, uploadResult.getResultCode(), file.getFile(), CloudServiceType.DROPBOX);
    // MISCONFIGURED disconnects the service, while FAIL takes the retry-count route; any other
    // code ends after the broadcast.
    if (uploadResult.getResultCode()  ==  EmailResult.ResultCode.MISCONFIGURED || uploadResult.getResultCode() == EmailResult.ResultCode.FAIL) {
      this.disconnectAndWarn(file, uploadResult.getResultCode() == EmailResult.ResultCode.MISCONFIGURED);
    }
  }

  /**
   * With disconnect true it broadcasts a disconnect and drops the Dropbox client if
   * AUTO_DISCONNECT (default true) is set. With false and a file, it disconnects only once the
   * stored Dropbox try count for that path exceeds 15; with a null file it only stops. Every path
   * ends in stopSelf.
   */
  public final void disconnectAndWarn(CloudFile file, boolean disconnect) {
    if (debugEnabled) {
      AppUtils.getLogger().log(this.tag, "Dropbox connection failed");
    }
    if (disconnect) {
      CloudConfigManager.sendDisconnect(this.context, CloudServiceType.DROPBOX);
      boolean autoDisconnect = AppPreferences.get(AppContext.getContext()).getBoolean(CloudPreferenceKeys.AUTO_DISCONNECT, true);
      if (debugEnabled) {
        AppUtils.getLogger().log(this.tag, "Dropbox connection failure and AUTO_DISCONNECT is " + autoDisconnect);
      }
      if (autoDisconnect) {
        DropboxClient.disconnect();
      }
    }
    else if (file != null) {
      RecordingFile record = RecordingRepository.getInstance().findByPath(file.getFile().getAbsolutePath());
      // The test is strictly greater than 15, so a count of 15 stays connected and 16 disconnects;
      // here the client is dropped without consulting AUTO_DISCONNECT.
      if (record != null && record.getDropboxTryCount() > 15) {
        if (debugEnabled) {
          AppUtils.getLogger().log(this.tag, "Dropbox has been trying to upload this file for more than 15 times. Disconnect cloud service!");
        }
        CloudConfigManager.sendDisconnect(this.context, CloudServiceType.DROPBOX);
        DropboxClient.disconnect();
      }
    }
    this.stopSelf();
  }

  @Override
  public void delete(String filename) {
    if (DropboxClient.getInstance().getClient() != null) {
      DropboxClient.getInstance().deleteFile(filename, this.getCloudFolder());
    }
    else {
      // A null file skips the retry check, so this only stops the service.
      disconnectAndWarn(null, false);
    }
  }

  @Override
  public void processQueue(boolean cleanFirst, boolean forceAll)  {
    if (DropboxClient.getInstance().getClient() != null) {
      if (cleanFirst) {
        if (debugEnabled) {
          AppUtils.getLogger().log(this.tag, "cleanFirst: True, deleting files");
        }
        // The whole remote folder is deleted before any upload, so cleanFirst replaces the remote
        // content instead of adding to it.
        DropboxClient.getInstance().deleteFolder(this.getCloudFolder());
      }
      List<CloudFile> pendingJobs = AppContext.getPendingJobs(CloudServiceType.DROPBOX, forceAll, false);
      int pendingJobCount = pendingJobs.size();

      if (pendingJobCount > 0) {
        if (debugEnabled) {
          AppUtils.getLogger().log(this.tag, "There are " + pendingJobCount + " pending dropbox jobs");
        }
        for (int i = 0; i < pendingJobCount; ++i) {
          this.showNotification(pendingJobs.get(i).getRemoteName());

          if (debugEnabled) {
            AppUtils.getLogger().log(this.tag, "Processing " + pendingJobs.get(i).getFile().getAbsolutePath());
          }
          EmailResult uploadResult = DropboxClient.getInstance().upload(pendingJobs.get(i).getFile(), pendingJobs.get(i).getRemoteName(), this.getCloudFolder());
          CloudConfigManager.sendResult(this.context, uploadResult.getResultCode(), pendingJobs.get(i).getFile(), CloudServiceType.DROPBOX);
          // The first MISCONFIGURED or FAIL ends the batch, because disconnectAndWarn stops the
          // service and the return skips later jobs. For example, a failure on job 2 of 5 means
          // jobs 3 to 5 are not attempted in this run.
          if (uploadResult.getResultCode()  ==  EmailResult.ResultCode.MISCONFIGURED || uploadResult.getResultCode() == EmailResult.ResultCode.FAIL) {
            this.disconnectAndWarn(pendingJobs.get(i), uploadResult.getResultCode() == EmailResult.ResultCode.MISCONFIGURED);
            return;
          }
        }
      }
      else {
        if (debugEnabled) {
          AppUtils.getLogger().log(this.tag, "There are no pending files!");
        }
      }
    }
    else {
      this.disconnectAndWarn(null, false);
    }
  }

  public final void showNotification(String filename) {
    if (this.notificationsEnabled) {
      String TITLE = String.format("%s - %s", this.getString(R.string.application_name), this.getString(R.string.cloud_dropbox));
      this.postNotification(AppContext.getNotificationIcon(), TITLE, filename, 710);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Cancels the notification with id 4997 before this service posts its own.
    notificationManager.cancel(4997);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // On API 26+ a "please wait" notification is posted right after creation, before any file
      // name is known.
      this.showNotification(this.getString(R.string.cloud_please_wait));
    }
  }

  @Override
  public void onDestroy() {
    if (debugEnabled) {
      AppUtils.getLogger().log(this.tag, "onDestroy");
    }
    // Removes the notification that showNotification posts under 710 before the base class tears
    // down.
    this.notificationManager.cancel(710);
    super.onDestroy();
  }
}
