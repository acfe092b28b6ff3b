/*
 * A ViewPager that does not intercept touches for page swiping while the current page's
 * MultiViewLayout reports isOnTouch, or is scaled to full with mNextView equal to 1; in every
 * other case the normal interception applies. initVideoPageView must supply the pages in pager
 * order.
 */
package com.dallatia.rxcam.viewidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dallatia.rxcam.customwidget.MultiViewLayout;

import java.util.List;

/** 
 * 用来处理和控制多屏
 */
public class VideoViewPager extends ViewPager {

	private static final String TAG = VideoViewPager.class.getSimpleName();
	private List<MultiViewLayout> pageViews;

	public void initVideoPageView(List<MultiViewLayout> pageViews) {
		this.pageViews = pageViews;
	}

	public VideoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoViewPager(Context context) {
		super(context);
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
		// The size check skips the page test when no list has been set or the current index is
		// past its end.
		if (null != this.pageViews && this.pageViews.size() > this.getCurrentItem()) {
			MultiViewLayout layout = this.pageViews.get(this.getCurrentItem());
			if (layout.isOnTouch) {
				return false;
			}
			if (layout.isScaledToFull && layout.mNextView == 1) {
				return false;
			}
		}
		return super.onInterceptTouchEvent(event);
    }
}
