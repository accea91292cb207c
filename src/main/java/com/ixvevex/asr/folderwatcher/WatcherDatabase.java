/*
 * Declares the Room database for folder-watcher entries, with a single ImportEntity table at
 * version 1 and ImportEntity.DateConverter for type conversion; it is shared through getInstance
 * and gives access to ImportDao.
 */
package com.ixvevex.asr.folderwatcher;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.ixvevex.asr.folderwatcher.entity.ImportEntity;

@Database(entities = {ImportEntity.class}, version = 1, exportSchema = false)
@TypeConverters(ImportEntity.DateConverter.class)
public abstract class WatcherDatabase extends RoomDatabase {
    public static volatile WatcherDatabase instance;

    // Double-checked locking on the volatile field builds the database at most once per process;
    // it is built from the application context rather than from the caller's context.
    public static WatcherDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (WatcherDatabase.class) {
                if (instance == null) {
                    instance = Room
                            .databaseBuilder(context.getApplicationContext(), WatcherDatabase.class, "folder-watcher.db")
                            .build();
                }
            }
        }
        return instance;
    }


    //Dao
    public abstract ImportDao getImportDao();
}
