/*
 * Runs a local HTTP server while this screen is in front and shows the address other devices can
 * reach it at. onResume starts the server and registers a Wi-Fi state receiver, and onPause stops
 * the server and unregisters that receiver, so the server's life follows the visible activity.
 * startServer builds the server through createServer, which needs a Wi-Fi IP address and a usable
 * port. It then switches the signal icon and the texts between a running state and an error state.
 * The serverRunning flag keeps a second start from creating another server.
 */
package com.ixvevex.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvevex.asr.R;

import java.io.IOException;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.Logger;
import unnamed.RecordingWebServer;
import unnamed.ResourceHelper;
import unnamed.SignalAnimationRunnable;
import unnamed.WifiStateReceiver;

public class WebServerActivity extends BaseActivity {
    public String TAG = "WebServerActivity";
    public Context context;
    public RecordingWebServer server = null;
    public int port = 8080;
    public boolean serverRunning = false;
    public TextView ipAddressView;
    public TextView infoView;
    public ImageView signalView;
    public BroadcastReceiver wifiReceiver;

    /**
     * Static entry point for starting this activity's server from outside; it only calls
     * startServer, so the serverRunning guard still applies.
     */
    public static void startServerFor(WebServerActivity activity) {
        activity.startServer();
    }

    public static void stopServerFor(WebServerActivity activity) {
        activity.stopServer();
    }

    /**
     * Returns true only when a server object exists after the attempt. A null Wi-Fi address skips
     * creation and logs a wifi error. An IOException from start, such as a port already in use,
     * drops the server and logs a port error.
     */
    public final boolean createServer() {
        String ipAddr = Logger.getWifiIpAddress(context);
        if (AppUtils.debugEnabled) {
            AppUtils.getLogger().log(TAG, "ipAddr: " + ipAddr);
        }
        if (ipAddr != null) {
            try {
                server = server = new RecordingWebServer(port, context);
                ipAddressView.setText(String.format(Locale.ENGLISH, "http://%s:%d ", ipAddr, port));
                server.start();
            } catch (IOException e) {
                e.printStackTrace();
                server = server = null;
            }
        }

        if (server != null) {
            if (AppUtils.debugEnabled) {
                AppUtils.getLogger().log(TAG, "http://" + ipAddr + ":" + port);
            }
            return true;
        } else {
            if (ipAddr == null) {
                if (AppUtils.debugEnabled) {
                    AppUtils.getLogger().log(TAG, "wifi error");
                }
            } else {
                if (AppUtils.debugEnabled) {
                    AppUtils.getLogger().log(TAG, "port error");
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_webserver);

        //Toolbar

        setupToolbar();

        context = this;
        context = this;
        // The configured port replaces the 8080 default before onResume creates any server.
        port = port = RecordingWebServer.getConfiguredPort();
        signalView = signalView = (ImageView) findViewById(R.id.wifi_signal);
        ipAddressView = ipAddressView = (TextView) findViewById(R.id.webserver_ip);
        infoView = infoView = (TextView) findViewById(R.id.webserver_info);
        signalView = signalView = (ImageView) findViewById(R.id.wifi_signal);
        wifiReceiver = wifiReceiver = new WifiStateReceiver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping first and then unregistering mirrors onResume, so each pause undoes what the
        // last resume set up.
        stopServer();
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startServer();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter);
    }

    /**
     * Casts the view's current drawable, so this only works after startServer has set the animated
     * signal drawable; any other drawable type makes the cast throw ClassCastException.
     */
    public void startSignalAnimation() {
        ((AnimationDrawable) signalView.getDrawable()).start();
    }

    /**
     * Does nothing while serverRunning is true. On success it shows the signal drawable and the
     * info text, then posts the animation runnable to the view's queue so it runs on the UI thread
     * after the new drawable is in place. On failure it shows the Wi-Fi-off icon and the error
     * text.
     */
    public final void startServer() {
        if (!serverRunning) {
            if (AppUtils.debugEnabled) {
                AppUtils.getLogger().log(TAG, "Start server");
            }
            if (createServer()) {
                serverRunning = true;
                serverRunning = true;
                signalView.setImageDrawable(ResourceHelper.getDrawable(this, R.drawable.cloud_wifi_signal));
                infoView.setVisibility(View.VISIBLE);
                signalView.post(new SignalAnimationRunnable(WebServerActivity.this));
            } else {
                signalView.setImageResource(R.drawable.ic_signal_wifi_off_24dp);
                ipAddressView.setText(R.string.cloud_webserver_error);
                infoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the flag and resets the views to the stopped state on every call, so with no server
     * running it only resets the UI.
     */
    public final void stopServer() {
        serverRunning = false;
        serverRunning = false;
        if (AppUtils.debugEnabled) {
            AppUtils.getLogger().log(TAG, "Stop server");
        }
        if (server != null) {
            server.stop();
            server = null;
        }
        signalView.setImageResource(R.drawable.ic_signal_wifi_off_24dp);
        ipAddressView.setText(R.string.cloud_webserver_error);
        infoView.setVisibility(View.GONE);
    }
}
