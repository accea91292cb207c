// Stand-in for Google Analytics v4 (com.google.android.gms:play-services-analytics), a discontinued
// service that Maven Central does not serve: the tracker writes each hit to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> hit) {
        Log.i("Tracker", String.valueOf(hit));
    }
}
