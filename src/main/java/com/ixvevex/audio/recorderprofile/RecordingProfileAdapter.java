package com.ixvevex.audio.recorderprofile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvevex.audio.recorderprofile.entity.RecordingProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the recording profiles sheet: one line per profile; a tap hands the profile on.
 */
public class RecordingProfileAdapter extends RecyclerView.Adapter<RecordingProfileAdapter.ProfileViewHolder> {

    private final ProfileClickListener listener;
    private List<RecordingProfile> items = new ArrayList<>();

    public RecordingProfileAdapter(ProfileClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<RecordingProfile> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public RecordingProfile getItem(int position) {
        return items.get(position);
    }

    @NonNull
    @Override
    public ProfileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ProfileViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ProfileViewHolder holder, int position) {
        RecordingProfile profile = items.get(position);
        holder.text.setText(profile.toString());
        holder.itemView.setOnClickListener(v -> listener.onProfileClicked(profile));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface ProfileClickListener {
        void onProfileClicked(RecordingProfile profile);
    }

    static class ProfileViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ProfileViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
        }
    }
}
