package com.ixvevex.asr.storage;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Tells the media store about recording files.
 */
public class MediaScanner {

    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
    }

    /** After a rename: the old path drops out of the media store and the new one is added. */
    public static void rescan(Context context, String oldPath, String newPath) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{oldPath, newPath}, null, null);
    }
}
