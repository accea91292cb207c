/*
 * Runs audio recording as an Android service that clients bind to and that also takes start
 * commands; it owns one RecordingSession and the Recorder writing it. onCreate builds the helper
 * controllers and wires each of their callbacks back into pause, resume or stop on this service.
 * startRecording creates a fresh session and recorder, and the recorder's onStarted callback is
 * what starts those controllers. Every stop trigger in the class goes through stopRecording, which
 * stops the recorder, saves or deletes the file through onRecordingFinished, stops the controllers
 * and resets the session. Requests come in through onStartCommand intents and the LocalBinder, and
 * state goes back out through activityMessaging, widget broadcasts and the foreground
 * notification.
 */
package com.ixvevex.asr.service;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.MainActivity;
import com.ixvevex.asr.commons.FileIndexer;
import com.ixvevex.asr.commons.PermissionChecker;
import com.ixvevex.asr.commons.TimeFormatter;
import com.ixvevex.asr.debug.Logger;
import com.ixvevex.asr.model.RecordingSession;
import com.ixvevex.asr.notification.RecorderNotifications;
import com.ixvevex.asr.recorder.AutoNoteController;
import com.ixvevex.asr.recorder.AutoNoteListener;
import com.ixvevex.asr.recorder.AutoSplitController;
import com.ixvevex.asr.recorder.AutoStopTimer;
import com.ixvevex.asr.recorder.BluetoothMicController;
import com.ixvevex.asr.recorder.PhoneCallMonitor;
import com.ixvevex.asr.recorder.RecordListener;
import com.ixvevex.asr.recorder.Recorder;
import com.ixvevex.asr.recorder.RecorderError;
import com.ixvevex.asr.recorder.RecorderFactory;
import com.ixvevex.asr.recorder.SkipSilenceController;
import com.ixvevex.asr.recorder.StorageObserver;
import com.ixvevex.asr.room.entities.Note;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingListUpdater;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.asr.storage.MediaScanner;
import com.ixvevex.asr.widget.RecordWidget;
import com.ixvevex.audio.model.AudioSource;
import com.ixvevex.audio.model.NoiseDB;
import com.ixvevex.cloud.DropboxSync;

import java.io.File;
import java.text.DateFormat;

public class RecorderService extends Service {

    /**
     * One instance, returned by onBind to every client, so all bound clients reach this same
     * service object through it.
     */
    public final IBinder binder = new LocalBinder();
    public final String tag = "RecorderService";
    /**
     * Created anew by RecorderFactory in each startRecording and kept after a stop; it is null
     * until the first start, which is why the setters below check it before use.
     */
    public Recorder recorder;
    /**
     * Replaced in onCreate and again at the start of each recording; most methods read it without
     * a null check, so they rely on onCreate having run first.
     */
    public RecordingSession recordingSession;
    /**
     * Set by a bound client and null when none has been set; every call site in this class checks
     * it before calling.
     */
    public ActivityMessaging activityMessaging;
    /**
     * The controllers below are each built once in onCreate. Apart from the Bluetooth one, each is
     * started from the recorder's onStarted callback, and all are stopped or released in
     * stopRecording's teardown branch.
     */
    public BluetoothMicController bluetoothMicController;
    public AutoSplitController autoSplitController;
    public RecordingNotifier recordingNotifier;
    public AutoStopTimer autoStopTimer;
    public StorageObserver storageObserver;
    public PhoneCallMonitor phoneCallMonitor;
    public AutoNoteController autoNoteController;
    public SkipSilenceController skipSilenceController;


