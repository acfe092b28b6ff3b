package com.dallatia.rxcam.customwidget;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * One page of live video windows, laid out in a grid by the view mode (4, 6, 8, 9 or 16 windows
 * a page); the children are the windows in order.
 */
public class MultiViewLayout extends RelativeLayout {

	/**
	 * True while a finger holds a window's PTZ arrow, so the pager does not turn the page.
	 */
	public boolean isOnTouch = false;
	/**
	 * True while one window fills the page.
	 */
	public boolean isScaledToFull = false;
	public int mNextView = 0;
	private int mViewMode = 4;

	public MultiViewLayout(Context context) {
		super(context);
	}

	public void setViewMode(int viewMode) {
		mViewMode = viewMode;
		requestLayout();
	}

	/**
	 * Where a page's window index sits: {column, row, span, side}, in cells of a side x side grid.
	 * 4, 9 and 16 windows are plain 2x2, 3x3 and 4x4 grids. With 6 and 8 the first window takes a
	 * (side-1) square at the top left, and the others run down the right column, then along the
	 * bottom row.
	 */
	private static int[] getCell(int viewMode, int index) {
		int side = viewMode == 4 ? 2 : (viewMode == 6 || viewMode == 9) ? 3 : 4;
		if (viewMode != 6 && viewMode != 8) {
			return new int[] { index % side, index / side, 1, side };
		}
		if (index == 0) {
			return new int[] { 0, 0, side - 1, side };
		}
		if (index < side) {
			return new int[] { side - 1, index - 1, 1, side };
		}
		return new int[] { index - side, side - 1, 1, side };
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			int[] cell = getCell(mViewMode, i);
			getChildAt(i).measure(
					MeasureSpec.makeMeasureSpec(width * cell[2] / cell[3], MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height * cell[2] / cell[3], MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			int[] cell = getCell(mViewMode, i);
			View child = getChildAt(i);
			int left = (r - l) * cell[0] / cell[3];
			int top = (b - t) * cell[1] / cell[3];
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}
}
