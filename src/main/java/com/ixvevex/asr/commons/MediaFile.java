package com.ixvevex.asr.commons;

import com.ixvevex.audiocutter.FileUtils;

import java.io.File;

/** An audio file with the length its media data gives (0 when unreadable). */
public class MediaFile {
    private final File file;
    private final long durationMillis;

    public MediaFile(File file, long durationMillis) {
        this.file = file;
        this.durationMillis = durationMillis;
    }

    public boolean exists() {
        return file.canRead();
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public int getDurationSeconds() {
        return (int) (durationMillis / 1000);
    }

    public String getExtension() {
        return FileUtils.getExtension(file.getName());
    }

    public File getFile() {
        return file;
    }
}
