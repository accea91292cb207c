package com.ixvevex.asr.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.asr.preferences.current.RootFragment;

/**
 * The settings screen MainActivity opens. It hosts RootFragment; the entries with a fragment open
 * the other screens in its place, and Back returns to the list. The language and the dark theme
 * chosen in settings apply here, so the screens restart in them.
 */
public class PreferenceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getDelegate().setLocalNightMode(AppSettings.getInstance().isEnabled(AppSettings.SettingKey.DARK_THEME)
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        // each screen sets its own title; back on the list, the list's title returns
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                setTitle(R.string.settings);
            }
        });
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new RootFragment()).commit();
        }
    }
}
