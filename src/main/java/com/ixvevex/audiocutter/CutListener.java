package com.ixvevex.audiocutter;

/** Told by AudioCutter as it reads the source and writes the cut; a progress call returns false to stop. */
public interface CutListener {
    void onReadStarted();

    void onReadFinished();

    boolean onReadProgress(double fractionComplete);

    void onWriteStarted();

    void onWriteError();

    void onWriteFinished();

    boolean onWriteProgress(double fractionComplete);
}
