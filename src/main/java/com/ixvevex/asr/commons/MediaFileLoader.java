package com.ixvevex.asr.commons;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.ixvevex.asr.debug.Logger;

import java.io.File;

/** Opens the audio file of a file Uri. */
public final class MediaFileLoader {

    private MediaFileLoader() {
    }

    /** With readDuration, the length comes from the file's media data. */
    public static MediaFile load(Context context, Uri uri, boolean readDuration) {
        File file = new File(uri.getPath());
        long duration = 0;
        if (readDuration && file.canRead()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = value == null ? 0 : Long.parseLong(value);
            } catch (RuntimeException e) {
                Logger.logException(e);
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        return new MediaFile(file, duration);
    }
}
