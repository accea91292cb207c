package com.ixvevex.messaging.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.MainActivity;
import com.ixvevex.asr.activity.NewRecordingsActivity;
import com.ixvevex.asr.importer.Work;
import com.ixvevex.asr.messaging.push.firebase.api.TopicUploaderWorker;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.messaging.nll.worker.PullWorker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Pushed messages as Firebase delivers them to the manifest's service, and the workers with the server unreachable. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private final Context app = App.getContext();

    @After
    public void closeTheDatabase() {
        AppDatabase.getInstance(app).close();
        AppDatabase.instance = null;
    }

    private void deliver(String type, String body) {
        Map<String, String> data = new HashMap<>();
        data.put("Type", type);
        data.put("Subject", "Hello");
        data.put("Body", body);
        data.put("SendFor", "all");
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aNotificationOpensTheAppAnAlertComesAsAnAlertAndAnUnknownTypeIsIgnored() {
        deliver("Notification", "Something new");
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Something new", shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        deliver("Alert", "Read this");
        assertEquals(2, notifications().size());
        for (Notification shown : notifications()) {
            assertEquals(shown == notification ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_HIGH, shown.priority);
        }

        deliver("SomethingElse", "?");
        assertEquals(2, notifications().size());
    }

    private boolean newVersionShown() {
        NewRecordingsActivity list = Robolectric.buildActivity(NewRecordingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) list.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.menu_new_version).isVisible();
    }

    @Test
    public void aNewVersionMessageShowsTheListsNewVersionItemWhileItIsAboveTheInstalledOne() {
        assertFalse(newVersionShown());
        deliver("NewVersionIconInTheMenu", "2");
        assertTrue(newVersionShown());
        deliver("NewVersionIconInTheMenu", "1");
        assertFalse(newVersionShown());
    }

    @Test
    public void withTheServerUnreachableThePullSucceedsAndTheTopicUploadRetries() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("MESSAGING_SERVER_URL", "http://127.0.0.1:" + closedPort).commit();
        Work.init(app);
        WorkManager workManager = WorkManager.getInstance(app);

        OneTimeWorkRequest pull = new OneTimeWorkRequest.Builder(PullWorker.class).build();
        workManager.enqueue(pull);
        OneTimeWorkRequest topics = new OneTimeWorkRequest.Builder(TopicUploaderWorker.class)
                .setInputData(new Data.Builder().putStringArray("topicsListKey", new String[]{"promo"}).build()).build();
        workManager.enqueue(topics);
        WorkInfo pulled = awaitRun(workManager, pull);
        assertEquals(WorkInfo.State.SUCCEEDED, pulled.getState());
        WorkInfo uploaded = awaitRun(workManager, topics);
        assertEquals(WorkInfo.State.ENQUEUED, uploaded.getState());
        assertEquals(1, uploaded.getRunAttemptCount());
    }

    /** The work's state once it has run (finished, or waiting to retry). */
    private static WorkInfo awaitRun(WorkManager workManager, OneTimeWorkRequest request) throws Exception {
        WorkInfo info = null;
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            info = workManager.getWorkInfoById(request.getId()).get();
            if (info.getState().isFinished() || info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0) {
                break;
            }
            Thread.sleep(25);
        }
        return info;
    }
}
