package com.ixvevex.asr.cast;

import android.content.Context;

import java.util.List;

import unnamed.CastOptions;
import unnamed.OptionsProvider;
import unnamed.SessionProvider;
import unnamed.CastMediaOptions;
import unnamed.NotificationOptions;

/**
 * Builds the cast configuration around CAST_APP_ID and supplies no additional session providers.
 */
public class ChromeCastOptionsProvider implements OptionsProvider {
    private static final String CAST_APP_ID = "YOUR_CAST_APP_ID";

    @Override
    public CastOptions getCastOptions(Context context) {
        // The notification options and the media options both receive the name of
        // CastExpandedControlsActivity, so they point at the same activity.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .a(CastExpandedControlsActivity.class.getName())
                .a();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .a(notificationOptions)
                .a(CastExpandedControlsActivity.class.getName())
                .a();

        return new CastOptions.Builder()
                .b(true)
                .a(true)
                .a(CAST_APP_ID)
                .a();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
