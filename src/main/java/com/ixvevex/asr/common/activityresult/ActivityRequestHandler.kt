/*
 * Wraps an ActivityRequest so it can be launched from a ComponentActivity, with its result passed
 * to func. The handler observes the activity's lifecycle: onLifecycleStart registers a launcher
 * using the request's key and contract, and onLifecycleStop unregisters it. Until the first
 * registration the launcher is null, and launch() does nothing.
 */
package com.ixvevex.asr.common.activityresult

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.launch
import androidx.lifecycle.LifecycleOwner as LifecycleHost
import com.ixvevex.asr.R.string as StringIds
import com.ixvevex.asr.debug.AppLogger

class ActivityRequestHandler(
    private val activityRequest: ActivityRequest,
    private val activity: ComponentActivity,
    private val func: (activityResult: ActivityRequestResult) -> Unit

) : OwnerLifecycleObserver {

    private var launcher: ActivityResultLauncher<Void?>? = null

    init {
        activity.lifecycle.addObserver(this)
    }

    fun launch() {
        try {
            launcher?.launch()
        } catch (e: Exception) {
            AppLogger.logException(e)
            Toast.makeText(activity, StringIds.launchFailedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onLifecycleStop(owner: LifecycleHost) {
        launcher?.unregister()
    }

    override fun onLifecycleStart(owner: LifecycleHost) {
        launcher = activity.activityResultRegistry.register(
            activityRequest.key(), activityRequest.contract()
        ) { func(it) }

    }
}
