package com.ixvevex.audioconverter;

/** The converter's range together with how it was last edited: by the range bar or by a time picker. */
public class DurationDataUpdateHolder {
    public enum EditMode {RANGE_BAR, TIME_SELECT}

    private final DurationData durationData;
    private EditMode editMode;

    public DurationDataUpdateHolder(DurationData durationData, EditMode editMode) {
        this.durationData = durationData;
        this.editMode = editMode;
    }

    public DurationData getDurationData() {
        return durationData;
    }

    public EditMode getEditMode() {
        return editMode;
    }

    public void setEditMode(EditMode editMode) {
        this.editMode = editMode;
    }

    @Override
    public String toString() {
        return durationData + " by " + editMode;
    }
}
