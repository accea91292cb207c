package com.ixvevex.audio.converter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixvevex.asr.R;
import com.ixvevex.audio.model.RecordingFormat;

/** Recording formats in a spinner, shown by their display name ("3GP"). */
public class RecordingFormatAdapter extends ArrayAdapter<RecordingFormat> {

    public RecordingFormatAdapter(Context context, RecordingFormat[] formats) {
        super(context, R.layout.spinner_item, R.id.spinnerItemText, formats);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return label(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return label(super.getDropDownView(position, convertView, parent), position);
    }

    private View label(View view, int position) {
        ((TextView) view.findViewById(R.id.spinnerItemText)).setText(getItem(position).getDisplayName());
        return view;
    }
}
