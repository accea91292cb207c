/*
 * Backs a list view of recording files: it binds each item's name, date, duration, size, bitrate
 * and format into a row, and it tracks a checked flag per row for multi-selection. Two lists are
 * kept: the full list given to the constructor, and a filtered list that every position refers to.
 * ItemFilter builds a new filtered list from the full one and moves the checked flags to the new
 * positions. Checkbox clicks and toggleCheckBox update checkBoxState, change the row highlight and
 * report through the MultiCheckBoxTickListener whether any row is still checked. Play clicks pass
 * the row's item to the PlayButtonClickListener, so both listeners must be set before rows are
 * clicked.
 */
package com.ixvevex.asr.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.MultiCheckBoxTickListener;
import com.ixvevex.asr.PlayButtonClickListener;
import com.ixvevex.asr.R;
import com.ixvevex.asr.VerticalTextView;
import com.ixvevex.asr.model.RecordingFile;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecordingsAdapter extends ArrayAdapter<RecordingFile> {
    private final Context mContext;
    /**
     * Full, unfiltered list and the only source ItemFilter searches; the adapter never modifies
     * it.
     */
    private List<RecordingFile> mList;
    /**
     * Filtered list that all positions refer to, in getCount, getItem, getView and checkBoxState;
     * it starts as the same object as mList.
     */
    private List<RecordingFile> mListFiltered;
    private ItemFilter mFilter = new ItemFilter();
    /**
     * True while the list is in marking (multi-select) mode; toggleCheckBox only acts while it is
     * true.
     */
    public Boolean listviewShouldMarkCheckbox = false;
    /**
     * Maps a position in the filtered list to its checked flag.
     */
    public SparseBooleanArray checkBoxState;
    private MultiCheckBoxTickListener mCheckBoxListener;
    private PlayButtonClickListener mPlayButtonClickListener;
    String tag = getClass().getName();


    public RecordingsAdapter(Context context, List<RecordingFile> recordingsList) {
        super(context, R.layout.recording_list_row, recordingsList);
        this.mList = recordingsList;
        this.mListFiltered = recordingsList;
        this.mContext = context;
        // Every current position starts unchecked; for example, three items give keys 0, 1 and 2,
        // all false.
        checkBoxState = new SparseBooleanArray(mListFiltered.size());
        clearCheckBoxState();
    }

    /**
     * Sets the mode flag and every position's flag to val, then calls notifyDataSetChanged so
     * visible rows rebind with the new checkbox state and highlight.
     */
    public void selectAll(Boolean val) {
        final int fist = 0;
        if (val) {
            listviewShouldMarkCheckbox = true;
            for (int i = fist; i < mListFiltered.size(); i++) {
                checkBoxState.put(i, true);
            }
        } else {
            listviewShouldMarkCheckbox = false;
            for (int i = fist; i < mListFiltered.size(); i++) {
                checkBoxState.put(i, false);
            }
        }
        notifyDataSetChanged();

    }

    public void setCheckBoxCheckedListener(MultiCheckBoxTickListener listener) {
        this.mCheckBoxListener = listener;
    }

    public void setPlayButtonListener(PlayButtonClickListener listener) {
        this.mPlayButtonClickListener = listener;
    }

    /**
     * Leaving marking mode also unchecks every position; entering it keeps the existing flags.
     */
    public void setListviewShouldMarkCheckbox(boolean val) {
        listviewShouldMarkCheckbox = val;
        if (val == false)
            clearCheckBoxState();
    }


    @Override
    public int getCount() {
        return mListFiltered.size();
    }

    @Override
    public RecordingFile getItem(int position) {
        return mListFiltered.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (position < mListFiltered.size()) {
            // The id is the item's hashCode; a position past the end gives -1.
            return mListFiltered.get(position).hashCode();
        } else {
            return -1;
        }
    }

    //Checks if sparse array has any true values
    private boolean hasCheckBoxStateAnyTrue() {
        // Reads stored values directly with valueAt, so every entry is checked whatever its key,
        // and the scan stops at the first true.
        boolean foundIt = false;
        int fist = 0;
        int itemCount = checkBoxState.size();

        for (int i = fist; i < itemCount; i++) {
            if (checkBoxState.valueAt(i)) {
                foundIt = true;
                break;
            }
        }
        return foundIt;
    }

    /**
     * Writes false only for keys 0 to size-1 of the current filtered list; keys beyond that are
     * left as they are.
     */
    public void clearCheckBoxState() {
        final int fist = 0;
        for (int i = fist; i < mListFiltered.size(); i++) {
            checkBoxState.put(i, false);
        }
    }

    /**
     * Registers a position as unchecked, overwriting any flag already stored there.
     */
    public void addToCheckBoxState(int pos) {
        checkBoxState.put(pos, false);
    }

    /**
     * Does nothing outside marking mode. Otherwise it flips the row's checkbox, stores the new
     * flag and changes the highlight. When no checked row remains, it reports false with the count
     * and leaves marking mode. vi must be a row view that contains multi_checkBox.
     */
    public void toggleCheckBox(int position, View vi) {
        CheckBox multi_checkBox = (CheckBox) vi.findViewById(R.id.multi_checkBox);
        if (listviewShouldMarkCheckbox) {
            if (multi_checkBox.isChecked()) {
                multi_checkBox.setChecked(false);
                checkBoxState.put(position, false);
                dontHiglightListItem(vi);
            } else {
                multi_checkBox.setChecked(true);
                checkBoxState.put(position, true);
                higlightListItem(vi);

            }

            //If checkstate has no true values, we switch back to normal playback UI
            if (!hasCheckBoxStateAnyTrue()) {
                mCheckBoxListener.onMultiCheckBoxTick(false, getCheckedItemCount());
                listviewShouldMarkCheckbox = false;

            }
        }

    }

    /**
     * Looks up keys 0 to size-1 with get, which gives false for a missing key; for example,
     * {0:true, 1:false, 2:true} counts 2.
     */
    public int getCheckedItemCount() {
        int selectedCount = 0;
        for (int i = 0; i < checkBoxState.size(); i++) {
            if (checkBoxState.get(i) == true)
                selectedCount += 1;
        }
        return selectedCount;
    }

    private void higlightListItem(View v) {
        v.setBackgroundDrawable(v.getContext().getResources()
                .getDrawable(R.drawable.abs__list_pressed_holo_dark));


    }

    private void dontHiglightListItem(View v) {
        v.setBackgroundColor(v.getResources().getColor(
                android.R.color.transparent));

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // assign the view we are converting to a local variable
        View v = convertView;

        // first check to see if the view is null. if so, we have to inflate it.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            v = inflater.inflate(R.layout.recording_list_row, null);
        }

        // Final copy so the checkbox listener can highlight the whole row; inside that listener, v
        // is the checkbox itself.
        final View rowView = v;

        // position refers to the current item in the filtered list
        RecordingFile entry = mListFiltered.get(position);


        TextView recording_file_name = (TextView) v.findViewById(R.id.recording_name);
        TextView recording_date = (TextView) v.findViewById(R.id.recording_date);
        TextView recording_duration = (TextView) v.findViewById(R.id.recording_duration);
        TextView recording_size = (TextView) v.findViewById(R.id.recording_size);
        TextView recording_bitrate = (TextView) v.findViewById(R.id.recording_bitrate);
        VerticalTextView recording_format = (VerticalTextView) v.findViewById(R.id.recording_format);


        if (entry != null) {
            // Shows the name without its extension; for example, if ext is "mp3", "talk.mp3" is
            // shown as "talk".
            String ext = AppHelper.getFileExtSimple(entry.Name);
            recording_file_name.setText(entry.Name.replace("." + ext, ""));
            // Default-locale date, then two spaces, then the default-locale time.
            String myDate = DateFormat.getDateInstance().format(entry.RecordingDate) + "  " + DateFormat.getTimeInstance().format(entry.RecordingDate);
            recording_date.setText(myDate);
            recording_duration.setText(AppHelper.millisecondsToHours(entry.DurationMilliSeconds));
            recording_size.setText(AppHelper.humanReadableByteCount(entry.Size, true));
            // A bitrate of 0 shows "N/A"; 128 shows "128kbps".
            recording_bitrate.setText(entry.Bitrate == 0 ? "N/A" : entry.Bitrate + "kbps");
            setRecordingFormatColoursAndText(recording_format, entry.Format);
            LinearLayout play_button = (LinearLayout) v.findViewById(R.id.recording_play_holder);


            //Sets play button listener for row
            play_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up at click time from the current filtered list, using
                    // the position captured when the row was bound.
                    mPlayButtonClickListener.onPlayButtonClick(mListFiltered.get(position));
                }
            });


            CheckBox multi_checkBox = (CheckBox) v.findViewById(R.id.multi_checkBox);
            // The checked state, highlight and listeners are reassigned on every bind, because a
            // recycled convertView still carries those of the item it last showed.
            multi_checkBox.setChecked(checkBoxState.get(position));

            if (checkBoxState.get(position)) {
                higlightListItem(v);
            } else {
                dontHiglightListItem(v);
            }

            // Stores the box's new state and updates the highlight. It then reports whether any
            // row is still checked, with the count: the first check enters marking mode and the
            // last uncheck leaves it.
            multi_checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked()) {
                        checkBoxState.put(position, true);
                        higlightListItem(rowView);
                    } else {
                        checkBoxState.put(position, false);
                        dontHiglightListItem(rowView);
                    }

                    if (hasCheckBoxStateAnyTrue()) {
                        mCheckBoxListener.onMultiCheckBoxTick(true, getCheckedItemCount());
                        listviewShouldMarkCheckbox = true;
                    } else {
                        mCheckBoxListener.onMultiCheckBoxTick(false, getCheckedItemCount());
                        listviewShouldMarkCheckbox = false;


                    }

                }
            });


        }
        return v;

    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }


    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching ignores case: the constraint is lowercased in the default locale and tested
            // against both the raw and the lowercased name. For example, "REC" becomes "rec" and
            // matches "MyRecording.mp3". An empty constraint matches every item.
            String filterString = constraint.toString().toLowerCase(Locale.getDefault());
            FilterResults results = new FilterResults();
            // Filtering always starts from the full list, so a wider constraint after a narrower
            // one brings items back.
            List<RecordingFile> list = mList;
            int count = list.size();
            final ArrayList<RecordingFile> nlist = new ArrayList<RecordingFile>(count);

            for (int i = 0; i < count; i++) {
                RecordingFile recordingFile = list.get(i);
                if (recordingFile.Name.contains(filterString) || recordingFile.Name.toLowerCase(Locale.getDefault()).contains(filterString)) {
                    nlist.add(recordingFile);
                }
            }

            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // checkBoxState is remapped, so each stored check follows its item to its position
            // in the new list.
            List<RecordingFile> newList = (ArrayList<RecordingFile>) results.values;
            boolean[] newState = new boolean[newList.size()];
            for (int i = 0; i < newList.size(); i++) {
                // An item's old position is found with indexOf, which compares with equals, and
                // items absent from the previous filtered list start unchecked. For example, old
                // [A, B, C] with B checked and new [B, C] give {0:true, 1:false}. The flags are
                // collected before the clear because these lookups need the old ones.
                int oldPos = mListFiltered.indexOf(newList.get(i));
                newState[i] = oldPos >= 0 && checkBoxState.get(oldPos);
            }
            checkBoxState.clear();
            for (int i = 0; i < newState.length; i++) {
                checkBoxState.put(i, newState[i]);
            }
            // The list is replaced only after the remapping, because indexOf above must search the
            // old filtered list.
            mListFiltered = newList;
            notifyDataSetChanged();
        }
    }

    /**
     * Always sets the text and text colour. The background is chosen by an exact, case-sensitive
     * match on the format name; unknown names get dark_gray and are logged, and a null format
     * leaves the background untouched.
     */
    private void setRecordingFormatColoursAndText(VerticalTextView recording_format,
                                                  String format) {
        recording_format.setText(format);

        recording_format.setTextColor(mContext.getResources().getColor(
                R.color.file_format_text));
        if (format != null) {
            if (format.equals("MP3")) {
                recording_format.setBackgroundColor(0xffed2812);
            } else if (format.equals("WAV")) {
                recording_format.setBackgroundColor(0xffff8000);
            } else if (format.equals("MP4")) {
                recording_format.setBackgroundColor(0xff0899f5);
            } else if (format.equals("OGG")) {
                recording_format.setBackgroundColor(0xff304369);
            } else if (format.equals("FLAC")) {
                recording_format.setBackgroundColor(0xff34a02c);
            } else if (format.equals("3GP")) {
                recording_format.setBackgroundColor(0xff383838);
            } else if (format.equals("AMR")) {
                recording_format.setBackgroundColor(0xff000000);
            } else if (format.equals("AAC")) {
                recording_format.setBackgroundColor(0xff009474);
            } else {
                recording_format.setBackgroundColor(mContext.getResources()
                        .getColor(R.color.dark_gray));
                AppHelper.Log(tag, "dark_gray " + mContext.getResources()
                        .getColor(R.color.dark_gray));
            }
        }

    }
}
