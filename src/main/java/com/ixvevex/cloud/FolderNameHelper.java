package com.ixvevex.cloud;

import android.text.TextUtils;

/** A remote folder name as the user typed it, cleaned: no surrounding slashes or spaces, never empty. */
public class FolderNameHelper {
    private final String name;

    public FolderNameHelper(String raw) {
        String cleaned = raw == null ? "" : raw.trim().replaceAll("[\\\\:*?\"<>|]", "").replaceAll("/+", "/");
        cleaned = cleaned.replaceAll("^/|/$", "").trim();
        name = TextUtils.isEmpty(cleaned) ? "ASRRecordings" : cleaned;
    }

    public String getFolderName() {
        return name;
    }

    public String getName() {
        return name;
    }

    public String getCleanName() {
        return name;
    }

    /** The folder as shown to the user: from the server's root. */
    public String getPath() {
        return "/" + name;
    }

    public String getDisplayName() {
        return getPath();
    }
}
