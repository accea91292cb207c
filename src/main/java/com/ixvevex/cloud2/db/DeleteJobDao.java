package com.ixvevex.cloud2.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.ixvevex.cloud2.entity.DeleteQueueItem;

import java.util.List;

@Dao
public interface DeleteJobDao {
    @Insert
    long insert(DeleteQueueItem item);

    @Query("SELECT * from delete_jobs")
    List<DeleteQueueItem> getAll();

    @Query("DELETE from delete_jobs")
    void deleteAll();
}
