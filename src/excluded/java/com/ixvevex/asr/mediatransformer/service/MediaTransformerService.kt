package com.ixvevex.asr.mediatransformer.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.lifecycle.lifecycleScope
import com.ixvevex.asr.moderndb.RecordingDB
import java.util.Locale
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.parcelize.Parcelize
import unnamed.a63
import unnamed.ao2
import unnamed.bn5
import unnamed.by1
import unnamed.d02
import unnamed.di0
import unnamed.ec4
import unnamed.fe3
import unnamed.h23
import unnamed.j23
import unnamed.jy4
import unnamed.k23
import unnamed.kd5
import unnamed.kz0
import unnamed.l54
import unnamed.n15
import unnamed.om4
import unnamed.ox
import unnamed.td5
import unnamed.u35
import unnamed.u95
import unnamed.wd5
import unnamed.x90
import unnamed.xd5
import unnamed.yz0

class MediaTransformerService : ao2() {
    private val foregroundId = 1061946822

    private lateinit var recordingRepo: ec4
    private lateinit var themedApplicationContext: Context
    private lateinit var mediaTransformer: j23
    private var isConverting = false
    override fun onCreate() {
        super.onCreate()
        if (ox.h()) {
            ox.i(TAG, "onCreate()")
        }
        themedApplicationContext = u95.a.a(application)

        recordingRepo = ec4(RecordingDB.p.a(applicationContext).J())
        mediaTransformer = j23(applicationContext)
    }

    override fun onDestroy() {
        if (ox.h()) {
            ox.i(TAG, "onDestroy()")
        }
        super.onDestroy()
        mediaTransformer.e()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        val command = Command.fromIntent(intent)
        if (ox.h()) {
            ox.i(TAG, "onStartCommand() -> command:$command, itemsToConvert: ${jobs.size}, isConverting: $isConverting")
        }
        if (command is Command.Cancel) {
            mediaTransformer.a(command.requestId)
        } else if (command == null || command == Command.Poll.instance) {
            // Starts a new run only when idle, so a Poll during a conversion never starts a second
            // transform.
            if (!isConverting) {
                startForeground(foregroundId, h23.a.b(themedApplicationContext))
                startConverting()
            }
        }

        return START_STICKY
    }

