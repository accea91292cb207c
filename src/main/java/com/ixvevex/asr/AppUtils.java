package com.ixvevex.asr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixvevex.asr.debug.Logger;

/** Small helpers the screens share: the debug log, the network state and titles. */
public class AppUtils {

    public static final boolean debugEnabled = Logger.debugEnabled;

    public static Logger.Instance getLogger() {
        return Logger.get();
    }

    public static Logger.Instance getInstance() {
        return Logger.get();
    }

    /** True while the device has a connected network. */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isInternetAvailable(Context context) {
        return isNetworkAvailable(context);
    }

    /** A setting's title with its current value: "Upload limit: 20 MB". */
    public static String formatTitle(String title, CharSequence value) {
        return value == null ? title : title + ": " + value;
    }
}
