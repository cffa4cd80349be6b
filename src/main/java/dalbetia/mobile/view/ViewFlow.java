/*
 * Keeps page views in a SparseArray keyed by adapter position and lays page n out at n times the
 * width, so scrolling to current times width shows the current page. setAdapter and setSelection
 * move current and call Fill to rebind the buffer. onLayout then places the pages and fires the
 * selection that setAdapter left pending. Touch handling tells a tap from a drag by the touch
 * slop, and a drag past a quarter of the width changes the page.
 */
package dalbetia.mobile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

import dalbetia.mobile.R;

import java.util.LinkedList;

/**
 * Shows the items of an adapter as full-size pages swiped horizontally. Only the page shown and
 * {@code sidebuffer} pages on each side hold views; pages that leave that range give their views
 * back to the adapter for reuse. Each page shown, the first one too, fires the item selected
 * listener; a tap fires the item click listener.
 */
public class ViewFlow extends AdapterView<Adapter> {

	private Adapter adapter;
	private int sideBuffer = 2;
	private int current;
	private boolean selectionPending;
	/**
	 * Maps adapter position to attached view; after Fill it holds only positions within sideBuffer
	 * of current.
	 */
	private final SparseArray<View> pages = new SparseArray<View>();
	private final int touchSlop;
	private float downX;
	private float lastX;
	private boolean dragging;

	public ViewFlow(Context context) {
		super(context);
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		this(context);
		TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.ViewFlow);
		this.sideBuffer = styled.getInt(R.styleable.ViewFlow_sidebuffer, this.sideBuffer);
		styled.recycle();
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		this.pages.clear();
		removeAllViewsInLayout();
		this.current = 0;
		// The first selection event waits for onLayout, when the pages are attached and sized.
		this.selectionPending = true;
		Fill();
	}

	@Override
	public View getSelectedView() {
		return pages.get(current);
	}

	@Override
	public void setSelection(int position) {
		if (adapter == null || position < 0 || position >= adapter.getCount()) {
			return;
		}
		this.current = position;
		Fill();
		// Jumps to the new page without animation; before the first layout the width is 0, and
		// onLayout scrolls again once it is known.
		scrollTo(current * getWidth(), 0);
		FireSelected();
	}

	@Override
	public int getSelectedItemPosition() {
		return current;
	}

	/**
	 * Binds a view to each page in the buffer around the current one, reusing the views of pages
	 * that left it.
	 */
	private void Fill() {
		int count = adapter != null ? adapter.getCount() : 0;
		int first = Math.max(0, current - sideBuffer);
		// With no adapter or an empty one, last is -1 and no page is bound; with count 5, current
		// 4 and sideBuffer 2, pages 2 to 4 are bound.
		int last = Math.min(count - 1, current + sideBuffer);
		LinkedList<View> unused = new LinkedList<View>();
		// Walks backwards so that removeAt does not shift the indexes still to visit.
		for (int i = pages.size() - 1; i >= 0; i--) {
			int position = pages.keyAt(i);
			if (position < first || position > last) {
				unused.add(pages.valueAt(i));
				removeViewInLayout(pages.valueAt(i));
				pages.removeAt(i);
			}
		}
		for (int position = first; position <= last; position++) {
			if (pages.get(position) == null) {
				// Hands the adapter a detached view to convert, or null once none is left.
				View page = adapter.getView(position, unused.poll(), this);
				addViewInLayout(page, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
				pages.put(position, page);
			}
		}
		requestLayout();
		invalidate();
	}

	private void FireSelected() {
		OnItemSelectedListener listener = getOnItemSelectedListener();
		if (listener != null && adapter != null && adapter.getCount() > 0) {
			listener.onItemSelected(this, getSelectedView(), current, adapter.getItemId(current));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every page gets exactly the flow's measured size, so pages are full-size whatever their
		// own layout params say.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		for (int i = 0; i < pages.size(); i++) {
			int x = pages.keyAt(i) * width;
			pages.valueAt(i).layout(x, 0, x + width, bottom - top);
		}
		// During a drag the finger sets the scroll position; scrolling back here would pull the
		// page away from the finger.
		if (!dragging) {
			scrollTo(current * width, 0);
		}
		if (selectionPending) {
			selectionPending = false;
			FireSelected();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = lastX = event.getX();
			dragging = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
			dragging = true;
		}
		// Intercepts only once a move passes the slop, so taps still reach the children.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			dragging = dragging || Math.abs(event.getX() - downX) > touchSlop;
			if (dragging) {
				scrollBy((int) (lastX - event.getX()), 0);
			}
			lastX = event.getX();
			return true;
		case MotionEvent.ACTION_UP:
			// A negative distance is a swipe to the left; at a width of 480 the finger must travel
			// more than 120 pixels to change page, otherwise the page snaps back.
			float distance = event.getX() - downX;
			if (!dragging) {
				if (adapter != null && adapter.getCount() > 0) {
					performItemClick(getSelectedView(), current, adapter.getItemId(current));
				}
			} else if (distance < -getWidth() / 4 && current < adapter.getCount() - 1) {
				setSelection(current + 1);
			} else if (distance > getWidth() / 4 && current > 0) {
				setSelection(current - 1);
			}
			dragging = false;
			scrollTo(current * getWidth(), 0);
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			scrollTo(current * getWidth(), 0);
			return true;
		}
		return super.onTouchEvent(event);
	}
}
