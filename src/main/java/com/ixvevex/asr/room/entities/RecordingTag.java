package com.ixvevex.asr.room.entities;

import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/** Links a recording to a tag: one row of RecordingAndTags. */
@Entity(tableName = "RecordingAndTags",
        foreignKeys = {
                @ForeignKey(entity = RecordingFile.class, parentColumns = "id", childColumns = "recordingId", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = Tag.class, parentColumns = "id", childColumns = "tagId", onDelete = ForeignKey.CASCADE)},
        indices = {@Index("recordingId"), @Index("tagId")})
public class RecordingTag {

    @PrimaryKey(autoGenerate = true)
    public long id;
    public long recordingId;
    public long tagId;

    public void setRecordingId(long recordingId) {
        this.recordingId = recordingId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }
}
