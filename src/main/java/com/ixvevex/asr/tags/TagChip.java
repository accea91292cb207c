package com.ixvevex.asr.tags;

/**
 * A tag as a chip of the rename and tags dialog: its id, name and colours.
 */
public class TagChip {

    private long id;
    private String name;
    private int color;
    private int textColor;

    public static Builder builder() {
        return new Builder();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public int getTextColor() {
        return textColor;
    }

    public static class Builder {
        private final TagChip chip = new TagChip();

        public Builder id(long id) {
            chip.id = id;
            return this;
        }

        public Builder name(String name) {
            chip.name = name;
            return this;
        }

        public Builder color(int color) {
            chip.color = color;
            return this;
        }

        public Builder textColor(int textColor) {
            chip.textColor = textColor;
            return this;
        }

        public TagChip build() {
            return chip;
        }
    }
}
