/*
 * Screen for choosing a stretch of one audio file, previewing it and sending it to CutterService.
 * onCreate checks the intent's URI and duration, starts with the whole file selected, and wires up
 * a range bar, a seek bar, a play button and a cut button that share the millisecond fields for
 * the selection. A range change sets needsReset, which makes the next play apply the new bounds.
 * While the file plays, updateSongTimeRunnable polls the player every 100 ms and stops it at the
 * selection end. The cut button registers a status receiver and starts the service with the
 * current selection.
 */
package com.ixvevex.audioeditor.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.appyvet.materialrangebar.RangeBar;
import com.ixvevex.audioeditor.CutterService;
import com.ohoussein.playpause.PlayPauseView;

import java.util.concurrent.TimeUnit;

import unnamed.AudioUtils;
import unnamed.CutRequest;
import unnamed.DebugLog;
import unnamed.FileNameUtil;
import unnamed.R;
import unnamed.ac;

public class AudioEditorActivity extends AppCompatActivity {
    private static String logTag = "AudioEditorActivity";
    private MediaPlayer mediaPlayer = null;
    private PlayPauseView playPauseButton;
    private TextView trimSecondsView;
    private TextView startPositionView;
    private TextView endPositionView;
    private Uri inputUri;
    /**
     * True when the next play must reapply the seek bar max and seek to the selection start. It is
     * set after creating the player, after any range change and after playback reaches the
     * selection end.
     */
    private boolean needsReset;
    private AudioUtils.AudioInfo audioInfo;

