package com.ixvevex.asr.room.entities;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.ixvevex.asr.R;

/** A tag the user can put on recordings: one row of Tags. */
@Entity(tableName = "Tags")
public class Tag {

    public int totalRecords;
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String name;
    public String color;
    public int importance;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The tag's colour (#RRGGBB), or tag_default for a tag without a readable one. */
    public int getColor(Context context) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return ContextCompat.getColor(context, R.color.tag_default);
        }
    }
}
