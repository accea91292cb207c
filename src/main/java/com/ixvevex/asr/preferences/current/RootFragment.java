/*
 * Builds the top-level settings screen, whose entries open the web server, folder watcher or
 * upgrade screens, show a rating dialog or search the app market. The buy entry is removed for
 * premium users. The rating dialog sends good ratings to the market and bad ones to a feedback
 * task, and an analytics event is logged for each.
 */
package com.ixvevex.asr.preferences.current;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;

import com.ixvevex.asr.App;
import com.ixvevex.asr.analytics.Analytics;
import com.ixvevex.asr.R;
import com.ixvevex.asr.commons.activity.UpgradeActivity;
import com.ixvevex.asr.folderwatcher.ui.WatcherSettingsActivity;
import com.ixvevex.server.WebServerActivity;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.commons.ActivityLauncher;
import com.ixvevex.asr.commons.SendFeedbackTask;

public class RootFragment extends BasePreferenceFragment {
    public Preference rateMePreference, moreAppsPreference;
    public Preference buyButtonPreference;
    public Preference webServerPreference;
    public Preference folderWatcherPreference;

    private void handleGoodRating(RatingDialog dialog, float value, boolean fromStar) {
        dialog.dismiss();
        dialog.openMarket(getContext());
        Analytics.logEvent("rating", "good");
    }

    private void handleBadRating(String reason) {
        // The feedback text entered in the rating dialog is handed to SendFeedbackTask as the
        // reason.
        new SendFeedbackTask(getContext(), reason).execute();
        Analytics.logEvent("rating", "bad");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.current_pref_root, rootKey);
        webServerPreference = findPreference("WEB_SERVER");
        webServerPreference.setOnPreferenceClickListener(this);

        rateMePreference = findPreference("RATE_ME");
        rateMePreference.setOnPreferenceClickListener(this);
        moreAppsPreference = findPreference("MORE_APPS");
        moreAppsPreference.setOnPreferenceClickListener(this);

        buyButtonPreference = findPreference("BUY_BUTTON");
        folderWatcherPreference = findPreference("FOLDER_WATCHER");
        folderWatcherPreference.setOnPreferenceClickListener(this);

        // Premium users never see the buy entry; for everyone else it gets the click listener, and
        // it is the only entry here whose listener depends on a condition.
        if (App.isPremium) {
            getPreferenceScreen().removePreference(buyButtonPreference);
        } else {
            buyButtonPreference.setOnPreferenceClickListener(this);
        }

        // The ABOUT entry gets no click listener here; only its title is set, with the app version
        // filled into the about_and_help_tit pattern.
        findPreference("ABOUT").setTitle(String.format(getString(R.string.about_and_help_tit), AppHelper.getAppVersion(getActivity())));

    }

    @Override
    public boolean processClick(Preference preference) {
        if (preference == webServerPreference) {
            // The web server screen opens only when AppHelper reports the device online; otherwise
            // a long toast shows the error.
            if (AppHelper.isOnline(requireContext())) {
                Intent i = new Intent(getActivity(), WebServerActivity.class);
                startActivity(i);
            } else {
                Toast.makeText(getContext(), R.string.cloud_webserver_error, Toast.LENGTH_LONG).show();
            }
        }
        if (preference == rateMePreference) {
            showRateDialog();
        }
        if (preference == moreAppsPreference) {
            openMarketSearch();
        }
        if (preference == buyButtonPreference) {
            ActivityLauncher.start(getContext(), UpgradeActivity.class);
        }
        if (preference == folderWatcherPreference) {
            Intent i = new Intent(getContext(), WatcherSettingsActivity.class);
            startActivity(i);
        }
        // Returns true for every preference, whether it matched or not.
        return true;
    }

    @Override
    public void processSharedPreferenceChange(String key) {

    }


    public final void openMarketSearch() {
        try {
            final String market_uri_suffix = "pub:Sample Publisher";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + market_uri_suffix));
            // NO_HISTORY keeps the market screen out of the back stack once the user leaves it,
            // and NEW_DOCUMENT opens it as its own entry in recents.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as no app handling market URIs, ends in a toast instead of a
            // crash.
            Toast.makeText(getContext(), R.string.no_market, Toast.LENGTH_LONG).show();
        }
    }

    public final void showRateDialog() {
        Analytics.logEvent("button_press", "rate_me_button");
        // The RatingDialog library compares the chosen stars with the threshold of 4 to choose
        // between the good-rating handler and its feedback form.
        new RatingDialog.Builder(getContext())
                .setThreshold(4f)
                .setOnGoodRatingListener(this::handleGoodRating)
                .setOnFeedbackListener(this::handleBadRating)
                .build()
                .show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
