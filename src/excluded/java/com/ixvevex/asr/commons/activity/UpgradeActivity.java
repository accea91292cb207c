package com.ixvevex.asr.commons.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import unnamed.AppColors;
import unnamed.BaseCompatActivity;
import unnamed.ColorResolver;
import unnamed.Layouts;
import unnamed.UpgradeFlow;
import unnamed.ViewIds;

public class UpgradeActivity extends BaseCompatActivity {
    /**
     * The image and the button share this listener, so tapping either one starts the upgrade flow.
     */
    public View.OnClickListener clickListener = this::onButtonClick;

    private void onButtonClick(View v) {
        UpgradeFlow.start(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.upgradeActivity);


        // Both system bars use the same colour.
        getWindow().setNavigationBarColor(ColorResolver.getColor(this, AppColors.upgradeSystemBars));
        getWindow().setStatusBarColor(ColorResolver.getColor(this, AppColors.upgradeSystemBars));

        ((ImageView) findViewById(ViewIds.upgradeImage)).setOnClickListener(clickListener);
        ((Button) findViewById(ViewIds.upgradeButton)).setOnClickListener(clickListener);

    }
}
