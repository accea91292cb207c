package com.ixvevex.asr.activity;

import android.app.Activity;
import android.widget.Toast;

import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.R;

/**
 * Run when the main screen starts: tells the user when the storage that holds the recording
 * folder is not mounted for writing.
 */
public class StartupCheck {

    private final Activity activity;

    public StartupCheck(Activity activity) {
        this.activity = activity;
    }

    public void run() {
        if (!AppHelper.isStorageReady()) {
            Toast.makeText(activity, R.string.unableto_write_storage, Toast.LENGTH_LONG).show();
        }
    }
}
