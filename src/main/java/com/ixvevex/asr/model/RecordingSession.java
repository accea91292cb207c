package com.ixvevex.asr.model;

import android.os.SystemClock;

import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.room.entities.Note;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.NoteRepository;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.audio.model.NoiseDB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One recording as the service runs it: its state, its file in the recording folder (named by the
 * time it was made, with the extension of the RECORDING_FORMAT setting), the live level, and the
 * notes taken while recording.
 */
public class RecordingSession {

    public static final int STATE_IDLE = 0;
    public static final int STATE_RECORDING = 1;
    public static final int STATE_PAUSED = 2;

    private int state = STATE_IDLE;
    private final String format;
    private final File recordingFolder;
    private final File file;
    private final List<Note> notes = new ArrayList<>();
    private int splitCount;
    private long activeSince;
    private long position;
    private int volume;
    private double amplitude;
    private int inputGain;
    private NoiseDB noiseDb = NoiseDB.DB_33_SILENCE_BARRIER;
    private boolean skipSilence;

    public RecordingSession() {
        String setting = AppSettings.getInstance().getString(AppSettings.SettingKey.RECORDING_FORMAT, AppSettings.DEFAULT_RECORDING_FORMAT);
        format = "THREE_GP".equals(setting) ? "3GP" : setting;
        recordingFolder = AppHelper.getRecordingDirectory();
        file = AppHelper.getNewRecordingFilePath(format, recordingFolder.getAbsolutePath());
        skipSilence = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.SKIP_SILENCE, false);
        // The gain and silence level the main screen's dialogs stored.
        inputGain = AppSettings.getInstance().getSettingInt(AppSettings.CURRENT_GAIN, 0);
        noiseDb = NoiseDB.valueOf(AppSettings.getInstance().getSettingInt(AppSettings.SKIP_SILENCE_THRESHOLD, noiseDb.value()));
    }

    public String getFormat() {
        return format;
    }

    public File getFile() {
        return file;
    }

    public File getRecordingFolder() {
        return recordingFolder;
    }

    public int getState() {
        return state;
    }

    public boolean isRecording() {
        return state == STATE_RECORDING;
    }

    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    public boolean isIdle() {
        return state == STATE_IDLE;
    }

    /** true: recording (again); false: idle. */
    public void setActive(boolean active) {
        if (active && state != STATE_RECORDING) {
            activeSince = SystemClock.elapsedRealtime();
        }
        if (!active) {
            position = getPosition();
        }
        state = active ? STATE_RECORDING : STATE_IDLE;
    }

    public void pause() {
        position = getPosition();
        state = STATE_PAUSED;
    }

    /** The recording has ended: the position stops where it is. */
    public void finishRecording() {
        setActive(false);
    }

    /** Back to idle with no live level. The file and notes stay for the save that may still run. */
    public void reset() {
        setActive(false);
        volume = 0;
        amplitude = 0;
    }

    /** Formats whose file is finished off the main thread, or by MediaRecorder, are saved a moment after the stop. */
    public boolean formatRequiresDelay() {
        return !"WAV".equals(format);
    }

    /** Recorded time in ms, pauses left out. */
    public long getPosition() {
        return state == STATE_RECORDING ? position + SystemClock.elapsedRealtime() - activeSince : position;
    }

    public int getSplitCount() {
        return splitCount;
    }

    public void countSplit() {
        splitCount++;
    }

    public void addNote(Note note) {
        notes.add(note);
    }

    /** Stores the notes taken while recording under the saved recording and returns its row. */
    public RecordingFile getRecording(long recordingId) {
        for (Note note : notes) {
            note.setRecordingId(recordingId);
            NoteRepository.getInstance().save(note);
        }
        notes.clear();
        return RecordingRepository.getInstance().getRecording(recordingId);
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setAmplitude(double amplitude) {
        this.amplitude = amplitude;
    }

    public int getInputGain() {
        return inputGain;
    }

    public void setInputGain(int inputGain) {
        this.inputGain = inputGain;
    }

    public NoiseDB getNoiseDb() {
        return noiseDb;
    }

    public void updateNoiseDb(NoiseDB noiseDb, int recordingNoiseThreshold) {
        this.noiseDb = noiseDb;
    }

    public boolean isSkipSilence() {
        return skipSilence;
    }

    public void setSkipSilenceEnabled(boolean skipSilence) {
        this.skipSilence = skipSilence;
    }

    /** A note the user types while recording; kept with the others until the recording is saved. */
    public void addLiveNote(LiveNote note) {
        addNote(note);
    }

    /** The note taken at that time of the recording, or null. */
    public Note getLiveNote(long recordTime) {
        for (Note note : notes) {
            if (note.position == recordTime) {
                return note;
            }
        }
        return null;
    }

    /** Gives the note taken at the same time the edited text. */
    public void updateLiveNote(LiveNote edited) {
        Note note = getLiveNote(edited.getRecordTime());
        if (note != null) {
            note.setText(edited.body);
        }
    }

    public long getElapsedTime() {
        return getPosition();
    }

    public File getRecordingFile() {
        return file;
    }
}
