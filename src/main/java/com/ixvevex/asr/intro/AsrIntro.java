/*
 * Shows a two-slide first-run intro built on AppIntro. Its theme follows the stored dark-theme
 * setting and is applied before super.onCreate. After that, the bar, separator, arrow, indicator
 * and done-text colors are read from the theme's attributes. Pressing done records the intro as
 * completed, opens MainActivity and finishes the intro.
 */
package com.ixvevex.asr.intro;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.MainActivity;

public class AsrIntro extends AppIntro {


    @Override
    public void onCreate(Bundle savedInstanceState) {

        App.setupActivity(this);
        App.prepareActivity(this);

        boolean isDarkTheme = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.DARK_THEME, false);
        // setTheme comes before super.onCreate so the library's layout inflates with this theme.
        setTheme(isDarkTheme ? R.style.MasterTheme_Classic : R.style.MasterThemeLight_White);
        // Dark status and navigation bar icons are requested only for the light theme on API 26.
        if (!isDarkTheme && Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        super.onCreate(savedInstanceState);
        showSkipButton(false);
        setProgressButtonEnabled(true);
        setDoneText(getText(R.string.finish));


        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, resourceId holds the color resource that ContextCompat.getColor
        // turns into a value. The same TypedValue is reused and overwritten by each later lookup.
        getTheme().resolveAttribute(R.attr.themeColorMainControlsBackground, typedValue, true);
        int barColorId = typedValue.resourceId;
        int barColor = ContextCompat.getColor(this, barColorId);
        setBarColor(barColor);
        // The status bar takes the same color as the bottom bar.
        getWindow().setStatusBarColor(barColor);


        getTheme().resolveAttribute(R.attr.themeColorDivider, typedValue, true);
        int separatorColorId = typedValue.resourceId;
        int separatorColor = ContextCompat.getColor(this, separatorColorId);
        setSeparatorColor(separatorColor);


        getTheme().resolveAttribute(R.attr.themeColorControlNormal, typedValue, true);
        int uiControlColorId = typedValue.resourceId;
        int uiControlColor = ContextCompat.getColor(this, uiControlColorId);
        setNextArrowColor(uiControlColor);
        // The selected and unselected indicators use one color.
        setIndicatorColor(uiControlColor, uiControlColor);
        setColorDoneText(uiControlColor);

        addSlide(IntroFirstSlide.newInstance());
        addSlide(IntroSecondSlide.newInstance());

    }


    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // The flag is stored before MainActivity starts.
        AppSettings.getInstance().setBoolean(AppSettings.SettingKey.IS_INTRO_COMPLETED, true);
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        // Finishing removes the intro from the back stack.
        finish();
    }


    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
