/* Stand-in for the Google Cast framework (play-services-cast-framework, Google-only, not served on Maven Central):
 * no cast devices are ever found, so no session starts. Only the members the app calls. */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaStatus;

import java.util.HashMap;
import java.util.Map;

/** The player on the cast device: it keeps its state and its progress listeners. */
public class RemoteMediaClient {
    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    private final Map<ProgressListener, Long> progressListeners = new HashMap<>();
    private MediaStatus mediaStatus = new MediaStatus(MediaStatus.PLAYER_STATE_IDLE);

    public boolean addProgressListener(ProgressListener listener, long periodMs) {
        if (listener == null) {
            return false;
        }
        progressListeners.put(listener, periodMs);
        return true;
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public void play() {
        mediaStatus = new MediaStatus(MediaStatus.PLAYER_STATE_PLAYING);
    }

    public void stop() {
        mediaStatus = new MediaStatus(MediaStatus.PLAYER_STATE_IDLE);
    }
}
