/*
 * Turns touches on a RecyclerView into row taps and long presses, reported through
 * OnItemClickListener. Every touch is passed to a GestureDetector. A tap is recognised when
 * onSingleTapUp returns true, and a long press is handled inside the detector's own callback. The
 * listener never claims the gesture, so the rows and the list keep receiving and scrolling with
 * the same touches.
 */
package com.velreria.marhabarewards;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

	private OnItemClickListener listener;
	private GestureDetector gestureDetector;

	public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
		this.listener = listener;

		// The detector's anonymous listener uses the constructor's listener parameter, which
		// refers to the same object as the field.
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// Looks up the row under the press point. A press on empty space between or below
				// rows reports nothing.
				View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
				if (childView != null && listener != null) {
					listener.onItemLongClick(childView, recyclerView.getChildPosition(childView));
				}
			}
		});

	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
		View childView = view.findChildViewUnder(e.getX(), e.getY());

		// Every event is fed to the detector, so a press that leaves the rows is still ended there;
		// a click fires only when a row lies under the touch.
		if (gestureDetector.onTouchEvent(e) && childView != null && listener != null) {
			listener.onItemClick(childView, view.getChildPosition(childView));
		}
		// Returning false means RecyclerView never routes the gesture to onTouchEvent, which is
		// why that method can stay empty.
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {

	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

	}
}
