/*
 * Cuts an audio file on a background worker while showing a cancelable progress notification, and
 * reports status and results inside the app through local broadcasts. start queues a cut intent,
 * and onHandleIntent runs intents one at a time. performCut stores the request, posts the
 * notification and drives AudioCutter.cut with a listener that moves the progress bar and answers
 * whether to go on. A tap on the notification's cancel action clears a shared volatile flag on the
 * main thread, and the running cut's progress callbacks then return that flag. The queued stop
 * intent later cancels the notification and reports the request. After a failed cut, the
 * destination file is removed unless it is the source itself.
 */
package com.ixvevex.audiocutter;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import java.io.File;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvevex.asr.R;
import com.ixvevex.asr.debug.CutterConfig;

public class AudioCutterService extends IntentService {

    private static String ACTION_STOP = "AUDIO_CUTTER_NOTIFICATION_STOP";
    private static String CHANNEL_ID = "AUDIO_CUTTER_NOTIFICATION_CHNL_ID";
    /**
     * Derived from String.hashCode, which Java defines from the characters alone, so the id is
     * identical in every process and a later cancel hits the same notification.
     */
    private static int NOTIFICATION_ID = "AUDIO_CUTTER_NOTIFICATION_ID".hashCode();
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set by performCut and kept after it returns; sendCutStatus writes through it, so it must be
     * set before any status is sent.
     */
    private CutRequest cutRequest;
    private int lastNotifiedPercent;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by the progress
     * callbacks, which is why it is volatile.
     */
    private volatile boolean keepCutting;
    private String readingLabel;
    private String writingLabel;

    public AudioCutterService() {
        super("CutterService");
    }

