package com.ixvevex.asr.storage;

import com.ixvevex.asr.AppHelper;

import java.io.File;

/**
 * Folders of the app's files.
 */
public class FileHelper {

    /** The folder whose files AttachmentProvider serves: the recordings folder. */
    public static File getAttachmentFolder() {
        return RecordingFiles.getRecordingsDir();
    }

    public static File getRecordingFolder() {
        return AppHelper.getRecordingDirectory();
    }

    /** Total size in bytes of the files in a folder and its subfolders; 0 for a missing one. */
    public static long getFolderSize(String path) {
        long size = 0;
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? getFolderSize(file.getPath()) : file.length();
            }
        }
        return size;
    }

    public static String formatSize(long bytes, boolean si) {
        return AppHelper.humanReadableByteCount(bytes, si);
    }
}
