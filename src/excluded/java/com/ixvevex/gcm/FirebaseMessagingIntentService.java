package com.ixvevex.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import unnamed.GcmConfig;
import unnamed.GcmHelper;
import unnamed.HttpClient;
import unnamed.HttpRequest;
import unnamed.HttpResponse;
import unnamed.PushMessage;
import unnamed.VersionInfo;

/*
	Notes:

		MESSAGE TYPES ("Type" key)
			1)"AlertWithNotification" - shows a notification for the message

			2)"Notification" - shows a notification for the message

			3)"Alert" - opens the alert screen with "Subject", "Body" and "ExtraString"

			4)"Ping" - "Body" contains only a URL, which gets called

			5)"Update" - sends a GCM update to the backend

			6)"NewVersionIconInTheMenu" - "Body" contains the new version number, which is saved to VersionInfo

		"SendFor" is "free", "pro" or "all"
		
*/

/**
 * This service handles incoming FCM messages.
 */
public class FirebaseMessagingIntentService extends FirebaseMessagingService {

	
	/**
	 * The body goes into the "Message" extra, not "Body". FLAG_ACTIVITY_NEW_TASK is required
	 * because this is called with a service context, not an activity.
	 */
	public static void showAlert(Context context, String alertSubject, String alertBody, String alertExtra) {
				
		Intent intent = new Intent(context, GcmConfig.getAlertActivity());
		intent.putExtra("Subject", alertSubject);
		intent.putExtra("Message", alertBody);
		intent.putExtra("ExtraString", alertExtra);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Each of connect, read and write has a 10-second timeout. A non-success status, a null or bad
	 * URL, or any exception gives an empty string instead of the response body.
	 */
	public static String sendPing(String url) {
		GcmHelper.log("FirebaseMessagingIntentService", "Sending ping to: " + url);
		try {
			HttpClient.Builder builder = new HttpClient.Builder();
			builder.connectTimeout(10 * 1000, TimeUnit.MILLISECONDS);
			builder.readTimeout(10 * 1000, TimeUnit.MILLISECONDS);
			builder.writeTimeout(10 * 1000, TimeUnit.MILLISECONDS);

			HttpClient clienta = builder.build();
			HttpRequest.Builder request = new HttpRequest.Builder();

			request.url(url);
			HttpResponse responsea = clienta.newCall(request.build()).execute();

			if (responsea.isSuccessful()) {
				String rezultat = responsea.body().string();
				GcmHelper.log("FirebaseMessagingIntentService", "Response was: " + rezultat);
				return rezultat;
			}
			responsea.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}


	@Override
	public void onMessageReceived(PushMessage message) {

		Map<String, String> mapa = message.getData();

		if (mapa.isEmpty()) {
			return;
		}
		String gcmMessageType = mapa.get("Type");// AlertWithNotification, Ping, Update
		String gcmMessageSubject = mapa.get("Subject");// GCM SUBJECT
		String gcmMessageBody = mapa.get("Body");// GCM BODY
		String gcmMessageExtraString = mapa.get("ExtraString");// Additional extra strings
		String gcmMessageSendfor = mapa.get("SendFor");// "free" - free version, "pro" - pro version, "all" - ALL

		// Type and SendFor are both required because switching on a null String throws
		// NullPointerException. Subject, Body and ExtraString may still be null and are passed on
		// as they are.
		if (gcmMessageType == null) {
			//no point to continue like this
			return;
		}

		if (gcmMessageSendfor == null) {
			//no point to continue like this
			return;
		}


		GcmHelper.log("FirebaseMessagingIntentService", "Received message Type: " + gcmMessageType + " Subject: " + gcmMessageSubject + " Body: " + gcmMessageBody + " ExtraString: " + gcmMessageExtraString + " SendFor: " + gcmMessageSendfor);

		//Check if the message is for current user
		if (!shouldProcessFor(gcmMessageSendfor)) {
			return;
		}


		switch (gcmMessageType) {

			case "AlertWithNotification":
				GcmHelper.log("FirebaseMessagingIntentService", "Type was AlertWithNotification. Showing notification for message");
				GcmConfig.showAlertWithNotification(this, gcmMessageSubject, gcmMessageBody, gcmMessageExtraString);
				break;

			case "Alert":
				GcmHelper.log("FirebaseMessagingIntentService", "Type was Alert. Showing alert");
				showAlert(this, gcmMessageSubject, gcmMessageBody, gcmMessageExtraString);
				break;

			case "Update":
				GcmHelper.log("FirebaseMessagingIntentService", "Type was update. Sending GCM update to backend");
				GcmHelper.sendRegistrationUpdate(GcmConfig.getContext());
				break;

			case "Notification":
				GcmHelper.log("FirebaseMessagingIntentService", "Type was Notification. Showing notification for message");
				GcmConfig.showNotification(this, gcmMessageSubject, gcmMessageBody, gcmMessageExtraString);

				break;

			case "Ping":
				GcmHelper.log("FirebaseMessagingIntentService", "Type was ping. Sending ping to url in the message. Message should contain only the URL");
				// The returned body is only logged inside sendPing, so the result is ignored here.
				sendPing(gcmMessageBody);
				break;


			case "NewVersionIconInTheMenu":

				GcmHelper.log("FirebaseMessagingIntentService", "Type was NewVersion. Saving new VersionInfo");

				// If Body is null or not a number, the parse throws and 0 is saved as the version.
				int versionNumber = 0;

				try {
					//  the version number gets an offset for this build's ABI

					int parsedInt = Integer.parseInt(gcmMessageBody);

					// This build adds a fixed offset, so a Body of "123" saves 10123.
					switch ("arm64-v8a") {
						case "arm64-v8a":
							versionNumber = parsedInt + 10000;
							break;

					}


				} catch (Exception e) {
					GcmHelper.log("FirebaseMessagingIntentService", "Unable to parse gcmMessageAppVersion as number due to error below");
					e.printStackTrace();
				}

				GcmHelper.log("FirebaseMessagingIntentService", "Saving new version " + versionNumber + " to VersionInfo");
				VersionInfo.saveVersion(versionNumber);

				break;
		}
	}

	/**
	 * @param gcmMessageSendfor which user should receive the message
	 * @return true if for that user
	 */
	public final boolean shouldProcessFor(String gcmMessageSendfor) {

		// Any SendFor value other than free, pro or all falls through and the message is
		// processed.
		switch (gcmMessageSendfor) {

			case "free":
				//If user is Pro so we should not process message for FREE users
				if (GcmConfig.isPro()) {
					return false;
				} else {
					GcmHelper.log("FirebaseMessagingIntentService", "Received message for free, process message");
				}
				break;

			case "pro":
				//If user is FREE so we should not process message for PRO users
				if (!GcmConfig.isPro()) {
					return false;
				} else {
					GcmHelper.log("FirebaseMessagingIntentService", "Received message for pro, process message");
				}
				break;

			case "all":
				GcmHelper.log("FirebaseMessagingIntentService", "Received message for all, process message");
				break;

		}

		return true;
	}
}
