package com.ixvevex.audio.recorderprofile.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.model.FileNamer;

/**
 * A recording profile: a named set of encoder settings, stored in the Profiles table. A new object
 * holds the current settings, so new RecordingProfile() is the profile in use; Room fills in the
 * stored columns of a saved one.
 */
@Entity(tableName = "Profiles")
public class RecordingProfile {

    @PrimaryKey(autoGenerate = true)
    public long id;
    @NonNull
    public String profileName = "";
    public int audioChannel;
    @NonNull
    public String recordingFormat;
    public int bitRate;
    public int bitRateMode;
    public int sampleRate;

    @Ignore
    private final int gain;
    @Ignore
    private boolean skipSilenceEnabled;
    @Ignore
    private final boolean autoStartEnabled;

    public RecordingProfile() {
        AppSettings settings = AppSettings.getInstance();
        recordingFormat = settings.getSettingString(AppSettings.RECORDING_FORMAT, AppSettings.DEFAULT_RECORDING_FORMAT);
        bitRate = parse(settings.getSettingString(AppSettings.BITRATE, AppSettings.DEFAULT_BITRATE));
        sampleRate = parse(settings.getSettingString(AppSettings.SAMPLERATE, AppSettings.DEFAULT_SAMPLERATE));
        audioChannel = settings.getSettingBoolean(AppSettings.RECORD_STEREO, false) ? 2 : 1;
        gain = settings.getSettingInt(AppSettings.CURRENT_GAIN, 0);
        skipSilenceEnabled = settings.getBoolean(AppSettings.SettingKey.SKIP_SILENCE, false);
        autoStartEnabled = settings.getSettingBoolean(AppSettings.RECORD_ON_START, false);
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getGain() {
        return gain;
    }

    public boolean isSkipSilenceEnabled() {
        return skipSilenceEnabled;
    }

    public void setSkipSilenceEnabled(boolean skipSilenceEnabled) {
        this.skipSilenceEnabled = skipSilenceEnabled;
    }

    public boolean isAutoStartEnabled() {
        return autoStartEnabled;
    }

    public FileNamer getFileNamer() {
        return new FileNamer(recordingFormat);
    }

    @NonNull
    @Override
    public String toString() {
        return profileName + " (" + recordingFormat + ", " + bitRate + " kbps, " + sampleRate + " Hz, " + (audioChannel == 2 ? "stereo" : "mono") + ")";
    }
}
