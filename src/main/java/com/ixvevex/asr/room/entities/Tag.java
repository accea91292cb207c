package com.ixvevex.asr.room.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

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
}
