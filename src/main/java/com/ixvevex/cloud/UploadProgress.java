package com.ixvevex.cloud;

import com.ixvevex.asr.room.entities.RecordingFile;

/** The recording a batch upload has just handed on, and how many it has handed on so far. */
public class UploadProgress {
    public final RecordingFile recording;
    public final int progress;

    public UploadProgress(RecordingFile recording, int progress) {
        this.recording = recording;
        this.progress = progress;
    }
}
