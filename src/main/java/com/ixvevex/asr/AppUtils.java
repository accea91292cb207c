package com.ixvevex.asr;

import android.content.Context;

import com.ixvevex.asr.debug.Logger;

/** Another name the tree uses for {@link AppHelper}, with the debug log and a title helper. */
public class AppUtils extends AppHelper {

    public static final boolean debugEnabled = Logger.debugEnabled;

    public static Logger.Instance getLogger() {
        return Logger.get();
    }

    public static Logger.Instance getInstance() {
        return Logger.get();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isOnline(context);
    }

    public static boolean isInternetAvailable(Context context) {
        return isOnline(context);
    }

    public static boolean isValidEmail(String email) {
        return isValiEmail(email);
    }

    public static String truncate(String text, int max) {
        return ellipsize(text, max);
    }

    public static boolean isInternetConnected(Context context) {
        return isOnline(context);
    }

    /** A setting's title with its current value: "Upload limit: 20 MB". */
    public static String formatTitle(String title, CharSequence value) {
        return value == null ? title : title + ": " + value;
    }
}
