/*
 * Keeps a quick-record notification on screen as a foreground service while the
 * quick-record-from-notification setting is on. The static helpers send a plain start to show it,
 * or a hide action that makes the service stop itself and remove the notification.
 */
package com.ixvevex.asr.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;

import com.ixvevex.asr.debug.DebugLogger;
import com.ixvevex.asr.notification.NotificationFactory;

public class QuickRecordNotificationService extends Service{
    private static final String HIDE_WHEN_VISIBLE_ACTION="com.ixvevex.asr.widget.QuickRecordNotificationService.HIDE_WHEN_VISIBLE_ACTION";
    /**
     * The hide action always ends in stopSelf: directly when the setting is on, and through the
     * disabled branch when it is off.
     */
    public static void startHideNotification(Context context) {
        Intent service = new Intent(context, QuickRecordNotificationService.class);
        service.setAction(HIDE_WHEN_VISIBLE_ACTION);
        context.startService(service);
    }
    /**
     * With startForeground true the start goes through ServiceStarter; onStartCommand then posts
     * the notification with startForeground when the setting is on.
     */
    public static void showQuickRecordNotification(Context context, boolean startForeground) {
        Intent i = new Intent(context, QuickRecordNotificationService.class);
        if (startForeground) {
            ServiceStarter.startForegroundService(context, i);
        } else {
            context.startService(i);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        if (App.debug) DebugLogger.log("QuickRecordNotificationService", "onDestroy()");
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting a sticky service. It returns sticky again
        // without touching the notification.
        if (intent == null) {
            return Service.START_STICKY;
        }
        if(AppSettings.getInstance().getBoolean(AppSettings.SettingKey.QUICK_RECOD_FROM_NOTIFICATION,false)) {
            if(HIDE_WHEN_VISIBLE_ACTION.equals(intent.getAction())){
                if (App.debug) DebugLogger.log("QuickRecordNotificationService", "onStartCommand(). HIDE_WHEN_VISIBLE_ACTION. Hide it");
                stopSelf();
            }else {
                if (App.debug) DebugLogger.log("QuickRecordNotificationService", "onStartCommand(). Notification was enabled. Show it");
                // Notification id 3; posting it again on later starts replaces the earlier
                // notification.
                startForeground(3, NotificationFactory.createQuickRecordNotification(this));
                // START_STICKY asks the system to recreate the service after it is killed, which
                // arrives here with a null intent.
                return Service.START_STICKY;
            }
        }else{
            if (App.debug) DebugLogger.log("QuickRecordNotificationService", "onStartCommand(). Notification was NOT enabled. Stop self");
            stopSelf();
        }
        // Both stop branches reach here and return Service's default restart mode after calling
        // stopSelf.
        return super.onStartCommand(intent, flags, startId);
    }


}
