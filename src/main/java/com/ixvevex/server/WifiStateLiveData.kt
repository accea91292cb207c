package com.ixvevex.server

import androidx.activity.ComponentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import com.ixvevex.asr.webserver.connectivity.WifiConnectivityMonitor
import kotlinx.coroutines.launch

/**
 * The Wi-Fi connection state of WifiConnectivityMonitor as LiveData, while the activity lives.
 * The monitor watches Wi-Fi networks only, which is what wifiOnly asks for.
 */
class WifiStateLiveData(activity: ComponentActivity, @Suppress("UNUSED_PARAMETER") wifiOnly: Boolean) :
    LiveData<WifiConnectivityMonitor.ConnectionState>() {

    init {
        val monitor = WifiConnectivityMonitor.create(activity, activity)
        activity.lifecycleScope.launch {
            monitor.connectionState.collect { value = it }
        }
    }
}
