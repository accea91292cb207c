package com.ixvevex.asr.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaRecorder;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.model.RecordingSession;
import com.ixvevex.asr.recorders.AACAudioRecorder;
import com.ixvevex.asr.recorders.AMRAudioRecorder;
import com.ixvevex.asr.recorders.BasicRecorder;
import com.ixvevex.asr.recorders.FLACAudioRecorder;
import com.ixvevex.asr.recorders.Mp3AudioRecorder;
import com.ixvevex.asr.recorders.Mp4AudioRecorder;
import com.ixvevex.asr.recorders.OldWavAudioRecorder;
import com.ixvevex.asr.recorders.ThreeGPAudioRecorder;
import com.ixvevex.asr.recorders.VorbisAudioRecorder;

import java.io.File;

/**
 * Makes the recorder for a session: the recorder in asr/recorders for the session's format, set up
 * from the settings (SAMPLERATE, BITRATE in kbps, RECORD_STEREO, DEFAULT_MIC).
 */
public class RecorderFactory {

    public static Recorder createRecorder(Context context, RecordingSession session, RecordListener listener) {
        AppSettings settings = App.getAppSettings();
        int sampleRate = Integer.parseInt(settings.getSettingString(AppSettings.SAMPLERATE, AppSettings.DEFAULT_SAMPLERATE));
        int bitrate = Integer.parseInt(settings.getSettingString(AppSettings.BITRATE, AppSettings.DEFAULT_BITRATE));
        int channelConfig = settings.getSettingBoolean(AppSettings.RECORD_STEREO, false) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int source = "CAMCORDER".equals(settings.getSettingString(AppSettings.DEFAULT_MIC, AppSettings.DEFAULT_DEFAULT_MIC))
                ? MediaRecorder.AudioSource.CAMCORDER : MediaRecorder.AudioSource.MIC;
        return new SessionRecorder(session, listener, source, sampleRate, channelConfig, bitrate);
    }

    /** The recorder that writes the given format (the RECORDING_FORMAT values; anything else records OGG). */
    static BasicRecorder createBasicRecorder(String format, File file, int source, int sampleRate, int channelConfig, int bitrate) {
        switch (format) {
            case "WAV":
                return new OldWavAudioRecorder(source, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            case "AAC":
                return new AACAudioRecorder(source, sampleRate, channelConfig, bitrate);
            case "MP4":
                return new Mp4AudioRecorder(source, sampleRate, channelConfig, bitrate);
            case "AMR":
                return new AMRAudioRecorder(source, sampleRate, channelConfig, bitrate);
            case "3GP":
                return new ThreeGPAudioRecorder(source, sampleRate, channelConfig, bitrate);
            case "MP3":
                return new Mp3AudioRecorder(source, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bitrate);
            case "FLAC":
                return new FLACAudioRecorder(source, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, AppHelper.getFlacQuality(bitrate));
            default:
                return new VorbisAudioRecorder(file);
        }
    }
}
