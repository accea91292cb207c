package com.ixvevex.asr.room;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import unnamed.NoteDao;
import unnamed.RecordingAndTagDao;
import unnamed.RecordingDao;
import unnamed.SchemaMigration;
import unnamed.SqlDatabase;
import unnamed.TagDao;

/**
 * Room singleton. Its schema version is 2, and migration1To2 carries version-1 files forward.
 */
public abstract class AppDatabase extends RoomDatabase {

    public static AppDatabase instance;

    public static AppDatabase getInstance(final Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context is used so the singleton never holds an Activity.
                    // Renaming "asr-database" would open a different, empty file.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "asr-database")
                            .c()
                            .b(migration1To2)
                            .e()
                            .d();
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
    public static final SchemaMigration migration1To2 = new SchemaMigration(1, 2) {

        @Override
        public void migrate(SqlDatabase database) {
            // SQLite needs a DEFAULT to add a NOT NULL column, so existing rows get is_playing =
            // 0.
            database.execSql("ALTER TABLE RecordingFiles ADD COLUMN is_playing INTEGER NOT NULL DEFAULT 0");
        }
    };
}
