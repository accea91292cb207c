/*
 * Keeps one home-screen widget whose button sends a broadcast back to this provider, which then
 * launches NewRecordingsActivity. updateWidget pushes the widget_play layout, with a click
 * PendingIntent carrying the PLAY action, to every placed instance of this provider. onUpdate and
 * an UPDATE broadcast both call it. A PLAY broadcast becomes an activity start carrying the same
 * action, and any other action goes to AppWidgetProvider's own handling.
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
import com.ixvevex.asr.activity.NewRecordingsActivity;
import com.ixvevex.asr.debug.DebugLogger;

/**
 * Widget with one button that opens NewRecordingsActivity. Its action strings keep the RecordWidget
 * prefix and must match between updateWidget and onReceive.
 */
public class PlayWidget extends AppWidgetProvider {
    static String logTag = PlayWidget.class.getName();
    /**
     * Set to the latest context from onReceive or onUpdate; both methods pass their own parameter
     * on instead of reading this field.
     */
    Context context;

    void updateWidget(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_play);
        Intent playIntent = new Intent("com.ixvevex.asr.widget.RecordWidget.PLAY").setClass(context, PlayWidget.class);

        // Request code 0 and a fixed action give a single shared PendingIntent. FLAG_IMMUTABLE
        // prevents the host from altering its intent.
        remoteViews.setOnClickPendingIntent(R.id.widget_play_button, PendingIntent.getBroadcast(context, 0, playIntent, PendingIntent.FLAG_IMMUTABLE));

        ComponentName componentName = new ComponentName(context, PlayWidget.class);
        // Updating by ComponentName applies the same views to all instances of this widget in one
        // call.
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        this.context = context;
        String action = intent.getAction();
        if(App.isDebug){
            DebugLogger.log(logTag, "Intent action is: " + action);
        }
        switch (action) {
            case "com.ixvevex.asr.widget.RecordWidget.UPDATE":
                if(App.isDebug){
                    DebugLogger.log(logTag, "Update widget interface to pending");
                }
                updateWidget(context);
                break;
            case "com.ixvevex.asr.widget.RecordWidget.PLAY":
                if(App.isDebug){
                    DebugLogger.log(logTag, "Play recording");
                }
                Intent i = new Intent(context, NewRecordingsActivity.class);
                // The PLAY action is forwarded on the activity intent as well.
                i.setAction("com.ixvevex.asr.widget.RecordWidget.PLAY");
                // A broadcast receiver's context is not an activity, so NEW_TASK is required to
                // start one.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            // Standard widget broadcasts such as APPWIDGET_UPDATE reach super here, which routes
            // them to onUpdate.
            default:
                super.onReceive(context, intent);
                break;
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        this.context = context;
        updateWidget(context);

    }


}
