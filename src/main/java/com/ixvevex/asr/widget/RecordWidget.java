/*
 * Home-screen widget provider that shows a record or stop button and turns taps on it into
 * commands. updateWidget picks the idle or recording layout and binds the button to a broadcast
 * back to this same provider. onReceive then sends the custom RECORD and STOP actions to
 * RecorderService when App.isPro is set, and otherwise opens a dialog activity. The UPDATE and
 * UPDATE_RECORDING actions only redraw the button state, and all other broadcasts go to the base
 * class.
 */
package com.ixvevex.asr.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.WidgetProAndShortcutRecordDialog;
import com.ixvevex.asr.debug.Logger;
import com.ixvevex.asr.service.RecorderService;
import com.ixvevex.asr.service.ServiceHelper;

public class RecordWidget extends AppWidgetProvider {
    private final static String logTag = "RecordWidget";

    public final void updateWidget(Context context, boolean recording) {
        if (App.isDebug) Logger.log(logTag, "updateWidget");
        RemoteViews remoteViews;
        if (recording) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_recording_recording);

        } else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_recording_idle);

        }
        // Both click intents are explicit to this provider, so each broadcast comes back to
        // onReceive.
        ComponentName thisWidget = new ComponentName(context.getPackageName(), RecordWidget.class.getName());
        Intent intentStop = new Intent("com.ixvevex.asr.widget.RecordWidget.STOP");
        intentStop.setComponent(thisWidget);

        // Request code 0 is shared with the record intent; the two PendingIntents stay distinct
        // because their actions differ.
        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(context,
                0, intentStop, PendingIntent.FLAG_IMMUTABLE);


        Intent intentRecord = new Intent("com.ixvevex.asr.widget.RecordWidget.RECORD");
        intentRecord.setComponent(thisWidget);
        PendingIntent pendingIntentRecord = PendingIntent.getBroadcast(context,
                0, intentRecord, PendingIntent.FLAG_IMMUTABLE);

        // The tap action matches the layout: stop while recording, record otherwise.
        remoteViews.setOnClickPendingIntent(R.id.widget_record_button, recording ? pendingIntentStop : pendingIntentRecord);

        // Get the AppWidgetManager instance
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName watchWidget = new ComponentName(context, RecordWidget.class);
        // Updating by ComponentName applies the same views to every placed instance of this
        // widget.
        appWidgetManager.updateAppWidget(watchWidget, remoteViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (App.isDebug) Logger.log(logTag, "Intent action is: " + action);
        // Custom actions are checked first; anything unmatched falls through to the base class.
        if (action.equals("com.ixvevex.asr.widget.RecordWidget.UPDATE")) {
            if (App.isDebug) Logger.log(logTag, "Update widget interface to pending");
            updateWidget(context, false);
        } else if (action.equals("com.ixvevex.asr.widget.RecordWidget.UPDATE_RECORDING")) {
            if (App.isDebug) Logger.log(logTag, "Update widget interface to recording");
            updateWidget(context, true);
        } else if (action.equals("com.ixvevex.asr.widget.RecordWidget.RECORD")) {
            if (App.isDebug) Logger.log(logTag, "Start recording");

            if (App.isPro) {
                // The service gets the same action string, so it is up to RecorderService to tell
                // start from stop.
                Intent intentRecord = new Intent(context, RecorderService.class);
                intentRecord.setAction("com.ixvevex.asr.widget.RecordWidget.RECORD");
                ServiceHelper.startService(context, intentRecord);
            } else {
                Intent showDialogIntent = new Intent(context, WidgetProAndShortcutRecordDialog.class);
                // A receiver context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                showDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(showDialogIntent);
            }

        } else if (action.equals("com.ixvevex.asr.widget.RecordWidget.STOP")) {
            if (App.isPro) {
                if (App.isDebug) Logger.log(logTag, "Stop recording");
                Intent intentRecord = new Intent(context, RecorderService.class);
                intentRecord.setAction("com.ixvevex.asr.widget.RecordWidget.STOP");
                ServiceHelper.startService(context, intentRecord);
            } else {
                Intent showDialogIntent = new Intent(context, WidgetProAndShortcutRecordDialog.class);
                showDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(showDialogIntent);
            }
        } else {
            // Lets AppWidgetProvider dispatch its standard broadcasts, such as the widget update
            // that reaches onUpdate.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Every instance is redrawn idle whatever appWidgetIds holds, because updateWidget targets
        // all instances.
        updateWidget(context, false);


    }
}
