/*
 * Runs audio conversion jobs one at a time inside a foreground service and reports their progress.
 * Callers add a TransformerJob through submitJob, which stores it in the shared jobs map, emits a
 * Queued event and starts the service with a Poll command. onStartCommand then calls
 * startConverting, which hands the oldest job to MediaTransformer and reacts to each
 * TransformerState in its callback. For each state it sets isConverting, refreshes the single
 * foreground notification and emits a TransformerEvent; on a terminal state it removes the job and
 * moves to the next one. Finished results are indexed into the recording database, failed or
 * cancelled runs have their temp file deleted, and a Cancel command from the notification's abort
 * action is passed to MediaTransformer.cancel.
 */
package com.ixvevex.asr.mediatransformer.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.lifecycle.lifecycleScope
import android.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.LifecycleService
import com.ixvevex.asr.R
import com.ixvevex.asr.debug.Logger
import com.ixvevex.asr.mediatransformer.SourceAudioInfo
import com.ixvevex.asr.mediatransformer.transformer.MediaTransformer
import com.ixvevex.asr.mediatransformer.transformer.TransformResult
import com.ixvevex.asr.mediatransformer.transformer.TransformerEvent
import com.ixvevex.asr.mediatransformer.transformer.TransformerJob
import com.ixvevex.asr.mediatransformer.transformer.TransformerState
import com.ixvevex.asr.room.repository.RecordingRepository
import com.ixvevex.asr.storage.RecordingFiles
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.parcelize.Parcelize

class MediaTransformerService : LifecycleService() {
    /**
     * Notification id shared by the first notification and every progress update, so each
     * startForeground call replaces the same notification instead of adding another.
     */
    private val foregroundId = 1061946822

    private lateinit var recordingRepo: RecordingRepository
    /**
     * Application context wrapped in the app theme; every notification string and builder in this
     * service uses it.
     */
    private lateinit var themedApplicationContext: Context
    private lateinit var mediaTransformer: MediaTransformer
    /**
     * True only while the current job reports Started or Progress; onStartCommand checks it so a
     * Poll arriving mid-run does not begin a second conversion.
     */
    private var isConverting = false
    override fun onCreate() {
        super.onCreate()
        if (Logger.isEnabled()) {
            Logger.log(TAG, "onCreate()")
        }
        themedApplicationContext = ContextThemeWrapper(application, R.style.AppTheme)

        recordingRepo = RecordingRepository.getInstance()
        mediaTransformer = MediaTransformer(applicationContext)
    }

