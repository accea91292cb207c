/*
 * Lets the user choose a time range inside the audio file given as the launching intent's data
 * URI, preview that range with a MediaPlayer, and hand it to AudioCutterService to write a cut
 * copy into a folder passed as an extra. onCreate rejects missing, unreadable, zero-length or
 * unsupported files, sets the range to the whole file, then builds the seek bar, play button, cut
 * button and range bar. The range bar writes startMillis, endMillis and cutLengthMillis and raises
 * playerNeedsReset; the play button reads them to seek and size the seek bar, and a 40 ms polling
 * runnable tracks playback and stops it at endMillis. A cut registers a broadcast receiver that
 * follows the service's CutRequest states and keeps isCutting and the progress button in step.
 */
package com.ixvevex.audiocutter.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appyvet.materialrangebar.RangeBar;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.BaseActivity;
import com.ixvevex.asr.debug.AppConfig;
import com.ixvevex.audioconverter.fabprogress.FABProgressCircle;
import com.ixvevex.audiocutter.AudioCutterService;
import com.ixvevex.audiocutter.AudioFileInfo;
import com.ixvevex.audiocutter.AudioUtils;
import com.ixvevex.audiocutter.CutRequest;
import com.ixvevex.audiocutter.FileUtils;
import com.ixvevex.playpuase.PlayPauseView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static com.ixvevex.asr.debug.AppConfig.DEBUG;

public class AudioCutterActivity extends BaseActivity {
    /**
     * Intent extra key whose value is the destination folder; a trailing slash is trimmed before
     * the output path is built.
     */
    public static String saveToPathExtra = "SAVE_TO_PATH";
    private static String logTag = "AudioCutterActivity";

    private Uri sourceUri;
    private TextView inputFileNameText, startPositionText, endPositionText, trimSecondsText;
    private PlayPauseView playPauseView;
    private RangeBar rangeBar;
    private MediaPlayer mediaPlayer = null;
    private String destinationPath;
    private AudioFileInfo fileInfo;
    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity, so the
     * polling runnable runs on that thread alongside the views it updates.
     */
    private Handler handler = new Handler();
    private SeekBar playingSeekBar;
    /**
     * Last progress the user dragged to, in milliseconds relative to startMillis rather than to
     * the start of the file.
     */
    private int seekPosition;
    private boolean isUserSeeking;
    /**
     * True whenever the next play must seek back to startMillis and resize the seek bar: after the
     * player is created, after a range change, and after playback reaches endMillis.
     */
    private boolean playerNeedsReset;
    /**
     * All three come from whole-second range bar indices, so they are always multiples of 1000,
     * and cutLengthMillis equals endMillis minus startMillis.
     */
    private long startMillis, cutLengthMillis, endMillis;
    private boolean isCutting = false;
    private BroadcastReceiver cutStatusReceiver;

