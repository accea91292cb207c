package com.ixvevex.cloud;

import java.util.List;

/** Hears a task of an upload service: started, a file's result, done, and a connection lost with the files left. */
public interface TaskListener<T> {
    void onStart(T result);

    void onResult(T result);

    void onSuccess(T result);

    void onRetry(String filename, int attempt);

    void onConnectionFailed(List<CloudFile> cloudFiles, boolean wasClientDisconnected);
}
