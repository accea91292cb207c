package com.ixvevex.asr.commons;

import android.content.Context;
import android.content.Intent;

/** Starts one of the app's screens by its class. */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void start(Context context, Class<?> activity) {
        context.startActivity(new Intent(context, activity));
    }

    public static void launch(Context context, Class<?> activity) {
        start(context, activity);
    }
}
