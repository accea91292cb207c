package com.ixvevex.asr.folderwatcher;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.ixvevex.asr.AppHelper;

import java.util.ArrayList;

/** A watched folder seen through the storage access framework. */
public final class FolderAccess {

    private FolderAccess() {
    }

    /** True while the app still holds the persisted read permission of the folder. */
    public static boolean hasPermission(Context context, Uri treeUri) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(treeUri) && permission.isReadPermission()) {
                return true;
            }
        }
        return false;
    }

    /** The recordings in the folder, by their extension, that the recordings folder does not hold yet. */
    public static ArrayList<ImportCandidate> listImportCandidates(Context context, Uri treeUri) {
        return listImportCandidates(DocumentFile.fromTreeUri(context, treeUri), AppHelper.getRecordingDirectory());
    }

    /** The recordings in the folder that storage does not hold yet. */
    public static ArrayList<ImportCandidate> listImportCandidates(DocumentFile folder, java.io.File storage) {
        return folder == null ? new ArrayList<>() : listImportCandidates(java.util.Arrays.asList(folder.listFiles()), storage);
    }

    /** Those of the files that are recordings, by their extension, and that storage does not hold yet. */
    public static ArrayList<ImportCandidate> listImportCandidates(java.util.List<DocumentFile> files, java.io.File storage) {
        ArrayList<ImportCandidate> candidates = new ArrayList<>();
        for (DocumentFile file : files) {
            String name = file == null ? null : file.getName();
            if (name != null && file.isFile() && !AppHelper.getRecordingFormat(name).isEmpty()
                    && !new java.io.File(storage, name).exists()) {
                candidates.add(new ImportCandidate(file, new RecordingImporter.Recording(file.getUri(), name)));
            }
        }
        return candidates;
    }
}
