package com.ixvevex.asr.room.entities;

import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/** A note at a position of a recording: one row of Notes. */
@Entity(tableName = "Notes",
        foreignKeys = @ForeignKey(entity = RecordingFile.class, parentColumns = "id", childColumns = "recordingId", onDelete = ForeignKey.CASCADE),
        indices = @Index("recordingId"))
public class Note {

    @PrimaryKey(autoGenerate = true)
    public long id;
    public String body;
    public long position;
    public long recordingId;

    public String getText() {
        return body;
    }

    public void setText(String text) {
        this.body = text;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setRecordingId(long recordingId) {
        this.recordingId = recordingId;
    }

    @Override
    public String toString() {
        return body;
    }
}
