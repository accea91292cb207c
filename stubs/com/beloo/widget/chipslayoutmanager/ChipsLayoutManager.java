/*
 * Stand-in for ChipsLayoutManager (com.beloo.widget), which no registry reached here serves.
 * Written from the rename and tags dialog's calls: it lays chips out in rows from left to right,
 * starting a new row when one is full, each chip placed in its row by the gravity resolver's answer.
 */
package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ChipsLayoutManager extends RecyclerView.LayoutManager {

    /** The vertical gravity of a chip within its row, by adapter position. */
    public interface GravityResolver {
        int getItemGravity(int position);
    }

    private int childGravity = Gravity.TOP;
    private GravityResolver gravityResolver;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int right = getWidth() - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        List<View> row = new ArrayList<>();
        int rowHeight = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int width = getDecoratedMeasuredWidth(view);
            if (x + width > right && !row.isEmpty()) {
                layoutRow(row, y, rowHeight);
                x = getPaddingLeft();
                y += rowHeight;
                row.clear();
                rowHeight = 0;
            }
            view.setTag(x);
            row.add(view);
            x += width;
            rowHeight = Math.max(rowHeight, getDecoratedMeasuredHeight(view));
        }
        layoutRow(row, y, rowHeight);
    }

    private void layoutRow(List<View> row, int top, int rowHeight) {
        for (View view : row) {
            int left = (Integer) view.getTag();
            int height = getDecoratedMeasuredHeight(view);
            int gravity = gravityResolver == null ? childGravity : gravityResolver.getItemGravity(getPosition(view));
            int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            int offset = vertical == Gravity.CENTER_VERTICAL ? (rowHeight - height) / 2
                    : vertical == Gravity.BOTTOM ? rowHeight - height : 0;
            layoutDecoratedWithMargins(view, left, top + offset, left + getDecoratedMeasuredWidth(view), top + offset + height);
        }
    }

    public static class Builder {
        private final ChipsLayoutManager manager = new ChipsLayoutManager();

        public Builder setChildGravity(int gravity) {
            manager.childGravity = gravity;
            return this;
        }

        public Builder setGravityResolver(GravityResolver resolver) {
            manager.gravityResolver = resolver;
            return this;
        }

        /** Rows run horizontally (1), the only orientation this stand-in lays out. */
        public Builder setOrientation(int orientation) {
            return this;
        }

        /** Each row is filled from the left (1, the default strategy). */
        public Builder setRowStrategy(int strategy) {
            return this;
        }

        /** The last row is laid out like the others. */
        public Builder withLastRow(boolean withLastRow) {
            return this;
        }

        public ChipsLayoutManager build() {
            return manager;
        }
    }
}
