package com.ixvevex.cloud2.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.ixvevex.cloud2.entity.CloudService;
import com.ixvevex.cloud2.entity.DeleteQueueItem;
import com.ixvevex.cloud2.entity.UploadJob;

/** The cloud services' database: the upload queue, the delete queue and the configured services. */
@Database(entities = {UploadJob.class, DeleteQueueItem.class, CloudService.class}, version = 1, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class DB extends RoomDatabase {
    private static volatile DB instance;

    public static DB getInstance(Context context) {
        if (instance == null) {
            synchronized (DB.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), DB.class, "cloud2.db")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }

    public abstract UploadJobDao uploadJobDao();

    public abstract DeleteJobDao deleteJobDao();

    public abstract CloudServiceDao cloudServiceDao();
}
