package com.ixvevex.asr.activity.base;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixvevex.asr.R;

/**
 * Base of the app's screens: the layout's toolbar (toolbar_actionbar) becomes the action bar,
 * with Up shown.
 */
public class BaseActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public Context activityContext;

    public void setupToolbar() {
        toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
