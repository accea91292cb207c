package com.ixvevex.asr.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.ixvevex.asr.PaidVersion;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.NewRecordingsActivity;
import com.ixvevex.asr.activity.WidgetProAndShortcutRecordDialog;
import com.ixvevex.asr.commons.activity.UpgradeActivity;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.service.RecorderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** The home screen record and play buttons and the pinned record shortcut. */
@RunWith(RobolectricTestRunner.class)
public class RecordWidgetTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        AppSettings.getInstance().putString(AppSettings.SettingKey.RECORDING_FOLDER, folder.getRoot().getAbsolutePath());
        AppSettings.getInstance().putString(AppSettings.SettingKey.RECORDING_FORMAT, "AAC");
    }

    @After
    public void tearDown() {
        PaidVersion.set(false);
        AppDatabase.getInstance(app).close();
        AppDatabase.instance = null;
    }

    /** The next start of RecorderService (the recorder also starts the quick record notification's service). */
    Intent startedService() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!RecorderService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    @Test
    public void forPaidUsersTheWidgetAndTheShortcutStartAndStopRecording() {
        PaidVersion.set(true);
        new RecordWidget().onReceive(app, new Intent("com.ixvevex.asr.widget.RecordWidget.RECORD"));
        ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class, startedService()).create().startCommand(0, 1);
        assertTrue(service.get().getRecordingSession().isRecording());

        new RecordWidget().onReceive(app, new Intent("com.ixvevex.asr.widget.RecordWidget.STOP"));
        service.withIntent(startedService()).startCommand(0, 2);
        assertFalse(service.get().getRecordingSession().isRecording());

        Robolectric.buildActivity(WidgetProAndShortcutRecordDialog.class, new Intent("com.ixvevex.asr.shortcut.PINNED_RECORD_ACTION")).setup();
        service.withIntent(startedService()).startCommand(0, 3);
        assertTrue(service.get().getRecordingSession().isRecording());
    }

    @Test
    public void forFreeUsersTheWidgetOffersTheUpgrade() {
        new RecordWidget().onReceive(app, new Intent("com.ixvevex.asr.widget.RecordWidget.RECORD"));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetProAndShortcutRecordDialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedService());

        WidgetProAndShortcutRecordDialog activity = Robolectric.buildActivity(WidgetProAndShortcutRecordDialog.class, dialog).setup().get();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePlacedPlayWidgetsButtonOpensTheRecordingsList() throws Exception {
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(PlayWidget.class, R.layout.widget_play);
        // the button's broadcast as the placed widget set it up (a device's home screen sends it on a tap)
        PendingIntent button = PendingIntent.getBroadcast(app, 0, new Intent("com.ixvevex.asr.widget.RecordWidget.PLAY")
                .setClass(app, PlayWidget.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        button.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NewRecordingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
