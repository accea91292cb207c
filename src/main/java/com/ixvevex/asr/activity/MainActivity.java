/*
 * Runs the main recording screen. It binds to a recorder service through a component that calls
 * back into this activity. Button taps become start, stop, pause and resume calls on that service,
 * and the panel is redrawn from the service's session state. Service callbacks, timer callbacks
 * and user taps all end in the same show*State methods, so the panel follows the session whichever
 * side changed it. recorderService is null until binding completes and again after a disconnect; a
 * record tap in that gap is kept in startWhenBound and acted on once the service arrives. On a
 * first permission grant, existing recordings are imported once, guarded by three persisted flags.
 */
package com.ixvevex.asr.activity;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.components.MainActivityComponent;
import com.ixvevex.asr.common.permissions.PermissionUtils;
import com.ixvevex.asr.commons.ActivityLauncher;
import com.ixvevex.asr.commons.TimeFormatter;
import com.ixvevex.asr.commons.ViewUtils;
import com.ixvevex.asr.commons.activity.UpgradeActivity;
import com.ixvevex.asr.debug.Logger;
import com.ixvevex.asr.dialogs.AddLiveNoteDialog;
import com.ixvevex.asr.dialogs.CloudServicesDialog;
import com.ixvevex.asr.dialogs.EditNameAndTagDialog;
import com.ixvevex.asr.dialogs.GainDialog;
import com.ixvevex.asr.dialogs.NewProfileDialog;
import com.ixvevex.asr.dialogs.RecordingProfilesDialog;
import com.ixvevex.asr.dialogs.SkipSilenceDialog;
import com.ixvevex.asr.intro.AsrIntro;
import com.ixvevex.asr.model.LiveNote;
import com.ixvevex.asr.model.RecordingTimerHandler;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.asr.service.RecorderService;
import com.ixvevex.asr.storage.FileHelper;
import com.ixvevex.asr.tasks.ImportRecordingsTask;
import com.ixvevex.asr.tasks.TaskListener;
import com.ixvevex.asr.views.VolumeEnvelopeView;
import com.ixvevex.audio.model.NoiseDB;
import com.ixvevex.audio.recorderprofile.entity.RecordingProfile;

public class MainActivity extends BaseActivity implements RecordingTimerHandler.TimerListener, MainActivityComponent.Listener {
    /**
     * Rolling volume trace: onTimerTick adds one sample per tick while a session is recording or
     * paused, and clears it otherwise.
     */
    private VolumeEnvelopeView volumeEnvelope;
    private TextView gainText;
    /**
     * Rebuilt with new RecordingProfile() in onCreate, in onStart and after a profile is picked.
     * Read for the gain, the skip silence switch, auto start and the next file name shown while
     * idle.
     */
    private RecordingProfile recordingProfile;
    private TextView recordingNameText;
    private ImageView recordButton, stopButton;
    private TextView recordTimer;
    /**
     * Set to this activity in onCreate and used for intents, toasts and dialogs.
     */
    private Context context;
    /**
     * Delivered by setPlayerService and reset to null by onServiceDisconnected. The record tap,
     * auto start, timer and back key paths check it for null. togglePauseResume, stopRecording and
     * the show*State methods call it directly, so they need a bound service.
     */
    private RecorderService recorderService = null;
    private ImageView pausedButton;
    /**
     * Shows "<current value> / <folder size>", written only by updateTimeDisplay.
     */
    private TextView recordingAndStorageSize;
    /**
     * Formatted once in onCreate from the configured recording folder; nothing else in this class
     * changes it.
     */
    private String recordingFolderSize;
    //Home panel smaller buttons
    private ImageView smallAddNoteButton, smallPauseButton, discardRecordingButton, recordingProfilesButton, cloudServicesButton, settingsButton, skipSilenceButton, gainButton;
    /**
     * SystemClock.elapsedRealtime() at the last startRecording call that had a bound service;
     * stopRecording measures its 2000 ms guard from here.
     */
    private long recordingStartTime = 0L;
    // A record tap that came before the service was bound; it starts the recording once bound.
    private boolean startWhenBound;


    /**
     * Callback handed to AddLiveNoteDialog; stores the new note in the current recording session.
     */
    private void addLiveNote(LiveNote liveNote) {
        recorderService.getRecordingSession().addLiveNote(liveNote);
    }

