package com.ixvevex.asr.commons.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.R;

public class UpgradeActivity extends AppCompatActivity {
    /**
     * The image and the button share this listener, so tapping either one starts the upgrade flow.
     */
    public View.OnClickListener clickListener = this::onButtonClick;

    private void onButtonClick(View v) {
        AppHelper.buyMeIntent(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);


        // Both system bars use the same colour.
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.upgrade_system_bars));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.upgrade_system_bars));

        ((ImageView) findViewById(R.id.upgrade_image)).setOnClickListener(clickListener);
        ((Button) findViewById(R.id.upgrade_button)).setOnClickListener(clickListener);

    }
}
