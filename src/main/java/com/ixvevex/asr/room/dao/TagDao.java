package com.ixvevex.asr.room.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.ixvevex.asr.room.entities.Tag;

import java.util.List;

@Dao
public interface TagDao {

    @Query("SELECT * FROM Tags ORDER BY importance DESC, name")
    LiveData<List<Tag>> getAll();

    @Query("SELECT * FROM Tags WHERE id = :id")
    Tag getById(long id);

    @Query("SELECT * FROM Tags WHERE name = :name LIMIT 1")
    Tag getByName(String name);

    @Insert
    long insert(Tag tag);
}