    /**
     * Selection bounds in milliseconds, shared by the range bar listener, the play button, the
     * polling runnable and the cut request.
     */
    private long startCuttingAtMillis;
    private long endCuttingAtMillis;
    private long secondsToCutMillis;
    private TextView inputFileNameView;
    private SeekBar playingSeekBar;
    private AudioEditorViewModel viewModel;
    /**
     * True from the start to the end of a touch drag, so the poller does not move the bar under
     * the user's finger.
     */
    private boolean userSeeking;
    private int seekPosition;
    private Handler handler = new Handler();
    private Runnable updateSongTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                int currentDuration = mediaPlayer.getCurrentPosition();
                // Playback stops at the selection end, for example at 25000 ms for a 10 s to 25 s
                // range, even though the file goes on.
                if (currentDuration < endCuttingAtMillis) {
                    if (!userSeeking) {
                        playingSeekBar.setProgress(currentDuration);
                    }
                    handler.postDelayed(this, 100); // When to do the next 100ms update
                } else {
                    DebugLog.log(logTag, "Current playing position " + currentDuration + ", is larger then endCuttingAtMillis " + endCuttingAtMillis + ". Stop");
                    needsReset = true;
                    mediaPlayer.pause(); // Pause music
                    // Rewinds to 0 rather than to the selection start; needsReset makes the next
                    // play seek to the start anyway.
                    mediaPlayer.seekTo(0);
                    playingSeekBar.setProgress(0);
                    handler.removeCallbacks(this); // Remove pending posts of updateSongTime
                    playPauseButton.a(true);
                }
            } else {
                // Reached once the player is paused, which ends the polling loop until the next
                // play posts the runnable again.
                DebugLog.log(logTag, "UpdateSongTime called but MediaPlayer was null! Clean up");
                handler.removeCallbacks(this);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_editor_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.inputUri = getIntent().getData();
        if (inputUri == null) {
            finish();
            return;
        }
        AudioUtils.AudioInfo audioInfo = AudioUtils.getAudioInfo(this, inputUri);
        // A missing URI, an invalid file or a duration of zero or less closes the screen at once,
        // so the code below can rely on audioInfo and a positive duration.
        if (!audioInfo.isValid() || audioInfo.getDurationMillis() <= 0) {
            finish();
            return;
        }
        this.audioInfo = audioInfo;

        // The first selection is the whole file: a 90 s file gives a start of 0, an end of 90000
        // and a length of 90000 ms.
        startCuttingAtMillis = 0;
        secondsToCutMillis = audioInfo.getDurationMillis();
        endCuttingAtMillis = audioInfo.getDurationMillis();

        ((TextView) findViewById(R.id.audioFileName)).setText(audioInfo.getFileName());
        inputFileNameView = findViewById(R.id.input_file_name);
        // A failure while building the label is printed and skipped, so the screen still opens.
        try {
            inputFileNameView.setText((String.format("ASR_%s", FileNameUtil.getBaseName(audioInfo.getFileName()))));
        } catch (Exception e) {
            e.printStackTrace();
        }

        startPositionView = findViewById(R.id.startPositionSeconds);
        startPositionView.setText(AudioUtils.formatDuration(startCuttingAtMillis, false));

        endPositionView = findViewById(R.id.endPositionSeconds);
        endPositionView.setText(AudioUtils.formatDuration(audioInfo.getDurationMillis(), false));

        trimSecondsView = findViewById(R.id.trimSeconds);
        trimSecondsView.setText(AudioUtils.formatDuration(secondsToCutMillis, false));

        setupSeekBar();
        setupPlayButton();
        setupCutFab();
        setupRangeBar();
        viewModel = ac.a(this).a(AudioEditorViewModel.class);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupSeekBar() {
        playingSeekBar = findViewById(R.id.playingSeekBar);
        playingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only drags by the user seek the player; progress set by the poller or by the
                // play button arrives with this flag false.
                if (b) {
                    seekPosition = i;
                    mediaPlayer.seekTo(seekPosition);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userSeeking = false;
            }
        });

        // Returning true swallows touches while nothing plays, so the bar cannot be dragged then.
        // During playback, returning false lets the SeekBar handle the touch, and lifting the
        // finger seeks once more to the last dragged position.
        playingSeekBar.setOnTouchListener((view, motionEvent) -> {
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                return true;
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                DebugLog.log(logTag, "MediaPlayer seekTo " + seekPosition);
                mediaPlayer.seekTo(seekPosition);
            }
            return false;
        });
    }

    private void setupPlayButton() {
        playPauseButton = findViewById(R.id.playButton);
        playPauseButton.setOnClickListener(view -> {
            if (mediaPlayer == null) {
                DebugLog.log(logTag, "MediaPlayer was null. Creating it");
                // The player is created on the first press, and needsReset is set so that the
                // first play seeks to the selection start.
                mediaPlayer = MediaPlayer.create(this, inputUri);
                needsReset = true;
            }
            if (playPauseButton.b()) {
                if (needsReset) {
                    DebugLog.log(logTag, "rangeBarValuesChanged seekbar max will be " + endCuttingAtMillis);
                    // The max is the selection end, so 10 s to 25 s gives 25000, and progress
                    // is the player position counted from 0, starting at the selection start.
                    playingSeekBar.setMax((int) endCuttingAtMillis);
                    playingSeekBar.setProgress((int) startCuttingAtMillis);
                    mediaPlayer.seekTo((int) startCuttingAtMillis);
                    needsReset = false;
                }
                mediaPlayer.start();
                DebugLog.log(logTag, "MediaPlayer started to play");
                // Starts the 100 ms polling that moves the bar and stops playback at the selection
                // end.
                handler.postDelayed(updateSongTimeRunnable, 100);
            } else {
                DebugLog.log(logTag, "Play button was not isPlay. Stop it.");
                mediaPlayer.pause();
            }
            playPauseButton.a();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            // Polling is stopped before release, so the runnable does not run against a released
            // player. stop can throw in some player states, and catching that keeps release from
            // being skipped.
            handler.removeCallbacks(updateSongTimeRunnable);
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mediaPlayer.release();
        }
    }

    private void setupCutFab() {
        FloatingActionButton cutFab = findViewById(R.id.cutFab);
        cutFab.setOnClickListener(view -> {
            // A new receiver is registered on every press; it unregisters itself when the
            // broadcast state is IDLE or FINISHED.
            CutterService.registerStatusReceiver(this, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        final Bundle extras = intent.getExtras();
                        if (extras != null) {
                            DebugLog.log(logTag, "Got broadcast for CutState");
                            CutRequest.CutState cutState = CutRequest.fromBundle(extras).getCutState();
                            switch (cutState) {
                                case IDLE:
                                    DebugLog.log(logTag, "CutState is IDLE");
                                    CutterService.unregisterStatusReceiver(AudioEditorActivity.this, this);
                                    break;
                                case ONGOING:
                                    DebugLog.log(logTag, "CutState is ONGOING");
                                    break;
                                case STARTED:
                                    DebugLog.log(logTag, "CutState is STARTED. Unregister Listener");
                                    break;
                                case FINISHED:
                                    DebugLog.log(logTag, "CutState is FINISHED. Unregister Listener");
                                    CutterService.unregisterStatusReceiver(AudioEditorActivity.this, this);
                                    break;
                            }
                        }
                    }

                }
            });

            // The output goes to Recordings/test under external storage, plus the extension
            // FileNameUtil takes from the input's last path segment. The request starts in IDLE
            // and carries the current selection in milliseconds.
            CutterService.startCutting(this, new CutRequest(inputUri.getPath(), Environment.getExternalStorageDirectory().getAbsolutePath() + "/Recordings/test." + FileNameUtil.getExtension(inputUri.getLastPathSegment()), startCuttingAtMillis, endCuttingAtMillis, CutRequest.CutState.IDLE));
        });
    }

    private static String formatTick(String index) {
        // Tick labels show the index text unchanged.
        return index;
    }

    private void setupRangeBar() {
        RangeBar rangeBar = findViewById(R.id.rangeBar);
        rangeBar.setTickStart(0);
        // Ticks run from 0 to the duration in whole seconds, and the listener below treats each
        // pin index as a number of seconds.
        rangeBar.setTickEnd(audioInfo.getDurationSeconds());
        rangeBar.setOnRangeBarChangeListener((rangeBar1, leftPinIndex, rightPinIndex, leftPinValue, rightPinValue) -> {

            // Any range change makes the next play reapply the seek bar max and rewind to the
            // selection start.
            needsReset = true;
            startCuttingAtMillis = TimeUnit.SECONDS.toMillis(leftPinIndex);
            endCuttingAtMillis = TimeUnit.SECONDS.toMillis(rightPinIndex);
            // Length of the selection: pins at 10 and 25 give 10000, 25000 and a length of 15000
            // ms.
            secondsToCutMillis = endCuttingAtMillis - startCuttingAtMillis;
            DebugLog.log(logTag, "startCuttingFromMillis: " + startCuttingAtMillis + ", endCuttingAtMillis: " + endCuttingAtMillis + ", secondsToCutMillis: " + secondsToCutMillis);

            startPositionView.setText(AudioUtils.formatDuration(startCuttingAtMillis, false));
            endPositionView.setText(AudioUtils.formatDuration(endCuttingAtMillis, false));
            trimSecondsView.setText(AudioUtils.formatDuration(secondsToCutMillis, false));
        });

        rangeBar.setFormatter(AudioEditorActivity::formatTick);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow enabled in onCreate behaves like the back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
