/*
 * Shows a popup row of five grid-layout buttons above an anchor view and reports the chosen window
 * count to a Handler. A click posts ACTION_SELECTED_SHOWVIEWS_MODE with the count in arg1 and
 * closes the popup. showWindow measures the row, centers it over the anchor and starts a
 * background task that closes the popup after three seconds. Closing the popup by any route
 * cancels that task.
 */
package com.dallatia.rxcam.viewidget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.dallatia.rxcam.R;

public class ModePopupWindow {

	private static String TAG = ModePopupWindow.class.getSimpleName();
	private final Context mContext;
	private ImageButton mShowFourWindowsBtn, mShowSixWindowsBtn, mShowEightWindowsBtn, mShowNineWindowsBtn, mShowSixteenWindowsBtn;
	private LinearLayout mViewModeLayout;
	private PopupWindow popupWindow;
	private Handler mHandler;
	private View view;
	private TimeAsynTask timeAsynTask;
	private int leftMargin, topMargin;
	
	/**
	 * initViews needs the inflated view. onClickListener is a field initializer, so it is assigned
	 * before this constructor body runs, and no button gets a null listener.
	 */
	public ModePopupWindow(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		LayoutInflater layoutInflater = (LayoutInflater) mContext
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = layoutInflater.inflate(R.layout.view_mode, null);

		initViews();

		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		// Being focusable and outside-touchable with a background set lets a touch outside the
		// popup close it.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

	}
	
	private void initViews() {
		mViewModeLayout = (LinearLayout) view.findViewById(R.id.view_mode_layout);

		mShowFourWindowsBtn = (ImageButton) view.findViewById(R.id.show_four_windows);
		mShowFourWindowsBtn.setOnClickListener(onClickListener);

		mShowSixWindowsBtn = (ImageButton) view.findViewById(R.id.show_six_windows);
		mShowSixWindowsBtn.setOnClickListener(onClickListener);

		mShowEightWindowsBtn = (ImageButton) view.findViewById(R.id.show_eight_windows);
		mShowEightWindowsBtn.setOnClickListener(onClickListener);

		mShowNineWindowsBtn = (ImageButton) view.findViewById(R.id.show_nine_windows);
		mShowNineWindowsBtn.setOnClickListener(onClickListener);

		mShowSixteenWindowsBtn = (ImageButton) view.findViewById(R.id.show_sixteen_windows);
		mShowSixteenWindowsBtn.setOnClickListener(onClickListener);

	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without a handler, a click only closes the popup.
			if(mHandler != null) {
				Message msg = mHandler.obtainMessage();
				msg.what = Intents.ACTION_SELECTED_SHOWVIEWS_MODE;
				
				if (v.getId() == R.id.show_four_windows) {
					msg.arg1 = 4;
				}else if(v.getId() == R.id.show_six_windows) {
					msg.arg1 = 6;
				}else if(v.getId() == R.id.show_eight_windows) {
					msg.arg1 = 8;
				}else if (v.getId() == R.id.show_nine_windows) {// 9 windows
					msg.arg1 = 9;

				} else if (v.getId() == R.id.show_sixteen_windows) {// 16 windows
					msg.arg1 = 16;
				}
				mHandler.sendMessage(msg);
			}
			
			popupWindow.dismiss();
		}
	};
	
	public void showWindow(View view) {

		// An UNSPECIFIED spec lets the row report its natural size, which is needed before the
		// popup has ever been laid out.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mViewModeLayout.measure(w, h);

		// Example: an anchor of 300 by 60 and a row of 200 by 80 give leftMargin 50 and topMargin
		// -140. showAsDropDown offsets from the anchor's bottom-left corner, so the row sits
		// centered and directly above the anchor.
		leftMargin = (view.getMeasuredWidth() - mViewModeLayout.getMeasuredWidth()) / 2;
		topMargin = (view.getMeasuredHeight() + mViewModeLayout.getMeasuredHeight()) * (-1);

		popupWindow.showAsDropDown(view, leftMargin, topMargin);

		timeAsynTask = new TimeAsynTask();
		timeAsynTask.execute();
		
		// The listener reads the timeAsynTask field when the popup closes, so it cancels the task
		// started by the latest showWindow call.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				timeAsynTask.cancel(true);
			}
		});
	}
		
	/**
	 * Waits 3000 ms off the UI thread. When cancel(true) interrupts the sleep, the exception is
	 * ignored, and a cancelled task never reaches onPostExecute.
	 */
	private class TimeAsynTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			popupWindow.dismiss();
		}
	}
}
