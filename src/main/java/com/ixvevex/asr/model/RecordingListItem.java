package com.ixvevex.asr.model;

import com.ixvevex.asr.room.entities.RecordingFile;

/**
 * A list entry that shows one recording.
 */
public class RecordingListItem implements ListItem {

    private final RecordingFile recording;

    public RecordingListItem(RecordingFile recording) {
        this.recording = recording;
    }

    public RecordingFile getRecording() {
        return recording;
    }
}
