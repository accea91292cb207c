package com.ixvevex.asr.commons;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.model.FileNameFormat;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** Lets the user pick the file name format of new recordings, each shown as the name it gives now. */
public class FileNameFormatDialog {
    private final Activity activity;

    public FileNameFormatDialog(Activity activity) {
        this.activity = activity;
    }

    public void showDialog() {
        Date now = new Date();
        String[] examples = new String[FileNameFormat.PATTERNS.length];
        for (int i = 0; i < examples.length; i++) {
            examples[i] = new SimpleDateFormat(FileNameFormat.PATTERNS[i], Locale.US).format(now);
        }
        int checked = Arrays.asList(FileNameFormat.PATTERNS).indexOf(FileNameFormat.getPattern());
        new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_file_name_format)
                .setSingleChoiceItems(examples, checked, (dialog, which) -> {
                    App.getAppSettings().saveSettingString(FileNameFormat.KEY, FileNameFormat.PATTERNS[which]);
                    dialog.dismiss();
                })
                .show();
    }
}
