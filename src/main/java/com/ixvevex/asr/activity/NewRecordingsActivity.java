/*
 * Shows the recordings for the selected tag, with a tag drawer on the END side, plus entry points
 * for upgrading, rating and updates. onCreate wires the drawer and attaches the list and
 * TagListFragment. For non-pro builds it also shows a shaking upgrade button, and it sends audio
 * shared from another app to FileImporterService. replaceRecordingListFragment retargets the
 * existing list or attaches a new one, then sets the title and closes the drawer after a delay.
 * Back and home close an open drawer first and otherwise return to MainActivity.
 */
package com.ixvevex.asr.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.commons.activity.UpgradeActivity;

import androidx.appcompat.app.ActionBarDrawerToggle;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.ixvevex.asr.analytics.Analytics;
import com.ixvevex.asr.commons.ActivityLauncher;
import com.ixvevex.asr.commons.SendFeedbackTask;
import com.ixvevex.asr.debug.Logger;
import com.ixvevex.asr.model.RecordingTag;
import com.ixvevex.asr.service.FileImporterService;
import com.ixvevex.asr.update.NewVersionDialog;
import com.ixvevex.asr.update.UpdateChecker;

import java.util.ArrayList;

public class NewRecordingsActivity extends BaseActivity {


    /**
     * The drawer sits at GravityCompat.END, and every open, close and state check here uses that
     * side.
     */
    public DrawerLayout drawerLayout;
    /**
     * Set to this in onCreate and used for the shake animation and the feedback task.
     */
    public Context context;

    private void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.END);
    }

    /**
     * The View parameter is not used. It lets the method serve as the click listener reference in
     * onCreate.
     */
    private void openUpgradeActivity(View v) {
        ActivityLauncher.start(this, UpgradeActivity.class);
    }

    private void shakeBuyMeButton(final ImageView buyMeButton) {
        final Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
        buyMeButton.startAnimation(shake);

    }

    /**
     * Registered as the good-rating listener. It dismisses the dialog before opening the store
     * page and logs a "good" event.
     */
    private void onRatingGood(@NonNull RatingDialog dialog, float rating, boolean thresholdCrossed) {
        dialog.dismiss();
        dialog.openMarket(this);
        Analytics.logEvent("rating", "good");

    }

    /**
     * The user's comment text is sent through SendFeedbackTask and a "bad" event is logged.
     */
    private void onRatingBad(@NonNull String comments) {
        new SendFeedbackTask(context, comments).execute();
        Analytics.logEvent("rating", "bad");
    }

    /**
     * Does nothing when the drawer is closed. Otherwise the close runs 200 ms later instead of at
     * once.
     */
    public void closeDrawerDelayed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.END))
            drawerLayout.postDelayed(this::closeDrawer, 200);
    }

    public final void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.END))
            drawerLayout.closeDrawer(GravityCompat.END);
        else {
            drawerLayout.openDrawer(GravityCompat.END);
        }
    }


    /**
     * An existing RecordingListFragment only gets its tag changed and is not recreated. When the
     * container holds anything else, a new list fragment replaces it. In both cases the title
     * becomes the tag name and the drawer closes.
     */
    public void replaceRecordingListFragment(RecordingTag tag) {
        if (App.isDebug)
            Logger.log("NewRecordingsActivity", "Replace RecordingListFragment called with tag: " + tag.toString());
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        if (f instanceof RecordingListFragment) {
            if (App.isDebug)
                Logger.log("NewRecordingsActivity", "Attached fragment was instanceof RecordingListFragment");
            RecordingListFragment rlf = (RecordingListFragment) f;
            rlf.updateTag(tag.getId());

        } else {
            if (App.isDebug)
                Logger.log("NewRecordingsActivity", "No fragment was attached. Attaching RecordingListFragment");
            RecordingListFragment rlf = RecordingListFragment.newInstance(tag.getId());
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.mainFragmentContainer, rlf, "RecordingListFragment")
                    .commit();

        }
        setTitle(tag.getName());

        closeDrawerDelayed();
    }

    @Override
    public void onBackPressed() {

        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_recordings);
        context = this;
        setupToolbar();


        //Attach Navigation Drawer
        drawerLayout = findViewById(R.id.drawerLayout);
        // The toolbar argument is null and the indicator is disabled, so this toggle only tracks
        // drawer state. The tags_menu item opens the drawer.
        final ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.open, R.string.audio_cutter_close);
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();


        // The list opens on the tag returned by RecordingTag.Companion.getSelected. The tag drawer
        // goes into its own container.
        replaceRecordingListFragment(RecordingTag.Companion.getSelected(this));
        getSupportFragmentManager().beginTransaction().replace(R.id.navigationMenuContainer, TagListFragment.newInstance(), "TagListFragment").commit();


        if (!App.isPro) {
            View buyMeButtonHolder = findViewById(R.id.buyMeButtonHolder);
            buyMeButtonHolder.setVisibility(View.VISIBLE);
            buyMeButtonHolder.setOnClickListener(this::openUpgradeActivity);
            ImageView buyMeButton = findViewById(R.id.buyMeButton);
            // The shake starts 500 ms after onCreate on the upgrade button shown only to non-pro
            // users.
            buyMeButton.postDelayed(() -> shakeBuyMeButton(buyMeButton), 500);
        }
        // Built on every onCreate. Threshold 4 and session threshold 30 are handed to the library,
        // which decides when the prompt appears and which listener a rating reaches.
        new RatingDialog.Builder(this)
                .setThreshold(4f)
                .setSessionThreshold(30)
                .setOnGoodRatingListener(this::onRatingGood)
                .setOnFeedbackListener(this::onRatingBad)
                .build().show();

        // Audio shared from another app is imported; the list shows each file as it arrives.
        if (savedInstanceState == null) {
            // Skipped on recreation, so the same shared files are not imported a second time.
            importSharedAudio(getIntent());
        }
    }

    /**
     * ACTION_SEND with one stream Uri gives a list of one. ACTION_SEND_MULTIPLE gives all its
     * Uris. Any other action, or a missing stream extra, leaves the list empty and starts no
     * import.
     */
    private void importSharedAudio(Intent intent) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            uris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()) && intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null) {
            uris.addAll(intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        }
        if (!uris.isEmpty()) {
            FileImporterService.startUrisImport(this, uris);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_recordings_activity, menu);
        //new version
        menu.findItem(R.id.menu_new_version).setVisible(new UpdateChecker(this).isUpdateAvailable());


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes through onBackPressed, so it closes an open drawer before leaving for
                // MainActivity.
                onBackPressed();
                return true;
            case R.id.menu_new_version:
                new NewVersionDialog(this).display();
                return true;
            case R.id.tags_menu: {
                toggleDrawer();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
