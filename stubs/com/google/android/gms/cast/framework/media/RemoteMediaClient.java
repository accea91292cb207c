/* Stand-in for the Google Cast framework (play-services-cast-framework, Google-only, not served on Maven Central):
 * no cast devices are ever found, so no session starts. Only the members the app calls. */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaStatus;

/** The player on the cast device: it keeps its state; with no device there is no progress to report. */
public class RemoteMediaClient {
    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    private MediaStatus mediaStatus = new MediaStatus(MediaStatus.PLAYER_STATE_IDLE);

    public boolean addProgressListener(ProgressListener listener, long periodMs) {
        return listener != null;
    }

    public void removeProgressListener(ProgressListener listener) {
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
