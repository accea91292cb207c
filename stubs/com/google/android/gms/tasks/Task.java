// Stand-in for Google Play services' Task (play-services-tasks, not served here): a finished
// task with its result, successful when it has one (or when it is made so: a Task<Void> has none);
// it hands itself to each completion listener.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final boolean successful;

    public Task(T result) {
        this(result, result != null);
    }

    public Task(T result, boolean successful) {
        this.result = result;
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
