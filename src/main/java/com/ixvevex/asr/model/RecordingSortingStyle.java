package com.ixvevex.asr.model;

import java.util.Comparator;

import com.ixvevex.asr.room.entities.RecordingFile;

/**
 * Orders of the recordings list, as the older list offered them: newest first, by name, by size.
 */
public enum RecordingSortingStyle {
    DATE_DESC((a, b) -> Long.compare(b.getDate(), a.getDate())),
    NAME_ASC((a, b) -> a.getFileName().compareToIgnoreCase(b.getFileName())),
    SIZE_ASC((a, b) -> Long.compare(a.getSize(), b.getSize()));

    public final Comparator<RecordingFile> comparator;

    RecordingSortingStyle(Comparator<RecordingFile> comparator) {
        this.comparator = comparator;
    }

    /** The stored name, or DATE_DESC for a name no style has. */
    public static RecordingSortingStyle fromName(String name) {
        for (RecordingSortingStyle style : values()) {
            if (style.name().equals(name)) {
                return style;
            }
        }
        return DATE_DESC;
    }
}
