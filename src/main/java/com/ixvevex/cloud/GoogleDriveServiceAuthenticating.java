/*
 * Uploads recordings to Google Drive and deletes remote files by handing the work to UploadTask
 * and DeleteTask, which TaskRunner runs on AppContext.executor, so the public methods return
 * without waiting. The tasks report back through UploadListener and DeleteListener, which
 * broadcast results, refresh the notification on retries and send connection failures to
 * disconnectAndWarn. They also keep the shared pendingCount in step: onStart raises it, and
 * completions lower it before calling stopIfIdle. Each upload task gets the root folder id that
 * getRootFolderId reads from preferences, together with the folder from getCloudFolder.
 */
package com.ixvevex.cloud;

import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.drive.DriveId;
import com.ixvevex.asr.R;

import java.util.ArrayList;
import java.util.List;

import com.ixvevex.cloud.AppPreferences.CloudPreferenceKeys;
import com.ixvevex.asr.AppUtils;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;

import static com.ixvevex.asr.AppUtils.debugEnabled;

public class GoogleDriveServiceAuthenticating extends CloudService {
  public int notificationId = 705;
  /**
   * On API 26 and later this is true whatever GOOGLE_DRIVE_UPLOAD_NOTIFICATION says; below that
   * the preference decides, defaulting to true.
   */
  public boolean notificationsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || AppPreferences.get(AppContext.getContext()).getBoolean(CloudPreferenceKeys.GOOGLE_DRIVE_UPLOAD_NOTIFICATION, true);

  public String cloudFolder = null;
  /**
   * While the field is null, this reads GOOGLE_DRIVE_CLOUD_FOLDER (default "ASRRecordings") on
   * each call and normalizes it through FolderNameHelper.
   */
  public final String getCloudFolder() {
    String cloudFolder = this.cloudFolder;
    if (cloudFolder == null) {
      String raw = AppPreferences.get(AppContext.getContext()).getString(CloudPreferenceKeys.GOOGLE_DRIVE_CLOUD_FOLDER, "ASRRecordings");
      cloudFolder = new FolderNameHelper(raw).getFolderName();
    }
    return cloudFolder;
  }

  public GoogleDriveServiceAuthenticating()
  {
  }

  @Override
  public void upload(CloudFile file) {
    if (debugEnabled) {
      AppUtils.getLogger().log("GoogleDriveServiceAuthenticating", "upload");
    }
    // A single file is wrapped in a one-element list so it takes the same UploadTask path as a
    // queued batch; cleanFirst is false, so nothing remote is cleared.
    List<CloudFile> uploads = new ArrayList<>();
    file.setRemoteName(AppContext.uniqueName(file.getFile().getName()));
    uploads.add(file);

    TaskRunner.execute(new UploadTask(this, uploads, this.getRootFolderId(), "ASRRecordings", getCloudFolder(), false, AppContext.executor, new UploadListener()));
  }

