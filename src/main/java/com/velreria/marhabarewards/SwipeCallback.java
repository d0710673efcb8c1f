package com.velreria.marhabarewards;

import android.graphics.Canvas;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeCallback extends ItemTouchHelper.SimpleCallback {

    private SwipeListener listener;

    /**
     * dragDirs and swipeDirs are ItemTouchHelper direction flags, e.g. ItemTouchHelper.LEFT allows
     * only left swipes.
     */
    public SwipeCallback(int dragDirs, int swipeDirs, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.listener= listener;
    }

    @Override
    public int convertToAbsoluteDirection(int dragFlags, int swipeFlags) {
        return super.convertToAbsoluteDirection(dragFlags, swipeFlags);
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The default UI helper translates the view it is given by dX and dY, so only the
        // foreground slides.
        RelativeLayout foregroundView = ((ToDoInnerAdapter.ToDoInnerViewHolder) viewHolder).foreground;
        ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(canvas, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes null when the selection ends, so the cast is skipped then.
        if(viewHolder!=null){
            RelativeLayout foregroundView = ((ToDoInnerAdapter.ToDoInnerViewHolder) viewHolder).foreground;
            ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(foregroundView);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        RelativeLayout foregroundView = ((ToDoInnerAdapter.ToDoInnerViewHolder) viewHolder).foreground;
        ItemTouchHelper.Callback.getDefaultUIUtil().clearView(foregroundView);
    }

    @Override
    public void onChildDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        RelativeLayout foregroundView = ((ToDoInnerAdapter.ToDoInnerViewHolder) viewHolder).foreground;
        ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(canvas, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read at swipe time and can be RecyclerView.NO_POSITION (-1) if the
        // adapter changed since the last layout.
        listener.onItemSwiped(viewHolder,direction,viewHolder.getAdapterPosition());
    }

    public interface SwipeListener {
        void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return true;
    }

}
