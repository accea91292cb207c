package com.ixvevex.asr.activity;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.ixvevex.asr.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A short tour of a screen: one hint after another, each naming a control of the screen. Hints
 * whose control is not shown are left out.
 */
public class Showcase {

    private final Activity activity;
    private final List<Target> targets;

    public Showcase(Activity activity, List<Target> targets) {
        this.activity = activity;
        this.targets = targets;
    }

    public static List<Target> mainScreenTargets(Activity activity) {
        return Arrays.asList(new Target(R.id.recordButton, R.string.showcase_record),
                new Target(R.id.recordingListButton, R.string.showcase_list),
                new Target(R.id.settingsButton, R.string.showcase_settings));
    }

    public static List<Target> themeTargets(Activity activity) {
        return Collections.singletonList(new Target(R.id.settingsButton, R.string.showcase_theme));
    }

    public void show() {
        show(0);
    }

    private void show(int index) {
        if (index >= targets.size() || activity.isFinishing()) {
            return;
        }
        Target target = targets.get(index);
        if (activity.findViewById(target.viewId) == null || activity.findViewById(target.viewId).getVisibility() != View.VISIBLE) {
            show(index + 1);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(target.text)
                .setPositiveButton(R.string.ok, (dialog, which) -> show(index + 1))
                .show();
    }

    public static class Target {
        final int viewId;
        final int text;

        public Target(int viewId, int text) {
            this.viewId = viewId;
            this.text = text;
        }
    }
}
