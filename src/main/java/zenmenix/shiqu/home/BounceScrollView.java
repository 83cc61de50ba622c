/*
 * Tracks the vertical scroll position of the single child and calls the border listener once each
 * time scrolling arrives at the top or the bottom. The atTop and atBottom flags remember the last
 * state, so staying at a border does not call the listener again.
 */
package zenmenix.shiqu.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener when scrolling reaches the top or the bottom, once for each
 * arrival there.
 */
public class BounceScrollView extends ScrollView {

	public interface OnBorderListener {
		void onTop();

		void onBottom();
	}

	private OnBorderListener onBorderListener;
	private boolean atTop = true;
	private boolean atBottom = false;

	public BounceScrollView(Context context) {
		super(context);
	}

	public BounceScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnBorderListener(OnBorderListener onBorderListener) {
		this.onBorderListener = onBorderListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		View child = getChildAt(0);
		if (child == null) {
			return;
		}
		// Scrollable distance is the child height minus the inner height: a 1500 px child in a
		// 1000 px view with 20 px padding on each side gives 540.
		int scrollRange = child.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom());
		boolean top = t <= 0;
		// A child no taller than the inner height has no range and never counts as at the bottom.
		boolean bottom = scrollRange > 0 && t >= scrollRange;
		if (top && !atTop && onBorderListener != null) {
			onBorderListener.onTop();
		}
		if (bottom && !atBottom && onBorderListener != null) {
			onBorderListener.onBottom();
		}
		atTop = top;
		atBottom = bottom;
	}
}
