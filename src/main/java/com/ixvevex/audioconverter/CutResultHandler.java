package com.ixvevex.audioconverter;

import android.app.Service;

import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;

import java.io.File;

/** Adds the file a finished converter job wrote to the recordings. */
public final class CutResultHandler {

    private CutResultHandler() {
    }

    public static void handle(Service service, CuttingData cuttingData) {
        File output = new File(cuttingData.getDestinationPath());
        if (output.isFile() && output.length() > 0) {
            RecordingRepository.getInstance().insert(new RecordingFile.Builder(service, output).build());
        }
    }
}
