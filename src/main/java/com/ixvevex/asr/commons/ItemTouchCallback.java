package com.ixvevex.asr.commons;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper callback made by a builder: the drag and swipe directions, whether each is on,
 * and a listener told of the swiped or dragged position.
 */
public class ItemTouchCallback extends ItemTouchHelper.SimpleCallback {

    private final boolean swipeEnabled;
    private final boolean dragEnabled;
    private final ItemTouchHelperCallbackLister listener;

    private ItemTouchCallback(Builder builder) {
        super(builder.dragDirs, builder.swipeDirs);
        swipeEnabled = builder.swipeEnabled;
        dragEnabled = builder.dragEnabled;
        listener = builder.listener;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        listener.onItemDragged(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    public interface ItemTouchHelperCallbackLister {
        void onItemSwiped(int position);

        void onItemDragged(int from, int to);
    }

    public static class Builder {
        private final int dragDirs;
        private final int swipeDirs;
        private boolean swipeEnabled;
        private boolean dragEnabled;
        private ItemTouchHelperCallbackLister listener;

        public Builder(int dragDirs, int swipeDirs) {
            this.dragDirs = dragDirs;
            this.swipeDirs = swipeDirs;
        }

        public Builder swipeEnabled(boolean enabled) {
            swipeEnabled = enabled;
            return this;
        }

        public Builder dragEnabled(boolean enabled) {
            dragEnabled = enabled;
            return this;
        }

        public Builder listener(ItemTouchHelperCallbackLister listener) {
            this.listener = listener;
            return this;
        }

        public ItemTouchCallback build() {
            return new ItemTouchCallback(this);
        }
    }
}
