package com.ixvevex.asr.room.repository;

import androidx.lifecycle.MutableLiveData;

import com.ixvevex.asr.room.entities.RecordingFile;

/** Tells the screens that show recordings about a recording just saved or changed. */
public class RecordingListUpdater {

    private static final RecordingListUpdater instance = new RecordingListUpdater();
    private final MutableLiveData<RecordingFile> updatedRecording = new MutableLiveData<>();

    public static RecordingListUpdater getInstance() {
        return instance;
    }

    public void updateRecording(RecordingFile recording) {
        updatedRecording.postValue(recording);
    }
}
