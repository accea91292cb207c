package com.ixvevex.cloud2.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.ixvevex.cloud2.entity.UploadJob;
import com.ixvevex.cloud2.entity.UploadJobState;

import java.util.List;

@Dao
public interface UploadJobDao {
    @Insert
    long insert(UploadJob uploadJob);

    @Update
    void update(UploadJob uploadJob);

    @Query("SELECT * from upload_jobs WHERE state IN(:states) ORDER BY itemIdInAppDb DESC")
    List<UploadJob> getByStates(UploadJobState[] states);

    @Query("SELECT * from upload_jobs WHERE cloudServiceId=:cloudServiceId AND state IN(:states) ORDER BY itemIdInAppDb DESC")
    List<UploadJob> getByServiceAndStates(long cloudServiceId, UploadJobState[] states);

    @Query("SELECT * from upload_jobs WHERE id=:id")
    UploadJob getById(long id);
}
