/*
 * Tracks one drag at a time in the from and to fields. onInterceptTouchEvent decides at the press
 * whether a drag starts, and onTouchEvent then follows the rest of that gesture. A press on any
 * other part of a row, or outside the rows, leaves from unset, so every event goes to ListView as
 * usual. The listeners are optional, and the drag state still resets when none is set.
 */
package org.alnotro.tools.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dorvinor.andriod.R;

/**
 * A ListView whose rows can be dragged by their R.id.dragicon: a press on it starts a drag, each
 * move reports drag(from, to) with the row under the finger, and lifting reports drop(from, to).
 * Other touches are ordinary list touches.
 */
public class DndListView extends ListView {

	public interface DragListener {
		void drag(int from, int to);
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	private DragListener dragListener;
	private DropListener dropListener;
	/**
	 * INVALID_POSITION here means no drag is in progress; onTouchEvent checks it before doing
	 * anything else.
	 */
	private int from = INVALID_POSITION;
	private int to;

	public DndListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragListener(DragListener l) {
		dragListener = l;
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				// Child views are counted from the first visible row, so the adapter position is
				// shifted; e.g. position 7 with row 5 first on screen is child 2.
				View icon = getChildAt(position - getFirstVisiblePosition())
						.findViewById(R.id.dragicon);
				Rect r = new Rect(0, 0, icon.getWidth(), icon.getHeight());
				// The icon's bounds start in its own coordinates and are mapped into this list's
				// coordinates, where the touch point is measured.
				offsetDescendantRectToMyCoords(icon, r);
				if (r.contains(x, y)) {
					from = to = position;
					// Returning true takes the gesture away from the row, so the following moves
					// and the lift reach onTouchEvent.
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (from == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			// A move over a divider or past the last row keeps the last valid target and reports
			// nothing.
			if (position != INVALID_POSITION) {
				to = position;
				if (dragListener != null) {
					dragListener.drag(from, to);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dropListener != null) {
				dropListener.drop(from, to);
			}
			// Clearing from ends the drag after it is reported, so the next gesture is an ordinary
			// touch again; a cancel ends it with no drop.
			from = INVALID_POSITION;
			break;
		case MotionEvent.ACTION_CANCEL:
			from = INVALID_POSITION;
			break;
		}
		return true;
	}
}
