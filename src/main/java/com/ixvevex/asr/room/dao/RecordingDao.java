package com.ixvevex.asr.room.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import com.ixvevex.asr.room.entities.RecordingFile;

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

    @Query("SELECT * FROM RecordingFiles ORDER BY date")
    List<RecordingFile> getAll();
}