    /**
     * Callback for the dialog opened by onEditLiveNote; replaces the note in the session.
     */
    private void updateLiveNote(LiveNote liveNote) {
        recorderService.getRecordingSession().updateLiveNote(liveNote);
    }

    /**
     * The session's elapsed time is read when the dialog is built, so the note's position is the
     * moment the button was tapped, not the moment the dialog is confirmed.
     */
    private void showAddNoteDialog(View view) {
        new AddLiveNoteDialog(this, this, recorderService.getRecordingSession().getElapsedTime(), this::addLiveNote).showDialog();
    }

    /**
     * The small pause button, the paused button and a long press on stop all go through
     * togglePauseResume, so one tap pauses while recording and resumes while paused.
     */
    private void onSmallPauseClick(View view) {
        togglePauseResume();
    }

    private void onDiscardClick(View view) {
        showDiscardDialog();
    }

    private void onRecordingProfilesClick(View view) {
        showRecordingProfilesDialog();
    }

    private void onCloudServicesClick(View view) {
        CloudServicesDialog.Companion.create(context).show();
    }

    private void openSettings(View view) {
        startActivity(new Intent(context, PreferenceActivity.class));
    }

    private void onBuyMeClick(View view) {
        ActivityLauncher.launch(this, UpgradeActivity.class);
    }

    /**
     * Plays the shake animation once on the given view; used on the upgrade button shortly after
     * the views are set up.
     */
    private void shakeImage(final ImageView img) {
        Animation shake = AnimationUtils.loadAnimation(MainActivity.this, R.anim.shake);
        img.startAnimation(shake);
    }

    private void onPausedButtonClick(View view) {
        togglePauseResume();
    }

    private void onRecordClick(View view) {
        startRecording();
    }

    /**
     * A user stop counts as a success and does not come from the service, so the 2000 ms guard in
     * stopRecording applies.
     */
    private void onStopClick(View view) {
        if (App.DEBUG)
            Logger.log("MainActivity", "calling stopRecording()");
        stopRecording(true, false);
    }

    private boolean onStopLongClick(View view) {
        togglePauseResume();
        return true;
    }

    private void onRecordingListClick(View view) {
        openRecordingsList();
    }

    /**
     * The dialog reports two kinds of change. A new noise threshold and crest factor reach only a
     * bound service. The skip silence switch is also written to the profile, persisted under
     * SKIP_SILENCE and shown on the button icon, even when no service is bound.
     */
    private void onSkipSilenceClick(View view) {
        new SkipSilenceDialog(this, new SkipSilenceDialog.Listener() {
            @Override
            public void onNoiseLevelChanged(final NoiseDB noiseDB, final int crestFactor) {
                if (recorderService != null) {
                    if (App.DEBUG)
                        Logger.log("MainActivity", "noiseDB: " + noiseDB);
                    recorderService.setNoiseDB(noiseDB, crestFactor);
                }
            }

            @Override
            public void onSkipSilenceChanged(boolean isSkipSilenceEnabled) {
                recordingProfile.setSkipSilenceEnabled(isSkipSilenceEnabled);
                AppSettings.getInstance().putBoolean(AppSettings.SettingKey.SKIP_SILENCE, isSkipSilenceEnabled);
                skipSilenceButton.setImageResource(isSkipSilenceEnabled ? R.drawable.ic_main_skip_silence_pressed_32dp : R.drawable.ic_main_skip_silence_32dp);
                if (recorderService != null) {
                    if (App.DEBUG)
                        Logger.log("MainActivity", "setSkipSilenceStatus: " + isSkipSilenceEnabled);
                    recorderService.setSkipSilenceEnabled(isSkipSilenceEnabled);
                }
            }
        }).show();
    }

    /**
     * Any nonzero gain shows the pressed icon. For example, gain 3 gives the pressed icon and the
     * current_gain text formatted with "3", while gain 0 gives the plain icon. The value reaches
     * the service only while it is bound.
     */
    private void updateGain(int gain) {


        gainButton.setImageResource(gain == 0 ? R.drawable.ic_main_gain_32dp : R.drawable.ic_main_gain_pressed_32dp);

        String gainLabel = String.format(getString(R.string.current_gain), String.valueOf(gain));
        gainText.setText(gainLabel);
        if (recorderService != null)
            recorderService.setInputGain(gain);
    }


