/*
 * Keeps a short-lived foreground service: it posts its own notification, starts RecorderService
 * with the widget's record action through ServiceStarter, then drops the notification and stops
 * itself. Recording itself happens entirely in RecorderService.
 */
package com.ixvevex.asr.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixvevex.asr.notification.NotificationFactory;

public class FileSplitterService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        startForeground(6, NotificationFactory.createFileSplitterNotification(this));

        final Intent recorderServiceIntent = new Intent(this, RecorderService.class);
        recorderServiceIntent.setAction("com.ixvevex.asr.widget.RecordWidget.RECORD");
        ServiceStarter.startForegroundService(this, recorderServiceIntent);

        //hand over to RecorderService and stop this service
        stopForeground(true);
        stopSelf();
        // START_NOT_STICKY means that if the system kills the process, it does not recreate this
        // service.
        return START_NOT_STICKY;
    }
}
