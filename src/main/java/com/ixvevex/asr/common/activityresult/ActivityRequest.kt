package com.ixvevex.asr.common.activityresult

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/** A request that ActivityRequestHandler launches: its key in the activity result registry and its contract. */
sealed class ActivityRequest {
    abstract fun key(): String
    abstract fun contract(): ActivityResultContract<Void?, ActivityRequestResult>

    /** Asks for the permission to post notifications (granted at install below Android 13). */
    object PostNotificationPermission : ActivityRequest() {
        override fun key() = "PostNotificationPermission"

        override fun contract() = object : ActivityResultContract<Void?, ActivityRequestResult>() {
            private val permission = ActivityResultContracts.RequestPermission()

            override fun createIntent(context: Context, input: Void?): Intent =
                permission.createIntent(context, Manifest.permission.POST_NOTIFICATIONS)

            override fun getSynchronousResult(context: Context, input: Void?): SynchronousResult<ActivityRequestResult>? =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                    SynchronousResult(ActivityRequestResult.Permission.Granted) else null

            override fun parseResult(resultCode: Int, intent: Intent?): ActivityRequestResult =
                if (permission.parseResult(resultCode, intent)) ActivityRequestResult.Permission.Granted else ActivityRequestResult.Permission.Denied
        }
    }
}

/** What came back from an ActivityRequest. */
sealed class ActivityRequestResult {
    sealed class Permission : ActivityRequestResult() {
        object Granted : Permission()
        object Denied : Permission()
        object PermanentlyDenied : Permission()
    }
}

/** A lifecycle observer told of its owner's start and stop. */
interface OwnerLifecycleObserver : androidx.lifecycle.DefaultLifecycleObserver {
    fun onLifecycleStart(owner: androidx.lifecycle.LifecycleOwner) {}
    fun onLifecycleStop(owner: androidx.lifecycle.LifecycleOwner) {}
    override fun onStart(owner: androidx.lifecycle.LifecycleOwner) = onLifecycleStart(owner)
    override fun onStop(owner: androidx.lifecycle.LifecycleOwner) = onLifecycleStop(owner)
}
