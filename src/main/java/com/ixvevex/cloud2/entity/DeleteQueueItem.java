package com.ixvevex.cloud2.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A file removed in the app, to be deleted from the cloud services that delete. */
@Entity(tableName = "delete_jobs")
public class DeleteQueueItem {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @NonNull
    public String fileName;

    public DeleteQueueItem(@NonNull String fileName) {
        this.fileName = fileName;
    }
}
