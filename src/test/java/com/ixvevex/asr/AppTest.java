package com.ixvevex.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixvevex.asr.commons.SendFeedbackTask;

import java.io.File;

import org.acra.ACRA;
import org.robolectric.Robolectric;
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
    public void aCrashIsKeptAndItsNotificationMailsItOnOkAndDeletesItOnCancel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        File unapproved = app.getDir("ACRA-unapproved", Context.MODE_PRIVATE);

        ACRA.getErrorReporter().handleException(new IllegalStateException("crash"), false);
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("The recorder stopped", shadowOf(notification).getContentTitle().toString());
        assertEquals(1, unapproved.list().length);
        notification.actions[0].actionIntent.send();
        Intent ok = shadowOf(app).getNextStartedActivity();
        String target = app.getPackageManager().resolveActivity(ok, 0).activityInfo.name;
        Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), ok).setup();
        ShadowLooper.idleMainLooper();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().getSchemeSpecificPart().startsWith(SendFeedbackTask.ADDRESS + "?"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: crash"));
        assertEquals(0, unapproved.list().length);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        ACRA.getErrorReporter().handleException(new IllegalStateException("crash"), false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, unapproved.list().length);
        shadowOf(manager).getAllNotifications().get(0).actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, unapproved.list().length);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
