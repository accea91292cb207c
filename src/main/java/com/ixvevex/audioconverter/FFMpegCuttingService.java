/*
 * A bound and foreground Android service that runs one FFmpeg cut job and reports its progress to
 * a single listener and a notification. A client binds through LocalBinder, sets a CuttingListener
 * and calls startCutting. startCutting makes the output path unique, goes foreground and hands the
 * FFmpeg arguments to the shared FFmpegRunner. The runner callbacks update the job's state, the
 * progress bar and the listener, then stop the service. The stop action cancels the runner, and
 * onUnbind stops the service only when no job is running.
 */
package com.ixvevex.audioconverter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ixvevex.audio.model.ConversionState;

import java.io.File;

import androidx.core.app.NotificationCompat;

import com.ixvevex.asr.debug.DebugFlags;
import com.ixvevex.ffmpeg.FFmpegCallback;
import com.ixvevex.ffmpeg.FFmpegRunner;

public class FFMpegCuttingService extends Service {
    /**
     * Intent action matched in onStartCommand; receiving it cancels the running FFmpeg job.
     */
    public static String stopAction = "AUDIO_CUTTER_NOTIFICATION_STOP";
    public final IBinder binder = new LocalBinder();
    /**
     * Current job, null until startCutting; its state decides what setCuttingListener replays and
     * whether onUnbind stops the service.
     */
    public CuttingData cuttingData;
    public CuttingListener listener;
    public NotificationCompat.Builder notificationBuilder;
    public Notification notification;
    public NotificationManager notificationManager;

    public interface CuttingListener {
        void onCuttingStarted();

        void onCuttingComplete(boolean success);

        void onCuttingFinished();
    }

    //Find unique file name for cutting
    public static File getUniqueFile(CuttingData cuttingData) {
        File file = new File(cuttingData.getDestinationPath());
        if (file.exists()) {
            final String uniqueFileName = String.format("%s_%s", System.currentTimeMillis(), file.getName());
            final File parent = file.getParentFile();
            file = new File(parent, uniqueFileName);
            cuttingData.setDestinationPath(file.getAbsolutePath());
            if (DebugFlags.enabled) {
                Log.d("FFMpegCuttingService", cuttingData.getDestinationPath() + " was already existed. Created unique file " + file.getAbsolutePath());
            }
        }

        return file;
    }

    public CuttingData getCurrentCuttingData() {
        return cuttingData;
    }

    /**
     * A client that binds again while a job runs or after it ends gets the current state replayed
     * at once. Any state other than STARTED or FINISHED replays nothing.
     */
    public void setCuttingListener(CuttingListener listener) {
        this.listener = listener;
        if (DebugFlags.enabled) {
            Log.d("FFMpegCuttingService", "setCuttingListener currentCuttingData != null" + (cuttingData != null));
        }
        if (cuttingData != null) {
            Log.d("FFMpegCuttingService", "setCuttingListener currentCuttingData.getCutState()" + cuttingData.getCutState());
            switch (cuttingData.getCutState()) {
                case STARTED:
                    this.listener.onCuttingStarted();
                    break;
                case FINISHED:
                    this.listener.onCuttingFinished();
                    break;
            }
        }
    }

