package zenmenix.shiqu.home;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal swipe detector for a layout inside the pager. While a finger is on the layout the
 * pager does not take the gesture; a swipe calls onRightToLeftSwipe or onLeftToRightSwipe (by
 * default the pager moves one page), and a tap is passed on as a click.
 */
public class RelativeLayoutTouchListener implements View.OnTouchListener {
	private ViewPager viewPager;
	private float minDistance;
	private float downX;

	public RelativeLayoutTouchListener(ViewPager viewPager) {
		this.viewPager = viewPager;
		this.minDistance = 50 * viewPager.getResources().getDisplayMetrics().density;
	}

	public void onRightToLeftSwipe() {
		viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
	}

	public void onLeftToRightSwipe() {
		viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			viewPager.requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_UP:
			float deltaX = event.getX() - downX;
			if (Math.abs(deltaX) > minDistance) {
				if (deltaX < 0) {
					onRightToLeftSwipe();
				} else {
					onLeftToRightSwipe();
				}
			} else {
				v.performClick();
			}
			return true;
		default:
			return true;
		}
	}
}
