package com.ixvevex.cloud;

import java.io.File;

/** A recording waiting for one service, with the name it is shown under and its folder on the server. */
public class UploadJob extends CloudFile {
    private String displayName;
    private String baseFolder = "";

    public UploadJob(File file) {
        super(file);
        displayName = file.getName();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getBaseFolder() {
        return baseFolder;
    }

    public void setBaseFolder(String baseFolder) {
        this.baseFolder = baseFolder;
    }
}
