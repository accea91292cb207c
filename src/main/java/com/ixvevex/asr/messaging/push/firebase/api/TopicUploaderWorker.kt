/*
 * Background WorkManager job that reads a topic list from its input data and registers it with
 * TopicsApi on the IO dispatcher. If the list is empty, the job ends with success at once. If
 * registration fails, the job asks WorkManager to retry until it reaches the attempt limit. After
 * that it reports success so that WorkManager stops scheduling it.
 */
package com.ixvevex.asr.messaging.push.firebase.api

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.ixvevex.asr.debug.Logger
import java.text.DateFormat

class TopicUploaderWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {
    /**
     * Compared with runAttemptCount, which WorkManager counts from 0. Attempts 0 through 5 return
     * retry and attempt 6 gives up, so registration runs at most seven times.
     */
    private val maxRunAttemptCount: Byte = 5
    override suspend fun doWork(): Result {
        if (Logger.enabled) {
            Logger.log("TopicUploaderWorker", "Worker run @ ${DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(System.currentTimeMillis())}")
        }

        @Suppress("unchecked_cast")
        val topicsList = (inputData.keyValueMap["topicsListKey"] as? Array<*>)?.map {
            it as String
        } ?: emptyList()
        if (topicsList.isEmpty()) {
            if (Logger.enabled) {
                Logger.log("TopicUploaderWorker", "doWork() -> Topics were empty.  Result.success()")
            }
            return Result.success()
        }
        val topicsApi = TopicsApi()
        val topics = topicsList.toList()
        val result = withContext(Dispatchers.IO) { topicsApi.registerTopics(applicationContext, topics) }
        if (Logger.enabled) {
            Logger.log("TopicUploaderWorker", "doWork() -> registerTopics result: $result")
        }
        return if (result) {
            Result.success()
        } else {
            if (runAttemptCount <= maxRunAttemptCount) {
                if (Logger.enabled) {
                    Logger.log("TopicUploaderWorker", "doWork() -> registerTopics result was false. Retry")
                }
                Result.retry()
            } else {
                if (Logger.enabled) {
                    Logger.log("TopicUploaderWorker", "doWork() -> registerTopics result was false. But we have reached maxRunAttemptCount of $maxRunAttemptCount. Giving up and returning Result.success()")
                }
                Result.success()
            }
        }
    }

}
