package com.ixvevex.asr.folderwatcher;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.debug.DebugLog;
import com.ixvevex.asr.importer.ImportWorkData;
import com.ixvevex.asr.importer.NotificationChannels;
import com.ixvevex.asr.importer.WorkerNotification;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Copies a recording from another folder into the recordings folder and adds it to the database. */
public final class RecordingImporter {

    private final Context context;

    /** The import worker's importer: {@link #runImport}. */
    public RecordingImporter(Context context) {
        this.context = context;
    }

    /**
     * Imports the work's file, or the recordings of its folder, into storage: a file whose name the
     * folder already holds is skipped, so a second run imports nothing again. Without copying, the row
     * points at the source file itself (file Uris only), once, and the source is kept. Each file is
     * announced to onNotification.
     */
    public void runImport(ImportWorkData data, Function1<WorkerNotification, Unit> onNotification, File storage) {
        Uri uri = data.getSource().getUri();
        boolean isFileUri = "file".equals(uri.getScheme());
        DocumentFile source = data.getSource().isTreeUri() ? DocumentFile.fromTreeUri(context, uri)
                : isFileUri ? DocumentFile.fromFile(new File(uri.getPath())) : DocumentFile.fromSingleUri(context, uri);
        List<ImportCandidate> candidates = data.getSource().isFolder() || data.getSource().isTreeUri()
                ? FolderAccess.listImportCandidates(source, storage)
                : FolderAccess.listImportCandidates(Collections.singletonList(source), storage);
        for (ImportCandidate candidate : candidates) {
            onNotification.invoke(new WorkerNotification(NotificationChannels.IMPORT, candidate.getRecording().getFileName()));
            boolean imported;
            if (data.getCopySourceToRecordingFolder()) {
                imported = importRecording(context, candidate.getRecording(), storage);
            } else if (isFileUri) {
                // In place the file is not in storage: a file the list already holds is not added again.
                File file = new File(candidate.getSourceFile().getUri().getPath());
                imported = RecordingRepository.getInstance().findByPath(file.getAbsolutePath()) == null;
                if (imported) {
                    RecordingRepository.getInstance().insert(new RecordingFile.Builder(context, file).build());
                }
            } else {
                imported = false;
            }
            // Only a copy's source is deleted: in place, the new row points at the source itself.
            if (imported && data.getDeleteAfterImport() && data.getCopySourceToRecordingFolder()) {
                candidate.getSourceFile().delete();
            }
        }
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
        return importRecording(context, recording, AppHelper.getRecordingDirectory());
    }

    private static boolean importRecording(Context context, Recording recording, File storage) {
        File target = new File(storage, recording.getFileName());
        try (InputStream in = context.getContentResolver().openInputStream(recording.uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                target.delete();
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
