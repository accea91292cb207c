/*
 * Handles any broadcast delivered to this receiver by logging its arrival when the app logger is
 * enabled; it takes no other action.
 */
package com.ixvevex.asr.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvevex.asr.debug.AppLogger;

public class BootReceiver extends BroadcastReceiver {
    public static String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is logged unless logging is enabled.
        if (AppLogger.isEnabled())
            AppLogger.log(TAG, "onReceive");
    }
}
