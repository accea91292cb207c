package com.ixvevex.asr.playback;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Audio focus through AudioFocusRequest (API 26+). The request is kept so that abandonFocus hands
 * back the same one.
 */
@RequiresApi(Build.VERSION_CODES.O)
public class AudioFocusHelper {
    private final AudioManager audioManager;
    private AudioFocusRequest request;

    public AudioFocusHelper(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public int requestFocus(AudioManager.OnAudioFocusChangeListener listener) {
        request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setOnAudioFocusChangeListener(listener)
                .build();
        return audioManager.requestAudioFocus(request);
    }

    public void abandonFocus() {
        if (request != null) {
            audioManager.abandonAudioFocusRequest(request);
            request = null;
        }
    }
}
