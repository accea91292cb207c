/*
 * Runs audio playback as a bound service that owns one AudioPlayer, a MediaSessionCompat for media
 * buttons and a foreground player notification. A client binds, gets the instance through
 * PlayerBinder, registers listeners with setListeners and then drives play, pause, resume, seekTo
 * and stopPlayback. The isPlaying and isPaused flags are the shared state that every path reads.
 * Both true is never set; neither true means idle. Call-state, audio-focus and rename callbacks
 * feed back into pause, resume and stopPlayback. For recordings, the current position and playing
 * flag are written to RecordingRepository and AutoNoteHelper saves timed notes. onCreate must have
 * run before any playback call, because it builds the player and every helper.
 */
package com.ixvevex.asr.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.NewMediaPlayerActivity;
import com.ixvevex.asr.commons.TimeFormatter;
import com.ixvevex.asr.debug.DebugLogger;
import com.ixvevex.asr.model.AudioRoute;
import com.ixvevex.asr.notification.NotificationFactory;
import com.ixvevex.asr.playback.AlbumArtExtractorTask;
import com.ixvevex.asr.playback.AudioFocusHelper;
import com.ixvevex.asr.playback.AudioOutputHelper;
import com.ixvevex.asr.playback.AudioPlayer;
import com.ixvevex.asr.playback.AudioPlayerFactory;
import com.ixvevex.asr.playback.CallStateHelper;
import com.ixvevex.asr.playback.RecordingRenameObserver;
import com.ixvevex.asr.recorder.AutoNoteHelper;
import com.ixvevex.asr.recorder.AutoNoteListener;
import com.ixvevex.asr.room.entities.Note;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.NoteRepository;
import com.ixvevex.asr.room.repository.RecordingRepository;

import androidx.media.session.MediaButtonReceiver;

import java.io.IOException;


