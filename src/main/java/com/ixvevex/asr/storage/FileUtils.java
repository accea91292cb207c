package com.ixvevex.asr.storage;

import android.content.Context;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.R;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * The recordings folder, its free space and the recording formats, under the names the importer uses.
 */
public class FileUtils {

    /** True for the extension of a recording format the app knows (RecordingFormats), in any case. */
    public static boolean isSupported(String extension) {
        return Arrays.asList(App.getContext().getResources().getStringArray(R.array.RecordingFormats))
                .contains(extension.toUpperCase(Locale.US));
    }

    public static File getRecordingsDirectory() {
        return AppHelper.getRecordingDirectory();
    }

    public static long getFreeSpace(String path) {
        return AppHelper.getTotalAvaliableSpaceOfPath(path);
    }

    public static void scanFile(Context context, File file) {
        MediaScanner.scanFile(context, file);
    }
}
