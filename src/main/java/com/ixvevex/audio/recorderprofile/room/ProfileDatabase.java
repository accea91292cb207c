/*
 * Declares the Room database for RecordingProfile rows and gives the app one shared instance,
 * backed by the file encoder-profiles.db. getInstance builds it on first use under a class lock
 * and reuses it after that.
 */
package com.ixvevex.audio.recorderprofile.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.ixvevex.audio.recorderprofile.entity.RecordingProfile;

@Database(entities = {RecordingProfile.class}, version = 1, exportSchema = false)
public abstract class ProfileDatabase extends RoomDatabase {
    public static volatile ProfileDatabase instance;

    public static ProfileDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (ProfileDatabase.class) {
                if (instance == null) {
                    // The application context is used so the singleton holds no reference to the
                    // caller's Activity or Service.
                    instance = Room.databaseBuilder(context.getApplicationContext(), ProfileDatabase.class, "encoder-profiles.db").build();
                }
            }
        }
        return instance;
    }

    public abstract ProfileDao profileDao();
}
