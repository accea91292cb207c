package com.ixvevex.asr.importer

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.ixvevex.asr.debug.AppLog
import com.ixvevex.asr.folderwatcher.RecordingImporter
import com.ixvevex.asr.storage.StorageUtils

/**
 * Runs a recording import as foreground work so it can continue outside the app's foreground.
 */
class ImportForegroundWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {
    /**
     * Every foreground update uses this id, so each one replaces the same notification.
     */
    val notificationId = -1572674426

    override suspend fun doWork(): Result {
        // Promotes to foreground before input is read. The returned future is not awaited.
        setForegroundAsync(createForegroundInfo(InitialWorkerNotification(NotificationChannels.IMPORT)))

        val data: Data? = inputData
        val uri = data?.getString("uriKey")?.let { Uri.parse(it) }
        if (AppLog.isDebug) AppLog.log("ImportWorkData", "fromWorkData() -> uri: $uri")
        // Missing or non-boolean values read as null
        val isTreeUri = data?.keyValueMap?.get("isTreeUriKey") as? Boolean
        if (AppLog.isDebug) AppLog.log("ImportWorkData", "fromWorkData() -> isTreeUri: $isTreeUri")
        val isFolder = data?.keyValueMap?.get("isFolderKey") as? Boolean
        if (AppLog.isDebug) AppLog.log("ImportWorkData", "fromWorkData() -> isFolder: $isFolder")

        // uri, isTreeUri and isFolder must all be present, or the work is skipped.
        val importWorkData = if (uri != null && isTreeUri != null && isFolder != null) {
            // Unlike the values above, these two are cast non-null. A missing or non-boolean value
            // throws and fails the work.
            val copySourceToRecordingFolder = data!!.keyValueMap["copySourceToRecordingFolderKey"] as Boolean
            val deleteAfterImport = data.keyValueMap["deleteAfterImport"] as Boolean
            if (AppLog.isDebug) AppLog.log(
                "ImportWorkData",
                "fromWorkData()  -> deleteAfterImport: $deleteAfterImport, copySourceToRecordingFolder: $copySourceToRecordingFolder"
            )
            ImportWorkData(ImportSource(uri, isTreeUri, isFolder), deleteAfterImport, copySourceToRecordingFolder)
        } else {
            if (AppLog.isDebug) AppLog.log(
                "ImportWorkData",
                "fromWorkData()  -> uri or isTreeUri or isFolder are null! It should not be! Do nothing"
            )
            null
        }
        if (AppLog.isDebug) AppLog.log("ImportForegroundWorker", "doWork() -> importWorkData: $importWorkData")

        if (importWorkData == null) {
            if (AppLog.isDebug) AppLog.log(
                "ImportForegroundWorker",
                "doWork() -> importWorkData is null! It should not be! Do nothing"
            )
            // Reports success even with bad input, so WorkManager does not retry it.
            return Result.success()
        }

        val appContext = applicationContext
        val storage = StorageUtils.getStorage(appContext)
        if (AppLog.isDebug) AppLog.log("ImportForegroundWorker", "doWork -> storage: $storage")
        val recordingImporter = RecordingImporter(appContext)
        // Progress notifications from the importer replace the foreground notification under the
        // same id.
        val onImportNotification: (WorkerNotification) -> Unit = { notification ->
            setForegroundAsync(createForegroundInfo(notification))
        }

        withContext(Dispatchers.IO) {
            recordingImporter.runImport(importWorkData, onImportNotification, storage)
        }

        // Success is reported whatever the import did, because runImport's outcome is not checked
        // here.
        return Result.success()

    }

    fun createForegroundInfo(notificationContent: WorkerNotification): ForegroundInfo {

        val notification: Notification = WorkerNotificationFactory.create(
            applicationContext,
            notificationContent,
            NotificationChannels.IMPORT
        )
        // From Android Q the foreground type must be given. Data sync matches a file import.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ForegroundInfo(
            notificationId,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        ) else ForegroundInfo(notificationId, notification)
    }
}
