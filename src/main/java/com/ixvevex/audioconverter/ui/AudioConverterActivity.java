/*
 * Lets the user choose a start and end range inside an audio file, preview that range, and cut or
 * convert it to a chosen format and file name. onCreate reads the file from the intent URI and
 * finishes when the URI is missing, the file is absent or has no duration, or its type is
 * unsupported; otherwise it wires the views and a view model that starts with the whole file as
 * the range. Edits from the range bar or time dialog are pushed into the view model, and its
 * observer refreshes the time labels. Playback creates a MediaPlayer lazily, seeks to the range
 * start, and polls progress every 40 ms until the range end. The cut button builds a destination
 * path, checks the range and free storage, then hands a CuttingData job to converterComponent,
 * whose callbacks drive the FAB progress circle.
 */
package com.ixvevex.audioconverter.ui;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appyvet.materialrangebar.RangeBar;
import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.BaseActivity;
import com.ixvevex.asr.commons.ActivityLauncher;
import com.ixvevex.asr.commons.FileNameSanitizer;
import com.ixvevex.asr.commons.TimeFormatter;
import com.ixvevex.asr.debug.LogConfig;
import com.ixvevex.asr.commons.EditTextWithSuffix;
import com.ixvevex.asr.commons.MediaFile;
import com.ixvevex.asr.commons.MediaFileLoader;
import com.ixvevex.asr.commons.activity.UpgradeActivity;
import com.ixvevex.audio.converter.ConvertingOptionsLayout;
import com.ixvevex.audio.converter.OptionsSelectedListener;
import com.ixvevex.audio.model.BitRate;
import com.ixvevex.audio.model.SampleRate;
import com.ixvevex.audio.model.ConversionState;
import com.ixvevex.audio.model.RecordingFormat;
import com.ixvevex.audioconverter.AudioFileUtils;
import com.ixvevex.audioconverter.CuttingData;
import com.ixvevex.audioconverter.DurationData;
import com.ixvevex.audioconverter.DurationDataUpdateHolder;
import com.ixvevex.audioconverter.FFMpegCuttingService;
import com.ixvevex.audioconverter.StorageCheckResult;
import com.ixvevex.audioconverter.StorageChecker;
import com.ixvevex.audioconverter.TimePoint;
import com.ixvevex.audioconverter.fabprogress.FABProgressCircle;
import com.ixvevex.playpuase.PlayPauseView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import androidx.lifecycle.ViewModelProvider;

/**
 * Receives cutting callbacks from the cutting service and conversion-state callbacks from
 * converterComponent; both only show, hide or complete cutFabProgressCircle and show toasts.
 */
