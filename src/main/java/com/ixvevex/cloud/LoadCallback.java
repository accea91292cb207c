package com.ixvevex.cloud;

/** Hears a list load: started, updated and finished. */
public interface LoadCallback<T> {
    void onLoadStarted(T data);

    void onLoadUpdate(T data);

    void onLoadFinished(T data);
}
