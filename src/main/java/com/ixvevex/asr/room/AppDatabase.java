/*
 * Declares the Room database over four entity classes at schema version 2 and keeps one
 * process-wide instance of it. getInstance builds that instance on the first call and returns the
 * same object afterwards; callers then reach data through the four abstract DAO getters, which
 * AppDatabase_Impl implements.
 */
package com.ixvevex.asr.room;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.ixvevex.asr.room.dao.NoteDao;
import com.ixvevex.asr.room.dao.RecordingAndTagDao;
import com.ixvevex.asr.room.dao.RecordingDao;
import com.ixvevex.asr.room.dao.TagDao;
import com.ixvevex.asr.room.entities.Note;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.entities.RecordingTag;
import com.ixvevex.asr.room.entities.Tag;

@Database(entities = {RecordingFile.class, Tag.class, RecordingTag.class, Note.class}, version = 2, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public static volatile AppDatabase instance;

    // Double-checked locking on the volatile instance; the application context is kept instead of
    // the caller's context.
    public static AppDatabase getInstance(final Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // Queries may run on the main thread. Upgrading from 1 to 2 runs
                    // migration1To2; any version step without a registered migration recreates the
                    // database and loses its rows.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "asr-database")
                            .allowMainThreadQueries()
                            .addMigrations(migration1To2)
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return instance;
    }


    public abstract RecordingDao recordingDao();

    public abstract TagDao tagDao();

    public abstract RecordingAndTagDao recordingAndTagDao();

    public abstract NoteDao noteDao();

    // Schema version 1 to 2: adds the is_playing column to RecordingFiles
    public static final Migration migration1To2 = new Migration(1, 2) {

        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // DEFAULT 0 lets SQLite add a NOT NULL column to a table that already has rows, each
            // of which gets 0.
            database.execSQL("ALTER TABLE RecordingFiles ADD COLUMN is_playing INTEGER NOT NULL DEFAULT 0");
        }
    };
}