  /**
   * With disconnect true it broadcasts a disconnect and, if AUTO_DISCONNECT (default true) is set,
   * clears GOOGLE_DRIVE_LINK and removes the stored root folder title and id, so getRootFolderId
   * then returns null. With false and a file, the same clearing happens once the stored Drive try
   * count exceeds 15, that is from 16 on, without consulting AUTO_DISCONNECT.
   */
  public final void disconnectAndWarn(CloudFile file, boolean disconnect) {
    if (debugEnabled) {
      AppUtils.getLogger().log("GoogleDriveServiceAuthenticating", "GoogleDrive connection failed. Disconnect? " + disconnect);
    }
    if (disconnect) {
      CloudConfigManager.sendDisconnect(this.context, CloudServiceType.GOOGLEDRIVE);
      boolean autoDisconnect = AppPreferences.get(AppContext.getContext()).getBoolean(CloudPreferenceKeys.AUTO_DISCONNECT, true);
      if (debugEnabled) {
        AppUtils.getLogger().log("GoogleDriveServiceAuthenticating", "GoogleDrive connection failure and AUTO_DISCONNECT is " + autoDisconnect);
      }
      if (autoDisconnect) {
        AppPreferences.get(AppContext.getContext()).putBoolean(CloudPreferenceKeys.GOOGLE_DRIVE_LINK, false);
        AppPreferences.get(AppContext.getContext()).remove(CloudPreferenceKeys.GOOGLE_DRIVE_ROOT_FOLDER_TITLE);
        AppPreferences.get(AppContext.getContext()).remove(CloudPreferenceKeys.GOOGLE_DRIVE_ROOT_FOLDER_ID);
      }
    }
    else if (file != null) {
      RecordingFile record = RecordingRepository.getInstance().findByPath(file.getFile().getAbsolutePath());
      if (record != null && record.getGoogleDriveTryCount() > 15) {
        if (debugEnabled) {
          AppUtils.getLogger().log("GoogleDriveServiceAuthenticating", "GoogleDrive has been trying to upload this file for more than 15 times. Disconnect cloud service!");
        }
        CloudConfigManager.sendDisconnect(this.context, CloudServiceType.GOOGLEDRIVE);
        AppPreferences.get(AppContext.getContext()).putBoolean(CloudPreferenceKeys.GOOGLE_DRIVE_LINK, false);
        AppPreferences.get(AppContext.getContext()).remove(CloudPreferenceKeys.GOOGLE_DRIVE_ROOT_FOLDER_TITLE);
        AppPreferences.get(AppContext.getContext()).remove(CloudPreferenceKeys.GOOGLE_DRIVE_ROOT_FOLDER_ID);
      }
    }
    // The in-flight counter is reset to zero rather than decremented, and then stopIfIdle is asked
    // to decide on stopping.
    this.pendingCount = 0;
    this.stopIfIdle();
  }

  @Override
  public void delete(String filename) {
    if (debugEnabled) {
      AppUtils.getLogger().log("GoogleDriveServiceAuthenticating", "delete");
    }
    // A delete is queued only while the count is 127 or less; at 128, for example, the request is
    // dropped without a log or broadcast.
    if (this.pendingCount<=127) {
      TaskRunner.execute(new DeleteTask(this, filename, "ASRRecordings", AppContext.executor, new DeleteListener()));
    }
  }

  @Override
  public void processQueue(boolean cleanFirst, boolean forceAll)  {
    // No connection check happens here; connection problems arrive later through
    // onConnectionFailed.
    List<CloudFile> pendingJobs = AppContext.getPendingJobs(CloudServiceType.GOOGLEDRIVE, forceAll, false);
    if (debugEnabled) {
      AppUtils.getLogger().log("GoogleDriveServiceAuthenticating", "There are " + pendingJobs.size() + " pending uploads");
    }
    if (pendingJobs.size() > 0) {
      // cleanFirst is handed to the task rather than acted on here.
      TaskRunner.execute(new UploadTask(this, pendingJobs, this.getRootFolderId(), "ASRRecordings", getCloudFolder(), cleanFirst, AppContext.executor, new UploadListener()));
    }
    else {
      if (debugEnabled) {
        AppUtils.getLogger().log("GoogleDriveServiceAuthenticating", "Since There are no pending jobs do nothing");
      }
      // An empty queue still reaches the stop check, the same as a finished task would.
      this.stopIfIdle();
    }
  }

  public final DriveId getRootFolderId() {
    // try to get saved folder id
    String savedDriveFolderId = AppPreferences.get(AppContext.getContext()).getString(CloudPreferenceKeys.GOOGLE_DRIVE_ROOT_FOLDER_ID, "");
    if (debugEnabled) {
      AppUtils.getLogger().log("GoogleDriveServiceAuthenticating", "savedDriveFolderId is " + savedDriveFolderId);
    }
    // An empty stored id gives null; otherwise decodeFromString rebuilds the DriveId from its
    // saved string form.
    DriveId rootFolderId = TextUtils.isEmpty(savedDriveFolderId) ? null : DriveId.decodeFromString(savedDriveFolderId);
    if (debugEnabled) {
      AppUtils.getLogger().log("GoogleDriveServiceAuthenticating", "rootFolderId is " + rootFolderId);
    }
    return rootFolderId;
  }

