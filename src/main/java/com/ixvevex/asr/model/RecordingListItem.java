package com.ixvevex.asr.model;

import unnamed.Recording;

/**
 * A list entry that shows one recording.
 */
public class RecordingListItem implements ListItem {

    private final Recording recording;

    public RecordingListItem(Recording recording) {
        this.recording = recording;
    }

    public Recording getRecording() {
        return recording;
    }
}
