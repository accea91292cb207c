/*
 * Uploads recordings to an FTP server, deletes remote files and drains the queue of pending FTP
 * jobs, all through the one FtpCloudClient that onCreate builds. onCreate also runs the setup
 * check once and stores the outcome in setupCorrect, which upload, delete and processQueue read
 * before touching the server. Each server operation runs connect, then changeFolder where an
 * upload follows, then the transfer, then disconnect. Upload results are broadcast with
 * CloudConfigManager.sendResult. A failed setup check, or a misconfigured queued upload, goes to
 * disconnectAndWarn, which can switch off automatic FTP upload and then stops the service.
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

public class FTPIntentService extends CloudIntentService {
  /**
   * Assigned in onCreate, so it is null until the service has been created.
   */
  public FtpCloudClient ftpClient;
  /**
   * Set once in onCreate from checkSetup; it is not rechecked, so configuration changes made after
   * creation are not seen by this instance.
   */
  public boolean setupCorrect;
  /**
   * On API 26 and later this is true whatever FTP_UPLOAD_NOTIFICATION says; below that the
   * preference decides, defaulting to true.
   */
  public boolean notificationsEnabled = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || AppPreferences.get(AppContext.getContext()).getBoolean(CloudPreferenceKeys.FTP_UPLOAD_NOTIFICATION, true));
  public int notificationId = 708;
  public String cloudFolder = null;
  /**
   * While the field is null, this reads FTP_CLOUD_FOLDER (default "ASRRecordings") on each call
   * and normalizes it through FolderNameHelper; onCreate hands the result to the FTP client.
   */
  public final String getCloudFolder() {
    String cloudFolder = this.cloudFolder;
    if (cloudFolder == null) {
      String raw = AppPreferences.get(AppContext.getContext()).getString(CloudPreferenceKeys.FTP_CLOUD_FOLDER, "ASRRecordings");
      cloudFolder = new FolderNameHelper(raw).getFolderName();
    }
    return cloudFolder;
  }

  public FTPIntentService() {
  }

  @Override
  public void upload(CloudFile file) {
    // The remote name and the notification are set before the setup check, so they appear even
    // when setup has failed.
    file.setRemoteName(AppContext.uniqueName(file.getFile().getName()));
    this.showNotification(file.getRemoteName());
    // Starts empty; it is then replaced by the upload's result or given the connect or folder
    // error code before the broadcast.
    EmailResult result = new EmailResult();
    if (this.setupCorrect) {
      EmailResult.ResultCode connectResult = ftpClient.connect();

      if (connectResult == EmailResult.ResultCode.SUCCESS) {
        if (debugEnabled) {
          AppUtils.getLogger().log("FTPIntentService", "Connected");
        }
        // The upload runs only after changeFolder succeeds; on failure no transfer is tried and
        // the result is marked MISCONFIGURED.
        if (ftpClient.changeFolder()) {
          if (debugEnabled) {
            AppUtils.getLogger().log("FTPIntentService", "change folder and upload");
          }
          result = ftpClient.upload(file);
        }
        else {
          if (debugEnabled) {
            AppUtils.getLogger().log("FTPIntentService", "Cannot change folder! Unable to upload. Set result to Result.MISCONFIGURED");
          }
          // ret refers to the same object as result, so setting its code changes what is broadcast
          // below.
          EmailResult ret = result;
          ret.setResultCode(EmailResult.ResultCode.MISCONFIGURED);
        }
        // Runs after both the upload and the folder failure, and only when connect succeeded.
        ftpClient.disconnect();
      }
      else {
        if (debugEnabled) {
          AppUtils.getLogger().log("FTPIntentService", "Uploading failed " + connectResult.name() + " - " + connectResult.getMessage());
        }
        // A failed connect skips disconnect and broadcasts the connect code itself.
        result.setResultCode(connectResult);
      }
      if (debugEnabled) {
        AppUtils.getLogger().log("FTPIntentService", "Uploading finished broadcasting result " + result.getResultCode().name() + " - " + result.getResultCode().getMessage());
      }
      // Upload results, MISCONFIGURED included, are only broadcast here; from upload,
      // disconnectAndWarn runs only when setupCorrect is false.
      CloudConfigManager.sendResult(this.context, result.getResultCode(), file.getFile(), CloudServiceType.FTP);
    }
    else {
      if (debugEnabled) {
        AppUtils.getLogger().log("FTPIntentService", "isSetupCorrectly is false! Disconnect and warn");
      }
      this.disconnectAndWarn(file, true);
    }
  }

  /**
   * With disconnect true it broadcasts a disconnect and, if AUTO_DISCONNECT (default true) is set,
   * turns off UPLOAD_TO_FTP_WHEN_RECORDING_FINISHED; ftpClient itself is not touched. With false
   * and a file, the same setting is turned off once the stored FTP try count exceeds 15, that is
   * from 16 on, without consulting AUTO_DISCONNECT. Every path ends with stopSelf.
   */
  public final void disconnectAndWarn(CloudFile file, boolean disconnect) {
    if (debugEnabled) {
      AppUtils.getLogger().log("FTPIntentService", "FTP connection failed.");
    }
    if (disconnect) {
      CloudConfigManager.sendDisconnect(this.context, CloudServiceType.FTP);
      boolean autoDisconnect = AppPreferences.get(AppContext.getContext()).getBoolean(CloudPreferenceKeys.AUTO_DISCONNECT, true);
      if (debugEnabled) {
        AppUtils.getLogger().log("FTPIntentService", "FTP connection failure and AUTO_DISCONNECT is " + autoDisconnect);
      }
      if (autoDisconnect) {
        AppPreferences.get(AppContext.getContext()).putBoolean(CloudPreferenceKeys.UPLOAD_TO_FTP_WHEN_RECORDING_FINISHED, false);
      }
    }
    else if (file != null) {
      RecordingFile record = RecordingRepository.getInstance().findByPath(file.getFile().getAbsolutePath());
      if (record != null && record.getFtpTryCount() > 15) {
        if (debugEnabled) {
          AppUtils.getLogger().log("FTPIntentService", "FTP has been trying to upload this file for more than 15 times. Disconnect cloud service!");
        }
        CloudConfigManager.sendDisconnect(this.context, CloudServiceType.FTP);
        AppPreferences.get(AppContext.getContext()).putBoolean(CloudPreferenceKeys.UPLOAD_TO_FTP_WHEN_RECORDING_FINISHED, false);
      }
    }
    this.stopSelf();
  }


  @Override
  public void delete(String filename) {
    // Delete only logs when setup is bad or connect fails; it neither broadcasts nor calls
    // disconnectAndWarn.
    if (this.setupCorrect) {
      if (this.ftpClient.connect() == EmailResult.ResultCode.SUCCESS) {
        if (debugEnabled) {
          AppUtils.getLogger().log("FTPIntentService", "Deleting " + filename);
        }
        this.ftpClient.delete(filename);
        this.ftpClient.disconnect();
      }
      else {
        if (debugEnabled) {
          AppUtils.getLogger().log("FTPIntentService", "Unable to delete " + filename + " because connection to ftpCloudClient server failed");
        }
      }
    }
    else {
      if (debugEnabled) {
        AppUtils.getLogger().log("FTPIntentService", "isSetupCorrectly is false! Since this is delete, do nothing");
      }
    }
  }

  @Override
  public void processQueue(boolean cleanFirst, boolean forceAll)  {
    if (this.setupCorrect) {
      List<CloudFile> jobs = AppContext.getPendingJobs(CloudServiceType.FTP, forceAll, false);
      int jobCount = jobs.size();
      if (jobCount > 0) {
        // One connection serves the whole batch, and it is opened only when there is at least one
        // job.
        if (this.ftpClient.connect() == EmailResult.ResultCode.SUCCESS) {
          if (debugEnabled) {
            AppUtils.getLogger().log("FTPIntentService", "There are " + jobCount + " pending ftpCloudClient jobs");
          }
          if (cleanFirst) {
            if (debugEnabled) {
              AppUtils.getLogger().log("FTPIntentService", "UPLOAD_JOB_ACTION_PROCESS_QUEUE cleanFirst: True, deleting files");
            }
            // deleteAll runs after connect and before changeFolder, so remote files are cleared
            // before the new uploads arrive.
            this.ftpClient.deleteAll();
          }

          // If changeFolder fails, no job is uploaded or broadcast, but the connection is still
          // closed below.
          if (this.ftpClient.changeFolder()) {
            EmailResult.ResultCode result = null;

            for (CloudFile job : jobs) {
              this.showNotification(job.getRemoteName());
              result  = this.ftpClient.upload(job).getResultCode();
              CloudConfigManager.sendResult(this.context, result, job.getFile(), CloudServiceType.FTP);
              // Only MISCONFIGURED ends the batch; FAIL and other codes are broadcast and the loop
              // goes on. For example, with job 1 FAIL, job 2 SUCCESS and job 3 MISCONFIGURED,
              // there are three broadcasts, then the service-wide disconnect, and any jobs after 3
              // are not attempted.
              if (result  == EmailResult.ResultCode.MISCONFIGURED) {
                if (debugEnabled) {
                  AppUtils.getLogger().log("FTPIntentService", "Upload failed due to misconfiguration! Disconnect from the service");
                }
                this.disconnectAndWarn(null, true);
                break;
              }
            }
          }
          // Reached after the break too, so the connection is closed even after disconnectAndWarn
          // has called stopSelf.
          this.ftpClient.disconnect();
        }
        else {
          if (debugEnabled) {
            // A failed connect only logs here, and no result is broadcast for the pending jobs.
            AppUtils.getLogger().log("FTPIntentService", "Could not connect to server! Connection timeout");
          }
        }
      }
      else {
        if (debugEnabled) {
          AppUtils.getLogger().log("FTPIntentService", "There are no pending files!");
        }
      }
    }
    else {
      if (debugEnabled) {
        AppUtils.getLogger().log("FTPIntentService", "isSetupCorrectly is false! Disconnect and warn");
      }
      // A null file with disconnect true takes the service-wide disconnect branch.
      this.disconnectAndWarn(null, true);
    }
  }

  public final void showNotification(String filename) {
    if (this.notificationsEnabled) {
      String TITLE = String.format("%s - %s", this.getString(R.string.application_name), this.getString(R.string.cloud_ftp));
      this.postNotification(AppContext.getNotificationIcon(), TITLE, filename, 708);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The client and setupCorrect must be set here, because every upload, delete and queue run
    // reads them; the folder name is resolved once for the client.
    this.ftpClient = new FtpCloudClient(CloudConfigManager.getContext(), "ASRRecordings", this.getCloudFolder());
    this.setupCorrect = this.ftpClient.checkSetup() == EmailResult.ResultCode.SUCCESS;
    notificationManager.cancel(4995);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      this.showNotification(this.getString(R.string.cloud_please_wait));
    }
  }

  @Override
  public void onDestroy() {
    if (debugEnabled) {
      AppUtils.getLogger().log("FTPIntentService", "onDestroy");
    }
    // Removes the notification that showNotification posts under 708.
    this.notificationManager.cancel(708);
    super.onDestroy();
  }
}
