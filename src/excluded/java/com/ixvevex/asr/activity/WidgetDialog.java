/*
 * Shows a yes/no alert dialog as the activity's whole content and closes the activity once the
 * user answers or the dialog goes away. onCreate builds and shows the dialog, and the positive
 * button passes the stored context and the "buy_me_on_widget" key to
 * DonationHelper.launchPurchase; every path ends in finish().
 */
package com.ixvevex.asr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;

import unnamed.DonationHelper;

public class WidgetDialog extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    AlertDialog dialog;
    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // App.setupActivity runs first, ahead of super.onCreate.
        App.setupActivity(this);
        super.onCreate(savedInstanceState);
        this.context = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name_full);
        builder.setIcon(R.drawable.phone);
        builder.setMessage(R.string.buy_me_message);
        builder.setPositiveButton(R.string.yes, this);
        builder.setNegativeButton(R.string.no, this);
        dialog = builder.create();
        // Only a button or Back can close the dialog; a touch outside it is ignored.
        dialog.setCanceledOnTouchOutside(false);
        // Any dismissal, Back included, finishes the activity so no blank activity is left behind.
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                DonationHelper.launchPurchase(context, "buy_me_on_widget");
                finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                finish();
                break;

            default:
                finish();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}
