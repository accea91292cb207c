package com.ixvevex.asr.commons;

import android.content.Context;

/**
 * Would add a new recording file to an index. The tree names no index besides the media store,
 * which MediaScanner already tells, so there is nothing more to add.
 */
public class FileIndexer {

    public static void indexFile(Context context, String path) {
    }
}