    private void onGainClick(View view) {
        new GainDialog(this, this::updateGain).show();
    }

    /**
     * Clearing startWhenBound drops any pending record tap, so a later rebinding does not start a
     * recording on its own.
     */
    @Override
    public void onServiceDisconnected() {
        if (App.DEBUG)
            Logger.log("MainActivity", "onServiceDisconnected");
        recorderService = null;
        startWhenBound = false;
    }

    /**
     * Redraws from the session's actual state instead of assuming it is recording.
     */
    @Override
    public void onRecordingStarted() {
        if (App.DEBUG)
            Logger.log("MainActivity", "onRecordingStarted");
        updateUiForServiceState();
    }

    /**
     * The service has already ended the session, so calledFromService is true and stopRecording
     * finishes with the stopped panel. If the session is no longer recording or paused,
     * stopRecording only logs before showing that panel. On failure, success is false and an error
     * toast is shown.
     */
    @Override
    public void onRecordingStopped(boolean isFailure) {
        if (App.DEBUG)
            Logger.log("MainActivity", "onRecordingStopped dueToFailure:" + isFailure);
        if (isFailure) {
            stopRecording(false, true);
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
        } else {
            stopRecording(true, true);
        }
    }

    /**
     * Request code 100 is the one onRequestPermissionsResult checks. requestPermissions is an API
     * 23 Activity method, hence the target annotation.
     */
    @TargetApi(23)
    @Override
    public void onRequirePermissions(String[] permissionsRequired) {

        if (App.DEBUG)
            Logger.log("MainActivity", "onRequirePermissions");
        requestPermissions(permissionsRequired, 100);

    }

    /**
     * Runs the one-time import, then shows at most one showcase per call. The main screen tour
     * comes first while its count is below 1; otherwise the theme tour is shown while its count is
     * below 1.
     */
    @Override
    public void onHasPermissions() {

        if (App.DEBUG)
            Logger.log("MainActivity", "onHasPermissions");
        importRecordingsIfNewInstall();

        if (AppSettings.getInstance().isCountBelow(AppSettings.SettingKey.SHOWCASE_MAIN_SCREEN_SHOW_COUNT, 1)) {
            new Showcase(this, Showcase.mainScreenTargets(this)).show();
        } else if (AppSettings.getInstance().isCountBelow(AppSettings.SettingKey.SHOWCASE_THEME_SHOW_COUNT, 1)) {
            new Showcase(this, Showcase.themeTargets(this)).show();
        }

    }

    @Override
    public void onEditRecording(long i) {
        // Loads the recording by id from the repository and opens the name and tag editor for it.
        new EditNameAndTagDialog(context, this, RecordingRepository.getInstance().getRecording(i)).showEditDialog();
    }

    @Override
    public void onRecordingActive() {
        showRecordingState();
    }

    @Override
    public void onRecordingPaused() {
        showPausedState();
    }

    @Override
    public void onRecordingResumed() {
        showResumedState();
    }

    /**
     * Called when binding completes. The panel is redrawn first. A pending record tap then starts
     * recording only if the session is idle, so a session already running in the service is not
     * restarted. The flag is cleared in every case.
     */
    @Override
    public void setPlayerService(RecorderService recorderService) {
        if (App.DEBUG)
            Logger.log("MainActivity", "setPlayerService");
        this.recorderService = recorderService;
        updateUiForServiceState();
        if (startWhenBound && recorderService.getRecordingSession().isIdle()) {
            startRecording();
        }
        startWhenBound = false;
    }

    /**
     * Reads getRecordingLength and clamps anything at or below zero to 0 before display. For
     * example, -5 shows as 0. Nothing is updated while the session is idle or the service is
     * unbound.
     */
    @Override
    public void onTimerUpdate() {
        if (recorderService == null)
            return;
        if (recorderService.getRecordingSession().isRecording() || recorderService.getRecordingSession().isPaused()) {
            long time = recorderService.getRecordingLength();
            updateTimeDisplay(time <= 0 ? 0 : time);
        }
    }

