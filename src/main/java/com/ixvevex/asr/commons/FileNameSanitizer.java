package com.ixvevex.asr.commons;

/**
 * Makes a user's text safe as a file name.
 */
public class FileNameSanitizer {

    /** Drops path separators, characters that file systems refuse and control characters, then trims. */
    public static String sanitize(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
    }
}
