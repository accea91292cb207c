// Stand-in for Google Play services' Task (play-services-tasks, not served here): a finished
// task with its result, successful when it has one.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return result != null;
    }

    public T getResult() {
        return result;
    }
}
