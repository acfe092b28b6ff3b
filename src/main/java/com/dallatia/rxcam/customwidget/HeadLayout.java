package com.dallatia.rxcam.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallatia.rxcam.R;

/**
 * Title bar of a screen: a back area on the left, the title, and an action area on the right.
 * Screens set their own click listeners on undo_layout and next_layout.
 */
public class HeadLayout extends LinearLayout {

	public View undo_layout;
	public View next_layout;
	private TextView headTitle;
	private TextView headNextText;

	public HeadLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.head_layout, this, true);
		undo_layout = findViewById(R.id.undo_layout);
		next_layout = findViewById(R.id.next_layout);
		headTitle = (TextView) findViewById(R.id.head_title);
		headNextText = (TextView) findViewById(R.id.head_next_text);
	}

	/**
	 * Each argument is a string resource; 0 leaves that part empty. An empty back or action area
	 * is made invisible, so it keeps its place and takes no touches.
	 */
	public void setTitle(int undoRes, int titleRes, int nextRes) {
		if (undoRes == 0) {
			undo_layout.setVisibility(View.INVISIBLE);
		} else {
			if (undo_layout instanceof TextView) {
				((TextView) undo_layout).setText(undoRes);
			}
			undo_layout.setVisibility(View.VISIBLE);
		}

		if (titleRes == 0) {
			headTitle.setText("");
		} else {
			headTitle.setText(titleRes);
		}

		if (nextRes == 0) {
			next_layout.setVisibility(View.INVISIBLE);
		} else {
			headNextText.setText(nextRes);
			next_layout.setVisibility(View.VISIBLE);
		}
	}
}