public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, CallStateHelper.Listener, RecordingRenameObserver.Listener {
    /**
     * Returned from onBind; PlayerBinder.getService hands clients this instance so they call its
     * methods directly.
     */
    public final IBinder binder = new PlayerBinder();
    //variables related with media session, notification panel, bluetooth button listener
    public MediaSessionCompat mediaSession;
    /**
     * Created once in onCreate and reused: play and switchAudioRoute reset it and load a new
     * source, and only onDestroy releases it.
     */
    public AudioPlayer mediaPlayer;
    public AudioManager audioManager;
    /**
     * Filled by setListeners and possibly null; every call site checks for null before calling it.
     */
    public PlaybackListener playbackListener;
    public AudioRoute.AudioRouteListener audioRouteListener;
    public CallStateHelper callStateHelper;
    public AudioOutputHelper audioOutputHelper;
    public AutoNoteHelper autoNoteHelper;
    public RecordingRenameObserver renameObserver;
    public AudioFocusHelper audioFocusHelper;
    /**
     * Set true in onBind and onRebind, and false in onUnbind.
     */
    public boolean isBound;
    //variables related with player
    public boolean skipSilence;
    public String title;//title of the track/file
    public Uri mediaUri;//current Media URI can be uri to recording or to external file
    /**
     * play sets isPlaying and clears isPaused, pause does the reverse, and stopPlayback clears
     * both. When both are false, getPosition returns 0 and onDestroy skips stopping the player.
     */
    public boolean isPlaying;
    public boolean isPaused = false;
    public float playbackSpeed = 1.0f;
    /**
     * Set by pauseOnFocusLoss or duckVolume, consumed and cleared by resumeAfterFocusGain, and
     * cleared again at the start of each play.
     */
    public boolean resumeOnFocusGain = false;
    /**
     * Set true only in onCallStarted, after its pause. Every pause clears it first, so only the
     * call's own pause is undone by onCallEnded.
     */
    public boolean resumeOnCallEnd = false;
    /**
     * Last value seen by onAudioFocusChange. It is assigned after the change is handled, so
     * resumeAfterFocusGain still sees the previous state, such as a duck.
     */
    public int audioFocusState = AudioManager.AUDIOFOCUS_NONE;
    //Related with recording file
    public RecordingFile recordingFile;//current recording file that is playing (if any)
    /**
     * Selects whether showNotification passes a path and recording id or the raw uri, and gates
     * auto notes.
     */
    public boolean isRecordingFile;
    /**
     * Guard that is true from switchAudioRoute until resumeAfterRouteSwitch runs 400 ms later; a
     * second switch request in that window is ignored.
     */
    public boolean routeSwitching;
    /**
     * Starts as SPEAKER in onCreate and is toggled only by switchAudioRoute. While it is EARPIECE,
     * the earpiece helper is started with playback and stopped on pause, stop and destroy.
     */
    public AudioRoute audioRoute;


    public PlayerService() {
    }

    /**
     * Saves the recording file's state
     */
    private void saveRecordingState() {
        RecordingRepository.getInstance().update(recordingFile, null);
    }

    private void saveRecordingStateDelayed() {
        RecordingRepository.getInstance().update(recordingFile, null);
    }

    /**
     * Called by the player when playback has completed
     */
    private void onPlaybackCompleted() {
        // Passing onFinished true makes stopPlayback store position 0 for a recording and report a
        // finished track to the listener.
        if (App.debug) DebugLogger.log("PlayerService", "setOnCompletionListener");
        stopPlayback(true, true);
    }

    /**
     * Resumes playback after successful route switch
     * @param position milliseconds in the file to start playing
     */
    private void resumeAfterRouteSwitch(int position){
        // Cleared first, so a new switch is possible even when playback was paused or stopped
        // during the 400 ms delay. In that case the newly prepared player is left unstarted.
        routeSwitching=false;
        if (isPlaying) {
            //need to set play back speed here
            mediaPlayer.setPlaybackSpeed(playbackSpeed);
            //restore skipSilence
            mediaPlayer.setSkipSilence(skipSilence);

            // Speed and skip-silence are applied again on the freshly prepared player before it
            // starts.
            mediaPlayer.start();
            // Returns to the position captured before the reset; for example, a switch at 65000 ms
            // resumes at 65000 ms.
            mediaPlayer.seekTo(position);
            audioRouteListener.onRouteStateChanged(true, audioRoute);
        }
    }

    /**
     * These static accessors read fields of the given instance without a null check. Inner
     * callbacks pass PlayerService.this to them.
     */
    public static boolean isServicePlaying(PlayerService instance) {
        return instance.isPlaying;
    }

    public static boolean isServiceRecording(PlayerService instance) {
        return instance.isRecordingFile;
    }

    public static RecordingFile getServiceRecordingFile(PlayerService instance) {
        return instance.recordingFile;
    }

    public static AudioPlayer getServicePlayer(PlayerService instance) {
        return instance.mediaPlayer;
    }

    public static String getServiceTitle(PlayerService instance) {
        return instance.title;
    }

    public static void updateSessionBitmap(PlayerService instance, String title, Bitmap bitmap) {
        instance.updateMediaSessionBitmap(title, bitmap);
    }

    public static void showNotificationFor(
            PlayerService instance,
            String title,
            boolean showNotificationWithBlankBitmap,
            Bitmap bitmap) {
        instance.showNotification(title, showNotificationWithBlankBitmap, bitmap);
    }

    public static boolean isServicePaused(PlayerService instance) {
        return instance.isPaused;
    }

    public static MediaSessionCompat getServiceMediaSession(PlayerService instance) {
        return instance.mediaSession;
    }

    /**
     * Only the RESUME and PAUSE notification actions act. A null intent, a null action or any
     * other action does nothing. Both actions pass isSelf true, so the UI listener is told.
     */
    public final void handleNotificationAction(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.ixvevex.asr.Notification.Action.RESUME":
                    resume(true);
                    break;
                case "com.ixvevex.asr.Notification.Action.PAUSE":
                    pause(true);
                    break;
            }
        }
    }

    /**
     * Initializes media session
     */
    public final void initMediaSession() {
        if (App.debug) DebugLogger.log("PlayerService", "initMediaSession");
        // The session is tagged with the package name and made active at once, so it receives
        // media buttons as soon as the service exists.
        mediaSession = new MediaSessionCompat(this, getPackageName());
        mediaSession.setActive(true);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            //Called when a media button is pressed and this session has the highest priority
            //  or a media key is sent via adb shell.
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                // Only ACTION_DOWN events are handled, so one press acts once. The key-up event
                // and intents without a key event fall through and return false.
                KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {

                    final int key = event.getKeyCode();
                    switch (key) {

                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            if (App.debug) DebugLogger.log("PlayerService", "KEYCODE_MEDIA_PLAY");
                            // Play acts only from the paused state; when idle it does nothing but
                            // still consumes the key. If resuming throws, the session is
                            // deactivated so it stops taking buttons.
                            if (isServicePaused(PlayerService.this)) {
                                try {
                                    resume(true);
                                } catch (Exception e) {
                                    if (getServiceMediaSession(PlayerService.this) != null) {
                                        getServiceMediaSession(PlayerService.this).setActive(false);
                                    }
                                    e.printStackTrace();
                                }
                            }

                            return true;

                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            if (App.debug) DebugLogger.log("PlayerService", "KEYCODE_MEDIA_PAUSE");
                            if (isServicePlaying(PlayerService.this)) {
                                pause(true);
                            }
                            return true;

                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            if (App.debug) DebugLogger.log("PlayerService", "KEYCODE_MEDIA_REWIND|KEYCODE_MEDIA_PREVIOUS");
                            if (isServicePlaying(PlayerService.this)) {
                                // Rewinds 10 s, clamped at 0. For example, 4000 ms gives -6000,
                                // which becomes 0.
                                int newPosition = getPosition() - 10000;
                                newPosition=newPosition>=0?newPosition:0;
                                seekTo(newPosition);
                            }
                            return true;

                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            if (App.debug) DebugLogger.log("PlayerService", "KEYCODE_MEDIA_FAST_FORWARD|KEYCODE_MEDIA_NEXT");
                            if (isServicePlaying(PlayerService.this)) {
                                try {
                                    // Skips ahead 10 s, clamped to the duration. For example,
                                    // 95000 ms in a 100000 ms file gives 105000, which becomes
                                    // 100000.
                                    int newPosition = getPosition() + 10000;
                                    if (newPosition > getDuration()) {
                                        newPosition = getDuration();
                                    }
                                    seekTo(newPosition);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return true;

                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_HEADSETHOOK: {
                            if (App.debug) DebugLogger.log("PlayerService", "KEYCODE_MEDIA_PLAY_PAUSE, KEYCODE_HEADSETHOOK");
                            // Toggles: playing pauses and paused resumes. When idle the key is
                            // still reported as handled while nothing happens.
                            if (isServicePlaying(PlayerService.this)) {
                                pause(true);
                            } else if (isServicePaused(PlayerService.this))
                                resume(true);
                            return true;
                        }

                        default:
                            if (App.debug) DebugLogger.log("PlayerService", "mediaButtonIntent keyCode:" + key);
                            // Any other key returns false, reporting it as not handled by this
                            // callback.
                            return false;

                    }
                }
                return false;

            }


        });

       mediaSession.setMediaButtonReceiver(null);

    }

    public boolean isPausedState() {
        return isPaused;
    }

    public boolean isPlayingState() {
        return isPlaying;
    }

    /**
     * Pauses the player
     *
     * @param isSelf is played from inside the App or from on-call
     */
    public void pause(boolean isSelf) {
        // Order matters here. The position is read from the player before it pauses, then the
        // flags change, and only then do the session and notification read the state.
        if (App.debug) DebugLogger.log("PlayerService", "pause isSelf:" + isSelf);
        // Any pause but the call's own is one the call's end must not undo.
        resumeOnCallEnd = false;
        if (recordingFile != null) {
            // The stored position is what a later play uses as its start point for the recording.
            recordingFile.setLastPlayPosition(mediaPlayer.getCurrentPosition());
            recordingFile.setPlaying(false);
            // The repository write is posted 300 ms later on the main looper. It saves whatever
            // recordingFile refers to when it runs.
            new Handler(Looper.getMainLooper()).postDelayed(this::saveRecordingState, 300);
        }
        // A failing player pause is only logged, so the flags, session and notification still
        // switch to paused.
        try {
            mediaPlayer.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isPaused = true;
        isPlaying = false;
        // isPaused is already true, so getPosition returns the real position here and not 0.
        updateMediaSession(PlaybackStateCompat.STATE_PAUSED, getPosition(), playbackSpeed, title);
        // The notification is rebuilt with isPlaying false. The album art task started here
        // applies art only if playback has resumed by the time it finishes.
        showNotification(title, true, null);
        if (audioRoute == AudioRoute.EARPIECE) {
            audioOutputHelper.stopEarpiece();
        }

        // With isSelf true the UI listener hears onPlaybackPaused. With false, no listener is
        // called and call-state listening is turned off instead.
        if (isSelf) {
            if (this.playbackListener != null) {
                if (App.debug) DebugLogger.log("PlayerService", "pause SelfActionsListener.onPlayingSelfPaused()");
                this.playbackListener.onPlaybackPaused();
            }
        } else {
            if (App.debug) DebugLogger.log("PlayerService", "pause callStateHelper.stopListening()");
            callStateHelper.stopListening();
        }

        if (audioRouteListener != null) audioRouteListener.onRouteStateChanged(false, audioRoute);

        //stop autoNoteHelper
        autoNoteHelper.stop();

    }

    /**
     * Starts/Setups the player for playback
     *
     * @param mediaUri     media source Uri
     * @param startAtMs    milliseconds in the file to start playing
     * @param title        title of the track to show in the notification
     * @param isRecording  if media represents Recording file
     * @param skipSilence  skip silence
     */
    public void play(Uri mediaUri, int startAtMs, String title, boolean skipSilence, boolean isRecording) {
        // Clears a leftover focus-loss flag so a later focus gain cannot resume a track the user
        // started afresh.
        resumeOnFocusGain = false;
        this.mediaUri = mediaUri;
        this.title = title;
        this.isRecordingFile = isRecording;
        this.skipSilence = skipSilence;

        //setup RecordingFile
        if (isRecordingFile) {
            // The recording is looked up by the uri's path and marked playing. Any failure here,
            // such as a missing entry, is logged and playback still goes on.
            try {
                if (App.debug) DebugLogger.log("PlayerService", "currentMedia path: " + mediaUri.getPath());
                recordingFile = RecordingRepository.getInstance().getByPath(mediaUri.getPath());
                recordingFile.setPlaying(true);
                // The playing flag is persisted 300 ms later on the main looper.
                new Handler(Looper.getMainLooper()).postDelayed(this::saveRecordingStateDelayed, 300);
                if (App.debug) DebugLogger.log("PlayerService", "Playing a Recording file: " + recordingFile.getFile().getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            recordingFile = null;
        }

        try {

            // The player is set up in a fixed order: reset, source, route, prepare, speed and
            // skip-silence, seek, then start. The route must be set before prepare. Any exception
            // in this block jumps to the catch, which stops and reports an error.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(mediaUri);
            if (App.debug) DebugLogger.log("PlayerService", "currentAudioRoute: " + audioRoute);
            mediaPlayer.setAudioRoute(audioRoute);
            mediaPlayer.prepare();
            //need to set play back speed here before start
            mediaPlayer.setPlaybackSpeed(playbackSpeed);
            mediaPlayer.setSkipSilence(skipSilence);
            // The seek happens before start, so playback begins at startAtMs, for example a stored
            // last play position.
            mediaPlayer.seekTo(startAtMs);
            mediaPlayer.start();

            // Requested after start; requestAudioFocus also puts the volume back to full.
            requestAudioFocus();

            isPaused = false;
            isPlaying = true;
            // stopPlayback deactivated the session; a new play makes it take media buttons again.
            mediaSession.setActive(true);

            // The completion listener is attached on every play, after the player was reset, so a
            // finished track always runs onPlaybackCompleted.
            mediaPlayer.setOnCompletionListener(this::onPlaybackCompleted);
            // The session position is the requested start, not a fresh reading from the player.
            updateMediaSession(PlaybackStateCompat.STATE_PLAYING, startAtMs, playbackSpeed, this.title);
            showNotification(this.title, true, null);
            //attach listeners to pause when others take over
            callStateHelper.startListening();
            //start auto note helper
            autoNoteHelper.start();
            renameObserver.start();
            //route audio
            audioOutputHelper.onPlaybackStarted(mediaPlayer.getDuration());
            // Tells the route listener that audio is now active on the current route.
            if (audioRouteListener != null) audioRouteListener.onRouteStateChanged(true, audioRoute);

        } catch (Exception e) {
            e.printStackTrace();
            if (App.debug) DebugLogger.log("PlayerService", "Crash at play call stop");
            // stopPlayback with onFinished true clears the recording's stored position to 0 and
            // sends onPlaybackStopped(true). onPlaybackError follows it.
            stopPlayback(true, true);
            if (playbackListener != null) playbackListener.onPlaybackError();

        }
    }

    /**
     * Switches between SPEAKER and EARPIECE
     *
     * @throws IOException if cant set dataSource
     */
    public void switchAudioRoute() throws IOException {
        // Does nothing unless audio is playing and no switch is already running. The position is
        // captured before reset wipes the player state.
        if (!routeSwitching && isPlaying) {
            routeSwitching=true;
            int playerPositionBeforeSwitching = mediaPlayer.getCurrentPosition();
            //reset just the player itself, we still want the notification
            mediaPlayer.reset();

            mediaPlayer.setDataSource(mediaUri);
            // SPEAKER and EARPIECE swap. Any other route value is left unchanged, and the player
            // is only reloaded on it.
            switch (audioRoute) {
                case SPEAKER:
                    audioRoute = AudioRoute.EARPIECE;
                    audioOutputHelper.startEarpiece();
                    break;
                case EARPIECE:
                    audioRoute = AudioRoute.SPEAKER;
                    audioOutputHelper.stopEarpiece();
                    break;
                default:
                    break;
            }
            mediaPlayer.setAudioRoute(audioRoute);
            // An IOException from setDataSource or prepare goes to the caller. Playback restarts
            // 400 ms later through a Handler on the calling thread's looper.
            mediaPlayer.prepare();


            //resume at the previous position after a short delay
            new Handler().postDelayed(()->resumeAfterRouteSwitch(playerPositionBeforeSwitching),400);

        }
    }

    public final void requestAudioFocus() {
        // A granted request brings no AUDIOFOCUS_GAIN callback, so a ducked volume goes back here.
        restoreVolume();
        // On API 26 and above, focus goes through AudioFocusHelper. Older versions use the
        // deprecated call for STREAM_MUSIC with full gain. Both route focus changes to
        // onAudioFocusChange.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusHelper.requestFocus(this);
        } else {
            //noinspection deprecation
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Resumes the player
     *
     * @param isSelf is from inside the App
     */
    public void resume(boolean isSelf) {
        // No state check is made: the player is started whatever its state. The flags are set
        // first so the notification and getPosition see a playing state.
        if (App.debug) DebugLogger.log("PlayerService", "resume isSelf:" + isSelf);

        isPaused = false;
        isPlaying = true;
        showNotification(title, true, null);

        try {
            //restore playback speed
            mediaPlayer.setPlaybackSpeed(playbackSpeed);
        } catch (Exception e) {
            e.printStackTrace();

        }
        mediaPlayer.start();
        requestAudioFocus();
        // isPlaying is already true, so getPosition reports the real position.
        updateMediaSession(PlaybackStateCompat.STATE_PLAYING, getPosition(), playbackSpeed, title);
        showNotification(title, true, null);
        //attach listeners
        callStateHelper.startListening();
        //start auto note helper
        autoNoteHelper.start();
        //if EARPIECE reconnect
        if (audioRoute == AudioRoute.EARPIECE) {
            // Reconnects the earpiece that pause disconnected.
            audioOutputHelper.startEarpiece();
        }

        //inform GUI about resuming
        if (isSelf) {
            // Only an isSelf resume informs the UI listener.
            if (playbackListener != null) playbackListener.onPlaybackResumed();
        }

        if (audioRouteListener != null) {
            audioRouteListener.onRouteStateChanged(true, audioRoute);
        }

    }

    /**
     * Seeks to user selected location
     *
     * @param position the position to seek to in milliseconds
     */
    public void seekTo(int position) {
        // The position is passed through without clamping; the media button handlers clamp before
        // calling.
        mediaPlayer.seekTo(position);
    }

    /**
     * Sets listeners used to communicate with UI
     *
     * @param listeners the listeners
     */
    public void setListeners(Object... listeners) {
        // Each object is tested against both interfaces, so one object can fill both slots. A
        // later match overwrites an earlier one, and nulls or objects matching neither are
        // skipped. Listeners are never cleared here.
        for (Object listener : listeners) {

            if (listener instanceof PlaybackListener) {
                playbackListener = (PlaybackListener) listener;
            }

            if (listener instanceof AudioRoute.AudioRouteListener) {
                audioRouteListener = (AudioRoute.AudioRouteListener) listener;
            }
        }
    }

    /**
     * Re-start player
     *
     * @param skipSilence if need to set skip silence
     */
    public void restartPlayer(boolean skipSilence) {
        // Only while playing: the player is paused, skip-silence is applied, and it is started
        // again. When paused or idle nothing happens.
        if (isPlaying) {
            mediaPlayer.pause();
            mediaPlayer.setSkipSilence(skipSilence);
            mediaPlayer.start();
            requestAudioFocus();
        }
    }

    /**
     * Sets playback speed
     *
     * @param speed the speed
     */
    public void setPlaybackSpeed(float speed) {
        // Below API 23 the call is ignored and the stored speed stays the same. While paused the
        // speed is only stored, and resume applies it.
        if (App.debug) DebugLogger.log("PlayerService", "speed:" + speed);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            playbackSpeed = speed;
            try {
                if (isPlaying)
                    mediaPlayer.setPlaybackSpeed(playbackSpeed);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Show notification
     *
     * @param title song or file name
     */
    public final void showNotification(String title, boolean loadAlbumArt, Bitmap customAlbumArt) {
        // Each call rebuilds the notification and reposts it with startForeground under id 2,
        // which replaces the earlier one. The current isPlaying value decides how the notification
        // shows play state.
        if (App.debug) DebugLogger.log("PlayerService", "showNotification called: " + title);
        Intent contentIntent = new Intent(this, NewMediaPlayerActivity.class);
        contentIntent.setAction("action_notification_tap");
        contentIntent.putExtra("FILE_IS_RECORDING_FILE", isRecordingFile);
        // recId stays -1 for external files. Recordings pass their path and id, while
        // external files pass the uri as intent data.
        int recId = -1;
        // For a recording, recordingFile must be non-null here, because its id is read and cast to
        // int.
        if (isRecordingFile) {
            contentIntent.putExtra("FILE_PATH", mediaUri.getPath());
            recId = (int) recordingFile.getId();
        } else {
            contentIntent.setData(mediaUri);
        }

        // Called from play, pause and resume, this keeps the service in the foreground while
        // paused as well. Only stopPlayback and onDestroy drop it.
        startForeground(2, NotificationFactory.createPlayerNotification(this, title, contentIntent, mediaSession, recId, customAlbumArt, this.isPlaying));

        //load album art in an async task and refresh the notification with it
        if (loadAlbumArt) {
            // The art is extracted asynchronously. On success, and only if still playing, it
            // updates the session and reposts the notification with loadAlbumArt false, so the
            // refresh does not start another extraction. Errors are ignored.
            if (App.debug) DebugLogger.log("PlayerService", "AlbumArtExtractorAsync");
            new AlbumArtExtractorTask(this, mediaUri,
                    new AlbumArtExtractorTask.Listener() {
                        @Override
                        public void onAlbumArtFinish(Bitmap albumArt) {
                            if (App.debug) DebugLogger.log("PlayerService", "onAlbumArtFinish");
                            if (isPlayingState()) {
                                if (App.debug) DebugLogger.log("PlayerService", "isPlaying");
                                updateSessionBitmap(PlayerService.this, getServiceTitle(PlayerService.this), albumArt);
                                showNotificationFor(PlayerService.this, getServiceTitle(PlayerService.this), false, albumArt);
                            }
                        }

                        @Override
                        public void onError() {
                            //ignore
                        }
                    }).execute();
        }

    }

    /**
     * Stop the player
     *
     * @param isSelf     so listener can be called
     * @param onFinished for setting file/track position to 0 when already called from on completion.
     */
    public void stopPlayback(boolean isSelf, boolean onFinished) {
        // Unlike pause, the repository write happens immediately. The stored position is 0 when
        // the track finished, or the current position otherwise.
        if (App.debug) DebugLogger.log("PlayerService", "stop() fromOutsideGui: " + isSelf + ", onComplete:" + onFinished);
        if (recordingFile != null) {
            if (App.debug) DebugLogger.log("PlayerService", "stop() update recording file setLastPlayPosition to: " + (onFinished ? 0 : mediaPlayer.getCurrentPosition()));
            recordingFile.setLastPlayPosition(onFinished ? 0 : mediaPlayer.getCurrentPosition());
            recordingFile.setPlaying(false);
            RecordingRepository.getInstance().update(recordingFile, null);
        }
        try {
            // A failing player stop is only logged, so the cleanup below always runs.
            mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This leaves the service idle: getPosition returns 0, the play and toggle media keys do
        // nothing, onCallEnded cannot resume, and onUnbind will stop the service.
        isPaused = false;//this is important
        isPlaying = false;
        // Removes the notification along with the foreground state.
        stopForeground(true);
        mediaSession.setActive(false);
        callStateHelper.stopListening();
        abandonAudioFocus();
        autoNoteHelper.stop();
        renameObserver.stop();
        if (audioRoute == AudioRoute.EARPIECE) {
            audioOutputHelper.stopEarpiece();
        }

        // Only isSelf stops reach the UI listener, with onFinished passed through.
        if (isSelf) {
            if (playbackListener != null) {
                playbackListener.onPlaybackStopped(onFinished);
            }
        }

        if (audioRouteListener != null) {
            audioRouteListener.onRouteStateChanged(false, audioRoute);
        }

    }

    /**
     * Restores full volume after ducking
     */
    public final void restoreVolume() {
        // Full volume on both channels undoes duckVolume's 0.3.
        mediaPlayer.setVolume(1.0f, 1.0f);
    }

    /**
     * Updates Media Session Metadata and states
     *
     * @param state        new state of media {@link android.support.v4.media.session.PlaybackStateCompat}
     * @param position     the current position of the track
     * @param playbackSpeed current playback speed
     * @param title        current track title
     */
    public final void updateMediaSession(int state, int position, float playbackSpeed, String title) {
        if (App.debug) {
            DebugLogger.log("PlayerService", "updateMediaSession position:" + position + ", playBackSpeed:" + playbackSpeed + ", title: " + title);
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                DebugLogger.log("PlayerService", "updateMediaSession state: PlaybackStateCompat.STATE_PLAYING");
            } else if (state == PlaybackStateCompat.STATE_PAUSED) {
                DebugLogger.log("PlayerService", "updateMediaSession state: PlaybackStateCompat.STATE_PAUSED");
            }

        }

        // Fresh metadata replaces the old on each call, so art set by updateMediaSessionBitmap is
        // dropped until the art task sets it again.
        MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder();
        metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getString(R.string.application_name));

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        // The duration goes in only when playing. The allowed action is pause while playing, and
        // play otherwise.
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            metaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer.getDuration());
            stateBuilder.setActions(
                    PlaybackStateCompat.ACTION_PAUSE
            );
        } else {
            stateBuilder.setActions(
                    PlaybackStateCompat.ACTION_PLAY
            );
        }

        // The session's state is given the caller's position and speed.
        stateBuilder.setState(state, position, playbackSpeed);
        mediaSession.setMetadata(metaDataBuilder.build());
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Updates Media Session Bitmap to update notification
     *
     * @param title  current track title
     * @param bitmap the bitmap
     */
    public final void updateMediaSessionBitmap(String title, Bitmap bitmap) {
        // Sets title, artist and art but no duration. This replaces the metadata from
        // updateMediaSession.
        if (App.debug) DebugLogger.log("PlayerService", "updateMediaSessionBitmap title: " + title);
        MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder();
        metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getString(R.string.application_name));
        metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap);
        mediaSession.setMetadata(metaDataBuilder.build());
    }

    /**
     * On Call Ended resume if was paused
     */
    @Override
    public void onCallEnded() {
        // Resumes only when paused and flagged by onCallStarted.
        if (App.debug) DebugLogger.log("PlayerService", "onCallEnded()");
        // Resumes only what the call paused; a pause of the user's stays.
        if (isPaused && resumeOnCallEnd) {
            if (App.debug) DebugLogger.log("PlayerService", "Was Paused resume");
            resume(true);
        }
    }

    /**
     * On Call Started so pause
     */
    @Override
    public void onCallStarted() {
        if (App.debug) DebugLogger.log("PlayerService", "onCallStarted()");
        // The flag is set after pause because pause clears resumeOnCallEnd on entry. Setting it
        // first would be wiped out.
        if (isPlaying) {
            if (App.debug) DebugLogger.log("PlayerService", "Was playing pause");
            pause(true);
            resumeOnCallEnd = true;
        }
    }

    @Override
    public void onRecordingRenamed(String oldPath, String newPath) {
        if (App.debug) DebugLogger.log("PlayerService", "onRecordingRenamed called. oldRecordingFilePath " + oldPath + ", newRecordingFilePath " + newPath);
        // Acts only when the renamed path matches the current recording's file, ignoring case. The
        // new record and uri replace the old ones, and playback stops with onFinished false, so
        // the current position is saved into the new record.
        if (recordingFile != null) {
            if (oldPath.equalsIgnoreCase(recordingFile.getFile().getAbsolutePath())) {
                if (App.debug) DebugLogger.log("PlayerService", "Update recordingFile to " + newPath);
                recordingFile = RecordingRepository.getInstance().getByPath(newPath);
                mediaUri = recordingFile.getUri(true);
                if (App.debug) DebugLogger.log("PlayerService", "currentMedia " + mediaUri.toString());
                stopPlayback(true, false);
            } else {
                if (App.debug) DebugLogger.log("PlayerService", "onRecordingRenamed took no action as service was not playing the renamed file");

            }
        } else {
            if (App.debug) DebugLogger.log("PlayerService", "onRecordingRenamed took no action as recordingFile was null!");
        }
    }

    /**
     * Abandon audio focus
     */
    public final void abandonAudioFocus() {
        // Mirrors requestAudioFocus's version split so focus is released through the same API that
        // took it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusHelper.abandonFocus();
        } else
            //noinspection deprecation
            audioManager.abandonAudioFocus(this);
    }

    /**
     * Called from audio framework already
     *
     * @param focusChange audio change state
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // A full or transient loss pauses and may flag a resume. A can-duck loss lowers the
        // volume. A gain restores or resumes. Other values only update audioFocusState.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                resumeAfterFocusGain();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus, pause
                pauseOnFocusLoss();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                duckVolume();
                break;
            default:
                break;

        }
        // Assigned after the switch, so the handlers above see the previous focus state.
        audioFocusState = focusChange;

    }

    @Override
    public IBinder onBind(Intent intent) {
        if (App.debug) DebugLogger.log("PlayerService", "onBind");
        isBound = true;
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every helper is created here before any playback call can reach them. The audio route
        // starts on SPEAKER.
        mediaPlayer = AudioPlayerFactory.create(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioFocusHelper = new AudioFocusHelper(this.getApplicationContext());

        initMediaSession();

        callStateHelper = new CallStateHelper(this, this);
        isPlaying = false;
        renameObserver = new RecordingRenameObserver(this, this);
        audioRoute = AudioRoute.SPEAKER;
        audioOutputHelper=new AudioOutputHelper(this, 0);

        //Setup and pre-init AutoNoteHelper
        autoNoteHelper = new AutoNoteHelper(this, new AutoNoteListener() {
            @Override
            public void onAutoNote() {
                // Auto notes are saved only while a recording is playing. Each note stores the
                // player's current position in milliseconds and a text built from the note_auto
                // template and the formatted position.
                if (isServicePlaying(PlayerService.this) && isServiceRecording(PlayerService.this)) {
                    Note n = new Note();
                    n.setRecordingId(getServiceRecordingFile(PlayerService.this).getId());
                    long position = getServicePlayer(PlayerService.this).getCurrentPosition();
                    n.setText(String.format(getString(R.string.note_auto), TimeFormatter.format(position, false)));
                    n.setPosition(position);
                    if (App.debug) DebugLogger.log("PlayerService", "Note to save is: " + n.toString());
                    NoteRepository.getInstance().save(n);


                }
            }


        });


    }

    @Override
    public void onDestroy() {
        // The player is stopped only if it was playing or paused, and that failure is ignored. The
        // player and session are then released unconditionally, and the helpers, earpiece and
        // foreground state are shut down.
        if (App.debug) DebugLogger.log("PlayerService", "onDestroy() isPlaying " + isPlaying);
        //Release media session only when destroying service
        if (isPlaying || isPaused) {
            if (App.debug) DebugLogger.log("PlayerService", "onDestroy() -> mediaSession.setActive(false)");
            mediaSession.setActive(false);
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        mediaPlayer.release();
        mediaSession.release();
        abandonAudioFocus();
        callStateHelper.stopListening();
        autoNoteHelper.stop();
        renameObserver.stop();
        if (audioRoute == AudioRoute.EARPIECE) {
            audioOutputHelper.stopEarpiece();
        }
        stopForeground(true);
    }

    @Override
    public void onRebind(Intent intent) {
        if (App.debug) DebugLogger.log("PlayerService", "onRebind");
        isBound = true;
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Hardware and headset button intents go to the media session callback. The same intent is
        // then checked for notification actions. The return value is Service's default restart
        // mode.
        if (App.debug) DebugLogger.log("PlayerService", "onStartCommand");
        /*
         * Forward any media button intents sent by the system (hardware,
         * bluetooth headset or similar buttons) to our MediaSessionCompat object.
         */
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        handleNotificationAction(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (App.debug) DebugLogger.log("PlayerService", "Activity unbind from service: isPlaying: " + isPlaying + ", isPaused: " + isPaused);
        // A client leaving while nothing plays, paused included, stops the service. Returning true
        // makes a later bind arrive through onRebind.
        isBound = false;

        if (isPlaying==false) {
            if (App.debug) DebugLogger.log("PlayerService", "onUnbind() -> mediaSession.setActive(false)");
            stopSelf();
        }
        return true;
    }

    public final void resumeAfterFocusGain() {
        // After a duck, gaining focus back only restores the volume and never resumes. Otherwise
        // playback resumes only if a loss paused it. For example, a transient loss while playing
        // pauses and sets the flag, and the gain resumes. The flag is always cleared.
        if (audioFocusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            restoreVolume();
        } else if (resumeOnFocusGain) {
            resume(true);
        }
        resumeOnFocusGain = false;
    }

    public final void pauseOnFocusLoss() {
        // Marks for resume only when playback was actually running, so a gain never resumes
        // something the user had paused.
        if (isPlaying) {
            resumeOnFocusGain = true;
            pause(true);
        } else {
            resumeOnFocusGain = false;
        }
    }

    public final void duckVolume() {
        // Ducked playback runs at 30% on both channels.
        mediaPlayer.setVolume(0.3f, 0.3f);
        resumeOnFocusGain = isPlaying;
    }

    public AudioRoute getAudioRoute() {
        return audioRoute;
    }

    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    //returns current position of the player
    public int getPosition() {
        // Returns 0 when idle or when the player throws, so callers such as the rewind key get a
        // usable number.
        if (isPlaying || isPaused) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public Uri getMediaUri() {
        return mediaUri;
    }

    /**
     * Callbacks to the bound UI: stopped, with whether the track finished; a failed play; and
     * paused or resumed by this service's own actions.
     */
    public interface PlaybackListener {
        void onPlaybackStopped(boolean onFinished);

        void onPlaybackError();

        void onPlaybackPaused();

        void onPlaybackResumed();
    }

    /**
     * Lets a bound client reach the running service instance.
     */
    public class PlayerBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

}
