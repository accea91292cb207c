package com.ixvevex.asr.model;

import com.ixvevex.asr.room.entities.Note;

/**
 * A note taken while recording, stamped with its time in the recording. The session keeps it
 * until the recording is saved, then it is stored as the recording's Note.
 */
public class LiveNote extends Note {

    public void setRecordTime(long recordTime) {
        setPosition(recordTime);
    }

    public long getRecordTime() {
        return position;
    }
}