    /**
     * Order matters: the path is made unique before it is shown in the notification and built into
     * the FFmpeg command. The service goes foreground before the job starts.
     */
    public void startCutting(CuttingData cuttingData) {
        this.cuttingData = cuttingData;
        //Find a unique name for destination file if there is an existing one
        File uniqueDestinationFile = getUniqueFile(cuttingData);
        //Set the destination file
        cuttingData.setDestinationPath(uniqueDestinationFile.getAbsolutePath());

        //Setup our notification
        notificationBuilder.setContentText(this.cuttingData.getDestinationPath());

        //Start foreground
        notification = notificationBuilder.build();

        // Notification id 9 is reused by onProgress to update this notification and by both end
        // callbacks to cancel it.
        startForeground(9, notification);
        // The source duration gives the parser a total to turn FFmpeg progress lines into a
        // percentage.
        ProgressParser probe = new ProgressParser(this.cuttingData.getSource().getDuration());
        final FFmpegCommand ffmpegCommand = FFmpegCommand.Companion.create(this.cuttingData);
        if (DebugFlags.enabled) {
            Log.d("FFMpegCuttingService", "ffmpegCommand: " + ffmpegCommand.getCommandLine());
        }
        // onStart, onRunning, onFailure and onComplete call listener without a null check, so
        // setCuttingListener has to be called before the job reports back.
        FFmpegRunner.getInstance(this::getApplication).execute(ffmpegCommand.getArguments(), new FFmpegCallback() {
            @Override
            public void onStart() {
                FFMpegCuttingService.this.cuttingData.setCutState(ConversionState.STARTED);
                listener.onCuttingStarted();
            }

            @Override
            public void onRunning() {
                FFMpegCuttingService.this.cuttingData.setCutState(ConversionState.STARTED);
                listener.onCuttingStarted();
            }

            @Override
            public void onProgress(String message) {
                // A percent of 0 shows an indeterminate bar. Any other value, such as 37, fills 37
                // of 100.
                final int progress = probe.parse(message).getPercent();
                //Show indeterminate progress while no progress value is known
                if (progress == 0) {
                    notificationBuilder.setProgress(0, 0, true);
                } else {
                    notificationBuilder.setProgress(100, progress, false);
                }
                notification = notificationBuilder.build();
                notificationManager.notify(9, notification);
            }

            @Override
            public void onFailure(String message) {
                // The state is set to FINISHED before the listener is told, so a later unbind will
                // stop the service. The partial output file is then deleted.
                FFMpegCuttingService.this.cuttingData.setCutState(ConversionState.FINISHED);
                listener.onCuttingComplete(false);
                //we have a failed operation. delete destination file. if created
                final File destinationFile = new File(FFMpegCuttingService.this.cuttingData.getDestinationPath());
                if (destinationFile.exists()) {
                    boolean result = destinationFile.delete();
                    if (DebugFlags.enabled) {
                        Log.d("FFMpegCuttingService", "Delete failed destination file if exists " + destinationFile.getAbsolutePath() + ". Result " + result);
                    }
                }
                notificationManager.cancel(9);
                stopForeground(true);
                stopSelf();

            }

            @Override
            public void onComplete(boolean success) {
                if (DebugFlags.enabled) {
                    Log.d("FFMpegCuttingService", "onCommandComplete");
                }
                FFMpegCuttingService.this.cuttingData.setCutState(ConversionState.FINISHED);
                listener.onCuttingComplete(success);
                notificationManager.cancel(9);

                // The result handler runs after the progress notification is cancelled and before
                // the service leaves the foreground.
                CutResultHandler.handle(FFMpegCuttingService.this, FFMpegCuttingService.this.cuttingData);

                stopForeground(true);
                stopSelf();

            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Notifications built from this builder are posted on the asr_no_lock_screen channel.
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "asr_no_lock_screen");
        notification = AppNotifications.buildCuttingNotification(this, notificationBuilder);
        if (DebugFlags.enabled) {
            Log.d("FFMpegCuttingService", "onCreate");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DebugFlags.enabled) {
            Log.d("FFMpegCuttingService", "onDestroy");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (stopAction.equals(action)) {
                if (DebugFlags.enabled) {
                    Log.d("FFMpegCuttingService", "Stop action received");
                }
                FFmpegRunner.getInstance(this::getApplication).cancel();

            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (DebugFlags.enabled) {
            Log.d("FFMpegCuttingService", "Activity unbind from service");
        }
        // A job in progress keeps the service alive after the client unbinds. Returning false
        // means onRebind is not called when a client binds again.
        if (cuttingData == null || cuttingData.getCutState() == ConversionState.FINISHED) {
            if (DebugFlags.enabled) {
                Log.d("FFMpegCuttingService", "Activity unbound and no cutting operation. Stop self!");
            }
            stopSelf();
        }
        return false;
    }

    /**
     * Gives clients in the same process direct access to the service instance, so they can call
     * startCutting and setCuttingListener.
     */
    public class LocalBinder extends Binder {
        public FFMpegCuttingService getService() {
            return FFMpegCuttingService.this;
        }
    }
}
