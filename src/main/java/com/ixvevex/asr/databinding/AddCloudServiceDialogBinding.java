package com.ixvevex.asr.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvevex.asr.R;

/** View binding of layout add_cloud_service_dialog (what the build tool would generate). */
public final class AddCloudServiceDialogBinding {
    @NonNull
    private final RecyclerView rootView;
    @NonNull
    public final RecyclerView recyclerView;

    private AddCloudServiceDialogBinding(@NonNull RecyclerView rootView) {
        this.rootView = rootView;
        this.recyclerView = rootView;
    }

    @NonNull
    public RecyclerView getRoot() {
        return rootView;
    }

    @NonNull
    public static AddCloudServiceDialogBinding inflate(@NonNull LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.add_cloud_service_dialog, null, false);
        return new AddCloudServiceDialogBinding((RecyclerView) root);
    }
}
