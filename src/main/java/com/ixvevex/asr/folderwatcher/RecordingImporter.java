package com.ixvevex.asr.folderwatcher;

import android.content.Context;
import android.net.Uri;

import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.debug.DebugLog;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies a recording from another folder into the recordings folder and adds it to the database. */
public final class RecordingImporter {

    private RecordingImporter() {
    }

    /** A file to import: where it is and the name it keeps. */
    public static class Recording {
        private final Uri uri;
        private final String fileName;

        public Recording(Uri uri, String fileName) {
            this.uri = uri;
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }

    public static boolean importRecording(Context context, Recording recording) {
        File target = new File(AppHelper.getRecordingDirectory(), recording.getFileName());
        try (InputStream in = context.getContentResolver().openInputStream(recording.uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return false;
            }
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            DebugLog.logException(e);
            target.delete();
            return false;
        }
        RecordingRepository.getInstance().insert(new RecordingFile.Builder(context, target).build());
        return true;
    }
}
