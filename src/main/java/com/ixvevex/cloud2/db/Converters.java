package com.ixvevex.cloud2.db;

import androidx.room.TypeConverter;

import com.ixvevex.cloud2.MoshiProvider;
import com.ixvevex.cloud2.config.BoxConfig;
import com.ixvevex.cloud2.config.DropBoxConfig;
import com.ixvevex.cloud2.config.EMAILConfig;
import com.ixvevex.cloud2.config.FTPConfig;
import com.ixvevex.cloud2.config.GoogleDriveConfig;
import com.ixvevex.cloud2.config.LocalConfig;
import com.ixvevex.cloud2.config.OneDriveConfig;
import com.ixvevex.cloud2.config.OpenAiWhisperConfig;
import com.ixvevex.cloud2.config.SFTPConfig;
import com.ixvevex.cloud2.config.ServiceConfig;
import com.ixvevex.cloud2.config.WebDAVConfig;
import com.ixvevex.cloud2.config.WebhookConfig;
import com.ixvevex.cloud2.entity.UploadJobState;
import com.ixvevex.cloud2.model.CloudItem;
import com.ixvevex.cloud2.model.JsonProvider;
import com.ixvevex.cloud2.model.ServiceProvider;

import java.io.IOException;
import java.util.Map;

/** Room's columns for the upload state, and the cloud types read back from their JSON columns. */
public class Converters {
    @TypeConverter
    public static String fromUploadJobState(UploadJobState state) {
        return state.name();
    }

    @TypeConverter
    public static UploadJobState toUploadJobState(String state) {
        return UploadJobState.valueOf(state);
    }

    public static CloudItem toCloudItem(String json) {
        return JsonProvider.INSTANCE.get().decodeFromString(CloudItem.Companion.serializer(), json);
    }

    /** The config's class is the one of the provider its JSON names. */
    public static ServiceConfig toServiceConfig(String json) {
        try {
            Map<?, ?> map = MoshiProvider.Companion.provideMoshi().adapter(Map.class).fromJson(json);
            ServiceProvider provider = ServiceProvider.Companion.fromValue(((Number) map.get("serviceProvider")).intValue());
            return MoshiProvider.Companion.provideMoshi().adapter(configClass(provider)).fromJson(json);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<? extends ServiceConfig> configClass(ServiceProvider provider) {
        switch (provider) {
            case GOOGLE_DRIVE: return GoogleDriveConfig.class;
            case ONE_DRIVE: return OneDriveConfig.class;
            case FTP: return FTPConfig.class;
            case SFTP: return SFTPConfig.class;
            case WEB_DAV: return WebDAVConfig.class;
            case EMAIL: return EMAILConfig.class;
            case WEB_HOOK: return WebhookConfig.class;
            case LOCAL: return LocalConfig.class;
            case DROPBOX: return DropBoxConfig.class;
            case BOX: return BoxConfig.class;
            default: return OpenAiWhisperConfig.class;
        }
    }
}
