package com.ixvevex.asr.receiver;

import android.content.Context;

import com.ixvevex.asr.AppHelper;

public class NetworkUtils {

    public static boolean isConnectedToWifi(Context context) {
        return AppHelper.isConnectedViaWifi(context);
    }
}
