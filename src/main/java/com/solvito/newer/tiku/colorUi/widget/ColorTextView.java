package com.solvito.newer.tiku.colorUi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class ColorTextView extends TextView {

	public ColorTextView(Context context) {
		super(context);
	}

	public ColorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows above the text the drawable that the current theme gives the attribute attr. */
	public void setDrawTop(int attr) {
		TypedValue value = new TypedValue();
		getContext().getTheme().resolveAttribute(attr, value, true);
		setCompoundDrawablesWithIntrinsicBounds(0, value.resourceId, 0, 0);
	}
}