    /**
     * While recording or paused, updates the elapsed time text and adds one volume sample, passing
     * the paused flag along. In any other state it clears the envelope, so the trace starts empty
     * for the next recording.
     */
    @Override
    public void onTimerTick() {
        if (recorderService == null)
            return;
        if (recorderService.getRecordingSession().isRecording() || recorderService.getRecordingSession().isPaused()) {
            recordTimer.setText(TimeFormatter.format(recorderService.getRecordingSession().getElapsedTime(), true));
            volumeEnvelope.addSample(recorderService.getRecordingSession().getVolume(), recorderService.getRecordingSession().isPaused());
        } else {
            volumeEnvelope.clear();
        }
    }

    @Override
    public void onEditLiveNote(long rid) {
        // Does nothing if the id is not a live note of the current session. Otherwise the dialog
        // opens at the note's stored position.
        if (recorderService.getRecordingSession().getLiveNote(rid) != null)
            new AddLiveNoteDialog(this, this, recorderService.getRecordingSession().getLiveNote(rid).position, this::updateLiveNote).showDialog();
    }

    /**
     * Needs recordingProfile already set, because it reads the gain, skip silence and file namer.
     * onCreate calls it once, after setContentView. Every listener is attached here, and the
     * initial icons and texts come from the profile.
     */
    private void initViews() {

        // Tapping the display opens the recordings list, the same as the list button.
        findViewById(R.id.lcd).setOnClickListener(this::onLcdClick);
        pausedButton = (ImageView) findViewById(R.id.pausedButton);
        pausedButton.setOnClickListener(this::onPausedButtonClick);

        recordingAndStorageSize = (TextView) findViewById(R.id.recordingAndStorageSize);

        gainText = (TextView) findViewById(R.id.recordingGainText);
        String gain = String.format(getString(R.string.current_gain), String.valueOf(recordingProfile.getGain()));
        gainText.setText(gain);

        volumeEnvelope = (VolumeEnvelopeView) findViewById(R.id.volume_envelope);
        recordTimer = (TextView) findViewById(R.id.recordTimer);
        recordingNameText = (TextView) findViewById(R.id.recordingNameText);
        // Shows the name the next recording would get.
        recordingNameText.setText(recordingProfile.getFileNamer().nextName());

        recordButton = (ImageView) findViewById(R.id.recordButton);
        recordButton.setOnClickListener(this::onRecordClick);


        stopButton = (ImageView) findViewById(R.id.stopButton);
        stopButton.setOnClickListener(this::onStopClick);
        // A long press on stop pauses or resumes, returning true so the normal click does not also
        // fire.
        stopButton.setOnLongClickListener(this::onStopLongClick);


        //hubMenu buttons
        ImageView recordingListButton = (ImageView) findViewById(R.id.recordingListButton);
        recordingListButton.setOnClickListener(this::onRecordingListClick);
        skipSilenceButton = (ImageView) findViewById(R.id.skipSilenceButton);
        // Icons start from the profile so they match the switches before either dialog is opened.
        skipSilenceButton.setImageResource(recordingProfile.isSkipSilenceEnabled() ? R.drawable.ic_main_skip_silence_pressed_32dp : R.drawable.ic_main_skip_silence_32dp);
        skipSilenceButton.setOnClickListener(this::onSkipSilenceClick);
        gainButton = (ImageView) findViewById(R.id.gainButton);
        gainButton.setImageResource(recordingProfile.getGain() == 0 ? R.drawable.ic_main_gain_32dp : R.drawable.ic_main_gain_pressed_32dp);
        gainButton.setOnClickListener(this::onGainClick);


        //small action buttons in panel

        //recording time panel
        smallAddNoteButton = (ImageView) findViewById(R.id.smallAddNoteButton);
        smallAddNoteButton.setOnClickListener(this::showAddNoteDialog);
        smallPauseButton = (ImageView) findViewById(R.id.smallPauseButton);
        smallPauseButton.setOnClickListener(this::onSmallPauseClick);
        discardRecordingButton = (ImageView) findViewById(R.id.discardRecordingButton);
        discardRecordingButton.setOnClickListener(this::onDiscardClick);


        //Bottom panel actions (when recording is stopped) home panel
        recordingProfilesButton = (ImageView) findViewById(R.id.recordingProfilesButton);
        recordingProfilesButton.setOnClickListener(this::onRecordingProfilesClick);
        cloudServicesButton = (ImageView) findViewById(R.id.cloudServicesButton);
        cloudServicesButton.setOnClickListener(this::onCloudServicesClick);
        settingsButton = (ImageView) findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(this::openSettings);

        // When rounded corners are off, the display card gets square corners.
        if (!useRoundedCorners()) {
            CardView lcdHolder = findViewById(R.id.lcdHolder);
            lcdHolder.setRadius(0f);
        }


        // Starts the size line at zero next to the folder size computed in onCreate.
        updateTimeDisplay(0);


        // In builds that are not the full version, the upgrade button holder is made visible, and
        // the button shakes once 500 ms later via a post on the view.
        if (!App.FULL_VERSION) {
            final View buyMeButtonHolder = findViewById(R.id.buyMeButtonHolder);
            buyMeButtonHolder.setVisibility(View.VISIBLE);
            buyMeButtonHolder.setOnClickListener(this::onBuyMeClick);
            final ImageView buyMeButton = (ImageView) findViewById(R.id.buyMeButton);
            buyMeButton.postDelayed(() -> shakeImage(buyMeButton), 500);
        }
    }