    private void deleteFile(File file) {
        try {
            // File.delete reports failure through its return value, so the toast tells the user
            // whether the file is gone; this runs from handleRecordingFailure's delayed post on
            // the main looper.
            boolean result = file.delete();
            Toast.makeText(App.getContext(), result ? R.string.recording_deleted : R.string.recording_cannot_be_deleted, Toast.LENGTH_SHORT).show();
            if (App.DEBUG) {
                Logger.log(tag, "Recording deleted? " + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Methods to interact with the Activity
    public long getRecordingLength() {
        // Needs a recording to have been started at least once, because recorder stays null until
        // startRecording creates it.
        return this.recorder.getLength();
    }

    public int getRecordingState() {
        return this.recordingSession.getState();
    }

    public RecordingSession getRecordingSession() {
        return this.recordingSession;
    }

    public void pauseRecording(final boolean isManual) {
        // With skip silence on, a call with isManual false is refused and the client is told
        // through onPauseBlocked. The skip-silence controller passes true, so its own pauses get
        // through.
        if (recordingSession.isSkipSilence() && !isManual) {
            Toast.makeText(this, R.string.turn_off_skip_silence_for_pause, Toast.LENGTH_SHORT).show();
            if (activityMessaging != null) {
                activityMessaging.onPauseBlocked();
            }
        } else {
            // The recorder is paused before the session so that the session state shown by
            // showNotification, which then switches to the paused icon and ticker, matches the
            // recorder.
            recorder.pause();
            recordingSession.pause();
            showNotification();
            autoStopTimer.pause();
        }

    }

    /**
     * @param manualAction true if called by user, otherwise false
     */
    public void resumeRecording(final boolean manualAction) {
        // If resumed automatically while skip silence is enabled, add a note for the resume.
        if (!manualAction && recordingSession.isSkipSilence() && AppSettings.getInstance().getBoolean(AppSettings.SettingKey.ADD_NOTE_ON_RESUME_FROM_SKIP_SILENCE, false)) {
            //Add note with the current date and time
            Note note = new Note();
            // The note is anchored at the session position at the moment of resume, and its text
            // carries the wall-clock date and time in the LONG date and time styles of the default
            // locale.
            long noteAtTime = recordingSession.getPosition();
            String dateTime = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(System.currentTimeMillis());
            note.setText(String.format(getString(R.string.note_auto_on_resume), dateTime));
            note.setPosition(noteAtTime);
            recordingSession.addNote(note);
        }
        // A manual resume while skip silence is on does not resume. It stops the recording with
        // success true, so the file is saved and the client gets onRecordingStopped(true).
        if (recordingSession.isSkipSilence() && manualAction) {
            stopRecording(true, false, false, false);
        } else {
            // Resume order mirrors pause: recorder, then session flag, then notification, then the
            // auto stop timer.
            recorder.resume();
            recordingSession.setActive(true);
            showNotification();
            autoStopTimer.resume();

        }
    }

    private void autoSplitStop() {
        if (App.DEBUG) {
            Logger.log(tag, "AutoSplitRecording onAutoSplit called. Stop recording");
        }
        // The third argument marks this as an auto split, so saveNewRecording starts
        // FileSplitterService when the session reports a split count above zero; forceSplit stays
        // false here.
        stopRecording(true, false, true, false);

    }

    private void autoStopRecording() {
        try {
            if (App.DEBUG) {
                Logger.log(tag, "Auto stopping recording according to settings");
            }
            // The long toast is raised before stopping so the user learns the stop came from the
            // auto stop setting and not from an error.
            Toast.makeText(App.getContext(), R.string.rec_auto_stopped, Toast.LENGTH_LONG).show();
            if (App.DEBUG) {
                Logger.log(tag, "calling stopRecording()");
            }
            stopRecording(true, false, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void stopOnNoStorage() {
        if (App.DEBUG) {
            Logger.log(tag, "RemainingStorageObserver onStopDueToNoStorage");
        }
        try {
            // The activity is opened before the stop, and success true keeps what was recorded up
            // to the storage limit.
            RecorderNotifications.openActivity(this, MainActivity.class, true);
            stopRecording(true, false, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the recording to the database. Called after a 1000ms delay for formats that
     * need some time before the file can be read properly.
     *
     * @param fromUi            start stop action from activity
     * @param shouldAskFileName true if app should ask for a new file name
     */
    private void saveRecordingDelayed(RecordingSession recordingSession, boolean fromUi, boolean shouldAskFileName, boolean fromMediaProjectionAutoSplit, boolean forceSplit) {
        // Only forwards to saveNewRecording; the one-second wait comes from the postDelayed in
        // onRecordingFinished, not from this method.
        saveNewRecording(recordingSession, fromUi, shouldAskFileName, fromMediaProjectionAutoSplit, forceSplit);
    }

    /**
     * Called with a session that has already been finished. It inserts a database row built from
     * the session file, pushes the new entry to list observers, then runs the media scan, file
     * indexing and Dropbox upload. It may also start the splitter service; the recording id from
     * the insert links the list update and the file-name prompt.
     */
    public final void saveNewRecording(RecordingSession recordingSession, boolean fromUi, boolean shouldAskFileName, boolean fromMediaProjectionAutoSplit, boolean forceSplit) {
        if (App.DEBUG) {
            Logger.log(tag, "Saving new recording to DB. fromUI: " + fromUi + ", shouldAskForFileName: " + shouldAskFileName);
        }
        //save the recording in db;
        RecordingFile recording = new RecordingFile.Builder(this, recordingSession.getFile()).build();
        // The returned row id is used both to fetch the list entry from the session and to tell
        // the activity which recording to rename.
        long recId = RecordingRepository.getInstance().insert(recording);

        //inform receivers about new recording

        RecordingListUpdater.getInstance().updateRecording(recordingSession.getRecording(recId));
        MediaScanner.scanFile(this, recordingSession.getFile());
        // The activity is only asked for a file name when the stop came from the UI, the
        // ask-on-stop setting is on and a client is attached; otherwise the default name stays.
        if (fromUi && shouldAskFileName && activityMessaging != null) {
            activityMessaging.onRecordingSaved(recId);
        }
        //index the new recording file
        FileIndexer.indexFile(this, recording.getFilePath());
        // Each switched-on cloud service gets the new recording.
        DropboxSync.uploadRecording(this, recordingSession.getFile());
        // Example: a WAV recording that hits its maximum size stops with
        // fromMediaProjectionAutoSplit and forceSplit both true, so the splitter service starts
        // even at split count zero. An auto split stop (true, false) starts it only if the split
        // count is above zero, and an ordinary stop never starts it.
        if ((recordingSession.getSplitCount() > 0 || forceSplit) && fromMediaProjectionAutoSplit) {
            ServiceStarter.startService(this, new Intent(this, FileSplitterService.class));

        }
    }

    /**
     * Chooses between saving and cleanup. On success the file is saved now, or one second later
     * for formats that need it; on failure the file is scheduled for deletion.
     */
    public final void onRecordingFinished(boolean success, final boolean fromUi, final boolean fromMediaProjectionSplit, final boolean forceSplit) {
        if (success) {
            // Read once here, at stop time, and defaults to false when the setting is absent.
            final boolean shouldAskFileName = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.ASK_FOR_FILE_NAME_ON_STOP, false);
            if (App.DEBUG) {
                Logger.log(tag, "Recording was success. shouldAskForFileName: " + shouldAskFileName + ", fromUI: " + fromUi);
            }
            if (recordingSession.formatRequiresDelay()) {
                if (App.DEBUG) {
                    Logger.log(tag, "recordingSession.formatRequiresDelay()");
                }
                // The "please wait" toast only appears when a file-name prompt will follow, so the
                // user knows why the dialog is delayed.
                if (shouldAskFileName && fromUi) {
                    Toast.makeText(this, R.string.cloud_please_wait, Toast.LENGTH_SHORT).show();
                }
                final Handler handler = new Handler(Looper.getMainLooper());
                // The save runs 1000ms later on the main looper, for formats that need time before
                // the file reads properly. The file-name setting and the session are taken now, at
                // stop time, not when the save runs.
                final RecordingSession session = recordingSession;
                handler.postDelayed(() -> saveRecordingDelayed(session, fromUi, shouldAskFileName, fromMediaProjectionSplit, forceSplit), 1000);

            } else {
                saveNewRecording(recordingSession, fromUi, shouldAskFileName, fromMediaProjectionSplit, forceSplit);
            }
        } else {
            // A failed recording is not inserted into the database; its file is removed instead.
            handleRecordingFailure();
        }
    }

    /**
     * Sends an intent to update the widget display
     */
    public final void sendWidgetUpdate() {
        // Paused counts as not recording here, so a paused session sends the plain UPDATE action
        // and the widget shows the idle state.
        final String action =
                recordingSession.isRecording()

                        ? "com.ixvevex.asr.widget.RecordWidget.UPDATE_RECORDING"
                        : "com.ixvevex.asr.widget.RecordWidget.UPDATE";
        final Intent intent = new Intent(action);
        // Setting an explicit component makes the broadcast go only to RecordWidget instead of to
        // any receiver registered for the action.
        final ComponentName widget = new ComponentName(getPackageName(), RecordWidget.class.getName());
        intent.setComponent(widget);
        sendBroadcast(intent);
        if (App.DEBUG) {
            Logger.log(tag, "Sending brodast to widget about recording status recordingSession.isRecording() " + recordingSession.isRecording());
        }
    }

    public void setNoiseDB(final NoiseDB value, int recordingNoiseThreshold) {
        // Hands the level and threshold to the session; the recorder is not touched.
        recordingSession.updateNoiseDb(value, recordingNoiseThreshold);
    }

    public void setInputGain(int gainValue) {
        // Stored on the session and, when a recorder exists, applied to it at once.
        recordingSession.setInputGain(gainValue);
        if (recorder != null) {
            recorder.setInputGain(gainValue);
        }
    }

    public void setSilenceDetection(boolean enable) {
        // Ignored unless a recorder exists and is recording or paused, so a toggle between
        // recordings has no effect on the recorder.
        if (recorder != null && (recorder.isRecording() || recorder.isPaused())) {
            recorder.setSilenceDetection(enable);
        }
    }

    public void setActivityMessaging(final ActivityMessaging activityMessaging) {
        this.activityMessaging = activityMessaging;
    }

    public void setSkipSilenceEnabled(final boolean isSkipSilence) {
        // The flag is stored on the session even without a recorder; the controller is only
        // started or stopped once a recorder exists. When skip silence is on, onStarted starts the
        // controller for each new recording.
        recordingSession.setSkipSilenceEnabled(isSkipSilence);
        if (recorder != null) {
            if (App.DEBUG) {
                Logger.log(tag, "setSkipSilenceEnabled " + isSkipSilence);
            }
            if (isSkipSilence) {
                skipSilenceController.start(recordingSession);
            } else {
                skipSilenceController.stop();
            }

        }
    }

    public void startRecording() {
        if (App.DEBUG) {
            Logger.log(tag, "startRecording called");
        }
        // A fresh session per recording. It starts inactive, and showNotification makes the
        // service foreground in the paused style before any audio is captured.
        recordingSession = new RecordingSession();
        recordingSession.setActive(false);
        showNotification();
        // Check if user's recording path is valid and writable, before start recording.
        boolean canWrite = recordingSession.getRecordingFolder().canWrite();
        // If the folder cannot be written, the session is reset before the stop, so stopRecording
        // has nothing to tear down or save and only clears the foreground notification.
        if (!canWrite) { //well.. recording path if not present
            if (App.DEBUG) {
                Logger.log(tag, "Cannot write to recording path. It is not present. Tell user");
            }
            Toast.makeText(App.getContext(), R.string.unableto_write_storage, Toast.LENGTH_LONG).show();
            recordingSession.reset();
            stopRecording(false, false, false, false);
            return;
        }
        // The factory picks the recorder for this session. Everything the recording needs beyond
        // writing audio is started from the listener's onStarted, so a recorder that never starts
        // leaves the controllers idle.
        recorder = RecorderFactory.createRecorder(this, recordingSession, new RecordListener() {
            @Override
            public void onStarted() {
                if (App.DEBUG) {
                    Logger.log(tag, "RecordListener.onStarted");
                }
                // Controllers start only after the recorder confirms it started; each receives the
                // current session where it needs one.
                autoSplitController.start(recordingSession);
                autoStopTimer.start(recordingSession);
                phoneCallMonitor.start();
                autoNoteController.start();
                storageObserver.startObserving(recordingSession);
                recordingNotifier.start();
                if (recordingSession.isSkipSilence()) {
                    skipSilenceController.start(recordingSession);
                }
                //update widget display
                sendWidgetUpdate();
                // Hides the quick-record notification while recording; stopRecording shows it
                // again when the recording ends.
                QuickRecordNotificationService.startHideNotification(RecorderService.this);
                //Has Activity requires communication from the service ?
                if (activityMessaging != null) {
                    if (App.DEBUG) {
                        Logger.log(tag, "Send activityMessaging.msgRecordingStarted");
                    }
                    activityMessaging.onStarted();
                }
            }

            @Override
            public void onPaused() {
                if (App.DEBUG) {
                    Logger.log(tag, "RecordListener.onPaused");
                }
            }

            private void showRecordingError() {
                Toast.makeText(App.getContext(), R.string.recording_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(RecorderError recorderError) {
                if (App.DEBUG) {
                    Logger.log(tag, "Recording error on mRecorderErrorListener. Error is: " + recorderError.name());
                }
                if (recorderError == RecorderError.WAVMaximumSizeReached) {
                    // Reaching the WAV size limit is handled as a successful stop with forced
                    // splitting, so the recording is saved and FileSplitterService is started from
                    // saveNewRecording.
                    stopRecording(true, false, true, true);
                } else {
                    // Any other error stops with success false, which deletes the file through
                    // handleRecordingFailure.
                    stopRecording(false, false, false, false);
                    // The error toast is shown on the main thread
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> showRecordingError());
                }
            }

            @Override
            public void onStopped() {
                if (App.DEBUG) {
                    Logger.log(tag, "RecordListener.onStopped");
                }
                // Zeroing the volume on stop keeps level meters that read the session from showing
                // the last live value.
                recordingSession.setVolume(0);
            }

            @Override
            public void onVolumeChanged(int volume, double amplitude) {
                // Volume and amplitude are written to the session for readers to pick up; the
                // service pushes them to no one.
                recordingSession.setVolume(volume);
                recordingSession.setAmplitude(amplitude);
            }

            @Override
            public void onLengthChanged(long length) {


            }

            @Override
            public void onResumed() {
                if (App.DEBUG) {
                    Logger.log(tag, "RecordListener.onResumed");
                }
            }
        });

        // While a Bluetooth microphone is active, the plain MIC source overrides the source the
        // factory chose; this must happen before start.
        if (bluetoothMicController.isBluetoothMicActive()) {
            if (App.DEBUG) {
                Logger.log(tag, "usingBluetoothMicrophone use MIC instead of user's choice");
            }
            recorder.setAudioSource(AudioSource.AUDIO_SOURCE_MIC);

        }
        recorder.start();
    }

    /**
     * @param success                      true if the recording finished successfully
     * @param fromUI                       defines if start stop action is initiated from activity
     * @param fromMediaProjectionAutoSplit Started from auto splitter in MediaProjection Service
     */
    public void stopRecording(boolean success, final boolean fromUI, final boolean fromMediaProjectionAutoSplit, final boolean forceSplit) {
        // Teardown order matters. The recorder stops first so the file is final, then
        // finishRecording and onRecordingFinished read the session's file, split count and format.
        // Only after that are the controllers stopped and the session reset, so the save never
        // sees a reset session.
        if (App.DEBUG) {
            Logger.log(tag, "stopRecording called with success: " + success + ", fromUI: " + fromUI + "ecordingSession.isRecording() " + recordingSession.isRecording() + ", recordingSession.isPaused(): " + recordingSession.isPaused());
        }
        // Only an active recording is torn down and saved; a stop with nothing recording (or the
        // early stop from the write check in startRecording) only leaves the foreground.
        if (recordingSession.isRecording() || recordingSession.isPaused()) {
            if (App.DEBUG) {
                Logger.log(tag, "mState was RECORDING or PAUSED. Stopping recording...");
                Logger.log(tag, "Start QuickRecordNotificationService");
            }
            // Brings back the quick-record notification that onStarted hid.
            QuickRecordNotificationService.showQuickRecordNotification(this, false);

            try {
                // Exceptions from the recorder are swallowed so that the save and every controller
                // stop below still run.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recordingSession.finishRecording();
            // Must run before recordingSession.reset() a few lines down, since both the save path
            // and the failure path read the file from this session.
            onRecordingFinished(success, fromUI, fromMediaProjectionAutoSplit, forceSplit);
            autoStopTimer.stop();
            autoSplitController.stop();
            storageObserver.stopObserving();
            autoNoteController.stop();
            phoneCallMonitor.stop();
            recordingSession.reset();
            skipSilenceController.stop();
            recordingNotifier.stop();
            // Releases the Bluetooth microphone link that startRecording checked before choosing
            // the audio source.
            bluetoothMicController.release();
        }
        //recording was not stopped from the GUI. Update the gui
        if (!fromUI) {
            // A UI-initiated stop already updated the activity, so only stops from the service,
            // notification, widget, timers or errors are reported through onRecordingStopped.
            if (App.DEBUG) {
                Logger.log(tag, "Recording stopped in service send stopped message to GUI");
            }
            if (activityMessaging != null) {
                activityMessaging.onRecordingStopped(success);
            }
        }

        // Runs even when nothing was recording, removing the notification that startRecording or
        // showNotification posted.
        stopForeground(true);
        // Update the widget icon
        sendWidgetUpdate();
    }

    public final void showNotification() {
        // Example: with the alternate icon setting on, both states use notification_hidden. With
        // it off, a paused or idle session shows notification_rec_empty with the paused ticker,
        // and a recording session shows notification_recording_animation with the recording
        // ticker.
        boolean useRecordingLed = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.RECORDING_LED, false);
        boolean useAlternateNotificationIcon = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.ALTERNATE_RECORDING_NOTIFICATION, false);
        String ticker = getString(R.string.notification_ticker_paused);
        int icon = useAlternateNotificationIcon ? R.drawable.notification_hidden : R.drawable.notification_rec_empty;
        if (recordingSession.isRecording()) {
            icon = useAlternateNotificationIcon ? R.drawable.notification_hidden : R.drawable.notification_recording_animation;
            ticker = getString(R.string.notification_ticker_recording);
        }
        //Show notification
        int notificationType = 2;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP makes a tap on the notification reuse an existing MainActivity
        // on top of the task instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification notification = RecorderNotifications.buildNotification(this, recordingSession.isRecording(), recordingSession.isPaused(), useRecordingLed, icon, ticker, notificationIntent, notificationType);

        // Adds FLAG_SHOW_LIGHTS to the flags the builder set.
        if (useRecordingLed) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
        // Uses the fixed id 1, so each call replaces the previous notification and keeps the
        // service in the foreground.
        startForeground(1, notification);
        if (App.DEBUG) {
            Logger.log(tag, "showNotification called");
        }
    }

    /**
     * Returns the local binder to the bound client
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Only callers in the same process can use this binder, because they cast it to
        // LocalBinder to reach the service object.
        return binder;
    }

    @Override
    public void onCreate() {
        // Builds the session and every controller once per service instance. The controller
        // callbacks close over the fields, so they always act on whatever session is current.
        super.onCreate();
        recordingSession = new RecordingSession();
        bluetoothMicController = new BluetoothMicController(this);
        //create the auto split controller
        autoSplitController = new AutoSplitController(this::autoSplitStop);
        //Create the recording notifier
        recordingNotifier = new RecordingNotifier(this, new RecordingNotifier.RecordingListener() {
            @Override
            public void onSilenceDetectionChanged(boolean enabled) {
                // Lets the notifier switch silence detection; setSilenceDetection ignores the
                // request unless a recording is running or paused.
                setSilenceDetection(enabled);
            }

            @Override
            public void onUpdateRequested() {
                // On request, the notifier has RecorderNotifications refresh the notification
                // using this service.
                RecorderNotifications.updateNotification(RecorderService.this);
            }
        });
        //create an auto stop timer
        autoStopTimer = new AutoStopTimer(this::autoStopRecording);

        storageObserver = new StorageObserver(this::stopOnNoStorage);

        phoneCallMonitor = new PhoneCallMonitor(this, new PhoneCallMonitor.Listener() {
            @Override
            public void onCallStarted() {
                // Only an active or paused recording is stopped on an incoming call, and only when
                // the stop-on-call setting is on (default false). The stop counts as a success, so
                // the recording is saved.
                if (recordingSession.isRecording() || recordingSession.isPaused()) {
                    if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.STOP_ON_CALL, false)) {
                        if (App.DEBUG) {
                            Logger.log(tag, "calling stopRecording()");
                        }
                        stopRecording(true, false, false, false);
                        Toast.makeText(App.getContext(), R.string.call_inprogress_stopped_recording, Toast.LENGTH_LONG).show();
                    }

                }
            }

            @Override
            public void onCallEnded() {

            }
        });
        autoNoteController = new AutoNoteController(this, new AutoNoteListener() {
            @Override
            public void onAutoNote() {
                //Add note with the current recording position
                Note note = new Note();
                // Each automatic note is placed at the current session position, and its text
                // holds that position formatted as a time; the activity gets the same position
                // through onNoteAdded.
                long noteAtTime = recordingSession.getPosition();
                note.setText(String.format(RecorderService.this.getString(R.string.note_auto), TimeFormatter.format(noteAtTime, false)));
                note.setPosition(noteAtTime);
                recordingSession.addNote(note);

                if (activityMessaging != null) {
                    activityMessaging.onNoteAdded(noteAtTime);
                }
            }
        });
        skipSilenceController = new SkipSilenceController(new SkipSilenceController.Listener() {
            @Override
            public void onShouldPause() {
                if (App.DEBUG) {
                    Logger.log(tag, "skipSilenceController onShouldPause()");
                }
                // Passes true so that pauseRecording's skip-silence guard, which refuses automatic
                // pauses, does not block the controller's own pause.
                pauseRecording(true);
                if (activityMessaging != null) {
                    activityMessaging.onPaused();
                }
            }

            @Override
            public void onShouldResume() {
                if (App.DEBUG) {
                    Logger.log(tag, "skipSilenceController onShouldResume()");
                }
                // Passes false so the resume really resumes; true would stop and save the
                // recording because skip silence is on. The false value also enables the optional
                // resume note.
                resumeRecording(false);
                if (activityMessaging != null) {
                    activityMessaging.onResumed();
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        //Prevent that Service holds recording when it was explicitly called to be destroyed
        if (recordingSession.isRecording() || recordingSession.isPaused()) {
            if (App.DEBUG) {
                Logger.log(tag, "Service is destroyed while recording Calling stopRecording()");
            }
            // A recording still running when the service is destroyed is stopped and saved first,
            // so the file and database row are not left unfinished.
            stopRecording(true, false, false, false);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {

                // on Marshmallow, check if the "display above other apps" permission is present
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and above, a missing overlay permission turns every action into a
                    // stop and opens MainActivity instead of carrying out the request.
                    if (!PermissionChecker.getInstance().hasOverlayPermission(this)) {
                        if (App.DEBUG) {
                            Logger.log(tag, "calling stopRecording()");
                        }
                        stopRecording(false, false, false, false);
                        //got to main activity
                        final Intent mainActivity = new Intent(this, MainActivity.class);
                        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mainActivity);
                        return START_STICKY;
                    }
                }

                switch (action) {
                    case "com.ixvevex.asr.Notification.Action.STOP":
                        if (App.DEBUG) {
                            Logger.log(tag, "Received stop recording request action from notification. Calling stopRecording()");
                        }
                        // Stop requests from the notification and from the widget are handled the
                        // same way: a successful stop not initiated from the UI, so the activity
                        // is told.
                        stopRecording(true, false, false, false);
                        break;

                    case "com.ixvevex.asr.widget.RecordWidget.STOP":
                        if (App.DEBUG) {
                            Logger.log(tag, "Received stop recording request action from widget. Calling stopRecording()");
                        }
                        stopRecording(true, false, false, false);
                        break;
                    case "com.ixvevex.asr.Notification.Action.PAUSE":
                        if (App.DEBUG) {
                            Logger.log(tag, "Received pause recording request action from notification");
                        }
                        // A pause is ignored unless the session is recording.
                        if (!recordingSession.isRecording()) {
                            break;
                        }
                        // The skip-silence check is repeated here so the guard inside
                        // pauseRecording(false) is never the one that fires, and onPaused goes
                        // only to a client whose pause really took place.
                        if (recordingSession.isSkipSilence()) {
                            Toast.makeText(this, R.string.turn_off_skip_silence_for_pause, Toast.LENGTH_SHORT).show();
                            if (activityMessaging != null) {
                                activityMessaging.onPauseBlocked();
                            }
                            break;
                        }
                        pauseRecording(false);
                        if (activityMessaging != null) {
                            activityMessaging.onPaused();
                        }
                        break;
                    case "com.ixvevex.asr.Notification.Action.RESUME":
                        // Only a paused session is resumed; a resume request in any other state is
                        // logged and dropped.
                        if (recordingSession.isPaused()) {
                            if (App.DEBUG) {
                                Logger.log(tag, "Received resume recording request action from notification. Resuming recording");
                            }
                            resumeRecording(true);
                            // With skip silence on, the resume stopped and saved the recording.
                            if (!recordingSession.isRecording()) {
                                break;
                            }
                            // The client hears onResumed only when the recording really continued.
                            if (activityMessaging != null) {
                                activityMessaging.onResumed();
                            }
                            showNotification();
                            break;
                        }
                        if (App.DEBUG) {
                            Logger.log(tag, "Received resume recording request action from notification but not paused! Do nothing");
                        }

                        break;

                    case "com.ixvevex.asr.widget.RecordWidget.RECORD":
                        // Starts only from the idle state, so a repeated widget tap cannot replace
                        // a running session.
                        if (!recordingSession.isRecording() && !recordingSession.isPaused()) {
                            if (App.DEBUG) {
                                Logger.log(tag, "Received record request action from widget. Start recording");
                            }
                            startRecording();
                        }
                        break;
                    case "com.ixvevex.asr.shortcut.PINNED_RECORD_COMMAND":
                        // The pinned shortcut acts as a toggle: it stops and saves an active or
                        // paused recording, and otherwise starts a new one.
                        if (recordingSession.isRecording() || recordingSession.isPaused()) {
                            if (App.DEBUG) {
                                Logger.log(tag, "Received record request action from shortcut PINNED_SHORTCUT_RECORD_COMMAND. Start recording");
                            }
                            stopRecording(true, false, false, false);
                        } else {
                            if (App.DEBUG) {
                                Logger.log(tag, "Received record request action from shortcut PINNED_SHORTCUT_RECORD_COMMAND. Stop recording");
                            }
                            startRecording();
                        }

                        break;
                }
            }
        }

        return START_STICKY;
    }

    /**
     * Stops the service on unbind if the app is not recording
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means the system will not call onRebind when a client binds again later.
        if (App.DEBUG) {
            Logger.log(tag, "Activity unbind from service");
        }
        // The service stops itself only when idle, so a recording keeps running after the activity
        // unbinds.
        if (recordingSession.isIdle()) {
            if (App.DEBUG) {
                Logger.log(tag, "Service wasn't recording. Call self stop");
            }
            stopSelf();
        }
        return false;
    }

    /**
     * The file reference is captured before stopRecording resets the session. The delete runs two
     * seconds later on the main looper, and deleteFile toasts whether it succeeded.
     */
    public final void handleRecordingFailure() {
        if (App.DEBUG) {
            Logger.log(tag, "Recording was failed!");
        }
        try {
            // Remove the audio file of the failed recording.
            File recording = recordingSession.getFile();

            //delete the file after a delay on the main thread
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> deleteFile(recording), 2000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Local binder used for communication
     * between Activity or/and fragment and RecorderService
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the outer service instance itself, giving bound clients direct access to its
         * public methods and fields.
         */
        public RecorderService getService() {
            return RecorderService.this;
        }
    }
}
