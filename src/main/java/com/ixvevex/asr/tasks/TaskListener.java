package com.ixvevex.asr.tasks;

import com.ixvevex.asr.AsyncTaskCompleteListener;

/** Start, progress and finish callbacks of a background task, all called on the main thread. */
public interface TaskListener<T> extends AsyncTaskCompleteListener<T> {
    void onTaskProgress(T progress);
}
