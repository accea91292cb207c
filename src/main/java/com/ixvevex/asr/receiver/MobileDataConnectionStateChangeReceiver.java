/*
 * Listens for connectivity broadcasts and starts pending uploads through
 * DropboxSync.processUploads when the active network is mobile data and not Wi-Fi. With a pro
 * license the upload always goes ahead; otherwise it goes ahead only if the
 * UPLOAD_TO_SP_RECORD_WHEN_FINISHED preference is on. Any check that fails earlier returns without
 * doing anything.
 */
package com.ixvevex.asr.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppHelper;

import com.ixvevex.cloud.AppContext;
import com.ixvevex.cloud.AppPreferences;
import com.ixvevex.cloud.DropboxSync;
import com.ixvevex.asr.debug.Logger;

public class MobileDataConnectionStateChangeReceiver extends BroadcastReceiver {

    public static String LOG_TAG = "MobileDataConnectionStateChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            return;
        }

        // The extra is true when the broadcast reports that no network at all remains, so there is
        // nothing to upload over.
        boolean noConnectivityExtra = intent.getBooleanExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (noConnectivityExtra) {
            return;
        }

        boolean isConnectedToMobileData = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connManager.getActiveNetworkInfo();
            // With no active network the type stays -1 and fails the mobile check below.
            int activenet = -1; // no active net
            if (netInfo != null)
                activenet = netInfo.getType();
            if (App.DEBUG) {
                Logger.log(LOG_TAG, "activenet: " + activenet);
            }
            // 0 is the value of ConnectivityManager.TYPE_MOBILE, the type reported for the
            // cellular data network.
            final int ACTIVE_NETWORK_MOBILE_DATA = 0;
            isConnectedToMobileData = activenet == ACTIVE_NETWORK_MOBILE_DATA;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!isConnectedToMobileData) {
            return;
        }
        // Checked on top of the active type, so the method returns whenever
        // AppHelper.isConnectedViaWifi reports true.
        boolean connectedToWifi = AppHelper.isConnectedViaWifi(context);
        if (connectedToWifi) {
            return;
        }

        boolean shouldUploadOverMobileData;

        if (App.isProLicense) {
            shouldUploadOverMobileData = true;
        } else { //user does not have pro license installed. Check for should we really continue or not
            // The preference is read through AppContext.get() rather than the context passed in,
            // and counts as false when it was never set.
            AppPreferences appPreferences = AppPreferences.getInstance(AppContext.get());
            boolean uploadRecordingOnSaveWhenMobileDataIsOn = appPreferences.getBoolean(AppPreferences.CloudPreferenceKeys.UPLOAD_TO_SP_RECORD_WHEN_FINISHED, false);
            shouldUploadOverMobileData = uploadRecordingOnSaveWhenMobileDataIsOn;
        }

        if (shouldUploadOverMobileData) {
            if (App.DEBUG) {
                Logger.log(LOG_TAG, "Connected to mobile data, processing uploads");
            }
            DropboxSync.processUploads(context);
        } else {
            if (App.DEBUG) {
                Logger.log(LOG_TAG, "Connected to mobile data, since pro license is not installed NOT processing uploads");
            }
        }
    }


}
