/*
 * Stand-in for the AppIntro library (com.github.paolorotolo:appintro). Maven Central serves it only
 * in its support-library form (4.1.0), which the androidx intro screen cannot extend. This plain
 * replacement offers the members the app calls: slides shown one at a time, a bottom bar with a
 * page indicator, a next arrow and a done button.
 */
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {

    private final List<Fragment> slides = new ArrayList<>();
    private int current = -1;
    private FrameLayout pager;
    private LinearLayout bar;
    private View separator;
    private TextView indicator;
    private Button skipButton, nextButton, doneButton;
    private boolean progressButtonEnabled = true;
    private int indicatorColor = 0xFFFFFFFF;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pager = new FrameLayout(this);
        pager.setId(View.generateViewId());
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        separator = new View(this);
        root.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        skipButton = barButton("SKIP", v -> onSkipPressed(slides.get(current)));
        indicator = new TextView(this);
        indicator.setGravity(Gravity.CENTER);
        bar.addView(indicator, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        nextButton = barButton("\u2192", v -> showSlide(current + 1));
        doneButton = barButton("DONE", v -> onDonePressed(slides.get(current)));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private Button barButton(CharSequence text, View.OnClickListener listener) {
        Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setOnClickListener(listener);
        bar.addView(button);
        return button;
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        if (current < 0) {
            showSlide(0);
        } else {
            updateBar();
        }
    }

    private void showSlide(int index) {
        Fragment old = current >= 0 ? slides.get(current) : null;
        current = index;
        getSupportFragmentManager().beginTransaction().replace(pager.getId(), slides.get(index)).commitNow();
        updateBar();
        onSlideChanged(old, slides.get(index));
    }

    private void updateBar() {
        boolean last = current == slides.size() - 1;
        nextButton.setVisibility(progressButtonEnabled && !last ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(progressButtonEnabled && last ? View.VISIBLE : View.GONE);
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < slides.size(); i++) {
            dots.append(i == current ? "\u25CF " : "\u25CB ");
        }
        indicator.setText(dots.toString().trim());
        indicator.setTextColor(indicatorColor);
    }

    public void showSkipButton(boolean show) {
        skipButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setProgressButtonEnabled(boolean enabled) {
        progressButtonEnabled = enabled;
        updateBar();
    }

    public void setDoneText(CharSequence text) {
        doneButton.setText(text);
    }

    public void setColorDoneText(int color) {
        doneButton.setTextColor(color);
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    public void setNextArrowColor(int color) {
        nextButton.setTextColor(color);
    }

    public void setIndicatorColor(int selectedIndicatorColor, int unselectedIndicatorColor) {
        // One text shows all dots: filled for the current slide, hollow for the others.
        indicatorColor = selectedIndicatorColor;
        updateBar();
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }
}
