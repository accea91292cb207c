/*
 * Handles incoming push messages. onMessageReceived reads Type, Subject, Body, ExtraString and
 * SendFor from the bundle. It drops the message unless Type and SendFor are both present and
 * shouldProcess accepts SendFor for this build, then dispatches on Type. Alert opens
 * GCMAlertActivity directly; Notification and AlertWithNotification post notifications from
 * buildNotification that open MainActivity or GCMAlertActivity; Ping fetches Body as a URL; Update
 * asks GCMHelper to notify the backend. Subject, Body and ExtraString reach each activity under
 * the extras Subject, Message and ExtraString.
 */
package com.ixvevex.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.GCMAlertActivity;
import com.ixvevex.asr.activity.MainActivity;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.Random;

import unnamed.ContextCompat;
import unnamed.GCMHelper;
import unnamed.GcmListenerService;
import unnamed.NotificationCompat;

public class GCMintentService extends GcmListenerService {


    /**
     * Produces an auto-cancelling notification whose tap opens cls with the three extras. ticker
     * sets the ticker text, and useAlertColor adds an LED blink in the notification colour.
     */
    public static Notification buildNotification(Context c, Class<?> cls, String ticker, String subject, String body, String extraString, boolean useAlertColor, boolean addDelete, boolean useHeadsUp) {

        Intent notificationIntent = new Intent(c, cls);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target at the top of its
        // task and delivers the intent to it, instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("Subject", subject);
        notificationIntent.putExtra("Message", body);
        notificationIntent.putExtra("ExtraString", extraString);
        // A distinct request code per notification keeps each PendingIntent and its extras separate.
        PendingIntent intent = PendingIntent.getActivity(c, (int) System.currentTimeMillis(),
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        // Build notification
        builder = new NotificationCompat.Builder(c).setContentIntent(intent)
                .setContentTitle(subject).setContentText(body)
                .setTicker(ticker).setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setColor(ContextCompat.getColor(c, R.color.notificationBgColor));

        if (useAlertColor) {
            // The LED stays on for 500 ms and off for 2000 ms, repeating.
            builder.setLights(ContextCompat.getColor(c, R.color.notificationBgColor), 500, 2000);
        }
        NotificationCompat.c bigText;

        // The builder is wrapped in NotificationCompat.c with body passed to a, and the final
        // notification comes from that wrapper's build rather than the builder's.
        bigText = new NotificationCompat.c
                (builder).a(body);

        Notification notification = bigText.build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        return notification;

    }


    /**
     * The caller is a service, not an activity, so NEW_TASK is required for startActivity to be
     * accepted.
     */
    private static void startAlertActivity(Context context, String subject, String body, String extraString) {
        Intent intent = new Intent(context, GCMAlertActivity.class);
        intent.putExtra("Subject", subject);
        intent.putExtra("Message", body);
        intent.putExtra("ExtraString", extraString);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }




    /**
     * Performs a blocking GET. It returns the body text on a 2xx status, and an empty string on
     * any other status or on any exception, so an empty reply and a failure look the same to the
     * caller.
     */
    private static String sendPing(String url) {

        GCMHelper.log("GCM", "Sending ping to: " + url);

        try {

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                GCMHelper.log("GCM", "Response was: " + result);
                return result;
            }
            // A body that was not read is closed here so the connection is released.
            response.body().close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";

    }


    private static void showAlertNotification(Context context, String subject, String body, String extraString) {

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = buildNotification(context, GCMAlertActivity.class, subject, subject, body, extraString, true, false, true);
        // nextInt(8999) + 1000 yields an id from 1000 to 9998. Successive notifications therefore
        // normally appear side by side, and only a repeated id replaces an earlier one.
        mNotificationManager.notify(new Random().nextInt(8999) + 1000, n);


    }


    private static void showNotification(Context context, String subject, String body, String extraString) {

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = buildNotification(context, MainActivity.class, subject, subject, body, extraString, false, false, false);
        // Uses the same random id range as showAlertNotification; the differences are MainActivity
        // as the target and no LED.
        mNotificationManager.notify(new Random().nextInt(8999) + 1000, n);

    }

    /**
     * Check if message should be procesed or not based on App.isPro and SendFor parameter received from server
     */
    private boolean shouldProcess(String sendFor) {

        // Starts true, so "all" and any SendFor other than "free" or "pro" are processed. For
        // example, "free" on a pro build returns false.
        boolean should = true;

        if (sendFor.equals("all")) {
            GCMHelper.log("GCMintentService", "Received message for all, proccess mesage");

        } else if (sendFor.equals("free")) {
            if (App.isPro) {
                should = false;
            } else {
                GCMHelper.log("GCMintentService", "Received message for free, proccess mesage");
            }

        } else if (sendFor.equals("pro")) {
            if (App.isPro) {
                GCMHelper.log("GCMintentService", "Received message for pro, proccess mesage");
            } else {
                should = false;
            }

        }


        return should;

    }

    @Override
    public void onMessageReceived(String from, Bundle message) {
        // An empty bundle is ignored outright; a key that is absent yields null from getString.
        if (!message.isEmpty()) {


            String type = message.getString("Type");
            String subject = message.getString("Subject");
            String body = message.getString("Body");
            String extraString = message.getString("ExtraString");
            String sendFor = message.getString("SendFor");

            // Subject, Body and ExtraString may still be null here and are passed on unchanged.
            if (type != null && sendFor != null) {
                GCMHelper.log("GCMintentService", "Received message Type: " + type + " Subject: " + subject + " Body: " + body + " ExtraString: " + extraString + " SendFor: " + sendFor);

                if (shouldProcess(sendFor)) {

                    // A Type matching no case falls out of the switch with no action.
                    switch (type) {
                        case "Alert":
                            GCMHelper.log("GCMintentService", "Type was Alert. Showing alert");
                            startAlertActivity(this, subject, body, extraString);
                            break;
                        case "Notification":
                            GCMHelper.log("GCMintentService", "Type was Notification. Showing notification for message");
                            showNotification(this, subject, body, extraString);

                            break;
                        case "AlertWithNotification":
                            GCMHelper.log("GCMintentService", "Type was AlertWithNotification. Showing notification for message");
                            showAlertNotification(this, subject, body, extraString);

                            break;
                        case "Ping":
                            GCMHelper.log("GCMintentService", "Type was ping. Sending ping to url in the message. Message should contain only the URL");
                            // Body is used as the URL, and the text that comes back is discarded.
                            sendPing(body);

                            break;
                        case "Update":
                            GCMHelper.log("GCMintentService", "Type was update. Sending sending GCM update to backend");
                            // Passes the application context rather than this service.
                            GCMHelper.sendUpdateToBackend(App.getContext(), "YOUR_GCM_SENDER_ID");

                            break;

                    }

                }
            }

        }
    }

}
