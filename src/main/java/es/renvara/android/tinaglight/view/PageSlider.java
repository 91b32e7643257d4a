package es.renvara.android.tinaglight.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Holds its children as full-size pages side by side and shows one at a time; a horizontal swipe
 * moves one page.
 */
public class PageSlider extends ViewGroup {

	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	/**
	 * Page index; swipes keep it from 0 to child count minus 1, but setCurrentScreen takes any
	 * value.
	 */
	private int currentScreen;
	private OnScreenSwitchListener onScreenSwitchListener;
	private final Scroller scroller;
	private final int touchSlop;
	private float downX;
	private float downY;

	public PageSlider(Context context) {
		super(context);
		scroller = new Scroller(context);
		// How far a finger must move before the gesture counts as a page swipe rather than a tap.
		touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Shows the page at screen, scrolling to it when animate is set, and tells the listener.
	 */
	public void setCurrentScreen(int screen, boolean animate) {
		currentScreen = screen;
		if (animate) {
			// Animates from the current offset by the remaining distance; e.g. from 0 to screen 2
			// on a 480-wide view the scroll is 960.
			scroller.startScroll(getScrollX(), 0, screen * getWidth() - getScrollX(), 0);
			invalidate();
		} else {
			// Stops a running animation so computeScroll does not pull the view away from the new
			// page.
			scroller.forceFinished(true);
			scrollTo(screen * getWidth(), 0);
		}
		// The listener is told on every call, even when the screen does not change.
		if (onScreenSwitchListener != null)
			onScreenSwitchListener.onScreenSwitched(screen);
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
		this.onScreenSwitchListener = onScreenSwitchListener;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			// Asks for another frame until the scroller has finished.
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Every page gets the full size, whatever layout params it was added with.
		for (int ctr = 0; ctr < getChildCount(); ctr++) {
			getChildAt(ctr).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		// Page i sits at i widths to the right; the scroll position selects the one shown.
		for (int ctr = 0; ctr < getChildCount(); ctr++) {
			View child = getChildAt(ctr);
			child.layout(ctr * width, 0, (ctr + 1) * width, b - t);
		}
		// Snaps only when no animation runs, so a relayout does not cut a swipe short; it also
		// re-aligns the page after a width change.
		if (scroller.isFinished())
			scrollTo(currentScreen * width, 0);
	}

	/**
	 * Takes the touch from the page once it moves mainly sideways beyond the paging slop, so
	 * taps and vertical scrolling still reach the page.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true takes over the gesture; the rest goes to onTouchEvent, which still
			// compares against the downX recorded here.
			return isSwipe(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP && isSwipe(ev)) {
			// A swipe to the left shows the next page, to the right the previous one.
			if (ev.getX() < downX && currentScreen < getChildCount() - 1)
				setCurrentScreen(currentScreen + 1, true);
			if (ev.getX() > downX && currentScreen > 0)
				setCurrentScreen(currentScreen - 1, true);
		}
		// Consumes every event so the gesture stays with the slider once it has been taken.
		return true;
	}

	private boolean isSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		// A swipe moves beyond the slop and more across than down; e.g. with slop 16, dx 40 and dy
		// 10 is a swipe, but dx 40 and dy 50 is not.
		return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
	}
}