    private fun startConverting() {
        // Jobs run one at a time. Each terminal state removes its job and calls this again, so the
        // queue drains until it is empty and foreground is dropped.
        val firstEntry = jobs.entries.firstOrNull()
        if (firstEntry == null) {
            if (ox.h()) {
                ox.i(TAG, "startConverting() -> firstEntry was null removing from foreground")
            }
            isConverting = false
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {

            val job = firstEntry.value
            if (ox.h()) {
                ox.i(TAG, "startConverting()  -> transformerJob: $job")
            }
            try {
                k23.a(
                    mediaTransformer,
                    applicationContext,
                    job.b(),
                    job.c()
                )
                {
                    if (ox.h()) {
                        ox.i(TAG, "transform() -> transformState: $it")
                    }
                    // Only the kd5.f and kd5.d states mark work as running. Every other state lets
                    // the next Poll start a new run.
                    when (it) {
                        is kd5.e -> {
                            isConverting = false
                        }

                        is kd5.f -> {
                            isConverting = true
                        }

                        is kd5.a -> {
                            isConverting = false
                        }

                        is kd5.d -> {
                            isConverting = true
                        }

                        is kd5.b -> {
                            isConverting = false
                        }

                        is kd5.c -> {
                            isConverting = false
                        }
                    }
                    updateNotification(it)
                    val event = xd5(job.a(), it)
                    events.tryEmit(event)
                    if (it is kd5.a || it is kd5.b) {
                        if (ox.h()) {
                            ox.i(TAG, "transform() -> Converting Failed!")
                        }
                        // The job must be removed before calling startConverting again, or the
                        // same first entry would be picked forever.
                        jobs.remove(job.b().j())
                        lifecycleScope.launch {
                            deleteTempFile(it)
                        }
                        startConverting()
                    } else if (it is kd5.c) {
                        if (ox.h()) {
                            ox.i(TAG, "transform() -> Finished converting current file. Calling startConverting() again")
                        }
                        events.tryEmit(event)
                        jobs.remove(job.b().j())
                        lifecycleScope.launch {
                            saveToDb(
                                sourceAudioInfo = event.a(),
                                transformedAudioFile = (event.b() as kd5.c).c()
                            )

                        }

                        startConverting()

                    }
                }
            } catch (ex: Exception) {
                if (ox.h()) {
                    ox.i(TAG, "startConverting() -> Failed before even starting: $job")
                }
                ox.j(ex)
                // Removed before the retry call for the same reason as in the callback paths.
                jobs.remove(job.b().j())
                lifecycleScope.launch {
                    kd5.b(
                        audioRequestId = job.b().j(),
                        exception = Exception(ex.message ?: "Cannot trim file"),
                        inputFile = job.b().f(),
                        retries = job.b().i()
                    ).also {
                        deleteTempFile(it)
                    }
                }
                startConverting()
            }
        }

    }

    private fun updateNotification(transformState: kd5) {
        // Progress is taken only from kd5.d. All other states show 0.
        val currentProgress = (transformState as? kd5.d)?.c() ?: 0

        val notificationText = when {
            (transformState is kd5.e || transformState is kd5.b || transformState is kd5.c) -> {
                if (transformState is kd5.e) {
                    themedApplicationContext.getString(l54.M1)
                } else if (transformState is kd5.c) {
                    themedApplicationContext.getString(l54.M1)
                } else {
                    String.format(
                        "%s (%s)",
                        themedApplicationContext.getString(l54.Y0),
                        (transformState as kd5.b).c().message
                    )
                }
            }

            // Always reports "1/N". N is the remaining queue size, which still includes the
            // current job.
            transformState is kd5.f || transformState is kd5.d -> {
                String.format(
                    "%s (1/%s)",
                    themedApplicationContext.getString(l54.u1),
                    jobs.size
                )
            }

            transformState is kd5.a -> {
                String.format(
                    themedApplicationContext.getString(l54.t0),
                    transformState.a()
                )
            }

            else -> throw fe3()
        }
        // Only running states (kd5.f, kd5.d) get an abort action. Queued and finished states show
        // none.
        val cancelIntent = if (transformState is kd5.e || transformState is kd5.b || transformState is kd5.c || transformState is kd5.a) {
            null
        } else {
            if (transformState is kd5.f || transformState is kd5.d) {
                // The request id's hashCode gives each job its own PendingIntent.
                // FLAG_CANCEL_CURRENT replaces the previous one for that job, and FLAG_IMMUTABLE
                // is required for PendingIntents on Android 12 and later.
                PendingIntent.getService(
                    applicationContext,
                    transformState.b().hashCode(),
                    buildIntent(
                        applicationContext,
                        Command.Cancel(requestId = transformState.b())
                    ),
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                throw fe3()
            }
        }

        // Calling startForeground again with the same id replaces the visible notification instead
        // of adding a new one.
        startForeground(
            foregroundId,
            h23.a.c(
                context = themedApplicationContext,
                audioRequestId = transformState.b(),
                currentProgress = currentProgress,
                getDescription = notificationText,
                abortIntent = cancelIntent
            )
        )
    }

    private suspend fun deleteTempFile(transformState: kd5) {
        withContext(kz0.b()) {
            // Only kd5.b and kd5.a carry a temp file. Any other state, or a missing file, yields
            // false.
            val deleted =
                (transformState as? kd5.b)?.d()?.delete() ?: (transformState as? kd5.a)?.c()?.delete()
                ?: false
            if (ox.h()) {
                ox.i(TAG, "deleteTempFile() -> deleted: $deleted,  tempFile: ${(transformState as? kd5.b)?.d()?.absolutePath ?: (transformState as? kd5.a)?.c()?.absolutePath}")
            }
        }
    }

    /**
     * Save the new trimmed file to DB as a new item
     */
    private suspend fun saveToDb(
        sourceAudioInfo: jy4,
        transformedAudioFile: td5,
    ) {
        withContext(kz0.b()) {
            val recordingDbItemId = sourceAudioInfo.e()
            val convertedFile = transformedAudioFile.a()
            val newMimeType = transformedAudioFile.b().e().h()
            // Locale.ENGLISH keeps the extension ASCII under locales with special case rules, such
            // as Turkish dotted and dotless i.
            val newExtensionWithoutDot = transformedAudioFile.b().e().e().lowercase(Locale.ENGLISH)
            if (ox.h()) {
                ox.i(
                    TAG,
                    "saveToDb() -> Loading recordingDbItemId: $recordingDbItemId, convertedFile: $convertedFile, newMimeType: $newMimeType, newExtensionWithoutDot: $newExtensionWithoutDot"
                )
            }

            //look up the original recording to get its file name and extension
            val originalRecordingDbItem = recordingRepo.g(recordingDbItemId, false)

            if (ox.h()) {
                ox.i(TAG, "saveToDb() -> Found recordingDbItem : $originalRecordingDbItem")
            }

            // These fall back to the job's own source info when the recording row is no longer in
            // the database.
            val sourceFileName = originalRecordingDbItem?.c()?.v() ?: sourceAudioInfo.g()
            val sourceExt = originalRecordingDbItem?.c()?.l() ?: a63.b(sourceAudioInfo.c())
            // The current-millis prefix plus " - " keeps repeated conversions of one source from
            // getting the same name.
            val newFilenameWithExtension =
                (System.currentTimeMillis().toString() + " - ") + u35.D(
                    sourceFileName,
                    sourceExt,
                    newExtensionWithoutDot
                )
            val recordingStorage = n15.a_4.b(applicationContext)
            // Equality counts as enough space. When there is not enough, the converted file is not
            // indexed.
            val hasEnoughStorage =
                recordingStorage.f() >= transformedAudioFile.a().length()

            if (ox.h()) {
                ox.i(
                    TAG,
                    "saveToDb() -> newFilenameWithExtension: $newFilenameWithExtension, originalFileName: $sourceFileName"
                )
                ox.i(TAG, "saveToDb() -> recordingStorage: $recordingStorage")
                ox.i(TAG, "saveToDb() -> hasEnoughStorage: $hasEnoughStorage")
            }
            if (hasEnoughStorage) {
                val documentFile = yz0.e(convertedFile)
                documentFile.i().also { uri ->
                    indexFile2Db(
                        rdi = om4(
                            name = newFilenameWithExtension,
                            uri = uri,
                            directory = transformedAudioFile.c()?.a() ?: bn5.a(
                                documentFile.i(),
                                applicationContext,
                                0L
                            ),
                            size = convertedFile.length(),
                            dateModified = System.currentTimeMillis(),
                            mime = newMimeType
                        ),
                        recordingStorage = recordingStorage

                    )
                }
            } else {
                if (ox.h()) {
                    ox.i(TAG, "saveToDb() -> We do not have enough storage. Skip saving")
                }
                // Using the text's hashCode as the id means repeated low-storage errors reuse one
                // notification.
                val errorText = themedApplicationContext.getString(l54.h2)
                h23.a.d(
                    context = themedApplicationContext,
                    id = errorText.hashCode(),
                    errorText = errorText
                )
            }
        }

    }

    private suspend fun indexFile2Db(rdi: om4, recordingStorage: by1) {
        d02(applicationContext).j(
            rdiList = x90.e(rdi),
            shouldAdd = true,
            shouldTranscribe = true,
            happenedAt = true,
            recordingStorage = recordingStorage,
            transcriberEngine = null
        )
    }

    sealed class Command() : Parcelable {

        class Poll : Command() {
            companion object {
                val instance = Poll()

                @JvmField
                val CREATOR = object : Parcelable.Creator<Poll> {
                    override fun createFromParcel(parcel: Parcel): Poll {
                        // Consumes the placeholder int that writeToParcel writes, keeping the
                        // parcel position in step.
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
             * A missing extra or a null intent yields null.
             */
            fun fromIntent(intent: Intent?): Command? =
                intent?.getParcelableExtra(KEY_COMMAND)
        }
    }


    companion object {
        private const val TAG = "MediaTransformerService"

        /**
         * One slot with DROP_OLDEST means tryEmit never fails or suspends, but a slow collector
         * can miss intermediate states and only see the latest one.
         */
        private val events = MutableSharedFlow<xd5>(
            extraBufferCapacity = 1,                      // allow 1 buffered event
            onBufferOverflow = BufferOverflow.DROP_OLDEST // drop the oldest event when the buffer is full
        )
        /**
         * Shared across service instances and keyed by the request id from job.b().j().
         * mutableMapOf keeps insertion order, so the oldest job is converted first. Resubmitting
         * the same id replaces the job but keeps its queue position.
         */
        private val jobs: MutableMap<String, wd5> = mutableMapOf()

        private fun buildIntent(context: Context, command: Command): Intent {
            return Intent(context, MediaTransformerService::class.java).also {
                command.writeToIntent(it)
            }
        }

        fun getEventFlow(): SharedFlow<xd5> = events.asSharedFlow()

        fun submitJob2(
            context: Context,
            transformerJob: wd5,
        ) {
            if (ox.h()) {
                ox.i(TAG, "submitJob() -> transformerJob: $transformerJob")
            }
            // The job is stored before the Poll is sent, so the service finds it in the queue when
            // it starts.
            jobs[transformerJob.b().j()] = transformerJob
            // The queued state is emitted right away so observers can show the job before
            // conversion begins.
            events.tryEmit(xd5(transformerJob.a(), kd5.e(transformerJob.b().j(), transformerJob.b().f())))
            di0.p(context, buildIntent(context, Command.Poll.instance))
        }

    }



}
