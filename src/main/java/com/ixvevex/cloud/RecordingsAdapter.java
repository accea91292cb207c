package com.ixvevex.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.ixvevex.asr.room.entities.RecordingFile;

import java.util.List;

/** The pending recordings as a list of names, each with a tick for the selection. */
public class RecordingsAdapter extends BaseAdapter {

    /** Hears the selection change when the user ticks or unticks a recording. */
    public interface SelectionListener {
        void onSelectionChanged(int selectedCount);
    }

    private final Context context;
    private final List<RecordingFile> recordings;
    private final SelectionListener listener;
    public boolean hasSelectAllUsed;

    public RecordingsAdapter(Context context, List<RecordingFile> recordings, SelectionListener listener) {
        this.context = context;
        this.recordings = recordings;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return recordings.size();
    }

    @Override
    public RecordingFile getItem(int position) {
        return recordings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return recordings.get(position).getId();
    }

    public int getSelectedCount() {
        int count = 0;
        for (RecordingFile recording : recordings) {
            if (recording.isSelected()) {
                count++;
            }
        }
        return count;
    }

    public void setAllSelected(boolean selected) {
        for (RecordingFile recording : recordings) {
            recording.setSelected(selected);
        }
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        RecordingFile recording = getItem(position);
        recording.setSelected(!recording.isSelected());
        notifyDataSetChanged();
        listener.onSelectionChanged(getSelectedCount());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        view.setText(getItem(position).getDisplayName());
        view.setChecked(getItem(position).isSelected());
        return view;
    }
}