    override fun onDestroy() {
        if (Logger.isEnabled()) {
            Logger.log(TAG, "onDestroy()")
        }
        super.onDestroy()
        // mediaTransformer is set in onCreate, so it is initialized by the time it is released
        // here.
        mediaTransformer.release()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // LifecycleService uses this super call to dispatch its start event, so it must stay in
        // place.
        super.onStartCommand(intent, flags, startId)
        // Null when the intent or its extra is missing, as when the system restarts this sticky
        // service with a null intent.
        val command = Command.fromIntent(intent)
        if (Logger.isEnabled()) {
            Logger.log(TAG, "onStartCommand() -> command:$command, itemsToConvert: ${jobs.size}, isConverting: $isConverting")
        }
        // A cancel only forwards the request id to the transformer; this branch neither enters the
        // foreground nor touches jobs.
        if (command is Command.Cancel) {
            mediaTransformer.cancel(command.requestId)
        } else if (command == null || command == Command.Poll.instance) {
            if (!isConverting) {
                // The first notification is posted before work begins and is later replaced by
                // updateNotification under the same foregroundId.
                startForeground(foregroundId, TransformerNotifications.first(themedApplicationContext))
                startConverting()
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed; the restart's
        // null intent lands in the Poll branch above and resumes any jobs still in the map.
        return START_STICKY
    }

    /**
     * Takes the oldest entry in jobs and runs it; every terminal state removes that job and calls
     * this method again, so the queue drains one job at a time until the map is empty.
     */
    private fun startConverting() {
        val firstEntry = jobs.entries.firstOrNull()
        // An empty queue ends the run: the flag is cleared and stopForeground takes the service
        // out of the foreground and removes its notification.
        if (firstEntry == null) {
            if (Logger.isEnabled()) {
                Logger.log(TAG, "startConverting() -> firstEntry was null removing from foreground")
            }
            isConverting = false
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {

            val job = firstEntry.value
            if (Logger.isEnabled()) {
                Logger.log(TAG, "startConverting()  -> transformerJob: $job")
            }
            // An exception thrown by transform itself is handled in the catch below; states
            // reported afterwards arrive through the callback.
            try {
                mediaTransformer.transform(
                    job.request,
                    job.trimInfo
                )
                {
                    if (Logger.isEnabled()) {
                        Logger.log(TAG, "transform() -> transformState: $it")
                    }
                    // Only the TransformerState.Started and TransformerState.Progress states mark work as running. Every other state lets
                    // the next Poll start a new run.
                    when (it) {
                        is TransformerState.Queued -> {
                            isConverting = false
                        }

                        is TransformerState.Started -> {
                            isConverting = true
                        }

                        is TransformerState.Cancelled -> {
                            isConverting = false
                        }

                        is TransformerState.Progress -> {
                            isConverting = true
                        }

                        is TransformerState.Failed -> {
                            isConverting = false
                        }

                        is TransformerState.Finished -> {
                            isConverting = false
                        }
                    }
                    // Every state is shown in the notification and emitted to collectors of
                    // getEventFlow before the job is removed.
                    updateNotification(it)
                    val event = TransformerEvent(job.sourceAudioInfo, it)
                    events.tryEmit(event)
                    if (it is TransformerState.Cancelled || it is TransformerState.Failed) {
                        if (Logger.isEnabled()) {
                            Logger.log(TAG, "transform() -> Converting Failed!")
                        }
                        // The job must be removed before calling startConverting again, otherwise
                        // firstOrNull would return the same entry and retry it without end.
                        // Example: with jobs a and b queued, a fails, a is removed, and the
                        // recursive call starts b.
                        jobs.remove(job.request.id)
                        // Temp file deletion runs on lifecycleScope, so it does not hold up the
                        // start of the next job.
                        lifecycleScope.launch {
                            deleteTempFile(it)
                        }
                        startConverting()
                    } else if (it is TransformerState.Finished) {
                        if (Logger.isEnabled()) {
                            Logger.log(TAG, "transform() -> Finished converting current file. Calling startConverting() again")
                        }
                        events.tryEmit(event)
                        jobs.remove(job.request.id)
                        lifecycleScope.launch {
                            // Saving runs in lifecycleScope while startConverting moves on at
                            // once, so the next job can begin before this result is indexed.
                            saveToDb(
                                sourceAudioInfo = event.sourceAudioInfo,
                                transformedAudioFile = (event.state as TransformerState.Finished).result
                            )

                        }

                        startConverting()

                    }
                }
            } catch (ex: Exception) {
                if (Logger.isEnabled()) {
                    Logger.log(TAG, "startConverting() -> Failed before even starting: $job")
                }
                Logger.logException(ex)
                // Removing the job first keeps the recursive call below from picking the same
                // failing job again.
                jobs.remove(job.request.id)
                lifecycleScope.launch {
                    // This Failed state is built only to hand the job's request data to
                    // deleteTempFile; it is not emitted or shown in the notification.
                    TransformerState.Failed(
                        audioRequestId = job.request.id,
                        exception = Exception(ex.message ?: "Cannot trim file"),
                        inputFile = job.request.inputFile,
                        retries = job.request.retries
                    ).also {
                        deleteTempFile(it)
                    }
                }
                startConverting()
            }
        }

    }

    /**
     * Rebuilds the foreground notification for the given state from three parts: a progress value,
     * a text and an optional abort action.
     */
    private fun updateNotification(transformState: TransformerState) {
        // Progress is taken only from TransformerState.Progress. All other states show 0.
        val currentProgress = (transformState as? TransformerState.Progress)?.progress ?: 0

        // Queued shows the running string, Finished the finished string, and Failed the error
        // string followed by the exception message in parentheses. Started and Progress show the
        // running string with "1/N", where N is jobs.size and still counts the current job, so
        // three queued jobs give "(1/3)".
        val notificationText = when {
            (transformState is TransformerState.Queued || transformState is TransformerState.Failed || transformState is TransformerState.Finished) -> {
                if (transformState is TransformerState.Queued) {
                    themedApplicationContext.getString(R.string.media_transformer_running)
                } else if (transformState is TransformerState.Finished) {
                    themedApplicationContext.getString(R.string.media_transformer_finished)
                } else {
                    String.format(
                        "%s (%s)",
                        themedApplicationContext.getString(R.string.error),
                        (transformState as TransformerState.Failed).exception.message
                    )
                }
            }

            transformState is TransformerState.Started || transformState is TransformerState.Progress -> {
                String.format(
                    "%s (1/%s)",
                    themedApplicationContext.getString(R.string.media_transformer_running),
                    jobs.size
                )
            }

            // For Cancelled, the cancelled string itself serves as the format pattern, and the
            // state's format value is filled into it.
            transformState is TransformerState.Cancelled -> {
                String.format(
                    themedApplicationContext.getString(R.string.media_transformer_cancelled),
                    transformState.format
                )
            }

            else -> throw NoWhenBranchMatchedException()
        }
        // Only running states (TransformerState.Started, TransformerState.Progress) get an abort action. Queued and finished states show
        // none.
        val cancelIntent = if (transformState is TransformerState.Queued || transformState is TransformerState.Failed || transformState is TransformerState.Finished || transformState is TransformerState.Cancelled) {
            null
        } else {
            if (transformState is TransformerState.Started || transformState is TransformerState.Progress) {
                // The request code is the request id's hash, so each request gets its own
                // PendingIntent; FLAG_CANCEL_CURRENT replaces an older one for the same id,
                // FLAG_ONE_SHOT lets it fire once, and FLAG_IMMUTABLE supplies the mutability flag
                // Android 12 and later require.
                PendingIntent.getService(
                    applicationContext,
                    transformState.requestId.hashCode(),
                    buildIntent(
                        applicationContext,
                        Command.Cancel(requestId = transformState.requestId)
                    ),
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                throw NoWhenBranchMatchedException()
            }
        }

        // Calling startForeground again with the same id updates the posted notification in place.
        startForeground(
            foregroundId,
            TransformerNotifications.progress(
                context = themedApplicationContext,
                audioRequestId = transformState.requestId,
                currentProgress = currentProgress,
                getDescription = notificationText,
                abortIntent = cancelIntent
            )
        )
    }

    /**
     * Deletes the temp file attached to a Failed or Cancelled state on the IO dispatcher and logs
     * whether the delete succeeded.
     */
    private suspend fun deleteTempFile(transformState: TransformerState) {
        withContext(Dispatchers.IO) {
            // Only TransformerState.Failed and TransformerState.Cancelled carry a temp file. Any other state, or a missing file, yields
            // false.
            val deleted =
                (transformState as? TransformerState.Failed)?.tempFile?.delete() ?: (transformState as? TransformerState.Cancelled)?.tempFile?.delete()
                ?: false
            if (Logger.isEnabled()) {
                Logger.log(TAG, "deleteTempFile() -> deleted: $deleted,  tempFile: ${(transformState as? TransformerState.Failed)?.tempFile?.absolutePath ?: (transformState as? TransformerState.Cancelled)?.tempFile?.absolutePath}")
            }
        }
    }

    /**
     * Save the new trimmed file to DB as a new item
     */
    private suspend fun saveToDb(
        sourceAudioInfo: SourceAudioInfo,
        transformedAudioFile: TransformResult,
    ) {
        // All database and file work below runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val recordingDbItemId = sourceAudioInfo.recordingId
            val convertedFile = transformedAudioFile.file
            val newMimeType = transformedAudioFile.mime
            // Lowercasing with Locale.ENGLISH keeps the extension independent of the device
            // locale's case rules.
            val newExtensionWithoutDot = transformedAudioFile.extension.lowercase(Locale.ENGLISH)
            if (Logger.isEnabled()) {
                Logger.log(
                    TAG,
                    "saveToDb() -> Loading recordingDbItemId: $recordingDbItemId, convertedFile: $convertedFile, newMimeType: $newMimeType, newExtensionWithoutDot: $newExtensionWithoutDot"
                )
            }

            //look up the original recording to get its file name and extension
            val originalRecordingDbItem = recordingRepo.getRecording(recordingDbItemId)

            if (Logger.isEnabled()) {
                Logger.log(TAG, "saveToDb() -> Found recordingDbItem : $originalRecordingDbItem")
            }

            // Name and extension come from the stored recording when it is found, otherwise from
            // the source info's display name and URI path.
            val sourceFileName = originalRecordingDbItem?.fileName ?: sourceAudioInfo.displayName
            val sourceExt = originalRecordingDbItem?.fileName?.let { RecordingFiles.getExtension(it) } ?: RecordingFiles.getExtension(sourceAudioInfo.uri.path)
            // The new name joins the current time in millis, " - ", the source name without its
            // old extension, and the new extension. Example: at 12345 ms, "memo.m4a" with
            // sourceExt "m4a" converted to extension "MP3" gives "12345 - memo.mp3". If sourceExt
            // were "wav" instead, the name would stay whole: "12345 - memo.m4a.mp3".
            val newFilenameWithExtension =
                (System.currentTimeMillis().toString() + " - ") + sourceFileName.removeSuffix(".$sourceExt") + ".$newExtensionWithoutDot"
            val recordingStorage = RecordingStorage.of(applicationContext)
            // Compares free space with the converted file's size in bytes; equal values count as
            // enough.
            val hasEnoughStorage =
                recordingStorage.freeBytes >= transformedAudioFile.file.length()

            if (Logger.isEnabled()) {
                Logger.log(
                    TAG,
                    "saveToDb() -> newFilenameWithExtension: $newFilenameWithExtension, originalFileName: $sourceFileName"
                )
                Logger.log(TAG, "saveToDb() -> recordingStorage: $recordingStorage")
                Logger.log(TAG, "saveToDb() -> hasEnoughStorage: $hasEnoughStorage")
            }
            if (hasEnoughStorage) {
                // DocumentFile.fromFile wraps the local converted file, so the indexed URI is a
                // file URI of that file itself. The directory falls back to the storage's
                // directory when the transform result has none.
                val documentFile = DocumentFile.fromFile(convertedFile)
                documentFile.uri.also { uri ->
                    indexFile2Db(
                        rdi = RecordingItem(
                            name = newFilenameWithExtension,
                            uri = uri,
                            directory = transformedAudioFile.directory ?: recordingStorage.directory.path,
                            size = convertedFile.length(),
                            dateModified = System.currentTimeMillis(),
                            mime = newMimeType
                        ),
                        recordingStorage = recordingStorage

                    )
                }
            } else {
                if (Logger.isEnabled()) {
                    Logger.log(TAG, "saveToDb() -> We do not have enough storage. Skip saving")
                }
                val errorText = themedApplicationContext.getString(R.string.audio_converter_low_storage)
                // The notification id is the error text's hash, so repeated low-storage errors
                // reuse one notification instead of stacking.
                TransformerNotifications.error(
                    context = themedApplicationContext,
                    id = errorText.hashCode(),
                    errorText = errorText
                )
            }
        }

    }

    /**
     * Passes the single new item to RecordingIndexer with the given storage and no transcriber
     * engine.
     */
    private suspend fun indexFile2Db(rdi: RecordingItem, recordingStorage: RecordingStorage) {
        RecordingIndexer(applicationContext).index(
            rdiList = listOf(rdi),
            shouldAdd = true,
            shouldTranscribe = true,
            happenedAt = true,
            recordingStorage = recordingStorage,
            transcriberEngine = null
        )
    }

    /**
     * Commands reach onStartCommand as a Parcelable intent extra stored under KEY_COMMAND.
     */
    sealed class Command() : Parcelable {

        /**
         * Poll writes one int and reads it back, so any parcelled Poll decodes to the shared
         * instance.
         */
        class Poll : Command() {
            companion object {
                val instance = Poll()

                @JvmField
                val CREATOR = object : Parcelable.Creator<Poll> {
                    override fun createFromParcel(parcel: Parcel): Poll {
                        // Reads back the int written by writeToParcel to keep the parcel in step,
                        // then discards it.
                        parcel.readInt()
                        return instance
                    }

                    override fun newArray(size: Int): Array<Poll?> {
                        return arrayOfNulls(size)
                    }
                }
            }

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            override fun describeContents(): Int = 0
        }


        @Parcelize
        data class Cancel(val requestId: String) : Command()

        fun writeToIntent(intent: Intent) {
            intent.putExtra(KEY_COMMAND, this)
        }

        companion object {
            private const val KEY_COMMAND = "command"

            /**
             * Null when the intent is null or has no command extra.
             */
            fun fromIntent(intent: Intent?): Command? =
                intent?.getParcelableExtra(KEY_COMMAND)
        }
    }


    companion object {
        private const val TAG = "MediaTransformerService"

        /**
         * Held in the companion, so events outlive a single service instance. With no replay,
         * events sent while nobody collects are lost; the single extra slot with DROP_OLDEST lets
         * tryEmit always succeed without suspending, at the cost of a slow collector missing older
         * events.
         */
        private val events = MutableSharedFlow<TransformerEvent>(
            extraBufferCapacity = 1,                      // allow 1 buffered event
            onBufferOverflow = BufferOverflow.DROP_OLDEST // drop the oldest event when the buffer is full
        )
        /**
         * Shared across service instances and keyed by the request id from job.request.id.
         * mutableMapOf keeps insertion order, so the oldest job is converted first. Resubmitting
         * the same id replaces the job but keeps its queue position.
         */
        private val jobs: MutableMap<String, TransformerJob> = mutableMapOf()

        /**
         * Explicit intent that targets this service and carries the command as an extra.
         */
        private fun buildIntent(context: Context, command: Command): Intent {
            return Intent(context, MediaTransformerService::class.java).also {
                command.writeToIntent(it)
            }
        }

        /**
         * Read-only view for observers; a collector only sees events emitted after it starts
         * collecting.
         */
        fun getEventFlow(): SharedFlow<TransformerEvent> = events.asSharedFlow()

        /**
         * Queues a job, announces it as Queued, then starts the service with Poll. If a conversion
         * is already running, the Poll is ignored and the job waits until earlier jobs reach a
         * terminal state.
         */
        fun submitJob(
            context: Context,
            transformerJob: TransformerJob,
        ) {
            if (Logger.isEnabled()) {
                Logger.log(TAG, "submitJob() -> transformerJob: $transformerJob")
            }
            jobs[transformerJob.request.id] = transformerJob
            events.tryEmit(TransformerEvent(transformerJob.sourceAudioInfo, TransformerState.Queued(transformerJob.request.id, transformerJob.request.inputFile)))
            ContextCompat.startForegroundService(context, buildIntent(context, Command.Poll.instance))
        }

    }



}
