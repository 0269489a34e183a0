/*
 * Tracks one press at a time in dispatchTouchEvent. The down event records the row and start
 * height, and moves slide that row with the finger. On release, the row is dropped at the row
 * under the finger, unless the GestureDetector saw a sideways fling, in which case the row goes to
 * the RemoveListener. The listeners change the data; the view only reports positions.
 */
package com.quavefen.shouldifly.types;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that, while a drop listener is set (edit mode), lets a row be dragged up or down
 * (drop on release) or flung sideways (remove). Without one it is a plain list.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	/**
	 * The row under the last press, or INVALID_POSITION when the press missed every row.
	 */
	private int mFrom = INVALID_POSITION;
	private float mDownY;
	private boolean mFlung;
	private final GestureDetector mDetector;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only a sideways fling removes the row it started on.
				if (Math.abs(velocityX) > Math.abs(velocityY) && mFrom != INVALID_POSITION && mRemoveListener != null) {
					mFlung = true;
					mRemoveListener.remove(mFrom);
				}
				return mFlung;
			}
		});
		// With long press on, a press held past the long-press delay would report no fling on
		// release.
		mDetector.setIsLongpressEnabled(false);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mDropListener == null)
			return super.dispatchTouchEvent(ev);

		// In edit mode every event is handled here and true is returned, so the ListView's own
		// scrolling and item clicks never see them.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mFrom = pointToPosition((int) ev.getX(), (int) ev.getY());
			mDownY = ev.getY();
			mFlung = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// getChildAt counts from the first visible row and gives null when the pressed row is
			// off screen or no row was pressed.
			View row = getChildAt(mFrom - getFirstVisiblePosition());
			if (row != null)
				row.setTranslationY(ev.getY() - mDownY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			for (int i = 0; i < getChildCount(); i++)
				getChildAt(i).setTranslationY(0);
		}
		// The detector runs before the drop check, so a fling ending on this release sets mFlung
		// first and the row is removed rather than dropped.
		mDetector.onTouchEvent(ev);

		if (ev.getActionMasked() == MotionEvent.ACTION_UP && !mFlung && mFrom != INVALID_POSITION) {
			// Released outside the rows: above the list is the top row shown, below it the last row.
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (to == INVALID_POSITION)
				to = ev.getY() < 0 ? getFirstVisiblePosition() : getCount() - 1;
			if (to != mFrom)
				mDropListener.drop(mFrom, to);
		}
		return true;
	}
}
