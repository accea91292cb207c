package com.ixvevex.asr.model;

public class FolderItem {
    public String file;

    public FolderItem(String file, boolean directory) {
        this.file = file;
    }

    /**
     * Returns the stored file string as is, so printing an item shows it.
     */
    @Override
    public String toString() {
        return this.file;
    }
}
