package com.ixvevex.cloud2.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.ixvevex.cloud2.entity.CloudService;

import java.util.List;

@Dao
public interface CloudServiceDao {
    @Insert
    long insert(CloudService cloudService);

    @Update
    void update(CloudService cloudService);

    @Query("SELECT * from cloud_services")
    List<CloudService> getAll();

    @Query("SELECT COUNT(*) from cloud_services WHERE serviceProvider=:serviceProvider")
    int countConfigs(int serviceProvider);
}
