/*
 * Tracks Wi-Fi availability by registering a ConnectivityManager callback for the Wi-Fi transport
 * and publishing Connected or Disconnected through a read-only StateFlow. The constructor is
 * private, and the Factory adds the monitor to the given lifecycle as an observer. onCreate
 * registers the callback, onStop unregisters it and clears the registered flag, and onStart
 * registers again only when that flag is false.
 */
package com.ixvevex.asr.webserver.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ixvevex.asr.debug.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Monitors WiFi connection using a network callback
 */

class WifiConnectivityMonitor private constructor(
    lifecycleOwner: LifecycleOwner,
    private val connectivityManager: ConnectivityManager
) : DefaultLifecycleObserver {

    enum class ConnectionState { Connected, Disconnected }

    companion object Factory {
        fun create(context: Context, lifecycleOwner: LifecycleOwner): WifiConnectivityMonitor {
            return WifiConnectivityMonitor(
                connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager,
                lifecycleOwner = lifecycleOwner
            )
        }
    }

    private val logTag = "WifiConnectivityMonitor"

    /**
     * Starts as Disconnected until the first onAvailable.
     */
    private val _state = MutableStateFlow(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState>
        get() = _state.asStateFlow()

    /**
     * Guards onStart against registering the callback a second time, because ConnectivityManager
     * rejects a callback that is already registered.
     */
    private var registered = false


    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (Logger.isEnabled()) Logger.log(logTag, "onAvailable()")
            _state.value = ConnectionState.Connected
        }

        // The state is a single value, not a count of networks, so each onLost sets Disconnected
        // whatever other networks remain.
        override fun onLost(network: Network) {
            if (Logger.isEnabled()) Logger.log(logTag, "onLost()")
            _state.value = ConnectionState.Disconnected
        }
    }

    init {
        // An owner that is already started replays onCreate and then onStart here, so registration
        // happens once and onStart finds registered true.
        lifecycleOwner.lifecycle.addObserver(this)
    }


    override fun onStop(owner: LifecycleOwner) {
        if (Logger.isEnabled()) Logger.log(logTag, "onStop() -> onDestroy")
        connectivityManager.unregisterNetworkCallback(networkCallback)
        registered = false
    }

    override fun onStart(owner: LifecycleOwner) {
        // Trace: onCreate registers the callback and sets the flag to true, so the first onStart
        // skips. onStop then sets the flag to false, and the next onStart registers the callback
        // again.
        if (!registered) onCreate(owner)
    }

    override fun onCreate(owner: LifecycleOwner) {
        if (Logger.isEnabled()) Logger.log(logTag, "onCreate() -> startListening")
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        connectivityManager.registerNetworkCallback(request, networkCallback)
        registered = true
    }
}
