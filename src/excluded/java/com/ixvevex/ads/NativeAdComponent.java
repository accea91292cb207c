/*
 * Shows a native ad inside the activity's adContainer and reloads it every two minutes. The
 * constructor inflates one app-install view and one content view, initializes the SDK, starts the
 * first load and registers itself with the activity lifecycle. refreshAd builds a loader whose
 * per-format callbacks fill the matching view and swap it into the container. Its listener
 * schedules refreshRunnable after each load and after failures that are not too close together.
 * The overridden callbacks c, d and f share paused, handlerPosted and lastRefreshTime with
 * refreshAd to decide whether to load now, wait out the rest of the interval, or cancel the
 * pending refresh.
 */
package com.ixvevex.ads;

import android.arch.lifecycle.DefaultLifecycleObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.ixvevex.asr.App;
import com.ixvevex.asr.R;

import unnamed.AdEventListener;
import unnamed.AdLog;
import unnamed.AdRequestParams;
import unnamed.AdStateListener;
import unnamed.AdsSdk;
import unnamed.AppInstallAd;
import unnamed.ContentAd;
import unnamed.EventReporter;
import unnamed.LifecycleHost;
import unnamed.NativeAdData;
import unnamed.NativeAdLoader;
import unnamed.NativeAdSettings;
import unnamed.TextDirectionUtils;

public class NativeAdComponent implements DefaultLifecycleObserver {

    private final AppCompatActivity activity;
    private final Handler handler;
    private final AdStateListener listener;
    private final FrameLayout adContainer;
    private final NativeAppInstallAdView appInstallAdView;
    private final NativeContentAdView contentAdView;
    private Runnable refreshRunnable;
    /**
     * Layout direction taken from the locale in the constructor; in refreshAd a value of 0 selects
     * AdChoices placement 1 and any other value selects 0.
     */
    private int localeCode = -1;
    /**
     * Elapsed-realtime milliseconds of the last load request; c measures the two-minute interval
     * from it, and a failed load resets it to 0 so c sees a large gap and loads again instead of
     * waiting.
     */
    private long lastRefreshTime;
    /**
     * Time of the last failure that scheduled a retry; it only advances when a retry is posted, so
     * failures within two minutes of it add no further timer.
     */
    private long lastFailTime;
    private boolean nonPersonalized;
    /**
     * True while the current load came from the constructor's refreshAd(true), telling c not to
     * post a timer because onAdLoaded will post one; onRefreshTimer and d clear it.
     */
    private boolean handlerPosted;
    /**
     * Set by d and cleared by c; while true, refreshAd refuses to load and drops any pending
     * refresh.
     */
    private boolean paused;


    public NativeAdComponent(@NonNull final AppCompatActivity activity, @NonNull final AdStateListener listener, boolean nonPersonalized) {
        this.activity = activity;
        this.adContainer = this.activity.findViewById(R.id.adContainer);
        this.listener = listener;
        this.nonPersonalized = nonPersonalized;
        handler = new Handler();
        // A single Runnable instance is kept so removeCallbacks can cancel the posts made with it.
        refreshRunnable = this::onRefreshTimer;

        // Each ad format gets one view, inflated here with no parent and reused for every later ad
        // of that format.
        appInstallAdView = (NativeAppInstallAdView) this.activity.getLayoutInflater().inflate(R.layout.appinstall_ad_layout, null);
        contentAdView = (NativeContentAdView) this.activity.getLayoutInflater().inflate(R.layout.content_ad_layout, null);
        localeCode = TextDirectionUtils.getLayoutDirection(this.activity.getResources().getConfiguration().locale);


        AdsSdk.initialize(activity, "ca-app-pub-0000000000000000~0000000000");

        // Passing true marks the timer as owned by the load callback, so the first c call does not
        // post a second one.
        refreshAd(true);
        // Hands this observer to the activity's lifecycle so the overridden callbacks below can
        // run.
        activity.getLifecycle().a(this);
    }

    private void onRefreshTimer() {
        AdLog.log("Reached to timer. Refresh advert");
        // Clearing the flag and removing any other queued copy of the runnable means the next
        // timer is the one posted by the new load's callbacks.
        handlerPosted = false;
        handler.removeCallbacks(refreshRunnable);
        refreshAd(false);
    }

