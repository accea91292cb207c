package com.ixvevex.cloud;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Executor;

/** Deletes a file by its name from a folder of the Drive's root, as UploadTask reaches Drive. */
public class DeleteTask implements Runnable {
    final Executor executor;
    private final CloudService service;
    private final String filename;
    private final String folder;
    private final TaskListener<Void> listener;

    public DeleteTask(CloudService service, String filename, String folder, Executor executor, TaskListener<Void> listener) {
        this.service = service;
        this.filename = filename;
        this.folder = folder;
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onStart(null);
        try {
            String token = UploadTask.token(service.context);
            Drive drive = UploadTask.drive(service.context, token);
            String parent = token == null ? null : UploadTask.findFolder(drive, "root", folder);
            if (parent == null) {
                throw new IOException("No folder " + folder);
            }
            for (File file : drive.files().list().setQ("name='" + filename.replace("'", "\\'") + "' and '" + parent + "' in parents").execute().getFiles()) {
                drive.files().delete(file.getId()).execute();
            }
        } catch (IOException e) {
            listener.onConnectionFailed(Collections.emptyList(), false);
            return;
        }
        listener.onSuccess(null);
    }
}
