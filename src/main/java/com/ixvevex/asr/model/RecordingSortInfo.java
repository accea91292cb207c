package com.ixvevex.asr.model;

import java.util.List;

import com.ixvevex.asr.room.entities.RecordingFile;

/**
 * Total size and number of the recordings listed.
 */
public class RecordingSortInfo {

    public final long totalSize;
    public final int count;

    public RecordingSortInfo(long totalSize, int count) {
        this.totalSize = totalSize;
        this.count = count;
    }

    public static RecordingSortInfo fromRecordings(List<RecordingFile> recordings) {
        long size = 0;
        for (RecordingFile recording : recordings) {
            size += recording.getSize();
        }
        return new RecordingSortInfo(size, recordings.size());
    }
}