  public final void showNotification(String filename) {
    if (this.notificationsEnabled) {
      String TITLE = String.format("%s - %s", this.getString(R.string.application_name), this.getString(R.string.cloud_google_drive));
      this.postNotification(AppContext.getNotificationIcon(), TITLE, filename, 705);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    if (debugEnabled) {
      AppUtils.getLogger().log("GoogleDriveServiceAuthenticating", "onCreate");
    }
    notificationManager.cancel(4998);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      this.showNotification(this.getString(R.string.cloud_please_wait));
    }
  }

  @Override
  public void onDestroy() {
    if (debugEnabled) {
      AppUtils.getLogger().log("GoogleDriveServiceAuthenticating", "onDestroy");
    }
    notificationManager.cancel(705);
    super.onDestroy();
  }

  private class UploadListener implements TaskListener<UploadResult> {
    @Override
    public void onResult(UploadResult uploadResult) {
      // Broadcasts each file's result code; the counter is left to onStart and onSuccess.
      CloudConfigManager.sendResult(GoogleDriveServiceAuthenticating.this.context, uploadResult.getResult().getResultCode(), uploadResult.getCloudFile().getFile(), CloudServiceType.GOOGLEDRIVE);
    }

    @Override
    public void onSuccess(UploadResult uploadResult) {
      // Pairs with onStart. The success callbacks, a failed delete and disconnectAndWarn lower the count.
      --GoogleDriveServiceAuthenticating.this.pendingCount;
      GoogleDriveServiceAuthenticating.this.stopIfIdle();
    }

    @Override
    public void onRetry(String filename, int attempt) {
      // Each retry refreshes the notification with the name of the file being retried.
      GoogleDriveServiceAuthenticating.this.showNotification(filename);
    }

    @Override
    public void onConnectionFailed(List<CloudFile> cloudFiles, boolean wasClientDisconnected) {
      if (debugEnabled) {
        AppUtils.getLogger().log("GoogleDriveServiceAuthenticating", "GoogleDrive onConnectionFailed called with total of " + cloudFiles.size() + " CloudFiles and wasClientDisconnected " + wasClientDisconnected);
      }
      // When wasClientDisconnected is true, the break means only the first file is passed, so the
      // service-wide disconnect happens once. When it is false, every file gets its own
      // retry-count check; three files give three calls, and each call resets pendingCount and
      // calls stopIfIdle.
      for (int i = 0; i < cloudFiles.size()  ; ++i) {
        if (debugEnabled) {
          AppUtils.getLogger().log("GoogleDriveServiceAuthenticating", "Cloud file is " + cloudFiles.get(i).toString());
        }
        GoogleDriveServiceAuthenticating.this.disconnectAndWarn(cloudFiles.get(i), wasClientDisconnected);
        if (wasClientDisconnected) {
          if (debugEnabled) {
            AppUtils.getLogger().log("GoogleDriveServiceAuthenticating", "Since client was disconnected we are stopping call to disconnectAndWarn!");
          }
          break;
        }
      }
    }

    @Override
    public void onStart(UploadResult uploadResult) {
      // Counts the upload as in flight until onSuccess or disconnectAndWarn lowers the count.
      ++GoogleDriveServiceAuthenticating.this.pendingCount;
    }
  }

  private class DeleteListener implements TaskListener<Void> {
    @Override
    public void onResult(Void result) {
    }

    @Override
    public void onSuccess(Void result) {
      --GoogleDriveServiceAuthenticating.this.pendingCount;
      GoogleDriveServiceAuthenticating.this.stopIfIdle();
    }

    @Override
    public void onRetry(String filename, int attempt) {
    }

    @Override
    public void onConnectionFailed(List<CloudFile> cloudFiles, boolean wasClientDisconnected) {
      if (debugEnabled) {
        AppUtils.getLogger().log("GoogleDriveServiceAuthenticating", "onConnectionFailed on DeleteTaskListener. Delete is lazy operation do nothing");
      }
      // A failed delete still lowers the count, so a lost connection does not leave the service
      // counted as busy.
      --GoogleDriveServiceAuthenticating.this.pendingCount;
      GoogleDriveServiceAuthenticating.this.stopIfIdle();
    }

    @Override
    public void onStart(Void result) {
      // Counts the delete as in flight; the 127 limit in delete reads this count.
      ++GoogleDriveServiceAuthenticating.this.pendingCount;
    }
  }
}
