package com.ixvevex.audiocutter;

import android.content.Context;
import android.net.Uri;

import com.ixvevex.asr.commons.MediaFile;
import com.ixvevex.asr.commons.MediaFileLoader;
import com.ixvevex.asr.commons.TimeFormatter;

/** The cutter's look at an audio file. */
public final class AudioUtils {

    private AudioUtils() {
    }

    public static AudioFileInfo getFileInfo(Context context, Uri uri, boolean readDuration) {
        MediaFile file = MediaFileLoader.load(context, uri, readDuration);
        return new AudioFileInfo(file.getFile().getName(), file.getDurationMillis(), file.exists());
    }

    public static String formatTime(long millis, boolean withTenths) {
        return TimeFormatter.format(millis, withTenths);
    }
}
