package com.ixvevex.asr.service;

/** What RecorderService tells the screen bound to it. */
public interface ActivityMessaging {

    void onStarted();

    void onPaused();

    void onResumed();

    void onPauseBlocked();

    void onRecordingStopped(boolean success);

    void onRecordingSaved(long recordingId);

    void onNoteAdded(long position);
}
