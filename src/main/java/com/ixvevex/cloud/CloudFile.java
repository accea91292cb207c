package com.ixvevex.cloud;

import java.io.File;

/** A recording file waiting for one service, with the name it gets on the server. */
public class CloudFile {
    private final File file;
    private String remoteName;

    public CloudFile(File file) {
        this.file = file;
        this.remoteName = file.getName();
    }

    public File getFile() {
        return file;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    @Override
    public String toString() {
        return file.getAbsolutePath() + " -> " + remoteName;
    }
}
