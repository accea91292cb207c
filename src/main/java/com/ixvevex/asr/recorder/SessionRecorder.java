package com.ixvevex.asr.recorder;

import android.media.AudioFormat;
import android.os.Handler;
import android.os.Looper;

import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.model.RecordingSession;
import com.ixvevex.asr.recorders.BasicRecorder;
import com.ixvevex.audio.model.AudioSource;

/**
 * Runs one of the recorders in asr/recorders for a session and reports its level and length every
 * 100 ms while it records.
 */
class SessionRecorder implements Recorder {

    private static final long TICK_MS = 100;
    /** The largest data size a WAV header can give, less the 36 header bytes the RIFF size counts. */
    static final long WAV_MAX_LENGTH = 0xFFFFFFFFL - 36;

    private final RecordingSession session;
    private final RecordListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int sampleRate;
    private final int channelConfig;
    private final int bitrate;
    private int source;
    private BasicRecorder recorder;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            int amplitude = recorder.getMaxAmplitude();
            listener.onVolumeChanged(amplitude > 0 ? (int) (20 * Math.log10(amplitude)) : 0, amplitude);
            listener.onLengthChanged(recorder.getLength());
            if ("WAV".equals(session.getFormat()) && recorder.getLength() >= WAV_MAX_LENGTH) {
                listener.onError(RecorderError.WAVMaximumSizeReached);
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    SessionRecorder(RecordingSession session, RecordListener listener, int source, int sampleRate, int channelConfig, int bitrate) {
        this.session = session;
        this.listener = listener;
        this.source = source;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.bitrate = bitrate;
    }

    @Override
    public void start() {
        recorder = RecorderFactory.createBasicRecorder(session.getFormat(), session.getFile(), source, sampleRate, channelConfig, bitrate);
        recorder.setOutputFile(session.getFile().getAbsolutePath());
        recorder.setGain(session.getInputGain());
        recorder.prepare();
        if (recorder.getRecordingState() == BasicRecorder.RecordingState.ERROR) {
            listener.onError(RecorderError.RecorderNotReady);
            return;
        }
        recorder.start();
        // Only the OGG recorder starts from this call; the others leave it empty.
        recorder.start(source, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, AppHelper.getVorbisQuality(bitrate));
        session.setActive(true);
        handler.postDelayed(tick, TICK_MS);
        listener.onStarted();
    }

    @Override
    public void pause() {
        recorder.pause();
        listener.onPaused();
    }

    @Override
    public void resume() {
        recorder.resume();
        listener.onResumed();
    }

    @Override
    public void stop() {
        handler.removeCallbacks(tick);
        recorder.stop();
        recorder.release();
        listener.onStopped();
    }

    @Override
    public boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    @Override
    public boolean isPaused() {
        return recorder != null && recorder.getRecordingState() == BasicRecorder.RecordingState.PAUSED;
    }

    @Override
    public long getLength() {
        return recorder == null ? 0 : recorder.getLength();
    }

    @Override
    public void setInputGain(int gain) {
        if (recorder != null) {
            recorder.setGain(gain);
        }
    }

    /** The recorders in asr/recorders have no silence detection of their own; skip silence works from the level. */
    @Override
    public void setSilenceDetection(boolean enabled) {
    }

    @Override
    public void setAudioSource(AudioSource audioSource) {
        source = audioSource.value;
    }
}
