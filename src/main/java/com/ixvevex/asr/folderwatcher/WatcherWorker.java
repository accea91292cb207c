/*
 * Runs as a periodic WorkManager job that imports recordings from watched folders. enqueueWork
 * schedules one unique job under workName, and cancelWork removes it. On each run, doWork loads
 * every ImportEntity and passes each one to processImportEntity. An entity whose folder has lost
 * permission is deleted. Otherwise the entity gets lastRunTime stamped and saved, and each
 * candidate file is checked for space, imported through RecordingImporter and, if the entity asks
 * for it, deleted from the source. A notification then reports how many files were imported.
 */
package com.ixvevex.asr.folderwatcher;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.documentfile.provider.DocumentFile;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.R;
import com.ixvevex.asr.debug.DebugLog;
import com.ixvevex.asr.folderwatcher.entity.ImportEntity;
import com.ixvevex.asr.folderwatcher.ui.WatcherSettingsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;


public class WatcherWorker extends Worker {
    /**
     * The interval values are read only when a request is built, so with the KEEP policy a change
     * does not affect a job that is already scheduled.
     */
    public static int repeatIntervalHours = 1; // 1 hour
    public static int flexIntervalMinutes = 5; // 5 minutes flex interval
    /**
     * Used both as the unique work name and as the request's tag.
     */
    public static String workName = "WATCHER_WORK";

    public WatcherWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    public static void cancelWork(Context context) {
        if (App.DEBUG) DebugLog.log("WatcherWorker", "cancelMe()");
        WorkManager.getInstance(context).cancelUniqueWork(workName);
    }

    public static void enqueueWork(Context context) {
        if (App.DEBUG) DebugLog.log("WatcherWorker", "enqueueMeKeepSettings()");

        // A one-hour period with a five-minute flex lets WorkManager run the job anywhere in the
        // last five minutes of each hourly period.
        PeriodicWorkRequest.Builder periodicBuilder = new PeriodicWorkRequest.Builder(WatcherWorker.class, repeatIntervalHours, TimeUnit.HOURS, flexIntervalMinutes, TimeUnit.MINUTES);
        periodicBuilder.addTag(workName);
        PeriodicWorkRequest workRequest = periodicBuilder.build();

        WorkManager workManager = WorkManager.getInstance(context);
        // KEEP leaves an existing job with this name untouched, so repeated calls do not reset its
        // schedule.
        workManager.enqueueUniquePeriodicWork(workName, ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    /**
     * Compares the free bytes at the recording directory's path with the source file's size, using
     * a strict comparison: 500 free bytes for a 500-byte file gives false. DocumentFile.length
     * returns 0 when the length is unknown, so such a file passes whenever any space is free.
     */
    public final boolean hasEnoughSpace(DocumentFile profileLabel) {
        final File recordingsFolder = AppHelper.getRecordingDirectory();
        final File rootFolder = new File(recordingsFolder.getAbsolutePath());
        long freeSpaceInBytes = AppHelper.getTotalAvaliableSpaceOfPath(rootFolder.getAbsolutePath());
        return freeSpaceInBytes > profileLabel.length();
    }

    public final void processImportEntity(ImportEntity importEntity) {
        if (App.DEBUG) {
            DebugLog.log("WatcherWorker", "Processing ImportEntity " + importEntity.getLocation());
        }
        if (FolderAccess.hasPermission(getApplicationContext(), importEntity.getLocationUri())) {
            // The timestamp is saved before any file is touched, so it records the start of the
            // run even if later imports fail.
            importEntity.setLastRunTime(Calendar.getInstance().getTime());
            ImportRepository.getInstance(getApplicationContext()).update(importEntity);
            ArrayList<ImportCandidate> importList = FolderAccess.listImportCandidates(getApplicationContext(), importEntity.getLocationUri());
            if (App.DEBUG)
                DebugLog.log("WatcherWorker", "ImportEntity has " + importList.size() + " Uris to import");

            //Lets do import
            int successfulImportCount = 0;
            for (ImportCandidate pair : importList) {

                //Check if we have enough space to import the file
                final boolean hasEnoughSpace = hasEnoughSpace(pair.getSourceFile());
                if (hasEnoughSpace) {
                    if (App.DEBUG)
                        DebugLog.log("WatcherWorker", "Importing  " + pair.getRecording().getFileName());
                    // Only a successful import counts toward the notification and allows the
                    // source to be deleted; a failed file stays where it is for the next run.
                    if (RecordingImporter.importRecording(getApplicationContext(), pair.getRecording())) {
                        if (App.DEBUG) DebugLog.log("WatcherWorker", "Import success");
                        successfulImportCount += 1;
                        //Delete file after import if required
                        if (importEntity.isDeleteAfterImport()) {
                            if (App.DEBUG)
                                DebugLog.log("WatcherWorker", "Delete imported enabled. Delting  " + pair.getSourceFile().getName());
                            pair.getSourceFile().delete();
                        }
                    }
                } else {
                    if (App.DEBUG)
                        DebugLog.log("WatcherWorker", "There is not enough space! Warn user");
                    WatcherNotifications.showNotEnoughSpace(getApplicationContext(), WatcherSettingsActivity.class, false);
                    // The first file that does not fit stops the loop for this entity, so the
                    // remaining files wait for a later run, while files already imported are still
                    // reported below.
                    break;
                }
            }

            // A result notification is shown only if at least one file was imported. The count
            // picks the plural form of the text.
            if (successfulImportCount > 0) {

                // The count serves both as the quantity and as the first format argument, followed
                // by the title; for example, 3 files from a watcher titled Calls gives the
                // quantity form for 3 filled with 3 and Calls.
                String taskName = getApplicationContext().getResources().getQuantityString(R.plurals.folder_watcher_imported_files, successfulImportCount, successfulImportCount, importEntity.getTitle());
                WatcherNotifications.showImportResult(getApplicationContext(), taskName);
            }
        } else {
            if (App.DEBUG)
                DebugLog.log("WatcherWorker", "Removing ImportEntity from the database. We do not have permission for " + importEntity.getLocation());
            // An entity without folder permission is removed from the database, so later runs skip
            // it.
            ImportRepository.getInstance(getApplicationContext()).delete(importEntity);
        }
    }


    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        //Now let's look into the db and see if we have any import entities to process
        List<ImportEntity> allImportEntities = ImportRepository.getInstance(getApplicationContext()).getAll();
        if (App.DEBUG)
            DebugLog.log("WatcherWorker", "We have " + allImportEntities.size() + " ImportEntities");

        //Process the ImportEntities in this worker
        for (ImportEntity importEntity : allImportEntities) {
            processImportEntity(importEntity);
        }

        // Success is returned even when entities were removed or files failed, so WorkManager does
        // not retry, and the next attempt comes with the next period.
        return ListenableWorker.Result.success();
    }
}
