package com.ixvevex.asr.room.entities;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.ixvevex.asr.model.RenameResult;
import com.ixvevex.asr.provider.AttachmentProvider;
import com.ixvevex.cloud.CloudServiceType;

import java.io.File;
import java.util.Locale;

/** A recording on disk: one row of RecordingFiles. */
@Entity(tableName = "RecordingFiles")
public class RecordingFile {

    @PrimaryKey(autoGenerate = true)
    public long id;
    public String name;
    public long duration;
    public long date;
    public int bitrate;
    public String file;
    public String format;
    public long size;
    public int lastPlayPosition;
    @ColumnInfo(name = "is_playing")
    public boolean playing;
    public int cloudFtpTries;
    public int cloudFtpStatus;
    public int cloudAutoEmailTries;
    public int cloudAutoEmailStatus;
    public int cloudGmailOauthStatus;
    public int cloudGmailOauthTries;
    public int cloudDropboxTries;
    public int cloudDropboxStatus;
    public int cloudGoogleDriveTries;
    public int cloudGoogleDriveStatus;
    public int cloudWebDavTries;
    public int cloudWebDavStatus;
    public int cloudOneDriveTries;
    public int cloudOneDriveStatus;
    public int cloudWebHookStatus;
    public int cloudWebHookTries;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return new File(file);
    }

    public String getFilePath() {
        return file;
    }

    public long getSize() {
        return size;
    }

    /** The file's own Uri for this app, or else a content Uri that other apps can be granted to read. */
    public Uri getUri(boolean fileUri) {
        return fileUri ? Uri.fromFile(getFile()) : AttachmentProvider.AttachmentUris.createAttachmentUri(getFileName());
    }

    public String getFileName() {
        return getFile().getName();
    }

    public long getDate() {
        return date;
    }

    public long getDuration() {
        return duration;
    }

    /** Moves the file to target and, on success, points the row at it (the caller saves the row). */
    public RenameResult rename(File target) {
        File current = getFile();
        if (target.getAbsolutePath().equals(current.getAbsolutePath())) {
            return RenameResult.NO_CHANGE;
        }
        if (target.exists()) {
            return RenameResult.FILE_EXISTS;
        }
        if (!current.renameTo(target)) {
            return RenameResult.ERROR;
        }
        file = target.getAbsolutePath();
        name = target.getName();
        return RenameResult.SUCCESS;
    }

    public void setLastPlayPosition(int lastPlayPosition) {
        this.lastPlayPosition = lastPlayPosition;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /** True when an intent opens one of the app's recordings (a player notification's tap, for one). */
    public static boolean isRecordingFileIntent(Intent intent) {
        return intent.getBooleanExtra("FILE_IS_RECORDING_FILE", false);
    }

    /** Ticked on the pending uploads screen; not stored. */
    @Ignore
    public boolean selected;

    public String getDisplayName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** The stored upload result (an EmailResult.ResultCode value; 0 before any) for the service. */
    public int getCloudStatus(CloudServiceType type) {
        switch (type) {
            case AUTO_EMAIL: return cloudAutoEmailStatus;
            case FTP: return cloudFtpStatus;
            case WEBDAV: return cloudWebDavStatus;
            case DROPBOX: return cloudDropboxStatus;
            case GOOGLEDRIVE: return cloudGoogleDriveStatus;
            case ONEDRIVE: return cloudOneDriveStatus;
            case WEBHOOOK: return cloudWebHookStatus;
            case GMAILOAUTH: return cloudGmailOauthStatus;
            default: return 0;
        }
    }

    /** How many uploads to the service have failed. */
    public int getCloudTries(CloudServiceType type) {
        switch (type) {
            case AUTO_EMAIL: return cloudAutoEmailTries;
            case FTP: return cloudFtpTries;
            case WEBDAV: return cloudWebDavTries;
            case DROPBOX: return cloudDropboxTries;
            case GOOGLEDRIVE: return cloudGoogleDriveTries;
            case ONEDRIVE: return cloudOneDriveTries;
            case WEBHOOOK: return cloudWebHookTries;
            case GMAILOAUTH: return cloudGmailOauthTries;
            default: return 0;
        }
    }

    public void setAutoEmailStatus(int status) { cloudAutoEmailStatus = status; }
    public int getAutoEmailTryCount() { return cloudAutoEmailTries; }
    public void setAutoEmailTryCount(int count) { cloudAutoEmailTries = count; }
    public void setFtpStatus(int status) { cloudFtpStatus = status; }
    public int getFtpTryCount() { return cloudFtpTries; }
    public void setFtpTryCount(int count) { cloudFtpTries = count; }
    public void setWebDavStatus(int status) { cloudWebDavStatus = status; }
    public int getWebDavTryCount() { return cloudWebDavTries; }
    public void setWebDavTryCount(int count) { cloudWebDavTries = count; }
    public int getWebDavRetryCount() { return cloudWebDavTries; }
    public void setDropboxStatus(int status) { cloudDropboxStatus = status; }
    public int getDropboxTryCount() { return cloudDropboxTries; }
    public void setDropboxTryCount(int count) { cloudDropboxTries = count; }
    public void setGoogleDriveStatus(int status) { cloudGoogleDriveStatus = status; }
    public int getGoogleDriveTryCount() { return cloudGoogleDriveTries; }
    public void setGoogleDriveTryCount(int count) { cloudGoogleDriveTries = count; }
    public void setOneDriveStatus(int status) { cloudOneDriveStatus = status; }
    public int getOneDriveTryCount() { return cloudOneDriveTries; }
    public void setOneDriveTryCount(int count) { cloudOneDriveTries = count; }
    public void setWebHookStatus(int status) { cloudWebHookStatus = status; }
    public int getWebHookTryCount() { return cloudWebHookTries; }
    public void setWebHookTryCount(int count) { cloudWebHookTries = count; }
    public int getWebHookRetryCount() { return cloudWebHookTries; }

    /** Makes the row for a file: name, path, size, date and format from the file, duration and bitrate from its media data. */
    public static class Builder {
        private final Context context;
        private final File file;

        public Builder(Context context, File file) {
            this.context = context;
            this.file = file;
        }

        public RecordingFile build() {
            RecordingFile recording = new RecordingFile();
            recording.name = file.getName();
            recording.file = file.getAbsolutePath();
            recording.size = file.length();
            recording.date = file.lastModified();
            int dot = recording.name.lastIndexOf('.');
            recording.format = dot < 0 ? "" : recording.name.substring(dot + 1).toUpperCase(Locale.ENGLISH);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, Uri.fromFile(file));
                recording.duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                recording.bitrate = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            } catch (RuntimeException e) {
                // Unreadable media data leaves duration and bitrate at 0.
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            return recording;
        }

        private static long parse(String value) {
            return value == null ? 0 : Long.parseLong(value);
        }
    }
}
