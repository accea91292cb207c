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
        ArrayList<ImportCandidate> candidates = new ArrayList<>();
        DocumentFile folder = DocumentFile.fromTreeUri(context, treeUri);
        if (folder == null) {
            return candidates;
        }
        for (DocumentFile file : folder.listFiles()) {
            String name = file.getName();
            if (file.isFile() && name != null && !AppHelper.getRecordingFormat(name).isEmpty()
                    && !new java.io.File(AppHelper.getRecordingDirectory(), name).exists()) {
                candidates.add(new ImportCandidate(file, new RecordingImporter.Recording(file.getUri(), name)));
            }
        }
        return candidates;
    }
}
