/*
 * Runs audio cuts in the background: startCutting packs a CutRequest into an intent, and
 * onHandleIntent unpacks it and hands it to cut, which drives AudioCutter.cut with a listener. The
 * listener turns read and write progress into one ongoing notification and reports STARTED and
 * FINISHED by broadcasting the request's bundle under the CUT_STATUS action, which is the action
 * registerStatusReceiver filters on. onCreate must run before any cut because it sets up the
 * notification manager and builder. cut then resets the shared fields cutRequest, both messages,
 * lastProgress and active for each request.
 */
package com.ixvevex.audioeditor;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;

import unnamed.AudioCutter;
import unnamed.AudioProcessor;
import unnamed.CutRequest;
import unnamed.DebugLog;
import unnamed.R;
import unnamed.go;
import unnamed.ha;

public class CutterService extends IntentService {
    private static String notificationChannelId = "AUDIO_CUTTER_NOTIFICATION_CHNL_ID";
    /**
     * String.hashCode is defined by the language, so this id is the same on every run and lets
     * cancel in onWriteFinished remove the notification that notify posted.
     */
    private static int notificationId = "AUDIO_CUTTER_NOTIFICATION_ID".hashCode();
    private boolean active;
    private CutRequest cutRequest;

    private NotificationManager notificationManager;
    private go.c notificationBuilder;
    private String writingMessage;
    private String readingMessage;

    /**
     * Highest whole percent shown for the current phase; it is reset to 0 when a cut starts, after
     * reading finishes and after writing finishes, so each phase's bar counts up from 0.
     */
    private int lastProgress;

    public CutterService() {
        super("CutterService");
    }

    //Start cutting by creating intent with cut options in extras and calling startService
    public static void startCutting(Context context, CutRequest cutRequest) {
        Intent intent = new Intent(context, CutterService.class);
        intent.setAction("com.ixvevex.audioeditor.action.CUT");
        // Both the action and the bundle are needed, because onHandleIntent ignores intents with
        // another action or with no extras.
        intent.putExtras(cutRequest.toBundle());
        context.startService(intent);
    }

    public static void registerStatusReceiver(Context context, BroadcastReceiver receiver) {
        ha.a(context).a(receiver,
                new IntentFilter("com.ixvevex.audioeditor.action.CUT_STATUS"));
    }


    public static void unregisterStatusReceiver(Context context, BroadcastReceiver receiver) {
        ha.a(context).a(receiver);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new go.c(getApplicationContext(), notificationChannelId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents to this method one at a time on a worker thread, so one
        // request's call to cut returns before the next request is handled.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixvevex.audioeditor.action.CUT".equals(action) && intent.getExtras() != null) {
                cut(CutRequest.fromBundle(intent.getExtras()));
            }
        }
    }

    private void cut(CutRequest cutRequest) {
        DebugLog.log("CutterService", cutRequest.toString());
        this.cutRequest = cutRequest;
        // Both messages are built once per request, so the progress callbacks only pass ready
        // text, such as the writing label, ": " and the output path.
        writingMessage = String.format("%s: %s", getApplicationContext().getString(R.string.audio_cutter_writing), cutRequest.getOutputPath());
        readingMessage = String.format("%s: %s", getApplicationContext().getString(R.string.audio_cutter_reading), cutRequest.getInputPath());
        lastProgress = 0;

        active = true;

        showInitialNotification();
        AudioCutter.cut(cutRequest, new AudioProcessor.Listener() {
            @Override
            public void onReadStarted() {
                DebugLog.log("CutterService", "onReadStarted");
                setState(CutRequest.CutState.STARTED);
            }

            @Override
            public void onReadFinished() {
                lastProgress = 0;
                DebugLog.log("CutterService", "onReadFinished");
            }

            @Override
            public boolean onReadProgress(double fractionComplete) {
                // Truncates to a whole percent, so 0.456 gives 45. The notification is refreshed
                // only when the value rises above lastProgress, so repeated 45s post once.
                int absoluteProgress = (int) (fractionComplete * 100.0 / 1);
                if (absoluteProgress > lastProgress) {
                    updateNotification(readingMessage, absoluteProgress);
                    lastProgress = absoluteProgress;
                }
                return active;
            }


            @Override
            public void onWriteStarted() {
                DebugLog.log("CutterService", "onWriteStarted");
            }

            @Override
            public void onWriteFinished() {
                lastProgress = 0;
                // The progress notification is removed before the FINISHED broadcast is sent.
                notificationManager.cancel(notificationId);
                setState(CutRequest.CutState.FINISHED);
            }

            @Override
            public boolean onWriteProgress(double fractionComplete) {
                int absoluteProgress = (int) (fractionComplete * 100.0 / 1);
                if (absoluteProgress > lastProgress) {
                    updateNotification(writingMessage, absoluteProgress);
                    lastProgress = absoluteProgress;
                }
                return active;
            }
        });
    }

    private void setState(CutRequest.CutState cutState) {
        // The state is written into the shared request first, so the bundle broadcast below
        // carries the new state.
        cutRequest.setCutState(cutState);
        Intent intent = new Intent("com.ixvevex.audioeditor.action.CUT_STATUS");
        intent.putExtras(cutRequest.toBundle());
        ha
                .a(getApplicationContext()).
                a(intent);
    }


    private void showInitialNotification() {
        // Create a notification channel on API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getApplicationContext().getString(R.string.audio_cutter_notification_channel_name);
            NotificationChannel mChannel =
                    new NotificationChannel(notificationChannelId, name, NotificationManager.IMPORTANCE_LOW);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        notificationBuilder
                .a(R.drawable.ic_content_cut_32dp)
                .a(getApplicationContext().getString(R.string.audio_cutter_notification_channel_title))
                .a(100, 0, false)
                .c(Color.WHITE);

        // Posted under the fixed notificationId, so every later updateNotification replaces this
        // same notification instead of adding another.
        notificationManager.notify(notificationId, notificationBuilder.a());
    }

    private void updateNotification(String message, int progress) {
        DebugLog.log("CutterService", "updateNotification progress: " + progress + ", message: " + message);
        // Changes the builder that onCreate created and showInitialNotification set up, then
        // reposts it under the same id, so the phase text and percent update in place.
        notificationBuilder.b(message);
        notificationBuilder.a(100, progress, false);
        notificationManager.notify(notificationId, notificationBuilder.a());
    }
}
