package com.ixvevex.audio.converter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixvevex.asr.R;
import com.ixvevex.audio.model.BitRate;

/** Bit rates in a spinner, shown as "128 kbps". */
public class BitRateAdapter extends ArrayAdapter<BitRate> {

    public BitRateAdapter(Context context, BitRate[] bitRates) {
        super(context, R.layout.spinner_item, R.id.spinnerItemText, bitRates);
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
        ((TextView) view.findViewById(R.id.spinnerItemText)).setText(getItem(position).stringValue() + " kbps");
        return view;
    }
}
