package com.ixvevex.asr.folderwatcher;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.ixvevex.asr.folderwatcher.entity.ImportEntity;

import java.util.List;

@Dao
public interface ImportDao {
    @Query("SELECT * FROM ImportEntities ORDER BY id")
    List<ImportEntity> getAll();

    @Query("SELECT * FROM ImportEntities ORDER BY id")
    LiveData<List<ImportEntity>> observeAll();

    @Insert
    long insert(ImportEntity entity);

    @Update
    void update(ImportEntity entity);

    @Delete
    void delete(ImportEntity entity);
}
