package com.ixvevex.asr.shortcut;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.ixvevex.asr.R;

import java.util.Collections;

/**
 * The quick-record shortcut on the home screen: asks the launcher to pin it, disables it again,
 * and tells the listener once the launcher reports it pinned (while the owner is started).
 */
public class PinnedShortcutHelper implements DefaultLifecycleObserver {
    public static final String PINNED_RECORD_ACTION = "com.ixvevex.asr.shortcut.PINNED_RECORD_ACTION";
    private static final String PINNED_ACTION = "com.ixvevex.asr.shortcut.PINNED";
    private static final String SHORTCUT_ID = "asr-quick-record-shortcut";

    public interface Listener {
        void onShortcutPinned();
    }

    private final Context context;
    private final Listener listener;
    private final BroadcastReceiver pinnedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener != null) {
                listener.onShortcutPinned();
            }
        }
    };

    public PinnedShortcutHelper(Context context, LifecycleOwner owner, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        owner.getLifecycle().addObserver(this);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        ContextCompat.registerReceiver(context, pinnedReceiver, new IntentFilter(PINNED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        context.unregisterReceiver(pinnedReceiver);
    }

    public boolean isSupported() {
        return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    public void requestPin() {
        Intent record = new Intent(PINNED_RECORD_ACTION).setClassName(context, "com.ixvevex.asr.activity.WidgetProAndShortcutRecordDialog");
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, SHORTCUT_ID)
                .setShortLabel(context.getString(R.string.settings_quick_record))
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_launcher))
                .setIntent(record)
                .build();
        PendingIntent pinned = PendingIntent.getBroadcast(context, 0,
                new Intent(PINNED_ACTION).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, pinned.getIntentSender());
    }

    public void remove() {
        ShortcutManagerCompat.disableShortcuts(context, Collections.singletonList(SHORTCUT_ID), null);
    }

    /** Tells the launcher the shortcut with this id was used. */
    public void reportUsage(String shortcutId) {
        ShortcutManagerCompat.reportShortcutUsed(context, shortcutId);
    }
}
