package com.jalviria.VacronGo.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalviria.VacronGo.R;

import java.util.ArrayList;

/**
 * A row of flat tabs: one RadioButton for each entry of the tab_items array, in a rounded frame of
 * tab_border_width and tab_border_color; a checked tab is filled with the border colour.
 */
public class FlatTabGroup extends RadioGroup {
	private ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();

	public FlatTabGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlatTabGroup);
		CharSequence[] items = a.getTextArray(R.styleable.FlatTabGroup_tab_items);
		// These defaults are raw pixels: a 2 px border and an 8 px corner radius.
		int borderWidth = a.getDimensionPixelSize(R.styleable.FlatTabGroup_tab_border_width, 2);
		int borderColor = a.getColor(R.styleable.FlatTabGroup_tab_border_color, Color.parseColor("#00546b"));
		float radius = a.getDimension(R.styleable.FlatTabGroup_tab_radius, 8);
		int textColor = a.getColor(R.styleable.FlatTabGroup_tab_textColor, borderColor);
		// A size of 0 keeps the RadioButton's own text size.
		float textSize = a.getDimension(R.styleable.FlatTabGroup_tab_textSize, 0);
		a.recycle();
		// Without tab_items the group stays empty and getadioBtn returns an empty list.
		if (items == null)
			return;
		for (int i = 0; i < items.length; i++) {
			RadioButton rb = new RadioButton(context);
			// Ids run 1..n in item order, so check(i + 1) selects the i-th tab.
			rb.setId(i + 1);
			rb.setText(items[i]);
			// An empty state list hides the radio circle, leaving only text and background.
			rb.setButtonDrawable(new StateListDrawable());
			rb.setGravity(Gravity.CENTER);
			rb.setTextColor(textColor);
			if (textSize > 0)
				rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// Each tab gets its own drawable, because one Drawable instance holds one state and
			// can't show checked on one tab and normal on another.
			rb.setBackgroundDrawable(tabBackground(borderWidth, borderColor, radius));
			// Width 0 with weight 1 gives every tab an equal share of the row.
			addView(rb, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			radioButtons.add(rb);
		}
	}

	private static StateListDrawable tabBackground(int borderWidth, int borderColor, float radius) {
		GradientDrawable normal = new GradientDrawable();
		normal.setColor(Color.WHITE);
		normal.setStroke(borderWidth, borderColor);
		normal.setCornerRadius(radius);
		GradientDrawable checked = new GradientDrawable();
		checked.setColor(borderColor);
		checked.setStroke(borderWidth, borderColor);
		checked.setCornerRadius(radius);
		StateListDrawable states = new StateListDrawable();
		// StateListDrawable uses the first matching entry. The empty set matches every state, so
		// it must stay last or the checked fill never shows.
		states.addState(new int[] { android.R.attr.state_checked }, checked);
		states.addState(new int[] {}, normal);
		return states;
	}

	/** The tabs in their order. */
	public ArrayList<RadioButton> getadioBtn() {
		return radioButtons;
	}
}
