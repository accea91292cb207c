package com.ixvevex.asr.folderwatcher.ui;

import android.app.Activity;

import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.Showcase;

import java.util.Collections;
import java.util.List;

/** The folder watcher's hint: the add button picks a folder to watch. */
public class FileImportShowcase extends Showcase {

    public FileImportShowcase(Activity activity, List<Target> targets) {
        super(activity, targets);
    }

    public static List<Target> createTarget(Activity activity) {
        return Collections.singletonList(new Target(R.id.addImportEntity, R.string.showcase_file_import));
    }
}
