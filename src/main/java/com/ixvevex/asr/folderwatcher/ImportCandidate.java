package com.ixvevex.asr.folderwatcher;

import androidx.documentfile.provider.DocumentFile;

/** A file of a watched folder and the recording it would be imported as. */
public class ImportCandidate {
    private final DocumentFile sourceFile;
    private final RecordingImporter.Recording recording;

    public ImportCandidate(DocumentFile sourceFile, RecordingImporter.Recording recording) {
        this.sourceFile = sourceFile;
        this.recording = recording;
    }

    public DocumentFile getSourceFile() {
        return sourceFile;
    }

    public RecordingImporter.Recording getRecording() {
        return recording;
    }
}
