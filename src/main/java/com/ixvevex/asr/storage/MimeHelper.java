package com.ixvevex.asr.storage;

import android.webkit.MimeTypeMap;

/**
 * MIME types of files by their extension.
 */
public class MimeHelper {

    /** The type the system knows for the name's extension, or audio/* for a recording it does not. */
    public static String getMime(String fileName) {
        String type = fileName == null ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(RecordingFiles.getExtension(fileName).toLowerCase());
        return type == null ? "audio/*" : type;
    }
}
