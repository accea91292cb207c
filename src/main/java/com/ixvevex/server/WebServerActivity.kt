/*
 * Runs a local HTTP server that serves the recording directory while the device is on Wi-Fi. A
 * WifiStateLiveData observer starts the server on Connected and stops it on Disconnected. The
 * serverRunning flag guards both calls, so repeated events never start the server twice or stop
 * one that was never started. The Wi-Fi IP address and the port from WebServer.getPort() make up
 * the URL shown on screen. onDestroy stops the server when the screen closes.
 */
package com.ixvevex.server

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.ixvevex.asr.App
import com.ixvevex.asr.R
import java.io.IOException
import java.math.BigInteger
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteOrder
import java.util.Locale
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.ixvevex.asr.AppHelper
import com.ixvevex.asr.activity.BaseActivity
import com.ixvevex.asr.debug.AppLogger
import com.ixvevex.asr.webserver.connectivity.WifiConnectivityMonitor.ConnectionState as WifiState

class WebServerActivity : BaseActivity() {
    private var serverRunning = false
    private val tag = this::class.java.simpleName
    /**
     * The default of 8080 is replaced in onCreate before any start, so it only matters if getPort
     * is never reached.
     */
    private var port = 8080
    private lateinit var wifiSignal: ImageView
    private lateinit var webServerIP: TextView
    private lateinit var webServerInfo: TextView
    private lateinit var webServer: WebServer

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_webserver)
        setupToolbar()
        port = WebServer.getPort()

        wifiSignal = findViewById<ImageView>(R.id.wifi_signal)!!
        webServerIP = findViewById<TextView>(R.id.webserver_ip)!!
        webServerInfo = findViewById<TextView>(R.id.webserver_info)!!
        wifiSignal = findViewById<ImageView>(R.id.wifi_signal)!!
        // Observed with the activity as the lifecycle owner, so events stop once it is destroyed.
        // Any state other than Connected or Disconnected leaves the server as it is.
        WifiStateLiveData(this@WebServerActivity, true).apply {
            observe(this@WebServerActivity, Observer<WifiState> {
                when (it) {
                    WifiState.Connected -> {
                        if (App.DEBUG) AppLogger.log(tag, "Wifi connected")
                        startServer()
                    }
                    WifiState.Disconnected -> {
                        if (App.DEBUG) AppLogger.log(tag, "Wifi disconnected")
                        stopServer()
                    }
                    else -> {
                        if (App.DEBUG) AppLogger.log(tag, "Wifi state is unknown")
                    }
                }
            })
        }


    }

    override fun onDestroy() {
        super.onDestroy()
        if (App.DEBUG) AppLogger.log(tag, "onDestroy()")
        // The observer delivers nothing after destruction, so this call is what releases the port
        // when the screen is left.
        stopServer()
    }

    private fun startServer() {
        // LiveData redelivers its latest value when the activity becomes active again, so
        // Connected can arrive more than once. The flag keeps a second server from being created
        // on the same port.
        if (!serverRunning) {
            if (App.DEBUG) AppLogger.log(tag, "Start server")
            val started = startWebServer()
            if (started) {
                serverRunning = true
                wifiSignal.setImageDrawable(ContextCompat.getDrawable(this@WebServerActivity, R.drawable.cloud_wifi_signal))
                webServerInfo.visibility = View.VISIBLE
                // Started through post so it runs after the new drawable is in place on an
                // attached view. The cast requires cloud_wifi_signal to be an animation drawable,
                // or it throws ClassCastException.
                wifiSignal.post {
                    val anim = wifiSignal.drawable as AnimationDrawable
                    anim.start()
                }
            } else {
                // serverRunning stays false here, so the next Connected event tries again.
                wifiSignal.setImageResource(R.drawable.ic_signal_wifi_off_24dp)
                webServerIP.setText(R.string.cloud_webserver_error)
                webServerInfo.visibility = View.GONE
            }

        }
    }

    private fun stopServer() {
        // serverRunning is only true after startWebServer assigned webServer, so the lateinit is
        // set when stop() runs.
        if (serverRunning) {
            if (App.DEBUG) AppLogger.log(tag, "Stop server")
            // Cleared before stop() so that a later Connected event builds a new server.
            serverRunning = false
            webServer.stop()
            wifiSignal.setImageResource(R.drawable.ic_signal_wifi_off_24dp)
            webServerIP.setText(R.string.cloud_webserver_error)
            webServerInfo.visibility = View.GONE
        }

    }





    /**
     * Returns false when there is no IP address or when construction or start() throws IOException.
     */
    private fun startWebServer(): Boolean {
        val ipAddress = getIpAddress(applicationContext)
        if (App.DEBUG) AppLogger.log(tag, "ipAddr: $ipAddress")
        if (ipAddress != null) {
            try {
                // The server serves AppHelper.getRecordingDirectory() on the port read in
                // onCreate.
                val webServerConfiguration = WebServerConfiguration(applicationName = getString(R.string.application_name), filePath = AppHelper.getRecordingDirectory(), port = port)
                webServer = WebServer(applicationContext, webServerConfiguration, WebServerCallback())
                webServerIP.text = String.format(Locale.ENGLISH, "http://%s:%d ", ipAddress, port)
                webServer.start()
                if (App.DEBUG) AppLogger.log(tag, "http://" + ipAddress + ":" + port)
                return true

            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }

        }
        return false
    }

    private fun getIpAddress(context: Context): String? {
        var ip: String? = null
        val wifiMgr = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager

        val wifiInfo = wifiMgr.connectionInfo
        val intaddr = wifiInfo.ipAddress
        // The address comes in little-endian order; InetAddress expects network (big-endian) order
        val byteAddr = BigInteger.valueOf(
            (if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
                java.lang.Integer.reverseBytes(intaddr)
            else
                intaddr).toLong()
        ).toByteArray()
        try {
            val addr = InetAddress.getByAddress(byteAddr)
            ip = addr.hostAddress
        } catch (ex: UnknownHostException) {
        }

        return ip
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            // The toolbar's up button finishes the activity, so onDestroy then stops the server.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
