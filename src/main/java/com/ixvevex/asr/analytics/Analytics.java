package com.ixvevex.asr.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvevex.asr.App;

/** The app's usage events, sent through Firebase Analytics; the privacy screen switches them off. */
public class Analytics {

    public static void logEvent(String category, String action) {
        Bundle params = new Bundle();
        params.putString("action", action);
        FirebaseAnalytics.getInstance(App.getContext()).logEvent(category, params);
    }

    public void setEnabled(boolean enabled) {
        FirebaseAnalytics.getInstance(App.getContext()).setAnalyticsCollectionEnabled(enabled);
    }
}
