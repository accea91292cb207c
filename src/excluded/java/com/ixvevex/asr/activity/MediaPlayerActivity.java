/*
 * Plays one recording through the audio player service and shows elapsed and remaining time, a
 * seek bar, a visualizer and the recording's notes. onResume builds or replaces a PlaybackSession
 * from the intent, shows or hides the controls depending on whether the file exists, and
 * subscribes notesObserver so that showNotes refreshes the list. The first play press starts the
 * service and a progressUpdater loop that reposts itself every 10 ms while the player runs. Later
 * presses switch between pausePlaying and resumePlaying. The seek buttons, the seek bar listeners
 * and note clicks all write session.lastPosition and the time labels, which keeps the display in
 * step with the player.
 */
package com.ixvevex.asr.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.chibde.visualizer.LineVisualizer;
import com.ixvevex.ads.NativeAdComponent;
import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.components.AudioPlayerServiceComponent;
import com.ixvevex.asr.dialogs.AddNoteDialog;
import com.ixvevex.asr.service.AudioPlayerService;
import com.ohoussein.playpause.PlayPauseView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.DeleteRecordingsDialog;
import unnamed.DividerDecoration;
import unnamed.NativeAdCallback;
import unnamed.Note;
import unnamed.NotesAdapter;
import unnamed.NotesRepository;
import unnamed.PlaybackSession;
import unnamed.Recording;
import unnamed.ResourcesHelper;
import unnamed.SpeedDialog;
import unnamed.ValueObserver;

public class MediaPlayerActivity extends BaseActivity {


    /**
     * Jump used by the forward and backward buttons, in milliseconds. 10000 is ten seconds.
     */
    private final int seekStepMillis = 10000;
    private Handler handler = null;

    private View rootView;

    private TextView remainingTimeView;
    private TextView elapsedTimeView;

    private ImageView emptyImage;
    private View controlsView;
    private ImageView addNoteButton;
    private ImageView repeatButton;
    private ImageView speedButton;


    private RecyclerView notesRecyclerView;
    private NotesAdapter notesAdapter;
    private TextView noNotesText;
    private TextView notesTitle;

    /**
     * These package-private fields are read and written by the listener classes in this package.
     */
    PlayPauseView playPauseView;
    SeekBar seekBar;
    private LineVisualizer visualizer;
    private ImageView seekBackwardButton;
    private ImageView seekForwardButton;

    AudioPlayerService playerService;
    /**
     * Stays null until onResume reads it from the intent. It is replaced when a later intent
     * carries a different file path.
     */
    PlaybackSession session;
    /**
     * Copy of the REPEAT_PLAYING setting, forced to false when the file is missing. On the first
     * start it is passed to play().
     */
    private boolean repeatPlaying;
    /**
     * True while a finger is on the seek bar. progressUpdater skips its update then so it does not
     * fight the drag.
     */
    boolean isSeeking;


