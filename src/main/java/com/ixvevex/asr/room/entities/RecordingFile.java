package com.ixvevex.asr.room.entities;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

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

    public Uri getUri(boolean forSharing) {
        return Uri.fromFile(getFile());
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
