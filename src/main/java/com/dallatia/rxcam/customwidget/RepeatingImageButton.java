package com.dallatia.rxcam.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An ImageButton that tells its listener when it is pressed and when it is let go, for actions
 * that run while the button is held (PTZ moves).
 */
public class RepeatingImageButton extends ImageButton {

	public interface RepeatListener {
		/**
		 * startop is true when the press starts and false when it ends or is cancelled.
		 */
		void onRepeat(View v, boolean startop);
	}

	private RepeatListener mListener;

	public RepeatingImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRepeatListener(RepeatListener l) {
		mListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mListener != null) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mListener.onRepeat(this, true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mListener.onRepeat(this, false);
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(event);
	}
}
