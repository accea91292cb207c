package com.ixvevex.asr.recorder;

public interface AutoNoteListener {
    void onAutoNote();
}
