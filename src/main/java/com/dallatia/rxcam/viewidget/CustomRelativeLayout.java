/*
 * Draws a frame inside a RelativeLayout tile: a 2-pixel stroked border that is light blue when
 * selected and dark gray otherwise, with a fill inside it that is black while playing and
 * transparent otherwise. setSelect and setBGColor store their flag and invalidate, so the next
 * onDraw repaints with the new colors.
 */
package com.dallatia.rxcam.viewidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dallatia.rxcam.R;

/*************************************************
 * view's border
 * 
 *************************************************/

public class CustomRelativeLayout extends RelativeLayout {

	private int mLayoutWidth;
	private int mLayoutHeight;
	private static String TAG = CustomRelativeLayout.class.getSimpleName();
	private boolean isSelect = false;
	private boolean isPlay = false;
	private Paint paint = new Paint();
	private Paint paint2 = new Paint();
	private RectF rectF = new RectF();
	private RectF rectF2 = new RectF();
	
	/**
	 * Layout inflation calls this constructor, which prepares both paints: an anti-aliased 2-pixel
	 * stroke for the border and an anti-aliased fill for the interior.
	 */
	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setAntiAlias(true);
		
		paint2.setStyle(Paint.Style.FILL);
		paint2.setAntiAlias(true);
	}
	
	public CustomRelativeLayout(Context context) {
		super(context);
	}
	
	public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean isSelect() {
		return isSelect;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mLayoutWidth = getMeasuredWidth();
		mLayoutHeight = getMeasuredHeight();
		// Before the first measure pass both sizes are 0, so nothing is drawn.
		if (mLayoutWidth > 0 && mLayoutHeight > 0) {
			if (isSelect) {
				paint.setColor(getResources().getColor(R.color.lightblue));
			} else {
				paint.setColor(Color.DKGRAY);
			}
			// For a 200 by 100 view the border line runs from (2,2) to (198,98); the 2-pixel
			// stroke is centered on it and covers pixels 1 to 3 in from each edge.
			rectF.set(2, 2, mLayoutWidth - 2, mLayoutHeight - 2);
			canvas.drawRect(rectF, paint);
			
			if(isPlay) {
				paint2.setColor(Color.BLACK);
			}else {
				paint2.setColor(Color.TRANSPARENT);
			}
			// For the same view the fill spans (3,3) to (197,97), meeting the stroke's inner edge,
			// so it is drawn after the border without covering it.
			rectF2.set(3, 3, mLayoutWidth - 3, mLayoutHeight - 3);
			canvas.drawRect(rectF2, paint2);
		}
	}
	
	public void setBGColor(boolean isPlay) {
		this.isPlay = isPlay;
		this.invalidate();
	}
	
	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
		this.invalidate();
	}
}
