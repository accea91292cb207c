/*
 * A dialog preference holding one integer, with a minimum, a maximum and a suffix read from XML
 * styled attributes. Every constructor ends in initAttributes, which also sets the dialog's
 * layout. The stored value enters through onSetInitialValue, which reads the persisted int with
 * the XML default as fallback and passes it to setValue. setValue keeps the field, persists it and
 * tells dependents when their disabled state flips. When the preference is not persistent,
 * onSaveInstanceState wraps the value in SavedState, and onRestoreInstanceState feeds it back
 * through setValue.
 */
package com.ixvevex.asr.commons;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import com.ixvevex.asr.R;

public class NumberPickerPreferenceCompat extends DialogPreference {

    /**
     * The bounds start at 0 and stay 0 unless the matching attributes are set; nothing here checks
     * that value lies between them.
     */
    public int value = 0;
    public int maxValue = 0;
    public int minValue = 0;
    public String suffix = null;

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public String getSuffix() {
        return suffix;
    }

    public int getValue() {
        return value;
    }

    public NumberPickerPreferenceCompat(Context context) {
        super(context);
        this.initAttributes(context, null, 0, 0);

    }

    public NumberPickerPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initAttributes(context, attrs, 0, 0);
    }

    public NumberPickerPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initAttributes(context, attrs, defStyleAttr, 0);
    }

    public NumberPickerPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The current field values serve as defaults, so a missing minValue or maxValue attribute
     * leaves 0. Android requires the TypedArray to be recycled after reading so it can be reused.
     */
    public final void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference, defStyleAttr, defStyleRes);
        this.minValue = a.getInt(R.styleable.NumberPickerPreference_minValue, this.minValue);
        this.maxValue = a.getInt(R.styleable.NumberPickerPreference_maxValue, this.maxValue);
        // Null when the attribute is absent.
        this.suffix = a.getString(R.styleable.NumberPickerPreference_suffix);
        a.recycle();

        this.setDialogLayoutResource(R.layout.number_picker_dialog);
    }

    public void setValue(int newValue) {

        // The state is read before and after the change, so notifyDependencyChange runs only when the change flips it.
        final boolean wasBlocking = shouldDisableDependents();

        value = newValue;
        // persistInt writes only when the preference is persistent and has storage; otherwise the
        // field is the only copy.
        persistInt(newValue);

        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the declared default value as an int, or 0 when it is missing.
        return a.getInt(index, 0);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        // The base class state is restored from the wrapped part before our value is applied.
        super.onRestoreInstanceState(myState.getSuperState());
        setValue(myState.value);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        // When isPersistent() is true, no SavedState is added, and restore then takes the plain super path.
        if (isPersistent()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = getValue();
        return myState;
    }

    @Override
    public void onSetInitialValue(Object value) {
        // value is the default from onGetDefaultValue, or null when none was declared, which
        // becomes 0. Example: a default of 5 with nothing stored yields 5, and a stored 12 wins
        // over it.
        setValue(getPersistedInt(value != null ? (Integer) value : 0));
    }

    /**
     * Carries value across recreation when it isn't persisted. The Parcel constructor must read
     * fields in the same order writeToParcel writes them: the base state first, then value.
     */
    public static class SavedState extends Preference.BaseSavedState {
        public int value;

        /**
         * Required by Parcelable so the system can rebuild a SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };


        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            value = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }
    }

}
