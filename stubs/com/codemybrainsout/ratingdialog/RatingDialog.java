// Stand-in for the rating dialog library (com.codemybrainsout.rating:ratingdialog). Maven Central
// serves it only on the old support library (android.support.v7), which cannot run beside androidx;
// this plain replacement keeps the members the app calls.
package com.codemybrainsout.ratingdialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks for a star rating. A rating at or above the threshold goes to the good-rating listener;
 * a lower one asks for a comment, which goes to the feedback listener.
 */
public class RatingDialog {

    public interface OnGoodRatingListener {
        void onGoodRating(RatingDialog dialog, float rating, boolean fromUser);
    }

    public interface OnFeedbackListener {
        void onFeedback(String feedback);
    }

    private final Builder builder;
    private AlertDialog dialog;

    private RatingDialog(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        // Shown once every sessionThreshold calls; the calls are counted across starts.
        SharedPreferences sessions = builder.context.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE);
        int count = sessions.getInt("sessions", 0) + 1;
        sessions.edit().putInt("sessions", count >= builder.sessionThreshold ? 0 : count).apply();
        if (count < builder.sessionThreshold) {
            return;
        }
        RatingBar ratingBar = new RatingBar(builder.context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        LinearLayout layout = new LinearLayout(builder.context);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog = new AlertDialog.Builder(builder.context).setView(layout).setNegativeButton(android.R.string.cancel, null).create();
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (rating >= builder.threshold) {
                builder.goodRatingListener.onGoodRating(this, rating, fromUser);
            } else {
                dismiss();
                askForFeedback();
            }
        });
        dialog.show();
    }

    private void askForFeedback() {
        EditText text = new EditText(builder.context);
        dialog = new AlertDialog.Builder(builder.context).setView(text)
                .setPositiveButton(android.R.string.ok, (d, which) -> builder.feedbackListener.onFeedback(text.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null).create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /** Opens this app's page in the store. */
    public void openMarket(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ignored) {
            // no store app
        }
    }

    public static class Builder {
        private final Context context;
        private float threshold = 1f;
        private int sessionThreshold = 1;
        private OnGoodRatingListener goodRatingListener;
        private OnFeedbackListener feedbackListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder setSessionThreshold(int sessionThreshold) {
            this.sessionThreshold = sessionThreshold;
            return this;
        }

        public Builder setOnGoodRatingListener(OnGoodRatingListener listener) {
            this.goodRatingListener = listener;
            return this;
        }

        public Builder setOnFeedbackListener(OnFeedbackListener listener) {
            this.feedbackListener = listener;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(this);
        }
    }
}