    /**
     * onHandleIntent ignores a cut intent without extras, so the request bundle is what makes this
     * a job.
     */
    public static void start(Context context, CutRequest request) {
        Intent cutIntent = new Intent(context, AudioCutterService.class);
        cutIntent.setAction("com.ixvevex.audiocutter.action.CUT");
        cutIntent.putExtras(request.toBundle());
        context.startService(cutIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context
            .NOTIFICATION_SERVICE);
        this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a running cut sees the stop before the queued intent is handled.
        if (intent != null && ACTION_STOP.equals(intent.getAction()))
            keepCutting = false;
        // Every intent, stop included, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixvevex.audiocutter.action.CUT".equals(action)) {
                if (intent.getExtras() != null)
                    performCut(CutRequest.fromBundle(intent.getExtras()));
            } else if (ACTION_STOP.equals(action)) {
                if (CutterConfig.DEBUG)
                    Log.d("AudioCutterService", "Stop action received");
                lastNotifiedPercent = 0;
                notificationManager.cancel(NOTIFICATION_ID);
                // Reports the request stored by the last performCut. A stop tapped on a notification left
                // by an ended process reaches a new service, which has none.
                if (cutRequest != null) {
                    sendCutStatus(CutRequest.Status.FINISHED);
                    sendCutResult(cutRequest);
                }
                stopSelf();
            }

        }
    }

    private void performCut(final CutRequest request) {

        if (CutterConfig.DEBUG)
            Log.d("AudioCutterService", request.toString());

        this.cutRequest = request;
        /***
         * Set lables of progress bar
         */
        writingLabel = String.format("%s: %s", getApplicationContext().getString(R.string.audio_cutter_writing),
            request.getDestinationPath());
        readingLabel = String.format("%s: %s", getApplicationContext().getString(R.string.audio_cutter_reading),
            request.getSourcePath());
        // Both are reset before the notification appears. Setting keepCutting to true re-arms a
        // service whose earlier cut was stopped, and the percent starts at 0 to match the empty
        // bar.
        lastNotifiedPercent = 0;
        keepCutting = true;
        showNotification();
        boolean processResult = AudioCutter.cut(request, new CutListener() {
            @Override
            public void onReadStarted() {
                if (CutterConfig.DEBUG)
                    Log.d("AudioCutterService", "onReadStarted");
                sendCutStatus(CutRequest.Status.STARTED);

            }

            @Override
            public void onReadFinished() {
                // Reset so the write phase, whose percent starts low again, is not held back by
                // the read phase's last value; otherwise a write at 40% would stay hidden after a
                // read that reached 100%.
                lastNotifiedPercent = 0;
                if (CutterConfig.DEBUG)
                    Log.d("AudioCutterService", "onReadFinished");
            }

            @Override
            public boolean onReadProgress(double fractionComplete) {
                // The cast truncates and the division by 1 changes nothing, so 0.257 becomes 25.
                // Only a rise above the last posted percent updates the notification: fractions
                // 0.251 and 0.259 post once, and 0 never posts beyond the initial empty bar.
                int progress = (int) ((fractionComplete * 100) / 1);
                if (progress > lastNotifiedPercent) {
                    updateNotificationProgress(readingLabel, progress);
                    lastNotifiedPercent = progress;
                }
                // Returns false once a stop has been requested on the main thread.
                return keepCutting;
            }

            @Override
            public void onWriteStarted() {
                if (CutterConfig.DEBUG)
                    Log.d("AudioCutterService", "onWriteStarted");

            }

            @Override
            public void onWriteError() {
            }

            @Override
            public void onWriteFinished() {
                lastNotifiedPercent = 0;
                notificationManager.cancel(NOTIFICATION_ID);
                sendCutStatus(CutRequest.Status.FINISHED);
                // request is the same object as cutRequest, so the result bundle carries the
                // FINISHED status just set.
                sendCutResult(request);
            }

            @Override
            public boolean onWriteProgress(double fractionComplete) {
                if (CutterConfig.DEBUG)
                    Log.d("AudioCutterService", "fractionComplete : " + fractionComplete);

                int progress = (int) ((fractionComplete * 100) / 1);

                if (progress > lastNotifiedPercent) {
                    updateNotificationProgress(writingLabel, progress);
                    lastNotifiedPercent = progress;
                }
                return keepCutting;
            }
        });

        if (!processResult) {
            if (CutterConfig.DEBUG)
                Log.d("AudioCutterService", "Failed to cut!");
            // A failed cut clears the notification and sends FAILED, but sends no result
            // broadcast.
            notificationManager.cancel(NOTIFICATION_ID);
            sendCutStatus(CutRequest.Status.FAILED);
            /**
             * delete destination file if we failed the cut
             */
            File destinationFile = new File(request.getDestinationPath());
            // A cut kept under the source's name has the recording itself as its destination: that stays.
            if (destinationFile.exists() && !destinationFile.equals(new File(request.getSourcePath()))) {
                if (CutterConfig.DEBUG)
                    Log.d("AudioCutterService", "Delete failed destination file if exists  " + destinationFile
                        .getAbsolutePath());
                destinationFile.delete();
            }
        }
    }

    /**
     * Public, so it can be called outside a cut. LocalBroadcastManager delivers it only to
     * receivers in this app's process.
     */
    public void sendCutResult(CutRequest request) {
        Intent broadcastIntent = new Intent("com.ixvevex.audiocutter.action.CUT_RESULT");
        broadcastIntent.putExtras(request.toBundle());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
    }


    /**
     * Sets the status on the stored request itself, so any later bundle of that same request,
     * including a result, carries the last status sent.
     */
    private void sendCutStatus(CutRequest.Status status) {
        cutRequest.setStatus(status);
        Intent broadcastIntent = new Intent("com.ixvevex.audiocutter.action.CUT_STATUS");
        broadcastIntent.putExtras(cutRequest.toBundle());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
    }


    private void showNotification() {
        // Notification channels exist only from Android O on; the channel with this id is created
        // again on each cut.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getApplicationContext().getString(R.string.audio_cutter_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
        Intent stopIntent = new Intent(this, AudioCutterService.class);
        stopIntent.setAction(ACTION_STOP);
        // The request code and the stop action identify this PendingIntent. FLAG_UPDATE_CURRENT
        // lets each cut reuse it, and FLAG_IMMUTABLE keeps its intent from being altered by
        // whoever fires it.
        PendingIntent stopPendingIntent = PendingIntent.getService(this, ACTION_STOP.hashCode(), stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A fresh builder for each cut replaces the one from onCreate, so
        // updateNotificationProgress always works on a builder that carries the cancel action and
        // the ongoing flag.
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.ic_content_cut_24dp)
            .addAction(R.drawable.ic_content_cut_24dp, getApplicationContext().getString(android.R.string.cancel),
                stopPendingIntent)
            .setContentTitle(getApplicationContext().getString(R.string.audio_cutter_notification_channel_title))
            .setOngoing(true).setProgress(100, 0, false).setColor(Color.WHITE);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }


    /**
     * Keeps the title and action and changes only the text and the bar position. It reposts under
     * the same id, so the notification is replaced rather than added.
     */
    private void updateNotificationProgress(String msg, int progress) {
        notificationBuilder.setContentText(msg);
        notificationBuilder.setProgress(100, progress, false);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }


}
