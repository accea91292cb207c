/*
 * Callbacks a background task makes when it starts and when it finishes.
 */
package com.ixvevex.asr;

public interface AsyncTaskCompleteListener<T>
{
    public void onTaskComplete(T result);
    public void onTaskStart(T obj);
}
