package com.ixvevex.asr.model;

import java.util.List;

import unnamed.Recording;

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

    public static RecordingSortInfo fromRecordings(List<Recording> recordings) {
        long size = 0;
        for (Recording recording : recordings) {
            size += recording.getSize();
        }
        return new RecordingSortInfo(size, recordings.size());
    }
}
