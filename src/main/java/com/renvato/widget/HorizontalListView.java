/*
 * Keeps one scroll offset, in pixels from the left edge of the first item. Drags and flings change
 * that offset and request a layout; onLayout then clamps it, creates item views up to the right
 * edge, and attaches, places or detaches each kept view by comparing its span with the offset
 * window. mItemViews is indexed by adapter position, so clicks and selection use the list index
 * directly. Fling steps run as a posted Runnable that polls the Scroller until it finishes.
 */
package com.renvato.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A list laid out left to right that scrolls horizontally on drag and fling.
 *
 * Item views are asked from the adapter once per position, when that position first comes into
 * reach, and are kept until the data set changes, so state set on an item view (a selection
 * mark, for instance) stays on it while it scrolls out and back. Only the items inside the
 * visible width are attached as children.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private int mItemCount;
	private final List<View> mItemViews = new ArrayList<View>();
	private int mScrollOffset;
	private int mFirstVisible;
	private int mSelectedPosition = INVALID_POSITION;
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	/**
	 * Both callbacks drop every kept view so that all positions are asked from the adapter again;
	 * only invalidation also returns to the start.
	 */
	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mItemCount = mAdapter.getCount();
			clearItemViews();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mItemCount = mAdapter.getCount();
			clearItemViews();
			mScrollOffset = 0;
			requestLayout();
		}
	};

	/**
	 * Each frame copies the Scroller's x into the offset and reposts itself until the fling ends
	 * or onDown or a clamp in onLayout forces it to finish.
	 */
	private final Runnable mFlingRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				mScrollOffset = mScroller.getCurrX();
				requestLayout();
				post(this);
			}
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Touching the list stops a running fling, and returning true lets the detector
				// see the rest of the gesture.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Once a drag starts, the parent may no longer take over the touch stream, so an
				// enclosing scroll container does not steal the gesture.
				ViewParent parent = getParent();
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(true);
				}
				// distanceX is the previous x minus the new x, so dragging left adds to the offset
				// and moves the content left; onLayout clamps the result.
				mScrollOffset += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because a leftward fling has negative velocity but must
				// increase the offset; getMaxScroll bounds where it can end.
				mScroller.fling(mScrollOffset, 0, (int) -velocityX, 0, 0, getMaxScroll(), 0, 0);
				post(mFlingRunnable);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int x = (int) e.getX();
				int y = (int) e.getY();
				// Only attached children are hit-tested, and the index of the hit view in
				// mItemViews is its adapter position.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
						int position = mItemViews.indexOf(child);
						performItemClick(child, position, mAdapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The observer moves from the old adapter to the new one, so only changes in the current
		// adapter trigger a relayout.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		mItemCount = mAdapter == null ? 0 : mAdapter.getCount();
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		clearItemViews();
		mScrollOffset = 0;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// The selected position yields a view only once that view has been created; otherwise the
		// result is null.
		if (mSelectedPosition >= 0 && mSelectedPosition < mItemViews.size()) {
			return mItemViews.get(mSelectedPosition);
		}
		return null;
	}

	/**
	 * Scrolls so that the given position starts at the left edge (as far as the end allows).
	 */
	@Override
	public void setSelection(int position) {
		mSelectedPosition = position;
		mScroller.forceFinished(true);
		int left = 0;
		// Creating every view before the position measures their widths, and their sum becomes the
		// offset, e.g. widths 100 and 120 put position 2 at offset 220; onLayout trims it if the
		// end of the list comes first.
		for (int i = 0; i < position && i < getCount(); i++) {
			left += obtainItemView(i).getMeasuredWidth();
		}
		mScrollOffset = left;
		requestLayout();
	}

	@Override
	public int getCount() {
		return mItemCount;
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstVisible;
	}

	@Override
	public int getLastVisiblePosition() {
		// Children are exactly the visible items in position order, so the last visible position
		// is the first plus the child count minus one.
		return mFirstVisible + getChildCount() - 1;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get each event first and the gesture detector sees every event as well, so a
		// drag that starts on a clickable item still scrolls.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= mGesture.onTouchEvent(ev);
		return handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without an exact height, the view takes the first item's height plus padding, capped by
		// an AT_MOST limit; with no items it keeps the size super gave it.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && getCount() > 0) {
			View first = obtainItemView(0);
			measureItem(first, MeasureSpec.getSize(widthMeasureSpec), 0);
			int height = first.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int count = getCount();

		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();

		// Width of the items up to the right edge of the view (all items if the end is in sight).
		int reach = 0;
		int created = 0;
		// Creates views until their summed width reaches the offset plus the width, e.g. offset
		// 300 and width 400 stop once reach is at least 700.
		while (created < count && reach < mScrollOffset + width) {
			View child = obtainItemView(created);
			measureItem(child, width, height);
			reach += child.getMeasuredWidth();
			created++;
		}
		// The total width is known only when every item exists, so only then is the offset capped
		// at total minus width; hitting the cap also stops a fling.
		if (created == count) {
			int maxScroll = Math.max(0, reach - width);
			if (mScrollOffset > maxScroll) {
				mScrollOffset = maxScroll;
				mScroller.forceFinished(true);
			}
		}
		// A negative offset from dragging past the start is reset to zero, which also ends any
		// fling.
		if (mScrollOffset < 0) {
			mScrollOffset = 0;
			mScroller.forceFinished(true);
		}

		int x = 0;
		int index = 0;
		mFirstVisible = -1;
		// Walks every kept view while accumulating x. A view is visible when its span overlaps the
		// window from offset to offset plus width, and index keeps the attached children in
		// position order.
		for (int position = 0; position < mItemViews.size(); position++) {
			View child = mItemViews.get(position);
			int w = child.getMeasuredWidth();
			boolean visible = x + w > mScrollOffset && x < mScrollOffset + width;
			if (visible) {
				if (mFirstVisible == -1) {
					mFirstVisible = position;
				}
				// Only views that are not yet children are added, so repeated layouts never attach
				// a view twice.
				if (child.getParent() != this) {
					addViewInLayout(child, index, child.getLayoutParams(), true);
				}
				measureItem(child, width, height);
				// The content x minus the offset, plus the left padding, gives the on-screen left
				// edge.
				int childLeft = getPaddingLeft() + x - mScrollOffset;
				int childTop = getPaddingTop();
				child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
				index++;
			} else if (child.getParent() == this) {
				removeViewInLayout(child);
			}
			x += w;
		}
		// When nothing is visible, the first visible position reads 0.
		if (mFirstVisible == -1) {
			mFirstVisible = 0;
		}
		invalidate();
	}

	private int getMaxScroll() {
		int count = getCount();
		if (mItemViews.size() < count) {
			// While some items have not been created the end is unknown, so a fling gets a very
			// large bound and onLayout caps the offset once the end appears.
			return Integer.MAX_VALUE / 2;
		}
		int total = 0;
		for (View child : mItemViews) {
			total += child.getMeasuredWidth();
		}
		return Math.max(0, total - (getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	/**
	 * Returns the kept view for a position, asking the adapter for it (and for every position
	 * before it) when it does not exist yet.
	 */
	private View obtainItemView(int position) {
		// Views are created in order with no gaps, so an index in mItemViews always equals the
		// adapter position.
		while (mItemViews.size() <= position) {
			// No convertView is passed, because kept views are never reused for another position.
			View child = mAdapter.getView(mItemViews.size(), null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// Items without layout params take their content width and the full height.
			if (params == null) {
				child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
			measureItem(child, getWidth() - getPaddingLeft() - getPaddingRight(),
					getHeight() - getPaddingTop() - getPaddingBottom());
			mItemViews.add(child);
		}
		return mItemViews.get(position);
	}

	/**
	 * Measures an item against the view's inner width and height; a size of 0 means not known
	 * yet, and the item then takes its own size.
	 */
	private void measureItem(View child, int width, int height) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		int widthSpec;
		// A fixed width is exact; MATCH_PARENT fills the inner width once it is known; any other
		// width is unconstrained, so the item takes its natural width.
		if (params.width >= 0) {
			widthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
		} else if (params.width == ViewGroup.LayoutParams.MATCH_PARENT && width > 0) {
			widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		} else {
			widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		int heightSpec;
		if (params.height >= 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
		} else if (height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(height,
					params.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(widthSpec, heightSpec);
	}

	private void clearItemViews() {
		// Children are removed as well as forgotten, so stale views never stay attached after a
		// data change.
		removeAllViewsInLayout();
		mItemViews.clear();
		mFirstVisible = 0;
	}
}
