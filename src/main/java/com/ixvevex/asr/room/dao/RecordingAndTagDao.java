package com.ixvevex.asr.room.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.ixvevex.asr.room.entities.RecordingTag;
import com.ixvevex.asr.room.entities.Tag;

import java.util.List;

@Dao
public interface RecordingAndTagDao {

    @Query("SELECT * FROM RecordingAndTags WHERE recordingId = :recordingId AND tagId = :tagId LIMIT 1")
    RecordingTag find(long recordingId, long tagId);

    @Insert
    void insert(List<RecordingTag> links);

    @Delete
    void delete(List<RecordingTag> links);

    @Query("SELECT Tags.* FROM Tags JOIN RecordingAndTags ON RecordingAndTags.tagId = Tags.id WHERE RecordingAndTags.recordingId = :recordingId ORDER BY Tags.name")
    List<Tag> getTags(long recordingId);
}
