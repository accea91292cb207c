package com.ixvevex.asr.room.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.ixvevex.asr.room.entities.Note;

import java.util.List;

@Dao
public interface NoteDao {

    @Insert
    long insert(Note note);

    @Update
    void update(Note note);

    @Delete
    void delete(Note note);

    @Query("SELECT * FROM Notes WHERE recordingId = :recordingId ORDER BY position")
    List<Note> getForRecording(long recordingId);

    @Query("SELECT * FROM Notes WHERE recordingId = :recordingId ORDER BY position")
    LiveData<List<Note>> getForRecordingLive(long recordingId);
}
