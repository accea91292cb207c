package com.ixvevex.asr.folderwatcher.entity;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverter;

import java.util.Date;

/** A watched import folder: its tree Uri, the title shown, and how its files are imported. */
@Entity(tableName = "ImportEntities")
public class ImportEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @NonNull
    public String location = "";
    @NonNull
    public String title = "";
    public boolean deleteAfterImport;
    public boolean showNotificationOnImport;
    public boolean cloudUploadOnImport;
    public Date lastRunTime;

    public long getId() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public Uri getLocationUri() {
        return Uri.parse(location);
    }

    public String getTitle() {
        return title;
    }

    public boolean isDeleteAfterImport() {
        return deleteAfterImport;
    }

    public Date getLastRunTime() {
        return lastRunTime;
    }

    public void setLastRunTime(Date lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    /** lastRunTime is stored as milliseconds. */
    public static class DateConverter {
        @TypeConverter
        public static Long toMillis(Date date) {
            return date == null ? null : date.getTime();
        }

        @TypeConverter
        public static Date fromMillis(Long millis) {
            return millis == null ? null : new Date(millis);
        }
    }
}
