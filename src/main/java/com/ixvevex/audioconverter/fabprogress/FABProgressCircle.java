package com.ixvevex.audioconverter.fabprogress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixvevex.asr.R;

/**
 * Holds the editors' action button (its child in the layout) and shows a spinning ring around it
 * while work runs, and a done mark (completeFabIcon) when the work has finished.
 */
public class FABProgressCircle extends FrameLayout {
    private final ProgressBar progress;
    private final ImageView completeIcon;

    public FABProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        completeIcon = new ImageView(context);
        completeIcon.setId(R.id.completeFabIcon);
        completeIcon.setImageResource(R.drawable.ic_done_24dp);
        completeIcon.setVisibility(GONE);
        addView(completeIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void show() {
        completeIcon.setVisibility(GONE);
        progress.setVisibility(VISIBLE);
    }

    public void hide() {
        progress.setVisibility(GONE);
    }

    public void complete() {
        progress.setVisibility(GONE);
        completeIcon.setVisibility(VISIBLE);
    }

}
