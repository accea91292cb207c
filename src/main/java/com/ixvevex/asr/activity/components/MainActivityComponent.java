package com.ixvevex.asr.activity.components;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.ixvevex.asr.service.ActivityMessaging;
import com.ixvevex.asr.service.RecorderService;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the main screen to RecorderService for the screen's lifetime: once created it checks the
 * recording permissions; while started it stays bound to the service and passes the service's
 * messages on to the listener.
 */
public class MainActivityComponent implements DefaultLifecycleObserver, ServiceConnection, ActivityMessaging {

    private final Activity activity;
    private final Listener listener;
    private boolean bound;
    private RecorderService service;

    public MainActivityComponent(Activity activity, LifecycleOwner owner, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        owner.getLifecycle().addObserver(this);
    }

    public static String[] getRequiredPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return permissions.toArray(new String[0]);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        List<String> missing = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onHasPermissions();
        } else {
            listener.onRequirePermissions(missing.toArray(new String[0]));
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        bound = activity.bindService(new Intent(activity, RecorderService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        if (bound) {
            // The service outlives the screen: it stops telling the screen that is going.
            if (service != null && service.activityMessaging == this) {
                service.setActivityMessaging(null);
            }
            activity.unbindService(this);
            bound = false;
            onServiceDisconnected(null);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((RecorderService.LocalBinder) binder).getService();
        service.setActivityMessaging(this);
        listener.setPlayerService(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        listener.onServiceDisconnected();
    }

    @Override
    public void onStarted() {
        listener.onRecordingStarted();
    }

    @Override
    public void onPaused() {
        listener.onRecordingPaused();
    }

    @Override
    public void onResumed() {
        listener.onRecordingResumed();
    }

    /** The service refused to pause, so the screen shows the recording going on. */
    @Override
    public void onPauseBlocked() {
        listener.onRecordingActive();
    }

    @Override
    public void onRecordingStopped(boolean success) {
        listener.onRecordingStopped(!success);
    }

    /** Sent when a recording stopped from the screen is saved and a name is to be asked for. */
    @Override
    public void onRecordingSaved(long recordingId) {
        listener.onEditRecording(recordingId);
    }

    @Override
    public void onNoteAdded(long position) {
        listener.onEditLiveNote(position);
    }

    public interface Listener {
        void onServiceDisconnected();

        void onRecordingStarted();

        void onRecordingStopped(boolean isFailure);

        void onRequirePermissions(String[] permissions);

        void onHasPermissions();

        void onEditRecording(long recordingId);

        void onRecordingActive();

        void onRecordingPaused();

        void onRecordingResumed();

        void setPlayerService(RecorderService recorderService);

        void onEditLiveNote(long id);
    }
}
