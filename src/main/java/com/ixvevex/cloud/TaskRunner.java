package com.ixvevex.cloud;

/** Runs a Google Drive task on its executor. */
public class TaskRunner {

    public static void execute(UploadTask task) {
        task.executor.execute(task);
    }

    public static void execute(DeleteTask task) {
        task.executor.execute(task);
    }
}
