/*
 * Configures the Cast framework so that taps on its media notification and its expanded controller
 * both open CastExpandedControlsActivity.
 */
package com.ixvevex.asr.cast;

import android.content.Context;

import java.util.List;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

public class ChromeCastOptionsProvider implements OptionsProvider {
    /**
     * Receiver application ID handed to the framework; it picks which receiver app is launched on
     * the cast device.
     */
    private static final String CAST_APP_ID = "YOUR_CAST_APP_ID";

    @Override
    public CastOptions getCastOptions(Context context) {
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setTargetActivityClassName(CastExpandedControlsActivity.class.getName())
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(CastExpandedControlsActivity.class.getName())
                .build();

        // Ending a session also stops the receiver app, and a saved session is resumed when the
        // sender restarts.
        return new CastOptions.Builder()
                .setStopReceiverApplicationWhenEndingSession(true)
                .setResumeSavedSession(true)
                .setReceiverApplicationId(CAST_APP_ID)
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null adds no session providers beyond the framework's default cast one.
        return null;
    }
}
