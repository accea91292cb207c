/*
 * A screen offering one in-app purchase. The image and the button share a single click listener
 * that asks the billing bridge to buy the default in-app item. The listener then checks the shared
 * billing status and shows a toast when payments can't be made. onCreate sets the layout and
 * colors the status and navigation bars.
 */
package com.ixvevex.asr.commons.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixvevex.asr.R;
import com.ixvevex.asr.billing.bridge.BillingBridge;
import com.ixvevex.asr.billing.bridge.BillingSkus;
import com.ixvevex.asr.billing.bridge.BillingStatus;
import com.ixvevex.asr.billing.bridge.PurchaseUpdatesManager;

public class UpgradeActivity extends AppCompatActivity {
    /**
     * Held in a field so both views get the same listener instance.
     */
    public View.OnClickListener clickListener = this::onButtonClick;

    private void onButtonClick(View v) {
        BillingBridge.INSTANCE.getInstance(this).makePurchase(this, BillingSkus.Sku.InApp.Default.INSTANCE);
        // While the store can't take payments no purchase sheet opens: the controller's status says why.
        BillingStatus status = PurchaseUpdatesManager.INSTANCE.getBillingStatus().getValue();
        if (!status.getCanMakePayments()) {
            // Falls back to a generic message when the status carries none.
            Toast.makeText(this, status.getMessage() != null ? status.getMessage() : getString(R.string.billing_not_supported),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);


        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.upgrade_system_bars));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.upgrade_system_bars));

        ((ImageView) findViewById(R.id.upgrade_image)).setOnClickListener(clickListener);
        ((Button) findViewById(R.id.upgrade_button)).setOnClickListener(clickListener);

    }
}
