package com.ixvevex.asr.billing.startup

import android.content.Context
import androidx.startup.Initializer
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import com.ixvevex.asr.R
import com.ixvevex.asr.billing.bridge.PeriodicPurchaseRefreshWorker
import com.ixvevex.asr.preferences.AppPreferences
import com.ixvevex.asr.billing.bridge.ApplicationContextHolder
import com.ixvevex.asr.room.AppDatabase as AsrDatabase
import com.ixvevex.asr.billing.bridge.BillingBridge
import com.ixvevex.asr.billing.bridge.BillingProvider
import android.view.ContextThemeWrapper as MyContextWrapper
import java.util.concurrent.TimeUnit

/**
 * Startup initializer that sets up the app context, the database and, for Google Play billing, a
 * periodic purchase refresh.
 */
class BillingInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        var contextTemp = context.applicationContext
        // After this branch contextTemp is always a MyContextWrapper, which the cast below relies
        // on.
        if (contextTemp !is MyContextWrapper) {
            val baseContext = contextTemp.applicationContext
            // The holder keeps the first context set; later calls never overwrite it.
            if (ApplicationContextHolder.context == null) {
                ApplicationContextHolder.context = baseContext.applicationContext.applicationContext.applicationContext
            }
            val wrappedContext = contextTemp.applicationContext
            AppPreferences.requireInit
            contextTemp = MyContextWrapper(wrappedContext, R.style.MyTheme_DayNight)
        }
        if (ApplicationContextHolder.context == null) {
            ApplicationContextHolder.context = contextTemp.applicationContext.applicationContext.applicationContext
        }
        // Always succeeds, because of the wrapping above.
        val appContext = contextTemp as MyContextWrapper
        AsrDatabase.getInstance(appContext.applicationContext)

        val billingProvider = BillingProvider.GooglePlayBilling
        when (billingProvider) {
            BillingProvider.GooglePlayBilling -> {
                BillingBridge.getInstance(appContext.applicationContext)
                val workContext = appContext.applicationContext

                // Refresh purchases periodically
                val constraints = Constraints(
                    requiredNetworkType = NetworkType.CONNECTED
                )
                // Runs every 30 minutes, only while a network is connected.
                val periodicPurchaseRefreshRequest =
                    PeriodicWorkRequestBuilder<PeriodicPurchaseRefreshWorker>(
                        30, TimeUnit.MINUTES
                    )
                        .setConstraints(constraints)
                        .setInitialDelay(5, TimeUnit.MINUTES).build()
                // CANCEL_AND_REENQUEUE replaces the existing job on every start, so the 5-minute
                // initial delay restarts each launch.
                WorkManager.getInstance(workContext.applicationContext).enqueueUniquePeriodicWork(
                    "periodicPurchaseRefreshWorker",
                    ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                    periodicPurchaseRefreshRequest
                )
            }
        }
    }

    /**
     * WorkManager must be initialized before create() calls WorkManager.getInstance.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(WorkManagerInitializer::class.java)
    }
}
