package com.ixvevex.audiocutter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** File names for the cutter, and the receiver of AudioCutterService's cut status. */
public final class FileUtils {
    /** The formats the app records in, which the cutter copies as they are. */
    private static final List<String> SUPPORTED = Arrays.asList("wav", "m4a", "aac", "mp4", "amr", "3gp", "mp3", "flac", "ogg");

    private FileUtils() {
    }

    public static boolean isSupportedFormat(String fileName) {
        return SUPPORTED.contains(getExtension(fileName).toLowerCase(Locale.ENGLISH));
    }

    public static String getExtension(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    public static String getFileNameWithoutExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.ixvevex.audiocutter.action.CUT_STATUS"));
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
