/*
 * Uploads a list of topic strings to a server endpoint as a JSON POST from a background coroutine
 * worker. The companion's enqueueUpload stores the topics in the work input under a private key,
 * sets linear backoff and a connected-network constraint, and enqueues the request. doWork later
 * reads the same key, builds the body through TopicDataForServerRequestWrapper and turns the
 * outcome into a work result. An unsuccessful response or an IOException yields retry. A missing
 * or empty topic array, or a successful post, yields success.
 */
package com.ixvevex.asr.messaging.push.model

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import java.io.IOException
import java.text.DateFormat
import java.util.concurrent.TimeUnit

import unnamed.AppLogger
import unnamed.BackoffPolicy
import unnamed.Constraints
import unnamed.ExistingWorkPolicy
import unnamed.HttpClientProvider
import unnamed.MediaType.Companion.toMediaTypeOrNull
import unnamed.NetworkType
import unnamed.OneTimeWorkRequest
import unnamed.RequestBody.Companion.toRequestBody
import unnamed.ServerConfig
import unnamed.WorkManager

class TopicUploaderWorker(context: Context, workerParams: WorkerParameters)
    : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): ListenableWorker.Result {

        if (AppLogger.isEnabled()) {
            val doWorkTime = System.currentTimeMillis()
            // The formatter is created only when logging is enabled, so a disabled logger skips
            // the date formatting entirely.
            val postFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG)
            val timeString = postFormat.format(doWorkTime)
            AppLogger.log("TopicUploaderWorker", "Worker run @ $timeString")
        }


        // When the input has no string array under TOPICS_KEY, the safe calls skip this whole
        // block and the worker falls through to success without a network call.
        inputData.getStringArray(TOPICS_KEY)?.toList()?.also { topicList ->
            if (AppLogger.isEnabled()) {
                AppLogger.log("TopicUploaderWorker", "doWork() -> Total ${topicList.size} topics")
            }
            // send topics to server only when there are any
            if (topicList.isNotEmpty()) {
                // The value is true only when the call completes and the response reports success;
                // use closes the response once the flag has been read.
                val sent = try {
                HttpClientProvider.requestBuilder(ServerConfig.topicsUrl())
                        .apply {
                            // The body nests the app's package name and the topics inside a single
                            // topicDataForServer field, for example
                            // {"topicDataForServer":{"app":...,"topics":["a","b"]}}.
                            val bodyContent = TopicDataForServerRequestWrapper.create(applicationContext, topicList).toJson()
                            post(bodyContent.toRequestBody("application/json".toMediaTypeOrNull()))
                        }
                        .build()
                        .run {
                            // The call blocks the worker's thread. An unsuccessful status or an
                            // I/O error leads to a retry.
                            HttpClientProvider.client().newCall(this).execute().use { it.isSuccessful }
                        }
                } catch (e: IOException) {
                    // Only IOException is turned into a retry here; any other exception thrown by
                    // the build or the call escapes doWork.
                    false
                }
                if (!sent) {
                    return ListenableWorker.Result.retry()
                }
            }
        }

        // Reached on a successful send and also when the topic array is absent or empty.
        return ListenableWorker.Result.success()
    }

    companion object {
        /**
         * doWork must read with the same key that enqueueUpload writes, or it sees no topics and
         * reports success.
         */
        private const val TOPICS_KEY = "topicsListKey"
        fun enqueueUpload(context: Context, topics: Array<String>) {
            if (AppLogger.isEnabled()) {
                AppLogger.log(TopicUploaderWorker::class.java.simpleName, "queueForUpload()")
            }
            val worker = OneTimeWorkRequest.Builder(TopicUploaderWorker::class.java)
                    .apply {
                        setInputData(Data.Builder().putStringArray(TOPICS_KEY, topics).build())
                        // Each retry waits longer on a linear schedule that starts from a
                        // 10-minute base.
                        setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.MINUTES)
                        setConstraints(Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build())
                    }
                    .build()

            // Every upload is enqueued under the one fixed unique name "topic-upload-job" with the
            // REPLACE policy.
            WorkManager.getInstance(context.applicationContext)
                    .enqueueUniqueWork("topic-upload-job", ExistingWorkPolicy.REPLACE, worker)
        }
    }


}
