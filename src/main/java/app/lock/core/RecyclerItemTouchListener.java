/*
 * Finds which child lies under each touch and feeds the event to a GestureDetector whose
 * onSingleTapUp answers true. A completed tap over a child is therefore reported to the listener,
 * while scrolling and flinging pass through untouched.
 */
package app.lock.core;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a single tap on a RecyclerView child with the child's adapter position. Taps between
 * children report nothing, and the touch is never taken from the RecyclerView.
 */
public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private ItemClickListener listener;
    private GestureDetector gestureDetector;

    public RecyclerItemTouchListener(Context context, ItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes onTouchEvent return true for the up event of a tap, which
                // is the signal checked in onInterceptTouchEvent.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // The detector sees an event only when a child is under it, so a gesture that starts or
        // ends between children is not reported.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            // getChildAdapterPosition can be RecyclerView.NO_POSITION, which is -1, for a child
            // whose item is being removed; listeners get that value as it is.
            listener.onItemClick(child, rv.getChildAdapterPosition(child));
        }
        // Never intercepting means onTouchEvent below is never called and the RecyclerView keeps
        // its scrolling.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
