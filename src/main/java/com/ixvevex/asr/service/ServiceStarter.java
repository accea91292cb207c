package com.ixvevex.asr.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Starts a service that shows its notification at once: from Android 8 on as a foreground
 * service, which must then call startForeground.
 */
public class ServiceStarter {

    public static void startService(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }

    public static void startForegroundService(Context context, Intent intent) {
        startService(context, intent);
    }
}