    private void onLcdClick(View view) {
        openRecordingsList();

    }

    /**
     * Both halves go through FileHelper.formatSize. For example, 0 gives formatSize(0) followed by
     * " / " and the folder size text from onCreate.
     */
    private void updateTimeDisplay(long millis) {

        recordingAndStorageSize.setText(String.format("%s / %s", FileHelper.formatSize(millis, true), recordingFolderSize));
    }

    /**
     * Static method reference used for the No button of the discard dialog.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    // Auto-start recording shortly after launch if the profile asks for it
    private void scheduleStartRecordingCheck() {
        // new Handler() binds to the calling thread's looper, the main thread here. After 2000 ms
        // the check runs once; if the service is still unbound then, it does nothing and is not
        // rescheduled.
        new Handler().postDelayed(this::startRecordingIfNeeded, 2000);
    }

    private void startRecordingIfNeeded() {
        // All three must hold: the service is bound, the profile has auto start on, and the
        // session is idle.
        if (recorderService != null && recordingProfile.isAutoStartEnabled() && recorderService.getRecordingSession().isIdle()) {
            startRecording();
        }
    }

    //Show new profile prompt, which reopens the profiles list
    private void showProfilesPrompt() {
        // When the new profile dialog finishes, the profiles list is opened again through the
        // method reference.
        new NewProfileDialog(this, this::showRecordingProfilesDialog).show();
    }

    private void showRecordingProfilesDialog() {
        new RecordingProfilesDialog(this, this, new RecordingProfilesDialog.ProfileListener() {
            @Override
            public void onProfileSelected() {
                // Builds a fresh RecordingProfile instead of receiving one from the dialog. The
                // name text is changed only when no recording is active, so an active recording
                // keeps its file name on screen.
                recordingProfile = new RecordingProfile();

                if (!recorderService.getRecordingSession().isRecording() && !recorderService.getRecordingSession().isPaused())
                    recordingNameText.setText(recordingProfile.getFileNamer().nextName());
            }

            @Override
            public void onAddProfile() {
                showProfilesPrompt();
            }
        }).showDialog();
    }

    private void openRecordingsList() {
        startActivity(new Intent(context, NewRecordingsActivity.class));
    }

    /**
     * Hides record, shows stop with its animation started, shows the note, pause and discard
     * buttons, and hides profiles, cloud and settings. The name comes from the session's recording
     * file, so the session must already have one.
     */
    private void showRecordingState() {
        recordButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        stopButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.app_theme_stop_button_recording_animation));
        ((AnimationDrawable) stopButton.getDrawable()).start();

        pausedButton.setVisibility(View.GONE);

        ViewUtils.setVisibility(smallAddNoteButton, View.VISIBLE);
        smallPauseButton.setImageResource(R.drawable.main_small_pause);
        ViewUtils.setVisibility(smallPauseButton, View.VISIBLE);
        ViewUtils.setVisibility(discardRecordingButton, View.VISIBLE);

        ViewUtils.setVisibility(recordingProfilesButton, View.GONE);
        ViewUtils.setVisibility(cloudServicesButton, View.GONE);
        ViewUtils.setVisibility(settingsButton, View.GONE);

        recordingNameText.setText(recorderService.getRecordingSession().getRecordingFile().getName());

    }


    //show stopped
    private void showIdleState() {
        recordButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        pausedButton.setVisibility(View.GONE);

        smallAddNoteButton.setVisibility(View.GONE);
        smallPauseButton.setVisibility(View.GONE);
        discardRecordingButton.setVisibility(View.GONE);

        recordingProfilesButton.setVisibility(View.VISIBLE);
        ViewUtils.setVisibility(cloudServicesButton, View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);

        recordTimer.setText(getString(R.string.time_palaceholder));
        if (App.DEBUG)
            Logger.log("MainActivity", "recordingNameText: " + recordingProfile.getFileNamer());
        recordingNameText.setText(recordingProfile.getFileNamer().nextName());
        updateTimeDisplay(0);
    }

    /**
     * Swaps stop for the animated paused button and gives the small pause button its paused image.
     * The add-note button's visibility is left as it was.
     */
    private void showPausedState() {
        recordButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        pausedButton.setVisibility(View.VISIBLE);
        pausedButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.app_theme_rec_button_paused_animation));
        ((AnimationDrawable) pausedButton.getDrawable()).start();
        smallPauseButton.setImageResource(R.drawable.app_theme_small_pause_state);
        smallPauseButton.setVisibility(View.VISIBLE);
        discardRecordingButton.setVisibility(View.VISIBLE);
        recordingProfilesButton.setVisibility(View.GONE);
        ViewUtils.setVisibility(cloudServicesButton, View.GONE);
        settingsButton.setVisibility(View.GONE);
    }


    /**
     * Used after a stop, whether the user or the service ended it; resets the timer, name and size
     * line the same way showIdleState does.
     */
    private void showStoppedState() {
        recordButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        pausedButton.setVisibility(View.GONE);
        ViewUtils.setVisibility(smallAddNoteButton, View.GONE);
        ViewUtils.setVisibility(smallPauseButton, View.GONE);
        ViewUtils.setVisibility(discardRecordingButton, View.GONE);
        ViewUtils.setVisibility(recordingProfilesButton, View.VISIBLE);
        ViewUtils.setVisibility(cloudServicesButton, View.VISIBLE);
        ViewUtils.setVisibility(settingsButton, View.VISIBLE);
        recordTimer.setText(getString(R.string.time_palaceholder));
        recordingNameText.setText(recordingProfile.getFileNamer().nextName());
        updateTimeDisplay(0);
    }

    /**
     * Changes only the views that differ between paused and recording. The record button and
     * bottom panel stay as showPausedState left them.
     */
    private void showResumedState() {
        stopButton.setVisibility(View.VISIBLE);
        stopButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.app_theme_stop_button_recording_animation));
        ((AnimationDrawable) stopButton.getDrawable()).start();
        pausedButton.setVisibility(View.GONE);
        smallPauseButton.setImageResource(R.drawable.main_small_pause);
        recordingNameText.setText(recorderService.getRecordingSession().getRecordingFile().getName());
    }

    /**
     * On API 26 and above it checks whether the first running app process reports foreground
     * importance. A null ActivityManager gives false, and any exception gives true. Below API 26
     * it is always true. The result chooses between startService and startForegroundService, since
     * from API 26 a background app cannot use startService.
     */
    private boolean isActivityInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                ActivityManager am = ContextCompat.getSystemService(this, ActivityManager.class);
                if (am != null) {
                    return am.getRunningAppProcesses().get(0).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
        return true;
    }

    /**
     * Without a service it only sets startWhenBound, which setPlayerService acts on. With one, the
     * service is also started by intent so it keeps running independently of the binding. Then the
     * start time is taken and the recording panel is shown. The service's startRecording is called
     * only if the session is not already recording.
     */
    public void startRecording() {
        if (App.DEBUG)
            Logger.log("MainActivity", "Starting to recording...");
        if (recorderService == null) {
            startWhenBound = true;
            return;
        }


        Intent i = new Intent(this, RecorderService.class);

        if (isActivityInForeground()) {
            if (App.DEBUG)
                Logger.log("MainActivity", "isActivityInForeGround == true use startService");
            startService(i);
        } else {
            if (App.DEBUG)
                Logger.log("MainActivity", "isActivityInForeGround == false use startForegroundService");
            ContextCompat.startForegroundService(this, i);
        }
        // Set even when already recording, so the 2000 ms stop guard counts from this call.
        recordingStartTime = SystemClock.elapsedRealtime();
        if (recorderService.getRecordingSession().isRecording()) {
            showRecordingState();
            if (App.DEBUG)
                Logger.log("MainActivity", "Already recording");
        } else {
            showRecordingState();
            recorderService.startRecording();
        }
    }

    /**
     * Stop attempts within 2000 ms of recordingStartTime are refused with a toast, and the session
     * keeps running. For example, starting at 10,000 ms and stopping at 11,500 ms gives 1,500 <
     * 2,000 and is refused, while stopping at 12,100 ms goes ahead. The discard path passes
     * through the same guard. success is passed to the service's stopRecording.
     */
    private void stopRecording(boolean success, boolean calledFromService) {
        if (App.DEBUG)
            Logger.log("MainActivity", "stopRecording() called. succes:" + success + ", calledFromService:" + calledFromService);

        if (recorderService.getRecordingSession().isRecording() || recorderService.getRecordingSession().isPaused()) {

            if (App.DEBUG)
                Logger.log("MainActivity", "Stopping  recording...");


            if (SystemClock.elapsedRealtime() - recordingStartTime < 2000) {
                Toast.makeText(this, R.string.stop_error, Toast.LENGTH_SHORT).show();
            } else {
                if (App.DEBUG)
                    Logger.log("MainActivity", "Stopping  recording recorderService.stopRecording(success, true)");
                recorderService.stopRecording(success, true, false, false);
                showStoppedState();
            }

        } else {
            if (App.DEBUG)
                Logger.log("MainActivity", "Already stopped");
        }

        // The service has already ended the session in this case, so the stopped panel is shown
        // even when the branch above only logged or refused.
        if (calledFromService)
            showStoppedState();

    }

    /**
     * Only recording and paused are acted on; an idle session only logs.
     */
    private void togglePauseResume() {
        if (recorderService.getRecordingSession().isRecording()) {
            recorderService.pauseRecording(false);
            if (App.DEBUG)
                Logger.log("MainActivity", "Paused recording...");
            // The service may refuse the pause (skip silence on): the panel shows the state it is in.
            updateUiForServiceState();


        } else if (recorderService.getRecordingSession().isPaused()) {
            if (App.DEBUG)
                Logger.log("MainActivity", "Already paused, resuming recording...");
            recorderService.resumeRecording(true);
            // With skip silence on, the resume stops and saves the recording instead, and the
            // service's stop message has already shown the stopped panel.
            if (recorderService.getRecordingSession().isRecording())
                showResumedState();
        } else {
            if (App.DEBUG)
                Logger.log("MainActivity", "Why do you see this?");
        }
    }

    /**
     * While recording or paused, back moves the task to the background instead of finishing this
     * activity. Otherwise it keeps the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (recorderService != null) {
            if (recorderService.getRecordingSession().isRecording() || recorderService.getRecordingSession().isPaused()) {
                moveTaskToBack(true);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until the intro flag is set, it hands off to the intro and finishes without a layout, so
        // none of the view fields are assigned.
        if (!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.IS_INTRO_COMPLETED, false)) {
            startActivity(new Intent(MainActivity.this, AsrIntro.class));
            finish();
        } else {
            setContentView(R.layout.activity_main);
            this.context = MainActivity.this;
            // The timer handler and the component are built with this activity as their listener
            // and are not stored in any field here.
            new RecordingTimerHandler(this, this);
            new MainActivityComponent(this, this, this);
            // The profile and folder size must be ready before initViews, which reads the profile
            // and calls updateTimeDisplay(0) with the folder size.
            this.recordingProfile = new RecordingProfile();
            recordingFolderSize = FileHelper.formatSize(FileHelper.getFolderSize(AppSettings.getInstance().getString(AppSettings.SettingKey.RECORDING_FOLDER, AppSettings.DEFAULT_RECORDING_FOLDER)), true);
            initViews();
            scheduleStartRecordingCheck();


            new StartupCheck(this).run();

        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 100 is handled. If every permission is granted the one-time import
        // runs; if any is denied a toast is shown and the activity finishes. No showcase is shown
        // on this path.
        if (requestCode == 100) {
            if (App.DEBUG) {
                //Let's print some debug...
                for (int i = 0; i < permissions.length; i++) {
                    Logger.log("MainActivity", "Permissions " + permissions[i] + " was " + ((grantResults[i] == PackageManager.PERMISSION_GRANTED) ? "Granted" : "Denied"));
                }
            }

            if (PermissionUtils.allGranted(grantResults)) {
                importRecordingsIfNewInstall();
            } else {
                Toast.makeText(context, R.string.permission_error, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt each time the activity becomes visible. When bound, the redraw shows the new
        // profile's next file name if the session is idle.
        this.recordingProfile = new RecordingProfile();
        if (recorderService != null) {
            updateUiForServiceState();
        }
    }

    /**
     * Recording takes precedence over paused, and neither means idle. Needs a bound service.
     */
    private void updateUiForServiceState() {
        if (App.DEBUG)
            Logger.log("MainActivity", "decideWhichGuiToActivate");

        boolean isRecording = recorderService.getRecordingSession().isRecording();
        boolean isPaused = recorderService.getRecordingSession().isPaused();
        if (isRecording) {
            if (App.DEBUG)
                Logger.log("MainActivity", "Recorder service was recording");
            showRecordingState();
        } else if (isPaused) {
            if (App.DEBUG)
                Logger.log("MainActivity", "Recorder service was paused");
            showPausedState();
        } else {
            if (App.DEBUG)
                Logger.log("MainActivity", "Recorder service was stopped");
            showIdleState();
        }
    }

    private void showDiscardDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(getString(R.string.discard_and_delete));
        // Yes stops with success false through stopRecording, so the 2000 ms guard also applies to
        // discarding.
        builder.setPositiveButton(R.string.yes, this::onDiscardConfirmed);
        builder.setNegativeButton(R.string.no, MainActivity::dismissDialog);
        AlertDialog create = builder.create();
        create.show();

    }

    private void onDiscardConfirmed(DialogInterface dialog, int id) {
        if (App.DEBUG)
            Logger.log("MainActivity", "calling stopRecording()");
        stopRecording(false, false);
    }

    //Import existing recordings once, unless an import is done or still ongoing
    private void importRecordingsIfNewInstall() {
        if (App.DEBUG)
            Logger.log("MainActivity", "called importRecordingsIfNewInstall");
        // Import runs only when all three flags are false. onTaskStart sets the ongoing flag so that
        // a second call does not start another import. onTaskComplete sets the done and refreshed
        // flags and clears the ongoing flag. If the task never reaches onTaskComplete, the ongoing
        // flag stays set and no later call imports.
        final boolean recordingsImportedBefore = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.HAS_EVER_REFRESHED_DB_ROOM, false);
        final boolean isUpgradeOngoing = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.IS_APP_UPGRADE_ONGOING_NEW, false);
        final boolean upgradeDone = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.IS_APP_UPGRADE_DONE_NEW, false);
        if (App.DEBUG)
            Logger.log("MainActivity", "importRecordingsIfNewInstall recordingsImportedBefore: " + recordingsImportedBefore + ", isUpgradeOngoing: " + isUpgradeOngoing + ", upgradeDone: " + upgradeDone);
        if (!recordingsImportedBefore && !upgradeDone && !isUpgradeOngoing) {
            // If the folder is not writable, only a toast with the app context is shown. The flags
            // stay untouched, so a later call tries again.
            if (FileHelper.getRecordingFolder().canWrite()) {

                // The recording folder is passed to the task through execute; the callbacks below
                // set the flags.
                new ImportRecordingsTask(this, new TaskListener<Void>() {
                    @Override
                    public void onTaskProgress(Void param) {

                    }

                    @Override
                    public void onTaskStart(Void param) {
                        AppSettings.getInstance().putBoolean(AppSettings.SettingKey.IS_APP_UPGRADE_ONGOING_NEW, true);
                    }

                    @Override
                    public void onTaskComplete(Void param) {
                        AppSettings.getInstance().putBoolean(AppSettings.SettingKey.IS_APP_UPGRADE_DONE_NEW, true);
                        AppSettings.getInstance().putBoolean(AppSettings.SettingKey.IS_APP_UPGRADE_ONGOING_NEW, false);
                        AppSettings.getInstance().putBoolean(AppSettings.SettingKey.HAS_EVER_REFRESHED_DB_ROOM, true);
                    }
                }).execute(FileHelper.getRecordingFolder());

            } else
                Toast.makeText(App.getAppContext(), R.string.unableto_write_storage, Toast.LENGTH_LONG).show();
        }
    }
}
