/*
 * Handles a refreshed instance ID by replacing the stored push registration, and does so only when
 * the PROMO_NOTIFICATION setting is true. When GCMHelper reports the service available and a
 * previous registration id is stored, a background thread runs three steps in order. It
 * unregisters the old id, sleeps 10000 ms (ten seconds), then registers again with the sender id
 * string. The pause sits between the unregister and register calls so the two server operations do
 * not overlap.
 */
package com.ixvevex.gcm;

import android.content.Context;

import com.ixvevex.asr.App;

import unnamed.GCMHelper;
import unnamed.InstanceIDListenerService;

public class GCMInstanceIdListenerService extends InstanceIDListenerService {


    @Override
    public void onTokenRefresh() {

        // The default of false means a missing setting never triggers re-registration.
        if (App.getSettings().getBoolean("PROMO_NOTIFICATION", false)) {
            GCMHelper.log("GCMInstanceIdListenerService", "Instance ID changed and user want to receive updates. Delete old key from the server and local, fetch new key and save to local and server");

            if (GCMHelper.isGcmAvailable(GCMInstanceIdListenerService.this)) {
                final String oldKey = GCMHelper.getRegistrationId(GCMInstanceIdListenerService.this);
                // An empty stored id means nothing was registered before, so no swap is attempted.
                if (!oldKey.isEmpty()) {
                    final Context mContext = GCMInstanceIdListenerService.this;

                    // The work runs on its own thread because it blocks for the full sleep and
                    // talks to the server.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Unregister old token from server
                                GCMHelper.log("GCMInstanceIdListenerService", "Calling GCMhelper.unRegisterGCM");
                                GCMHelper.unRegisterGCM(mContext, oldKey, true);

                                // Give async task some time to clear old token from the server
                                GCMHelper.log("GCMInstanceIdListenerService", "Sleeping 10000 seconds so that async task can complete");
                                sleep(10000);

                                //Sign up to new token
                                GCMHelper.log("GCMInstanceIdListenerService", "RegisterGCM: Calling GCMhelper.registerGCM");
                                GCMHelper.registerGCM(mContext, "YOUR_GCM_SENDER_ID", true);


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    };
                    thread.start();

                }
            }


        }

    }
}
