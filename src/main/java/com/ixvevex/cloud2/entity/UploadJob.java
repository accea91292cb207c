package com.ixvevex.cloud2.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.ixvevex.cloud2.db.Converters;
import com.ixvevex.cloud2.model.CloudItem;

/** One recording waiting for one cloud service. */
@Entity(tableName = "upload_jobs")
public class UploadJob {
    @PrimaryKey(autoGenerate = true)
    private long id;
    private long cloudServiceId;
    private long itemIdInAppDb;
    @NonNull
    private UploadJobState state = UploadJobState.PENDING;
    /** The item's JSON: Room's columns hold no Kotlin types. */
    @NonNull
    @ColumnInfo(name = "cloudItem")
    private String item;

    public UploadJob(long cloudServiceId, long itemIdInAppDb, @NonNull String item) {
        this.cloudServiceId = cloudServiceId;
        this.itemIdInAppDb = itemIdInAppDb;
        this.item = item;
    }

    @Ignore
    public UploadJob(long cloudServiceId, @NonNull CloudItem cloudItem) {
        this(cloudServiceId, cloudItem.getItemIdInAppDb(), cloudItem.toJson());
    }

    @NonNull
    public String getItem() {
        return item;
    }

    public void setItem(@NonNull String item) {
        this.item = item;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCloudServiceId() {
        return cloudServiceId;
    }

    public void setCloudServiceId(long cloudServiceId) {
        this.cloudServiceId = cloudServiceId;
    }

    public long getItemIdInAppDb() {
        return itemIdInAppDb;
    }

    public void setItemIdInAppDb(long itemIdInAppDb) {
        this.itemIdInAppDb = itemIdInAppDb;
    }

    @NonNull
    public UploadJobState getState() {
        return state;
    }

    public void setState(@NonNull UploadJobState state) {
        this.state = state;
    }

    @NonNull
    public CloudItem getCloudItem() {
        return Converters.toCloudItem(item);
    }
}
