package com.dallatia.rxcam.timebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Draws the selected-time cursor over the time bar: a line in the middle (where
 * TimeBarUtil.getStarTimePosition puts the selected time) and the selected time beside it.
 */
public class ShowTimeProgressBar extends View {

	private TimeBarUtil mTimeBarUtil;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

	public ShowTimeProgressBar(Context context) {
		super(context);
	}

	public void setMTimeBarUtil(TimeBarUtil timeBarUtil) {
		this.mTimeBarUtil = timeBarUtil;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTimeBarUtil == null) {
			return;
		}
		float x = getWidth() / 2.0F;
		mPaint.setColor(Color.RED);
		canvas.drawRect(x - 1, 0, x + 1, getHeight(), mPaint);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(getHeight() / 4.0F);
		canvas.drawText(mTimeFormat.format(mTimeBarUtil.getSelectTime().getTime()), x + 4,
				getHeight() / 4.0F, mPaint);
	}
}
