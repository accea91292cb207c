package com.ixvevex.audiocutter;

/** What the cutter knows of its source: the file's name and the audio's length. */
public class AudioFileInfo {
    private final String fileName;
    private final long durationMillis;
    private final boolean valid;

    public AudioFileInfo(String fileName, long durationMillis, boolean valid) {
        this.fileName = fileName;
        this.durationMillis = durationMillis;
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public int getDurationSeconds() {
        return (int) (durationMillis / 1000);
    }

    public String getFileName() {
        return fileName;
    }
}
