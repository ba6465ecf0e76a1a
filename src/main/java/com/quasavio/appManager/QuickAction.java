/*
 * Collects ActionItems and, on each show, builds a horizontal strip of text buttons from them and
 * opens it as a focusable popup below the anchor view. Items are only appended and never removed,
 * so each later show repeats every item added so far.
 */
package com.quasavio.appManager;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup under the tapped row with one button per added ActionItem, its icon above its title.
 * Titles and icons are read when the popup is shown, so an item retitled after it was added shows
 * its new title.
 */
public class QuickAction extends PopupWindow {
	/**
	 * setAnimStyle takes an index into this table, 0 to 4; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] ANIM_STYLES = { android.R.style.Animation,
			android.R.style.Animation_Activity, android.R.style.Animation_Dialog,
			android.R.style.Animation_Translucent, android.R.style.Animation_Toast };

	private final View anchor;
	private final ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();

	public QuickAction(View anchor) {
		super(anchor.getContext());
		this.anchor = anchor;
	}

	public void addActionItem(ActionItem action) {
		actionItems.add(action);
	}

	public void setAnimStyle(int animStyle) {
		setAnimationStyle(ANIM_STYLES[animStyle]);
	}

	public void show() {
		// A new strip replaces the content on every call, so showing again rebuilds the buttons
		// rather than adding to the old ones.
		LinearLayout track = new LinearLayout(anchor.getContext());
		track.setBackgroundColor(0xFF303030);
		for (final ActionItem action : actionItems) {
			TextView button = new TextView(anchor.getContext());
			button.setText(action.getTitle());
			button.setTextColor(0xFFFFFFFF);
			button.setGravity(Gravity.CENTER);
			button.setPadding(12, 12, 12, 12);
			button.setCompoundDrawablesWithIntrinsicBounds(null, action.getIcon(), null, null);
			// A tap only runs the item's listener; nothing here dismisses the popup, so a listener
			// that should close it must call dismiss itself.
			button.setOnClickListener(action.getListener());
			track.addView(button);
		}
		setContentView(track);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0));
		showAsDropDown(anchor);
	}
}
