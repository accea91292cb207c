package com.ixvevex.asr.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvevex.asr.App;

/**
 * Base of the app's screens: applies the app's locale before the content is made, and shows Up in
 * the action bar.
 */
public class BaseActivity extends AppCompatActivity {
    public Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.prepareActivity(this);
        super.onCreate(savedInstanceState);
        activityContext = this;
    }

    public void setupToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
