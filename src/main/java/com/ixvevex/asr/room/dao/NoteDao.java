package com.ixvevex.asr.room.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.ixvevex.asr.room.entities.Note;

import java.util.List;

@Dao
public interface NoteDao {

    @Insert
    long insert(Note note);

    @Query("SELECT * FROM Notes WHERE recordingId = :recordingId ORDER BY position")
    List<Note> getForRecording(long recordingId);
}
