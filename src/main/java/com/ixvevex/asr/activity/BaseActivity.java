package com.ixvevex.asr.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;

/**
 * Base of the app's screens: applies the app's locale before the content is made, and makes the
 * layout's toolbar (toolbar_actionbar) the action bar, with Up shown, when the window has no bar
 * of its own.
 */
public class BaseActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.prepareActivity(this);
        super.onCreate(savedInstanceState);
        activityContext = this;
    }

    public void setupToolbar() {
        toolbar = findViewById(R.id.toolbar_actionbar);
        if (toolbar != null && getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Cards and panels of the screens keep their rounded corners.
     */
    public boolean useRoundedCorners() {
        return true;
    }
}
