package com.ixvevex.asr.adapter;

import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvevex.asr.R;
import com.ixvevex.asr.model.ListItem;
import com.ixvevex.asr.model.RecordingListItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.ixvevex.asr.room.entities.RecordingFile;

/**
 * Rows of the recordings list: name, date, duration and size. Rows can be selected; a selected row
 * is shown activated.
 */
public class RecordingListAdapter extends RecyclerView.Adapter<RecordingListAdapter.ViewHolder> {

    public interface Listener {
        void onRecordingClicked(RecordingFile recording);

        void onRecordingLongClicked(RecordingFile recording);
    }

    private final Listener listener;
    private final List<RecordingListItem> items = new ArrayList<>();
    private final Set<Long> selectedIds = new LinkedHashSet<>();

    public RecordingListAdapter(Listener listener) {
        this.listener = listener;
    }

    public void setRecordings(List<RecordingFile> recordings) {
        items.clear();
        for (RecordingFile recording : recordings) {
            items.add(new RecordingListItem(recording));
        }
        // Recordings that are gone are no longer selected.
        Set<Long> ids = new LinkedHashSet<>();
        for (RecordingFile recording : recordings) {
            ids.add(recording.getId());
        }
        selectedIds.retainAll(ids);
        notifyDataSetChanged();
    }

    public List<? extends ListItem> getItems() {
        return items;
    }

    public void toggleSelection(RecordingFile recording) {
        if (!selectedIds.remove(recording.getId())) {
            selectedIds.add(recording.getId());
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        for (RecordingListItem item : items) {
            selectedIds.add(item.getRecording().getId());
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public List<RecordingFile> getSelected() {
        List<RecordingFile> selected = new ArrayList<>();
        for (RecordingListItem item : items) {
            if (selectedIds.contains(item.getRecording().getId())) {
                selected.add(item.getRecording());
            }
        }
        return selected;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recording_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RecordingFile recording = items.get(position).getRecording();
        View view = holder.itemView;
        holder.name.setText(recording.getFileName());
        holder.date.setText(DateFormat.getDateFormat(view.getContext()).format(recording.getDate())
                + " " + DateFormat.getTimeFormat(view.getContext()).format(recording.getDate()));
        holder.duration.setText(DateUtils.formatElapsedTime(recording.getDuration() / 1000));
        holder.size.setText(Formatter.formatShortFileSize(view.getContext(), recording.getSize()));
        view.setActivated(selectedIds.contains(recording.getId()));
        view.setOnClickListener(v -> listener.onRecordingClicked(recording));
        view.setOnLongClickListener(v -> {
            listener.onRecordingLongClicked(recording);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name, date, duration, size;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.recording_name);
            date = view.findViewById(R.id.recording_date);
            duration = view.findViewById(R.id.recording_duration);
            size = view.findViewById(R.id.recording_size);
        }
    }
}
