package com.ixvevex.cloud2.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.ixvevex.cloud2.config.ServiceConfig;
import com.ixvevex.cloud2.db.Converters;
import com.ixvevex.cloud2.model.ServiceProvider;

/** One configured cloud service: its provider, its config (kept as the config's JSON) and its switches. */
@Entity(tableName = "cloud_services")
public class CloudService {
    @PrimaryKey(autoGenerate = true)
    private long id;
    /** The provider's value and the config's JSON: Room's columns hold no Kotlin types. */
    @ColumnInfo(name = "serviceProvider")
    private int provider;
    @NonNull
    @ColumnInfo(name = "serviceConfig")
    private String config;
    private boolean isEnabled = true;
    private boolean isCloudDeleteEnabled;

    public CloudService(int provider, @NonNull String config) {
        this.provider = provider;
        this.config = config;
    }

    @Ignore
    public CloudService(@NonNull ServiceProvider serviceProvider, @NonNull ServiceConfig serviceConfig) {
        this(serviceProvider.getValue(), serviceConfig.toJson());
    }

    public int getProvider() {
        return provider;
    }

    public void setProvider(int provider) {
        this.provider = provider;
    }

    @NonNull
    public String getConfig() {
        return config;
    }

    public void setConfig(@NonNull String config) {
        this.config = config;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @NonNull
    public ServiceProvider getServiceProvider() {
        return ServiceProvider.Companion.fromValue(provider);
    }

    @NonNull
    public ServiceConfig getServiceConfig() {
        return Converters.toServiceConfig(config);
    }

    public void setServiceConfig(@NonNull ServiceConfig serviceConfig) {
        this.config = serviceConfig.toJson();
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public boolean isCloudDeleteEnabled() {
        return isCloudDeleteEnabled;
    }

    public void setCloudDeleteEnabled(boolean cloudDeleteEnabled) {
        isCloudDeleteEnabled = cloudDeleteEnabled;
    }

    @NonNull
    @Override
    public String toString() {
        return "CloudService(id=" + id + ", serviceProvider=" + getServiceProvider() + ", serviceConfig=" + getServiceConfig()
                + ", isEnabled=" + isEnabled + ", isCloudDeleteEnabled=" + isCloudDeleteEnabled + ")";
    }
}
