package com.ixvevex.cloud;

import android.view.View;
import android.widget.AdapterView;

/** A tap on a pending recording ticks or unticks it. */
public class ItemClickListener implements AdapterView.OnItemClickListener {
    private final CloudPendingUploadsActivity activity;

    public ItemClickListener(CloudPendingUploadsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.adapter.toggleSelection(position);
        activity.onItemClick(parent, view, position, id);
    }
}
