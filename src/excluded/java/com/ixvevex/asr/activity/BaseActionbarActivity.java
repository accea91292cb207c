/*
 * Base activity that sets up each screen from stored preferences and reports a screen view for
 * analytics. On creation it applies the app-wide activity configuration, the orientation and the
 * keep-screen-on flag. On each start it sends a screen view named after the concrete subclass.
 * Subclasses that show the toolbar call initToolbar after setting their layout.
 */
package com.ixvevex.asr.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixvevex.asr.App;
import com.ixvevex.asr.R;

import unnamed.ActivityHelper;

public abstract class BaseActionbarActivity extends AppCompatActivity {

    private Toolbar toolbar;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Runs before super.onCreate, so the configuration is in place before the base class
        // builds the activity.
        App.configureActivity(this, App.getActivityConfig());
        super.onCreate(savedInstanceState);
        final boolean alwaysPortrait = App.getPreferences().getBoolean("ALWAYS_PORTRAIT", false);
        ActivityHelper.setOrientation(this, alwaysPortrait);
        // The screen stays on unless the preference has been stored as false.
        if (App.getPreferences().getBoolean("KEEP_SCREEN_ON", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Call this only after the layout containing toolbar_actionbar is set; otherwise
     * getSupportActionBar may return null.
     */
    public final void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        ActivityHelper.onActivityStart();
        // Get tracker.
        final Tracker t = ((App) App.getContext()).getTracker();
        // Set screen name.
        t.setScreenName(getClass().getCanonicalName());
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

}