    /**
     * Polls every 40 ms while the player is playing and maps the player position into the range:
     * with startMillis 30000 and a position of 42500 the seek bar shows 12500. Once the position
     * reaches endMillis it pauses, rewinds, unlocks the range bar and stops polling; when the
     * player is null or paused it simply stops reposting.
     */
    private Runnable updateTimeRunnable = new Runnable() {
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                int mCurrentPosition = mediaPlayer.getCurrentPosition();

                if ((long) mCurrentPosition < endMillis) {
                    if (DEBUG) {
                        Log.d(logTag, "startCuttingFromMillis is: " + startMillis + ", secondsToCutMillis is " + cutLengthMillis + ". Current playing position " + mCurrentPosition + " is smaller then endCuttingAtMillis " + endMillis + ". Continue to poll");
                    }
                    // Skipping the update while the thumb is held keeps the bar from jumping back
                    // under the user's finger.
                    if (!isUserSeeking) {
                        playingSeekBar.setProgress((int) ((long) mCurrentPosition - startMillis));
                    }
                    handler.postDelayed(this, 40);
                } else {

                    if (DEBUG) {
                        Log.d(logTag, "Current playing position " + mCurrentPosition + " is larger then endCuttingAtMillis " + endMillis + ". Stop");
                    }

                    // Needed because seekTo(0) below leaves the player outside the range, so the
                    // next play must seek to startMillis again.
                    playerNeedsReset = true;
                    mediaPlayer.pause();
                    mediaPlayer.seekTo(0);
                    AudioCutterActivity.this.setRangeBarEnabled(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        playingSeekBar.setProgress(0, true);
                    } else {
                        playingSeekBar.setProgress(0);
                    }
                    handler.removeCallbacks(this);
                    // The click handler treats isPlaying() true as a request to start playback, so
                    // setting it here readies the next click to play the range again.
                    playPauseView.setPlaying(true);


                }
            } else {
                if (DEBUG) {
                    Log.d(logTag, "UpdateSongTime called but MediaPlayer was null! Clean up");
                }
                handler.removeCallbacks(this);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_cutter_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Each failed check finishes and returns at once so later lines never use a null URI or
        // invalid file info.
        sourceUri = getIntent().getData();
        if (sourceUri == null) {
            finish();
            return;
        }

        fileInfo = AudioUtils.getFileInfo(this, sourceUri, true);
        // A zero duration is rejected because the range bar end and the seek bar maximum are both
        // derived from it.
        if (!fileInfo.isValid() || fileInfo.getDurationMillis() <= 0) {
            Toast.makeText(this, R.string.audio_cutter_open_failed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (!FileUtils.isSupportedFormat(fileInfo.getFileName())) {
            // Locale.ENGLISH keeps the upper-casing of the extension independent of the device
            // language.
            String toastMessage = String.format(getString(R.string.audio_cutter_not_supported), FileUtils.getExtension(fileInfo.getFileName()).toUpperCase(Locale.ENGLISH));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ((TextView) findViewById(R.id.title)).setText(fileInfo.getFileName());

        // Without extras destinationPath stays null, and the cut button later reports a path error
        // instead of cutting.
        if (getIntent().getExtras() != null) {
            this.destinationPath = getIntent().getExtras().getString(AudioCutterActivity.saveToPathExtra);
        }

        // The initial selection is the whole file, matching the range bar's full tick span set in
        // createRangeBar.
        startMillis = 0;
        cutLengthMillis = fileInfo.getDurationMillis();
        endMillis = fileInfo.getDurationMillis();

        inputFileNameText = (TextView) findViewById(R.id.input_file_name);
        // The suggested output name is ASR_ followed by the source name without its extension; if
        // building it throws, the field keeps its layout text.
        try {
            inputFileNameText.setText(String.format("ASR_%s", FileUtils.getFileNameWithoutExtension(fileInfo.getFileName())));
        } catch (Exception e) {
            e.printStackTrace();
        }

        startPositionText = (TextView) findViewById(R.id.startPositionSeconds);
        startPositionText.setText(AudioUtils.formatTime(startMillis, false));

        endPositionText = (TextView) findViewById(R.id.endPositionSeconds);
        endPositionText.setText(AudioUtils.formatTime(fileInfo.getDurationMillis(), false));

        trimSecondsText = (TextView) findViewById(R.id.trimSeconds);
        trimSecondsText.setText(AudioUtils.formatTime(cutLengthMillis, false));


        createPlayingSeekBar();
        createPlayButton();
        createCutFAB();
        createRangeBar();
    }

    /**
     * The touch listener below never calls performClick, which is what the lint suppression
     * covers.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void createPlayingSeekBar() {

        playingSeekBar = (SeekBar) findViewById(R.id.playingSeekBar);
        playingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player; the runnable's own setProgress calls arrive
                // with fromUser false and must not feed back into seekTo.
                if (fromUser) {
                    seekPosition = progress;
                    // Progress is relative to the start of the selected range
                    mediaPlayer.seekTo((int) (startMillis + seekPosition));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isUserSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isUserSeeking = false;
            }
        });

        // Runs before the seek bar's own touch handling: returning true consumes the event so the
        // thumb cannot move while nothing plays, and on ACTION_UP it seeks once more to the last
        // dragged position.
        playingSeekBar.setOnTouchListener((v, event) -> {

            boolean touched = false;
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                // Block seeking while nothing is playing
                touched = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (DEBUG) {
                    Log.d(logTag, "MediaPlayer seekTo " + seekPosition);
                }
                mediaPlayer.seekTo((int) (startMillis + seekPosition));
            }
            return touched;
        });
    }

    /**
     * Each click either starts or pauses playback, then toggle() flips the view so the next click
     * does the opposite.
     */
    private void createPlayButton() {
        //Play button
        playPauseView = (PlayPauseView) findViewById(R.id.playButton);
        playPauseView.setOnClickListener(view -> {
            if (mediaPlayer == null) {
                if (DEBUG) {
                    Log.d(logTag, "MediaPlayer was null. Creating it");
                }
                // The player is created lazily on the first click, and the reset flag makes that
                // first play begin at startMillis.
                mediaPlayer = MediaPlayer.create(AudioCutterActivity.this, sourceUri);
                playerNeedsReset = true;
            }

            if (playPauseView.isPlaying()) {
                if (playerNeedsReset) {
                    if (DEBUG) {
                        Log.d(logTag, "rangeBarValuesChanged playingSeekBar max will be " + cutLengthMillis);
                    }
                    // Sizing the bar to the range length makes progress 0 to cutLengthMillis map
                    // onto startMillis to endMillis.
                    playingSeekBar.setMax((int) cutLengthMillis);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        playingSeekBar.setProgress(0, true);
                    } else {
                        playingSeekBar.setProgress(0);
                    }
                    if (DEBUG) {
                        Log.d(logTag, "playing will start from " + startMillis + " and finish at " + endMillis);
                    }
                    mediaPlayer.seekTo((int) startMillis);
                    playerNeedsReset = false;
                }
                mediaPlayer.start();
                // The range bar is locked while playing so the bounds the runnable compares
                // against cannot shift; pausing or reaching the end unlocks it.
                AudioCutterActivity.this.setRangeBarEnabled(false);
                if (DEBUG) {
                    Log.d(logTag, "MediaPlayer started to play");
                }
                handler.postDelayed(updateTimeRunnable, 40);
            } else {
                if (DEBUG) {
                    Log.d(logTag, "Play button was not isPlay. Stop it.");
                }
                mediaPlayer.pause();
                AudioCutterActivity.this.setRangeBarEnabled(true);
            }
            playPauseView.toggle();
        });

    }

    /**
     * Polling is cancelled before release so the runnable never touches a released player; stop()
     * is wrapped because it can throw in some player states, and release() must still run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            handler.removeCallbacks(updateTimeRunnable);
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
        }
        // A receiver still registered from an unfinished cut is unregistered here so it does not
        // outlive the activity.
        if (cutStatusReceiver != null) {
            try {
                FileUtils.unregisterReceiver(this, cutStatusReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            cutStatusReceiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        // While cutting, the task goes to the background instead of finishing, so the activity and
        // its status receiver stay alive for the service's broadcasts.
        if (isCutting) {
            if (DEBUG) {
                Log.d(logTag, "onBackPressed but currentlyCutting moveTaskToBack");
            }
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }


    private void createCutFAB() {
        FABProgressCircle cutFabProgressCircle = (FABProgressCircle) findViewById(R.id.cutFabProgressCircle);
        // On every layout change the complete icon is forced to CENTER_INSIDE so it stays centred
        // inside the progress circle.
        cutFabProgressCircle.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> centerCompleteIcon(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        cutFabProgressCircle.setOnClickListener((view) -> {

            // Only one cut may run at a time; a second click during a cut only shows a toast.
            if (isCutting) {
                Toast.makeText(AudioCutterActivity.this, R.string.audio_cutter_currently_cutting, Toast.LENGTH_SHORT).show();
                return;
            }

            // A new receiver is built per click but registered only if the path and duration
            // checks below pass.
            BroadcastReceiver statusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        final Bundle extras = intent.getExtras();
                        if (extras != null) {
                            if (AppConfig.DEBUG) {
                                Log.d(logTag, "Got broadcast for CutState");
                            }
                            // The service's state travels in the broadcast extras and is decoded
                            // back through CutRequest.fromBundle.
                            CutRequest.State tempState = CutRequest.fromBundle(extras).getState();

                            switch (tempState) {
                                case IDLE:
                                    if (DEBUG) {
                                        Log.d(logTag, "CutState is IDLE");
                                    }
                                    // IDLE, FINISHED and FAILED are terminal: each unregisters
                                    // this receiver and clears isCutting, while STARTED and
                                    // ONGOING keep it registered.
                                    FileUtils.unregisterReceiver(AudioCutterActivity.this, this);
                                    isCutting = false;
                                    cutFabProgressCircle.hide();
                                    break;
                                case STARTED:
                                    if (DEBUG) {
                                        Log.d(logTag, "CutState is STARTED. Unregister Listener");
                                    }
                                    isCutting = true;
                                    cutFabProgressCircle.show();
                                    break;
                                case ONGOING:
                                    if (DEBUG) {
                                        Log.d(logTag, "CutState is ONGOING");
                                    }
                                    isCutting = true;
                                    break;
                                case FINISHED:
                                    if (DEBUG) {
                                        Log.d(logTag, "CutState is FINISHED. Unregister Listener");
                                    }
                                    FileUtils.unregisterReceiver(AudioCutterActivity.this, this);
                                    isCutting = false;
                                    // complete() shows the finished icon, whereas IDLE and FAILED
                                    // just hide the progress circle.
                                    cutFabProgressCircle.complete();
                                    Toast.makeText(AudioCutterActivity.this, R.string.audio_cutter_finished, Toast.LENGTH_SHORT).show();
                                    break;
                                case FAILED:
                                    if (DEBUG) {
                                        Log.d(logTag, "CutState is FAILED. Unregister Listener");
                                    }
                                    FileUtils.unregisterReceiver(AudioCutterActivity.this, this);
                                    isCutting = false;
                                    cutFabProgressCircle.hide();
                                    Toast.makeText(AudioCutterActivity.this, R.string.audio_cutter_failed, Toast.LENGTH_SHORT).show();
                                    break;


                            }
                        }
                    }

                }
            };

            if (AudioCutterActivity.this.destinationPath != null) {

                // The typed name wins when the field is not empty; otherwise the same ASR_ default
                // as in onCreate is used.
                String fileName = String.format("ASR_%s", FileUtils.getFileNameWithoutExtension(fileInfo.getFileName()));
                if (inputFileNameText.length() > 0) {
                    fileName = inputFileNameText.getText().toString();
                }

                // The extension comes from the resolved source file name, so the output keeps
                // the source's format.
                String extension = FileUtils.getExtension(fileInfo.getFileName());
                // Trimming the slash avoids a double separator: "/sdcard/Music/" with name
                // ASR_song and extension mp3 becomes "/sdcard/Music/ASR_song.mp3".
                if (AudioCutterActivity.this.destinationPath.endsWith("/")) {
                    AudioCutterActivity.this.destinationPath = AudioCutterActivity.this.destinationPath.substring(0, AudioCutterActivity.this.destinationPath.length() - 1);
                }

                String destinationFile = String.format("%s/%s.%s", AudioCutterActivity.this.destinationPath, fileName, extension);

                if (DEBUG) {
                    Log.d(logTag, "destinationFile: " + destinationFile);
                }


                // Ranges shorter than ten seconds are refused: start 5000 and end 12000 give 7000,
                // which is below 10000, so only the toast is shown.
                if (endMillis - startMillis < TimeUnit.SECONDS.toMillis(10)) {
                    Toast.makeText(AudioCutterActivity.this, R.string.audio_cutter_duration_error, Toast.LENGTH_SHORT).show();
                } else {
                    // isCutting is set and the receiver registered before the service starts, so
                    // an early status broadcast is not missed and a second click is rejected
                    // straight away.
                    isCutting = true;
                    FileUtils.registerReceiver(AudioCutterActivity.this, statusReceiver);
                    cutStatusReceiver = statusReceiver;
                    // The request carries the path part of the source URI plus the millisecond
                    // bounds, starting in the IDLE state.
                    AudioCutterService.start(AudioCutterActivity.this, new CutRequest(sourceUri.getPath(), destinationFile, startMillis, endMillis, CutRequest.State.IDLE));
                }
            } else {
                Toast.makeText(AudioCutterActivity.this, R.string.audio_cutter_path_error, Toast.LENGTH_SHORT).show();

            }
        });

    }

    /**
     * Layout-change callback; the position arguments are unused and only the scale type of the
     * complete icon is adjusted.
     */
    private static void centerCompleteIcon(View view, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
        ImageView completeFabIcon = (ImageView) view.findViewById(R.id.completeFabIcon);
        if (completeFabIcon != null && completeFabIcon.getScaleType() != ImageView.ScaleType.CENTER_INSIDE) {
            completeFabIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    /**
     * Identity formatter, so range bar labels show the raw tick values, which are seconds.
     */
    private static String formatLabel(String s) {
        return s;
    }

    private void setRangeBarEnabled(boolean enabled) {
        rangeBar.setEnabled(enabled);
    }

    /**
     * Ticks run from 0 to the duration in whole seconds, so each index is a second offset: left 12
     * and right 45 give startMillis 12000, endMillis 45000 and cutLengthMillis 33000.
     */
    private void createRangeBar() {
        rangeBar = (RangeBar) findViewById(R.id.rangeBar);
        rangeBar.setTickStart(0);
        rangeBar.setTickEnd(fileInfo.getDurationSeconds());

        rangeBar.setOnRangeBarChangeListener((rangeBar, leftIndex, rightIndex, leftValue, rightValue) -> {
            // Any range change forces the next play to reseek and resize the seek bar to the new
            // range.
            playerNeedsReset = true;

            startMillis = TimeUnit.SECONDS.toMillis((long) leftIndex);
            endMillis = TimeUnit.SECONDS.toMillis((long) rightIndex);
            cutLengthMillis = endMillis - startMillis;

            if (DEBUG) {
                Log.d(logTag, "startCuttingFromMillis: " + startMillis + ", endCuttingAtMillis: " + endMillis + ", secondsToCutMillis: " + cutLengthMillis);
            }

            startPositionText.setText(AudioUtils.formatTime(startMillis, false));
            endPositionText.setText(AudioUtils.formatTime(endMillis, false));
            trimSecondsText.setText(AudioUtils.formatTime(cutLengthMillis, false));

        });
        rangeBar.setFormatter(AudioCutterActivity::formatLabel);
    }


    /**
     * The up arrow is routed through onBackPressed so the keep-alive rule while cutting applies to
     * it too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
