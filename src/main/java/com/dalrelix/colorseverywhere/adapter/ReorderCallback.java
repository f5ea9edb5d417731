package com.dalrelix.colorseverywhere.adapter;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.listener.PositionListener;

/**
 * Drag-to-reorder for the video lists. Rows move up or down only, and a drag is started by the
 * list through ItemTouchHelper.startDrag (the drag handle), never by a long press. The shuffle
 * header row does not move.
 */
public class ReorderCallback extends ItemTouchHelper.Callback {

    private final PositionListener listener;

    public ReorderCallback(PositionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof VideoListAdapter2.ShuffleViewHolder) {
            return makeMovementFlags(0, 0);
        }
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    /**
     * The listener moves the item in its list and notifies the move.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return listener.canSwap(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
