package com.ixvevex.audiocutter;

import android.os.Bundle;

/**
 * One cut: the source file, the output file, the range in ms and how far it is. The service
 * reports a Status; the screen reads it back as the State of the same name.
 */
public class CutRequest {
    public enum State {IDLE, STARTED, ONGOING, FINISHED, FAILED}

    public enum Status {STARTED, FINISHED, FAILED}

    private final String sourcePath;
    private final String destinationPath;
    private final long startMillis;
    private final long endMillis;
    private State state;

    public CutRequest(String sourcePath, String destinationPath, long startMillis, long endMillis, State state) {
        this.sourcePath = sourcePath;
        this.destinationPath = destinationPath;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.state = state;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("sourcePath", sourcePath);
        bundle.putString("destinationPath", destinationPath);
        bundle.putLong("startMillis", startMillis);
        bundle.putLong("endMillis", endMillis);
        bundle.putString("state", state.name());
        return bundle;
    }

    public static CutRequest fromBundle(Bundle bundle) {
        return new CutRequest(bundle.getString("sourcePath"), bundle.getString("destinationPath"),
                bundle.getLong("startMillis"), bundle.getLong("endMillis"), State.valueOf(bundle.getString("state", State.IDLE.name())));
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public State getState() {
        return state;
    }

    public void setStatus(Status status) {
        state = State.valueOf(status.name());
    }

    @Override
    public String toString() {
        return "CutRequest{" + sourcePath + " -> " + destinationPath + ", " + startMillis + "-" + endMillis + " ms, " + state + "}";
    }
}
