package com.ixvevex.asr.folderwatcher.ui;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.ixvevex.asr.folderwatcher.entity.ImportEntity;

/** A new watched folder for a picked document tree, titled with the folder's name. */
public final class ImportEntityFactory {

    private ImportEntityFactory() {
    }

    public static ImportEntity fromTreeUri(Uri treeUri, Context context) {
        ImportEntity entity = new ImportEntity();
        entity.location = treeUri.toString();
        DocumentFile folder = DocumentFile.fromTreeUri(context, treeUri);
        String name = folder == null ? null : folder.getName();
        entity.title = name == null ? treeUri.getLastPathSegment() : name;
        return entity;
    }
}
