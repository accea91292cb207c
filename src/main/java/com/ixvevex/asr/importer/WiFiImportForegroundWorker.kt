package com.ixvevex.asr.importer

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.ixvevex.asr.debug.AppLog
import com.ixvevex.asr.storage.StorageUtils

class WiFiImportForegroundWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {
    /**
     * Differs from the local import worker's id, so both can show their own notification.
     */
    val notificationId = 1373929979

    override suspend fun doWork(): Result {
        setForegroundAsync(createForegroundInfo(InitialWorkerNotification(NotificationChannels.IMPORT)))

        val data: Data? = inputData
        if (AppLog.isDebug) AppLog.log("IWiFiImportServer", "fromInputData() -> wifiImportServer: $data")
        val serverIP = data?.getString("ip")
        // A missing port reads as 0, which the check below rejects.
        val serverPort = data?.getInt("port", 0) ?: 0
        if (AppLog.isDebug) AppLog.log(
            "IWiFiImportServer",
            "fromInputData() -> serverIP: $serverIP, serverPort: $serverPort"
        )
        // Needs a non-null IP and a port above 0. For example, port 0 or a missing "ip" gives
        // null.
        val wifiImportServer =
            if (serverIP != null && serverPort > 0) WiFiImportServer(serverIP, serverPort) else null

        if (AppLog.isDebug) AppLog.log("WifiImportForegroundWorker", "doWork -> wifiImportServer: $wifiImportServer")

        if (wifiImportServer == null) {
            if (AppLog.isDebug) AppLog.log(
                "WifiImportForegroundWorker",
                "doWork -> wifiImportServer is null! It should not be! Do nothing"
            )
            // Reports success on bad input, so WorkManager does not retry it.
            return Result.success()
        }

        val appContext = applicationContext
        val storage = StorageUtils.getStorage(appContext)
        if (AppLog.isDebug) AppLog.log("WifiImportForegroundWorker", "doWork -> storage: $storage")
        val wiFiRecordingImporter = WiFiRecordingImporter(appContext)
        val onImportNotification: (WorkerNotification) -> Unit = { notification ->
            setForegroundAsync(createForegroundInfo(notification))
        }

        // The network import runs on the IO dispatcher, off the worker's default context.
        withContext(Dispatchers.IO) {
            wiFiRecordingImporter.runImport(wifiImportServer, onImportNotification, storage)
        }

        return Result.success()

    }

    fun createForegroundInfo(notificationContent: WorkerNotification): ForegroundInfo {

        val notification: Notification = WorkerNotificationFactory.create(
            applicationContext,
            notificationContent,
            NotificationChannels.IMPORT
        )
        // From Android Q the foreground type must be given. Older versions take only the id and
        // notification.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ForegroundInfo(
            notificationId,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
        else ForegroundInfo(notificationId, notification)
    }
}
