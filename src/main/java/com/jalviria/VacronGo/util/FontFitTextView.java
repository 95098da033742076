package com.jalviria.VacronGo.util;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView that shrinks its text size until the text fits its width.
 */
public class FontFitTextView extends TextView {
	private float maxTextSize;

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Taken once, from the XML or default size. Every refit starts from it, so text grows back
		// after a shorter string.
		maxTextSize = getTextSize();
	}

	private void refitText(String text, int textWidth) {
		// Before the first layout the width is 0. onSizeChanged refits once a width is known.
		if (textWidth <= 0)
			return;
		int available = textWidth - getPaddingLeft() - getPaddingRight();
		float size = maxTextSize;
		// Trial sizes go on a copy, so the view's own paint is untouched until the final size is
		// set.
		Paint paint = new Paint(getPaint());
		paint.setTextSize(size);
		// The size drops 1 px at a time and stops at 1 px even if the text still overflows. For
		// example, text 300 px wide at 40 px in 200 px available stops near 26 px.
		while (size > 1 && paint.measureText(text) > available) {
			size -= 1;
			paint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		refitText(text.toString(), getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a width change affects the fit.
		if (w != oldw)
			refitText(getText().toString(), w);
	}
}