public class AudioConverterActivity extends BaseActivity implements FFMpegCuttingService.CuttingListener,
        AudioConverterActivityComponent.ServiceListener {
    public static String TAG = "AudioConverterActivity";
    /**
     * Intent extra key whose string value onCreate uses as the output directory for cut files.
     */
    public static String SAVE_TO_PATH_KEY = "SAVE_TO_PATH";
    /**
     * Created in onCreate with this activity passed for all four arguments; its getState and
     * startCutting calls are the only link to the cutting work.
     */
    public AudioConverterActivityComponent converterComponent;
    /**
     * Holds the current DurationDataUpdateHolder; the activity pushes every range edit into it and
     * redraws the labels from what it emits.
     */
    public AudioConverterViewModel viewModel;
    /**
     * Checks if user needs to start edit from the seekbar.We only ned to seek seekbar to 0th position on first playing,and after range change as
     * it will be automatically updated after pause
     */
    public boolean needsSeek;
    /**
     * The format, bit rate and sample rate are read from it only when the cut button is pressed
     * and when the file suffix is refreshed.
     */
    public ConvertingOptionsLayout optionsLayout;
    public FABProgressCircle cutFabProgressCircle;
    public EditTextWithSuffix fileNameEditText;
    /**
     * Taken from the intent data; its path becomes the input path of the CuttingData job.
     */
    public Uri audioUri;
    /**
     * Stays null when the intent has no extras, in which case the cut button refuses to start; a
     * trailing slash is removed on the first cut click.
     */
    public String outputPath;
    public MediaFile mediaFile;
    public TextView startPositionView, endPositionView, trimSecondsView;
    /* Current offset value for playing seekbar */
    public int playbackOffset;
    /* Keeps status of user interaction on playing seekbar */
    public boolean trackingTouch;
    /* Current hold data for media and types */
    public DurationDataUpdateHolder durationData;
    /* Main seekbar that allows user to set range of audio file */
    public RangeBar rangeBar;
    /**
     * Progress is in milliseconds counted from the range start, and its max is set to the range
     * length when playback starts from the range start.
     */
    public SeekBar playingSeekBar;
    public PlayPauseView playPauseView;
    /* MediaPlayer to play audio */
    public MediaPlayer mediaPlayer = null;
    /* Handler and runnable to update playbackSeekBar on playing seekbar *************/
    public Handler handler = new Handler();
    /**
     * Keeps status of range editing.Range should not be editable while playing of audio file为音频文件播放时禁止编辑音频的开始结束时间。
     */
    public boolean canEditRange = true;
    /**
     * Runnable that runs while the mediaPlayer is playing.即当播放时进度条的跑动控制
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Poll only while the player exists and is playing
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // Get current MediaPlayer playing position获取播放到的位置
                int currentDuration = mediaPlayer.getCurrentPosition();
                //播放的位置小于最后的位置继续播放
                if (currentDuration < durationData.getDurationData().getEndMillis()) {
                    // keep playing即继续播放
                    if (LogConfig.DEBUG)
                        Log.d(TAG, "Continue to poll for durationData: " + durationData.getDurationData().toString());
                    //当不是触摸状态，
                    if (!trackingTouch) {
                        //控制总进度条的进度
                        playingSeekBar.setProgress((int) (currentDuration - durationData.getDurationData().getStartMillis()));
                        //更新现在的播放位置到左上角
                        startPositionView.setText(TimeFormatter.format(mediaPlayer.getCurrentPosition(), false));
                    }
                    // Reschedules itself every 40 ms, about 25 updates per second, for as long as
                    // playback stays inside the range.
                    handler.postDelayed(this, 40);
                } else {
                    // we shall stop即停止
                    if (LogConfig.DEBUG)
                        Log.d(TAG, "Current playing position " + currentDuration + " is larger then durationData.getEndMillis() " + durationData.getDurationData().getEndMillis() + ". Stop");
                    // Forces the next play click to reset the seek bar and seek back to the range
                    // start.
                    needsSeek = true;
                    mediaPlayer.pause();
                    // Rewinding to 0 is not where the next playback begins; because needsSeek is
                    // now true, the play click seeks to the range start instead.
                    mediaPlayer.seekTo(0);
                    rangeBar.setVisibility(View.VISIBLE);
                    canEditRange = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The animated setProgress overload exists only from API 24, so older
                        // devices use the plain call.
                        playingSeekBar.setProgress(0, true);
                    } else {
                        playingSeekBar.setProgress(0);
                    }
                    //移除某个 Runnable
                    handler.removeCallbacks(this);
                    // Puts the button back into the state in which the next click starts playback,
                    // matching the isPlaying() branch in onPlayButtonClicked.
                    playPauseView.setPlaying(true);
                }
            } else {
                if (LogConfig.DEBUG)
                    Log.d(TAG, "UpdateSongTime called but MediaPlayer was null! Clean up");
                //移除某个 Runnable
                handler.removeCallbacks(this);
            }
        }
    };

    /**
     * Helper function to center FAB icon.
     * Called on every layout change of the FAB to keep the completeFabIcon ImageView centered using its scale type.
     */
    public static void centerCompleteFabIcon(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The icon is looked up inside the FAB on each layout pass, and the scale type is only
        // written when it differs, which avoids a redundant update every time.
        ImageView imageView = (ImageView) v.findViewById(R.id.completeFabIcon);
        if (imageView != null && imageView.getScaleType() != ImageView.ScaleType.CENTER_INSIDE) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    /**
     * Opens the start time picker when the start position is clicked.
     */
    private void onStartPositionClicked(View v) {
        openStartTimePicker();
    }

    /**
     * Opens the end time picker when the end position is clicked.
     */
    private void onEndPositionClicked(View v) {
        openEndTimePicker();
    }
    /* Other UI elements *****************************************************************************/

    @SuppressLint("ClickableViewAccessibility")
    public final void initPlayingSeekBar() {
        playingSeekBar = (SeekBar) findViewById(R.id.playingSeekBar);
        playingSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the player; the 40 ms updater's setProgress
                        // calls arrive with fromUser false and are ignored here.
                        if (fromUser) {
                            try {
                                // Stored so onPlayingSeekBarTouch can repeat the same seek on
                                // ACTION_UP; with a range start of 10 000 ms and progress 2 500
                                // the player seeks to 12 500.
                                playbackOffset = progress;
                                mediaPlayer.seekTo((int) (durationData.getDurationData().getStartMillis() + playbackOffset));
                            } catch (Exception e) {
                                // Any exception raised while seeking is reported as a toast
                                // instead of escaping the listener.
                                Toast.makeText(AudioConverterActivity.this, getString(R.string.unable_to_open_file), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // While true, progressUpdater stops writing progress and the start label
                        // so the thumb does not jump under the user's finger.
                        trackingTouch = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        trackingTouch = false;
                    }
                });

        playingSeekBar.setOnTouchListener((v, event) -> onPlayingSeekBarTouch(v, event));
    }

    /**
     * While the player is playing it returns false so the SeekBar handles the touch itself, and on
     * finger-up it seeks to range start plus the last offset. With no player, or a paused one, it
     * returns true and consumes the touch, so the bar cannot be dragged.
     */
    private boolean onPlayingSeekBarTouch(View v, MotionEvent event) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (LogConfig.DEBUG)
                    Log.d(TAG, "MediaPlayer seekTo " + (int) (durationData.getDurationData().getStartMillis() + playbackOffset));
                mediaPlayer.seekTo((int) (durationData.getDurationData().getStartMillis() + playbackOffset));
            }
            return false;
        }
        return true;
    }

    /**
     * Must run after mediaFile is loaded, because the tick end is the file duration in seconds;
     * onRangeChanged treats pin indices as whole seconds.
     */
    public final void initRangeBar() {
        rangeBar = (RangeBar) findViewById(R.id.rangeBar);
        // Pin labels are formatted as hh:mm:ss from the pin's value string.
        rangeBar.setPinTextFormatter(source -> formatSeconds(source));
        rangeBar.setTickStart(0F);
        rangeBar.setTickEnd(mediaFile.getDurationSeconds());
        rangeBar.setOnRangeBarChangeListener((rangeBar2, leftPinIndex, rightPinIndex, leftPinValue, rightPinValue) -> onRangeChanged(rangeBar2, leftPinIndex, rightPinIndex, leftPinValue, rightPinValue));

    }

    /**
     * Converts the pin indices to milliseconds, so pins at 5 and 65 give a range of 5 000 to 65
     * 000 ms. RANGE_BAR mode tells the observer not to move the pins again, so the bar is not fed
     * back its own change. needsSeek makes the next play start from the new range start.
     */
    private void onRangeChanged(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {

        needsSeek = true;
        durationData.getDurationData().setStartMillis(TimeUnit.SECONDS.toMillis(leftPinIndex));
        durationData.getDurationData().setEndMillis(TimeUnit.SECONDS.toMillis(rightPinIndex));
        durationData.setEditMode(DurationDataUpdateHolder.EditMode.RANGE_BAR);
        viewModel.updateDurationData(durationData);
    }

    /**
     * Splits whole seconds into hours, minutes and seconds with integer division; 3725 gives 1
     * hour, leaving 125, which is 2 minutes and 5 seconds, formatted "01:02:05". The input must
     * parse as an int or parseInt throws NumberFormatException.
     */
    public static String formatSeconds(String timeInSeconds) {
        int secondsLeft = Integer.parseInt(timeInSeconds);
        int hours = secondsLeft / 3600;
        secondsLeft = secondsLeft - (hours * 3600);
        int minutes = secondsLeft / 60;
        int seconds = secondsLeft - (minutes * 60);

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    }

    public final void showTimePicker(boolean isStartTime) {
        // The dialog receives the current DurationData, and its result comes back through
        // onTimeSelected.
        new TimeSelectDialog(this, isStartTime, durationData.getDurationData(), (isStart, selected) -> AudioConverterActivity.this.onTimeSelected(isStart, selected)).show();
    }

    /**
     * Only the side that was edited changes; the other bound keeps its value. TIME_SELECT mode
     * makes the observer move the range bar pins to match the typed time.
     */
    private void onTimeSelected(boolean start, DurationData play) {
        if (start) {
            durationData.getDurationData().setStartMillis(play.getStartMillis());
        } else {
            durationData.getDurationData().setEndMillis(play.getEndMillis());
        }
        durationData.setEditMode(DurationDataUpdateHolder.EditMode.TIME_SELECT);
        viewModel.updateDurationData(durationData);

    }
    /* Observer for DurationData live model **********************************************************/

    private void onDurationDataUpdated(final DurationDataUpdateHolder durationDatatHolder) {
        // The observed holder replaces the field, so every later read of durationData (playback,
        // cutting, pickers) uses the latest emitted range.
        durationData = durationDatatHolder;
        if (LogConfig.DEBUG)
            Log.d(TAG, "durationDataUpdateHolder: " + durationDatatHolder.toString());

        /* Range changes with given values of durationData only when editMode is {@link DurationDataUpdateHolder.EditMode#TIME_SELECT} */
        if (durationDatatHolder.getEditMode() == DurationDataUpdateHolder.EditMode.TIME_SELECT) {
            // Pins are set by value in seconds, the same unit the range bar's ticks use.
            rangeBar.setRangePinsByValue(this.durationData.getDurationData().getStartSeconds(), this.durationData.getDurationData().getEndSeconds());
        }

        // All three labels are refreshed on every update, whichever control made the change.
        startPositionView.setText(TimeFormatter.format(durationData.getDurationData().getStartMillis(), false));
        endPositionView.setText(TimeFormatter.format(durationData.getDurationData().getEndMillis(), false));
        trimSecondsView.setText(TimeFormatter.format(durationData.getDurationData().getLengthMillis(), false));
    }

    private void onCuttingResult(boolean result) {
        // Success plays the completion state of the progress circle; failure only hides it.
        if (result)
            cutFabProgressCircle.complete();
        else
            cutFabProgressCircle.hide();

        Toast.makeText(this, result ? R.string.audio_cutter_finished : R.string.audio_cutter_failed, Toast.LENGTH_SHORT).show();
    }

    /* Other methods *********************************************************************************/

    @Override
    public void onCuttingComplete(boolean success) {
        if (LogConfig.DEBUG)
            Log.d(TAG, "onCuttingFinished success:" + success);

        // runOnUiThread makes the views and toast update on the main thread whichever thread
        // delivers this callback.
        runOnUiThread(() -> AudioConverterActivity.this.onCuttingResult(success));
    }

    /**
     * Start animation when service starts
     */
    @Override
    public void onCuttingStarted() {
        if (LogConfig.DEBUG)
            Log.d(TAG, "onCuttingStarted");
        cutFabProgressCircle.show();
    }

    /**
     * Called when the cutting service is idle. Hides the progress.
     */
    @Override
    public void onCuttingFinished() {
        if (LogConfig.DEBUG)
            Log.d(TAG, "onCuttingIdle");
        cutFabProgressCircle.hide();
    }

    private void onEncodeResult(String outputFile, StorageCheckResult result) {
        // The result comes from StorageChecker after the cut button passed its checks; only
        // SUCCESS goes on to start a job.
        switch (result) {
            case FAILURE:
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                break;
            case LOW_STORAGE:
                Toast.makeText(this, R.string.audio_converter_low_storage, Toast.LENGTH_SHORT).show();
                break;
            case SUCCESS:
                if (LogConfig.DEBUG)
                    Log.d(TAG, "encoderOptionsLayout.getSelectedFormat().getExtension(): " + optionsLayout.getSelectedFormat().getEncoder().getExtension() + ", mediaFile.getExtention(): " + mediaFile.getExtension());
                //only allow a different format if premium
                if (!optionsLayout.getSelectedFormat().getEncoder().getExtension().equalsIgnoreCase(mediaFile.getExtension())) {
                    if (!App.isPremium) {
                        // Non-premium users wanting a conversion are sent to the upgrade screen,
                        // and no job is created.
                        ActivityLauncher.start(this, UpgradeActivity.class);
                        return;
                    }
                }
                // The job covers the current range with the options chosen at this moment; later
                // changes in the options layout do not affect it.
                CuttingData cuttingJob = new CuttingData(audioUri.getPath(), outputFile, durationData.getDurationData(), optionsLayout.getSelectedBitRate(), optionsLayout.getSelectedSampleRate(), ConversionState.FINISHED, optionsLayout.getSelectedFormat());
                // A false return means the component could not start the job, which is reported as
                // a service error.
                if (!converterComponent.startCutting(cuttingJob)) {
                    Toast.makeText(this, R.string.audio_cutter_service_error, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Start cutting according to given configurations
     */
    private void onCutFabClicked(View v) {
        // Only one cut may run at a time; the component's state is checked before any path is
        // built.
        if (converterComponent.getState() == ConversionState.STARTED) {
            Toast.makeText(AudioConverterActivity.this, R.string.audio_cutter_currently_cutting, Toast.LENGTH_SHORT).show();
            return;
        }

        if (outputPath == null) {
            Toast.makeText(AudioConverterActivity.this, R.string.audio_cutter_path_error, Toast.LENGTH_SHORT).show();
            return;
        }

        String fileName = null;

        if (fileNameEditText.getText() != null)
            fileName = fileNameEditText.getText().toString();
        // An empty or missing name falls back to "ASR_" plus the source file's base name, and
        // either way the name goes through FileNameSanitizer.
        fileName = FileNameSanitizer.sanitize(TextUtils.isEmpty(fileName) ? String.format("ASR_%s", AudioFileUtils.getBaseName(mediaFile.getFile())) : fileName);
        // Removing one trailing slash keeps the joined path free of "//"; the field itself is
        // changed, so later clicks see the trimmed value.
        if (outputPath.endsWith("/")) {
            outputPath = outputPath.substring(0, outputPath.length() - 1);
        }
        // With an outputPath of "/storage/out", a name of "ASR_song" and encoder extension "MP3"
        // the destination is "/storage/out/ASR_song.mp3".
        String destinationFile = String.format("%s/%s.%s", outputPath, fileName, optionsLayout.getSelectedFormat().getEncoder().getExtension().toLowerCase());
        if (LogConfig.DEBUG)
            Log.d(TAG, "destinationFile: " + destinationFile);

        // The storage check reports back through a callback, and the job is only built inside
        // onEncodeResult.
        if (durationData.getDurationData().isValid()) {
            AudioConverterActivity that = AudioConverterActivity.this;
            StorageChecker.with(this::getApplication).check((checkResult) -> that.onEncodeResult(destinationFile, checkResult));
        } else {
            Toast.makeText(this, R.string.audio_cutter_duration_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void onPlayButtonClicked(View v) {
        // The player is created on the first play click, and a new player always starts with
        // needsSeek set so it begins at the range start.
        if (mediaPlayer == null) {
            if (LogConfig.DEBUG)
                Log.d(TAG, "MediaPlayer was null. Creating it");
            mediaPlayer = MediaPlayer.create(this, audioUri);
            needsSeek = true;
        }

        // isPlaying() true is the button state in which a click starts playback; toggle() at the
        // end flips it, and progressUpdater sets it back when the range end is reached.
        if (playPauseView.isPlaying()) {
            if (needsSeek) {
                if (LogConfig.DEBUG)
                    Log.d(TAG, "rangeBarValuesChanged playingSeekBar max will be " + durationData.getDurationData().getLengthMillis());
                // The max equals the range length, so a range of 10 s to 40 s gives a max of 30
                // 000 and progress 0 means the range start.
                playingSeekBar.setMax((int) durationData.getDurationData().getLengthMillis());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    playingSeekBar.setProgress(0, true);
                } else {
                    playingSeekBar.setProgress(0);
                }
                if (LogConfig.DEBUG)
                    Log.d(TAG, "playing will start from " + durationData.getDurationData().getStartMillis() + " and finish at " + durationData.getDurationData().getEndMillis());
                mediaPlayer.seekTo((int) durationData.getDurationData().getStartMillis());
                // Cleared so that resuming after a pause continues from the current position
                // instead of jumping back to the range start.
                needsSeek = false;
            }
            mediaPlayer.start();
            // Editing is locked while playing: the range bar is hidden and the time pickers check
            // canEditRange.
            rangeBar.setVisibility(View.INVISIBLE);
            canEditRange = false;
            if (LogConfig.DEBUG)
                Log.d(TAG, "MediaPlayer started to play");
            // The first progress poll runs 40 ms after start; later polls reschedule themselves.
            handler.postDelayed(progressUpdater, 40);
        } else {
            if (LogConfig.DEBUG)
                Log.d(TAG, "Play button was not isPlay. Stop it.");
            // Pausing leaves needsSeek unchanged; the pending updater sees isPlaying() false on
            // its next run and removes itself.
            mediaPlayer.pause();
            rangeBar.setVisibility(View.VISIBLE);
            canEditRange = true;
        }
        playPauseView.toggle();
    }

    public final void openEndTimePicker() {
        if (canEditRange) {
            showTimePicker(false);
        }
    }

    public final void openStartTimePicker() {
        if (canEditRange) {
            showTimePicker(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Also reached from the toolbar home button through onOptionsItemSelected.
        super.onBackPressed();
    }

    /* Lifecycle-Android methods *********************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_converter);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Built before the early return so it exists even when the screen closes at once.
        converterComponent = new AudioConverterActivityComponent(this, this, this, this);
        audioUri = getIntent().getData();
        // Without a data URI there is nothing to edit, so the activity finishes and returns
        // immediately.
        if (audioUri == null) {
            finish();
            return;
        } else {
            if (LogConfig.DEBUG)
                Log.d(TAG, "audioFile: " + audioUri);
        }
        // The remaining setup depends on this result; the branches below decide whether the editor
        // is built.
        mediaFile = MediaFileLoader.load(this, audioUri, true);
        // Only open existing files with a positive duration
        if (!mediaFile.exists() || mediaFile.getDurationMillis() <= 0) {
            Toast.makeText(this, R.string.audio_cutter_open_failed, Toast.LENGTH_LONG).show();
            finish();
        } else if (!AudioFileUtils.isSupported(mediaFile.getFile())) {
            //do not allow what we do not support
            Toast.makeText(this, String.format(getString(R.string.audio_cutter_not_supported), AudioFileUtils.getExtension(mediaFile.getFile()).toUpperCase(Locale.ENGLISH)), Toast.LENGTH_LONG).show();
            finish();
        } else {
            // outputPath is only set from extras; without them it stays null and cutting is
            // refused later.
            if (getIntent().getExtras() != null) {
                outputPath = getIntent().getExtras().getString(SAVE_TO_PATH_KEY);
            }
            fileNameEditText = (EditTextWithSuffix) findViewById(R.id.fileNameToSave);
            // Any exception while setting the default name or suffix is ignored, leaving the field
            // as it was.
            try {
                fileNameEditText.setText(String.format("ASR_%s", AudioFileUtils.getBaseName(mediaFile.getFile())));
                // The suffix is ".mp3" for left-to-right locales and "mp3." for right-to-left
                // ones, using the source extension until a format is picked.
                fileNameEditText.setSuffix(String.format(TextUtils.getLayoutDirectionFromLocale(getResources().getConfiguration().locale) == View.LAYOUT_DIRECTION_RTL ? "%s." : ".%s", mediaFile.getExtension()));
            } catch (Exception ignored) {
            }

            cutFabProgressCircle = (FABProgressCircle) findViewById(R.id.cutFabProgressCircle);
            startPositionView = (TextView) findViewById(R.id.startPositionSeconds);
            startPositionView.setOnClickListener(v -> onStartPositionClicked(v));
            endPositionView = (TextView) findViewById(R.id.endPositionSeconds);
            endPositionView.setOnClickListener(v -> onEndPositionClicked(v));
            trimSecondsView = (TextView) findViewById(R.id.trimSeconds);

            optionsLayout = (ConvertingOptionsLayout) findViewById(R.id.encoder_options);
            optionsLayout.setup(com.ixvevex.asr.AppSettings.getInstance());
            optionsLayout.setSelectedListener(new OptionsSelectedListener() {
                @Override
                public void onFormatSelected(RecordingFormat selectedItem, AdapterView<?> adapterView, View view, int position, long id) {
                    // Changing the format immediately updates the visible suffix to the new
                    // encoder's lowercase extension.
                    fileNameEditText.setSuffix(String.format(TextUtils.getLayoutDirectionFromLocale(getResources().getConfiguration().locale) == View.LAYOUT_DIRECTION_RTL ? "%s." : ".%s", selectedItem.getEncoder().getExtension().toLowerCase()));
                }

                @Override
                public void onSampleRateSelected(SampleRate selectedItem, AdapterView<?> adapterView, View view, int position, long id) {

                }

                @Override
                public void onBitRateSelected(BitRate selectedItem, AdapterView<?> adapterView, View view, int position, long id) {

                }
            });
            // These init calls must follow the view lookups and mediaFile loading above, because
            // they use both.
            initPlayingSeekBar();
            initPlayButton();
            initFabButton();
            initRangeBar();
            // The first range spans the whole file: start 0, end and length both equal to the
            // duration in milliseconds, in RANGE_BAR mode so the first emission does not move the
            // pins.
            durationData = new DurationDataUpdateHolder(new DurationData(new TimePoint.Start(0), new TimePoint.End(mediaFile.getDurationMillis()),
                    new TimePoint.Length(mediaFile.getDurationMillis())), DurationDataUpdateHolder.EditMode.RANGE_BAR);

            // The factory receives this initial holder; the observer then keeps durationData and
            // the labels in step with the view model.
            AudioConverterViewModel.Factory factory = new AudioConverterViewModel.Factory(this.getApplication(), this.durationData);
            viewModel = new ViewModelProvider(this, factory).get(AudioConverterViewModel.class);
            viewModel.getDurationDataUpdates().observe(this, durationUpdatedHolder -> AudioConverterActivity.this.onDurationDataUpdated(durationUpdatedHolder));
        }

        // The guided showcase of the screen's controls appears only when AppSettings reports its
        // show count below 1.
        if (com.ixvevex.asr.AppSettings.getInstance().isBelowLimit(com.ixvevex.asr.AppSettings.SettingKey.SHOWCASE_ADJUST_AUDIO_CONVERT_SHOW_COUNT, 1))
            new AudioConverterShowcase(this, AudioConverterShowcase.createTargets(this)).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            // The updater is removed first so it cannot touch the player after it is released.
            handler.removeCallbacks(progressUpdater);
            // stop() may throw depending on the player's state; the exception is printed and
            // release() still runs.
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void initFabButton() {
        // Centers the completion icon again after every layout change of the FAB.
        cutFabProgressCircle.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> AudioConverterActivity.this.centerCompleteFabIcon(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        // Each press of the FAB goes through onCutFabClicked, which runs all the cut checks.
        cutFabProgressCircle.setOnClickListener((view) -> AudioConverterActivity.this.onCutFabClicked(view));
    }

    public final void initPlayButton() {
        playPauseView = (PlayPauseView) findViewById(R.id.playButton);
        playPauseView.setOnClickListener((view) -> AudioConverterActivity.this.onPlayButtonClicked(view));
    }

    @Override
    public void onConversionStateChanged(ConversionState status) {
        // Ignores state changes when the media file is missing or has no duration, which are also
        // the cases where onCreate skipped building the views.
        if (!mediaFile.exists() || mediaFile.getDurationMillis() <= 0) return;
        // The FAB is looked up here when this callback arrives before onCreate has stored it.
        if (cutFabProgressCircle == null) {
            cutFabProgressCircle = (FABProgressCircle) findViewById(R.id.cutFabProgressCircle);
        }
        // Only STARTED shows progress; every other state hides it.
        if (status == ConversionState.STARTED) {
            cutFabProgressCircle.show();
        } else {
            cutFabProgressCircle.hide();
        }
    }

    @Override
    public void onServiceDisconnected() {

    }
}
