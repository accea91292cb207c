package com.ixvevex.cloud;

/** Opens the pending screen's action mode while recordings are selected, and closes it when none are. */
public class CloudSelectionListener implements RecordingsAdapter.SelectionListener {
    private final CloudPendingUploadsActivity activity;

    public CloudSelectionListener(CloudPendingUploadsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelectionChanged(int selectedCount) {
        activity.setActionModeEnabled(selectedCount > 0);
    }
}
