package com.ixvevex.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.acra.ACRA;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void theManifestStartsAppAndItsContextMembersAnswer() {
        Object application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof App);
        assertSame(application, App.getContext());
        assertSame(application, App.getAppContext());
        assertSame(application, App.getInstance());
        assertEquals("Voice Recorder", App.getContext().getString(R.string.app_name));
        App.getAppSettings().saveSettingString(AppSettings.RECORDING_FORMAT, "wav");
        assertEquals("wav", App.getPreferences().getString(AppSettings.RECORDING_FORMAT, null));
        assertFalse(App.isPro || App.isPremium || App.FULL_VERSION);
    }

    @Test
    public void aCrashIsKeptAndItsNotificationAsksToSendIt() {
        ACRA.getErrorReporter().handleException(new IllegalStateException("crash"), false);
        ShadowLooper.idleMainLooper();
        NotificationManager manager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("The recorder stopped", shadowOf(notification).getContentTitle().toString());
    }
}