    /**
     * Caps ad body text: a string of 110 or more characters becomes its first 110 characters plus
     * "...", so a 150-character body shows as 113 characters and exactly 110 characters also gains
     * the ellipsis; null and shorter text pass through unchanged.
     */
    private String truncateText(String content) {
        if (content != null && content.length() >= 110) {
            return (content.substring(0, 110) + "...");
        } else {
            return content;
        }
    }

    /**
     * c clears paused and, unless the constructor's load still owns the timer, either waits out
     * the rest of the two-minute interval or loads immediately.
     */
    @Override
    public void c(@NonNull LifecycleHost owner) {
        paused = false;
        if (!handlerPosted) {
            long timeSinceLastUpdate = SystemClock.elapsedRealtime() - lastRefreshTime;
            // Example: a load 45 s ago gives 45000 ms elapsed, so timeRemaining is 120000 - 45000
            // = 75000 ms and the log reports 75 seconds.
            if (timeSinceLastUpdate < 1000 * 60 * 2) {
                long timeRemaining = (1000 * 60 * 2) - timeSinceLastUpdate;
                AdLog.log("Resumed. Post handler to refresh ads in " + timeRemaining / 1000 + " seconds");
                handler.postDelayed(refreshRunnable, timeRemaining);
            } else {
                AdLog.log("Resumed. refresh ad");
                refreshAd(false);
            }
        } else {
            AdLog.log("Resumed. But resume was after  on activity created. Do not post handler as it will already be posted once refreshAd called on activity created");
        }
    }