    /**
     * notesObserver calls this with each new note list. A non-empty list goes to the adapter's
     * list differ, which works out the row changes. An empty list hides the title and the list and
     * shows the empty-notes text, without submitting anything to the adapter.
     */
    private void showNotes(List<Note> notes) {
        if (App.debugLogging) {
            AppUtils.log("MediaPlayerActivity", "New note list received. It has " + notes.size() + " items");
            for (Note note : notes) {
                AppUtils.log("MediaPlayerActivity", note.toString());
            }
        }

        //update adapter and refresh views
        if (notes != null && notes.size() > 0) {
            notesTitle.setVisibility(View.VISIBLE);
            noNotesText.setVisibility(View.GONE);
            notesRecyclerView.setVisibility(View.VISIBLE);
            notesAdapter.listDiffer.submitList(notes);
        } else {
            notesTitle.setVisibility(View.GONE);
            noNotesText.setVisibility(View.VISIBLE);
            notesRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the handler's thread. It refreshes the bar and labels, then reposts itself after 10
     * ms only while the player is playing, so the loop ends by itself on pause. Example: at 65000
     * ms of a 180000 ms file, the labels show 65000 elapsed and 115000 remaining.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (!isSeeking) {
                try {
                    if (session.isPlaying) {
                        int currentPositionInMillis = playerService.getCurrentPosition();
                        seekBar.setProgress(currentPositionInMillis);
                        session.lastPosition = currentPositionInMillis;
                        updateTimeLabels(currentPositionInMillis, playerService.getDuration() - currentPositionInMillis);

                    } else {
                        // While paused, the bar shows the position that pausePlaying saved, not
                        // the player's live value.
                        long lastPosition = session.pausePosition;
                        seekBar.setProgress((int) lastPosition);
                        session.lastPosition = lastPosition;
                        updateTimeLabels(lastPosition, playerService.getDuration() - lastPosition);

                    }
                } catch (Exception e) {
                    // On failure the pause position is reset and pending runs are dropped. The
                    // reposting check below still runs afterwards.
                    session.pausePosition = 0L;
                    handler.removeCallbacks(progressUpdater);
                    Toast.makeText(MediaPlayerActivity.this, R.string.errorUnknown, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            try {
                if (playerService.mediaPlayer.isPlaying()) {
                    handler.postDelayed(progressUpdater, 10);
                }
            } catch (Exception e) {
                Toast.makeText(MediaPlayerActivity.this, R.string.errorUnknown, Toast.LENGTH_SHORT).show();
                handler.removeCallbacks(progressUpdater);
                e.printStackTrace();
            }
        }
    };

    /**
     * While audio plays, back sends the whole task to the background instead of finishing, so
     * playback keeps going.
     */
    @Override
    public void onBackPressed() {
        if (playerService != null && playerService.mediaPlayer.isPlaying()) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_media_player);
        setupToolbar();
        // Created on the main thread, so every post of progressUpdater runs there and can touch
        // views.
        handler = new Handler();

        repeatPlaying = AppSettings.getInstance().getBoolean(AppSettings.Key.REPEAT_PLAYING, false);
        rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        notesTitle = findViewById(R.id.textView_notes_title);
        notesRecyclerView = findViewById(R.id.recyclerView);
        // Change animations are turned off so rows updated by the list differ refresh without a
        // cross-fade.
        RecyclerView.ItemAnimator animator = notesRecyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        noNotesText = findViewById(R.id.textView_emptyNotes);
        remainingTimeView = findViewById(R.id.textView_remainingTime);
        elapsedTimeView = findViewById(R.id.textView_elapsedTime);
        playPauseView = findViewById(R.id.play_pause_view);
        seekForwardButton = findViewById(R.id.seek_forward_button);
        seekBar = findViewById(R.id.seekBar);
        seekBackwardButton = findViewById(R.id.seek_backward_button);
        visualizer = findViewById(R.id.visualizer);
        visualizer.setColor(ResourcesHelper.getColor(this, R.color.mediaplayer_activity_visualizerColor));
        visualizer.density = 0.024999999F;
        emptyImage = findViewById(R.id.imageView_empty);
        controlsView = findViewById(R.id.container_controls);
        speedButton = findViewById(R.id.speed_button);
        speedButton.setOnClickListener(this::showSpeedDialog);
        //prepare repeatButton
        repeatButton = findViewById(R.id.repeat_button);
        repeatButton.setImageResource(repeatPlaying ? R.drawable.ic_repeat_on : R.drawable.ic_repeat_off);
        repeatButton.setOnClickListener(this::toggleRepeat);
        //prepare addNoteButton
        addNoteButton = findViewById(R.id.add_note_button);
        addNoteButton.setOnClickListener(this::showAddNoteDialog);

        // This listener handles edit, delete and note-click actions against this activity.
        notesAdapter = new NotesAdapter(new MediaPlayerActivity$3(this));

        // Stable ids let the RecyclerView match rows across list updates.
        notesAdapter.setHasStableIds(true);

        notesRecyclerView.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL, ResourcesHelper.getDrawable(this, R.drawable.divider)));
        notesRecyclerView.setAdapter(notesAdapter);
        notesRecyclerView.setLayoutManager(new LinearLayoutManager(this));


        //Click playPauseView
        playPauseView.setOnClickListener(this::togglePlayback);

        //SeekBar
        seekBar.setOnSeekBarChangeListener(new MediaPlayerActivity$4(this));

        // The touch listener blocks the bar until the player is playing or paused. On release it
        // applies the last position the drag stored.
        seekBar.setOnTouchListener(this::onSeekBarTouch);

        //Click backward
        seekBackwardButton.setOnClickListener(this::seekBackward);

        //Click forward
        seekForwardButton.setOnClickListener(this::seekForward);


        AudioPlayerServiceComponent.attach(this, this, new MediaPlayerActivity$5(this));
        // When ads are on, the ad container is shown or hidden depending on whether a native ad
        // becomes available.
        if (!App.adsDisabled) {
            final View adContainer = findViewById(R.id.container_ad_view);
            new NativeAdComponent(this, new NativeAdCallback() {
                @Override
                public void onAdUnavailable() {
                    adContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAdAvailable() {
                    adContainer.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_media_player, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (App.debugLogging) {
            AppUtils.log("MediaPlayerActivity", "Destroy called");
        }
        // A paused player is left as it is. A running one is stopped and its position is saved.
        if (playerService != null && playerService.mediaPlayer.isPlaying()) {
            stopPlaying2();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only stores the intent. onResume, which runs next, compares its file path with the
        // current session and rebuilds the session if they differ.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_delete:
                //delete recording
                List<Recording> s = new ArrayList<>();
                // The delete dialog gets a one-item list with the current recording and a callback
                // that does nothing.
                s.add(session.recording);
                DeleteRecordingsDialog deleteDialog = new DeleteRecordingsDialog(this, s, MediaPlayerActivity::noOp);
                deleteDialog.show();
                return true;
            case android.R.id.home:
                // Up navigation opens the recordings list and then runs the back logic, which
                // backgrounds the task instead of finishing it if audio is playing.
                startActivity(new Intent(this, NewRecordingsActivity.class));
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delete is offered only while the recording file still exists.
        menu.findItem(R.id.action_delete).setVisible(session.fileExists());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //make sure that session is initiliazed
        if (session == null) {
            // fromIntent may return null. The branch at the end of this method handles that by
            // finishing with an error toast.
            session = PlaybackSession.fromIntent(getIntent());
        } else {
            //set up again if the intent carries a different recording
            PlaybackSession newSession = PlaybackSession.fromIntent(getIntent());
            if (newSession != null) {
                // The same path keeps the current session and its playback. A different path stops
                // playback, drops the old recording's note subscription and swaps in the new
                // session.
                if (!session.filePath.equals(newSession.filePath)) {
                    if (App.debugLogging) {
                        AppUtils.log("MediaPlayerActivity", "newSession is NOT null, Setup again");
                    }
                    stopPlaying2();
                    // This uses the old session's recording id, so it has to run before the swap.
                    NotesRepository.getInstance().getNotes(session.recording.id).stopObserving(this);
                    session = newSession;
                }
            }
        }

        if (session != null) {
            if (session.isPlayable) {

                getSupportActionBar().setTitle(session.title);


                updateTimeLabels(session.getLastPosition(), session.getDuration() - session.getLastPosition());
                // The bar's range is the duration in milliseconds, so a progress value is also a
                // playback position.
                seekBar.setMax((int) session.getDuration());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    seekBar.setProgress((int) session.getLastPosition(), true);
                } else {
                    seekBar.setProgress((int) session.getLastPosition());
                }


                if (session.fileExists()) {
                    rootView.setBackgroundColor(getResources().getColor(R.color.app_background));
                    // The setting is read again because the missing-file branch may have forced it
                    // to false on an earlier resume.
                    repeatPlaying = AppSettings.getInstance().getBoolean(AppSettings.Key.REPEAT_PLAYING, false);
                    emptyImage.setVisibility(View.GONE);
                    controlsView.setVisibility(View.VISIBLE);
                    addNoteButton.setVisibility(View.VISIBLE);
                    speedButton.setVisibility(View.VISIBLE);
                    repeatButton.setVisibility(View.VISIBLE);

                    // Removing this activity's observer first stops a repeated onResume from
                    // adding a second one for the same recording.
                    NotesRepository.getInstance().getNotes(session.recording.id).stopObserving(this);
                    NotesRepository.getInstance().getNotes(session.recording.id).startObserving(this, notesObserver);

                } else {
                    rootView.setBackgroundColor(getResources().getColor(R.color.app_background_dark));
                    emptyImage.setVisibility(View.VISIBLE);
                    session.showTintedImage(this, emptyImage, R.drawable.not_found, R.color.mediaplayer_tint_not_found);
                    controlsView.setVisibility(View.GONE);
                    addNoteButton.setVisibility(View.GONE);
                    speedButton.setVisibility(View.GONE);
                    repeatButton.setVisibility(View.GONE);
                    repeatPlaying = false;
                }

            } else {
                // A session that is not playable closes the screen with the protected-record
                // message.
                Toast.makeText(MediaPlayerActivity.this, R.string.error_record_protected, Toast.LENGTH_LONG).show();
                finish();
            }

        } else {
            Toast.makeText(this, R.string.errorUnknown, Toast.LENGTH_LONG).show();
            finish();
        }
    }


    /**
     * Both arguments are millisecond positions. Callers pass the remaining time as duration minus
     * current, for example 30000 and 150000 for a 180000 ms file.
     */
    void updateTimeLabels(final long current, final long remaining) {
        String r = AppUtils.formatDuration(remaining);
        remainingTimeView.setText(r);
        String c = AppUtils.formatDuration(current);
        elapsedTimeView.setText(c);
    }

    /**
     * Empty completion callback handed to the delete dialog.
     */
    final private static void noOp() {

    }

    /**
     * Order matters here. The update loop is stopped first, and the position is captured and saved
     * before the player pauses. The paused flag is what onSeekBarTouch and onPlayRequested check.
     * stopForeground(true) also removes the notification.
     */
    final void pausePlaying() {
        if (App.debugLogging) {
            AppUtils.log("MediaPlayerActivity", "Pause playing");
        }
        handler.removeCallbacks(progressUpdater);
        // pausePosition is what progressUpdater shows while playback is paused.
        session.pausePosition = playerService.getCurrentPosition();
        session.lastPosition = playerService.getCurrentPosition();
        session.savePosition();
        playerService.mediaPlayer.pause();
        playerService.paused = true;
        playerService.stopForeground(true);
        session.isPlaying = false;
    }

    /**
     * The speed is applied again before start because setPlaybackSpeed changes the player only
     * while it is playing. Then the notification comes back and the update loop restarts after 100
     * ms.
     */
    final void resumePlaying() {
        if (App.debugLogging) {
            AppUtils.log("MediaPlayerActivity", "Resume playing");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            playerService.mediaPlayer.setPlaybackParams(playerService.mediaPlayer.getPlaybackParams().setSpeed(playerService.playbackSpeed));
        }
        playerService.mediaPlayer.start();
        playerService.showNotification(playerService.notification);
        session.isPlaying = true;
        handler.postDelayed(progressUpdater, 100);
    }


    /**
     * Below API 23 this does nothing, not even store the speed. While paused, only the stored
     * speed changes, and resumePlaying applies it.
     */
    private void setPlaybackSpeed(float playbackSpeed) {
        if (playerService != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                playerService.playbackSpeed = playbackSpeed;
                try {
                    if (playerService.mediaPlayer.isPlaying()) {
                        playerService.mediaPlayer.setPlaybackParams(playerService.mediaPlayer.getPlaybackParams().setSpeed(playbackSpeed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returning true consumes the touch, so the bar cannot be dragged before the first start.
     * Returning false lets the SeekBar handle the gesture. On release it seeks to the seekPosition
     * stored by the change listener.
     */
    private boolean onSeekBarTouch(View view, MotionEvent motionEvent) {
        if (playerService.mediaPlayer.isPlaying() || playerService.paused) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                int position = session.seekPosition;
                playerService.seekTo(position);
                long pi = position;
                session.lastPosition = pi;
                updateTimeLabels(pi, session.getDuration() - pi);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * The target is capped at the duration. Example: at 175000 ms of 180000, 185000 becomes
     * 180000, and the labels show 180000 elapsed and 0 remaining. Any exception is only printed.
     */
    private void seekForward(View view) {
        try {
            int position = playerService.getCurrentPosition() + seekStepMillis;
            if (position > session.getDuration()) {
                position = (int) session.getDuration();
            }
            session.seekPosition = position;
            playerService.seekTo(position);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                seekBar.setProgress(position, true);
            } else {
                seekBar.setProgress(position);
            }
            int s = session.seekPosition;
            long ps = s;
            session.lastPosition = ps;
            updateTimeLabels(ps, session.getDuration() - ps);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The target is held at zero. Example: at 4000 ms, 4000 minus 10000 gives -6000, which becomes
     * 0.
     */
    private void seekBackward(View view) {
        try {
            int position = playerService.getCurrentPosition() - seekStepMillis;
            if (position < 0) {
                position = 0;
            }
            session.seekPosition = position;
            playerService.seekTo(position);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                seekBar.setProgress(position, true);
            } else {
                seekBar.setProgress(position);
            }
            long pi = position;
            session.lastPosition = pi;
            updateTimeLabels(pi, session.getDuration() - pi);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets the screen to a stopped state. The service is stopped only if it is playing, the icon
     * returns to play, the position is saved, and pausePosition and the update loop are cleared.
     */
    private void stopPlaying2() {
        if (App.debugLogging) {
            AppUtils.log("MediaPlayerActivity", "stopPlaying() called");
        }
        if (playerService.mediaPlayer.isPlaying()) {
            playerService.stopPlayback();
        }

        playPauseView.change(true, true);
        // visualizer.setPlayer runs only on the first start, so there is something to release only
        // after that.
        if (session.isStarted) {
            visualizer.release();

        }
        session.savePosition();
        session.pausePosition = 0L;
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * session.isStarted decides whether the service starts from scratch. After that,
     * session.isPlaying picks pause or resume. The icon toggles last, so it stays unchanged if an
     * earlier step throws.
     */
    private void togglePlayback(View view) {
        try {
            if (!session.isStarted) {
                visualizer.setPlayer(playerService.mediaPlayer);
                if (App.debugLogging) {
                    AppUtils.log("MediaPlayerActivity", "Start paying the first time");
                }
                session.isStarted = true;
                playerService.play(session.filePath, session.title, repeatPlaying);

                //Make sure we move to last position
                if (session.getLastPosition() > 0) {
                    playerService.seekTo((int) session.getLastPosition());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    seekBar.setProgress((int) session.getLastPosition(), true);
                } else {
                    seekBar.setProgress((int) session.getLastPosition());
                }
                // The duration is read from the player after play(), and the bar's max follows it.
                session.duration = playerService.getDuration();
                seekBar.setMax((int) session.getDuration());
                session.isPlaying = true;

                // Started once here. After that, each run reposts itself for as long as the player
                // keeps playing.
                handler.postDelayed(progressUpdater, 10); //not only updates values but also calls itself to loop, so we start it once
            } else if (session.isPlaying) {
                pausePlaying();
            } else {
                resumePlaying();
            }
            playPauseView.toggle(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes each note list from the repository to showNotes.
     */
    final private ValueObserver<List<Note>> notesObserver = MediaPlayerActivity.this::showNotes;

    private void showAddNoteDialog(View view) {
        // The new note is tied to the current recording and to the session's last position.
        AddNoteDialog addNoteDialog = new AddNoteDialog(this, this, session.recording, session.getLastPosition());
        addNoteDialog.show();
    }

    /**
     * Flips the stored setting rather than the field. A running or paused player gets the new
     * looping flag right away. Otherwise the value reaches the player only through play() on the
     * first start.
     */
    private void toggleRepeat(View view) {
        repeatPlaying = !AppSettings.getInstance().getBoolean(AppSettings.Key.REPEAT_PLAYING, false);
        AppSettings.getInstance().setBoolean(AppSettings.Key.REPEAT_PLAYING, repeatPlaying);
        repeatButton.setImageResource(repeatPlaying ? R.drawable.ic_repeat_on : R.drawable.ic_repeat_off);
        if (playerService != null) {
            if (playerService.mediaPlayer.isPlaying()) {
                playerService.mediaPlayer.pause();
                playerService.mediaPlayer.setLooping(repeatPlaying);
                playerService.mediaPlayer.start();
            } else if (playerService.paused) {
                playerService.mediaPlayer.setLooping(repeatPlaying);
            }
        }
    }

    private void showSpeedDialog(View view) {
        // The dialog opens at the service's current speed and reports the chosen speed to
        // setPlaybackSpeed.
        SpeedDialog speedChanger = new SpeedDialog(this, playerService.playbackSpeed, this::setPlaybackSpeed);
        speedChanger.show();
    }

}
