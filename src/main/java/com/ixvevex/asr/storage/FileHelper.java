package com.ixvevex.asr.storage;

import java.io.File;

/**
 * Folders of the app's files.
 */
public class FileHelper {

    /** The folder whose files AttachmentProvider serves: the recordings folder. */
    public static File getAttachmentFolder() {
        return RecordingFiles.getRecordingsDir();
    }
}
