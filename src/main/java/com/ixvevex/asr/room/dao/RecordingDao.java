package com.ixvevex.asr.room.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.ixvevex.asr.room.entities.RecordingFile;

import java.util.List;

@Dao
public interface RecordingDao {

    @Insert
    long insert(RecordingFile recording);

    @Update
    void update(RecordingFile recording);

    @Query("SELECT * FROM RecordingFiles WHERE id = :id")
    RecordingFile getById(long id);

    @Query("SELECT * FROM RecordingFiles WHERE file = :path LIMIT 1")
    RecordingFile getByPath(String path);

    @Query("SELECT * FROM RecordingFiles WHERE name = :name LIMIT 1")
    RecordingFile getByName(String name);

    @Delete
    void delete(RecordingFile recording);

    @Query("SELECT * FROM RecordingFiles")
    LiveData<List<RecordingFile>> getAllLive();

    @Query("SELECT RecordingFiles.* FROM RecordingFiles JOIN RecordingAndTags ON RecordingAndTags.recordingId = RecordingFiles.id WHERE RecordingAndTags.tagId = :tagId")
    LiveData<List<RecordingFile>> getForTag(long tagId);

    @Query("SELECT * FROM RecordingFiles ORDER BY date")
    List<RecordingFile> getAll();
}