    /**
     * d stops the cycle: paused makes refreshAd return early, and clearing handlerPosted lets the
     * next c call schedule or load again.
     */
    @Override
    public void d(@NonNull LifecycleHost owner) {
        AdLog.log("Paused. Remove handler callbacks");
        handlerPosted = false;
        paused = true;
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * f only cancels the pending refresh runnable.
     */
    @Override
    public void f(@NonNull LifecycleHost owner) {
        AdLog.log("Destroyed. Remove handler callbacks");
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }


    private void refreshAd(final boolean postHandler) {
        AdLog.log("Refresh ad called");
        // While paused, any queued refresh is dropped so nothing loads in the background; c
        // restarts the cycle.
        if (activity == null || paused) {
            AdLog.log("Activity paused " + paused + " , Activity destroyed " + (activity == null) + ". Do not refresh advert and remove callbacks");
            if (handler != null) {
                handler.removeCallbacks(refreshRunnable);
            }
            return;
        }
        handlerPosted = postHandler;

        // Stamped before the request is sent, so c measures the interval from the request rather
        // than its completion; a failure overwrites it with 0.
        lastRefreshTime = SystemClock.elapsedRealtime();
        NativeAdLoader.Builder builder = new NativeAdLoader.Builder(activity, "ca-app-pub-0000000000000000/0000000000");

        // Both formats are requested from one loader; whichever type comes back goes to its own
        // handler and view.
        builder.forAppInstallAd((AppInstallAd.OnLoadedListener) this::onAppInstallAdLoaded);
        builder.forContentAd((ContentAd.OnLoadedListener) this::onContentAdLoaded);

        NativeAdSettings.Builder adOptions = new NativeAdSettings.Builder();
        // Placement follows the layout direction of the locale
        adOptions.setAdChoicesPlacement(localeCode == 0 ? 1 : 0);
        builder.withNativeAdOptions(adOptions.build());

        NativeAdLoader adLoader = builder.withAdListener(new AdEventListener() {
            @Override
            public void onAdLoaded() {
                AdLog.log("Ad loaded. Post handler to refresh");
                listener.onAdLoaded();
                // Each successful load schedules the next refresh two minutes later, which keeps
                // the cycle running until d stops it.
                handler.postDelayed(refreshRunnable, 1000 * 60 * 2);
            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdImpression() {
                AdLog.log("Ad was seen by user");
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                listener.onAdFailed();
                // Zeroing lastRefreshTime makes the next c call load right away instead of relying
                // on a timer that may not have been posted.
                lastRefreshTime = 0;
                long timeSinceLastFail = SystemClock.elapsedRealtime() - lastFailTime;
                AdLog.log("timeSinceLastFail is " + timeSinceLastFail / 1000 + " seconds");
                // Throttles retries: the first failure is compared against lastFailTime 0, and a
                // failure 30 s after the last scheduled retry posts nothing, leaving the reload to
                // c or an already queued timer.
                if (timeSinceLastFail > 1000 * 60 * 2) {
                    AdLog.log("timeSinceLastFail is larger than 120. Post handler to refresh");
                    handler.postDelayed(refreshRunnable, 1000 * 60 * 2);
                    lastFailTime = SystemClock.elapsedRealtime();
                } else {
                    AdLog.log("timeSinceLastFail is smaller than 120 do not post refreshHandler");
                }

                // Only codes 0 to 3 are logged and reported; any other code falls through with no
                // report.
                switch (errorCode) {
                    case 0:
                        AdLog.log("ERROR_CODE_INTERNAL_ERROR");
                        EventReporter.report("ERROR_CODE_INTERNAL_ERROR");
                        break;
                    case 1:
                        AdLog.log("ERROR_CODE_INVALID_REQUEST");
                        EventReporter.report("ERROR_CODE_INVALID_REQUEST");
                        break;
                    case 2:
                        AdLog.log("ERROR_CODE_NETWORK_ERROR");
                        EventReporter.report("ERROR_CODE_NETWORK_ERROR");
                        break;
                    case 3:
                        AdLog.log("ERROR_CODE_NO_FILL");
                        EventReporter.report("ERROR_CODE_NO_FILL");
                        break;
                }
            }
        }).build();


        AdRequestParams.Builder requestBuilder = new AdRequestParams.Builder();
        // When nonPersonalized is set, the AdMob adapter gets an extras bundle with npa set to
        // "1", matching the log about non-personalized ads.
        if (nonPersonalized) {
            AdLog.log("User do not want personalised ads. Must server non personalized ads");
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        // Test device ids are added only in debug builds and only when AdLog supplies a list.
        if (App.debug && AdLog.testDeviceIds != null) {
            for (String device : AdLog.testDeviceIds) {
                AdLog.log("Adding test device id " + device);
                requestBuilder.addTestDevice(device);
            }
        }
        AdLog.log("Load ad");
        adLoader.loadAd(requestBuilder.build());
    }

    /**
     * The container is emptied before the reused view is added, since a view that still has a
     * parent cannot be added again; this also removes the other format's view.
     */
    private void onAppInstallAdLoaded(AppInstallAd ad) {
        populateAppInstallAdView(ad, appInstallAdView);
        adContainer.removeAllViews();
        adContainer.addView(appInstallAdView);
    }

    private void onContentAdLoaded(ContentAd ad) {
        populateContentAdView(ad, contentAdView);
        adContainer.removeAllViews();
        adContainer.addView(contentAdView);
    }


    /**
     * Asset views are registered on the ad view before setNativeAd so the SDK knows the headline,
     * body, button and icon; the star-rating view is registered but hidden on every call.
     */
    private void populateAppInstallAdView(AppInstallAd nativeAppInstallAd,
                                          NativeAppInstallAdView adView) {
        AdLog.log("populateAppInstallAdView");
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_icon));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));

        // The headline is only replaced when present, so a missing headline leaves the previous
        // ad's text in the reused view.
        if (nativeAppInstallAd.getHeadline() != null) {
            ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        }

        ((TextView) adView.getBodyView()).setText(truncateText(nativeAppInstallAd.getBody().toString()));
        ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());

        adView.getStarRatingView().setVisibility(View.GONE);

        adView.setNativeAd(nativeAppInstallAd);
    }


    private void populateContentAdView(ContentAd nativeContentAd,
                                       NativeContentAdView adView) {
        AdLog.log("populateContentAdView");
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.contentad_logo));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

        if (nativeContentAd.getHeadline() != null) {
            ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        }

        ((TextView) adView.getBodyView()).setText(truncateText(nativeContentAd.getBody().toString()));
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
        ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());

        // A missing logo makes the view INVISIBLE rather than GONE, so the layout keeps its space;
        // a later ad with a logo must set VISIBLE again, as the else branch does.
        NativeAdData.Image logoImage = nativeContentAd.getLogo();
        if (logoImage == null) {
            AdLog.log("There is no logo for the ad");
            adView.getLogoView().setVisibility(View.INVISIBLE);

        } else {
            ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeContentAd);
    }


}
