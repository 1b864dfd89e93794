/*
 * Expands or collapses section 2 of the area_offices fragment when its title is tapped. The
 * fragment creates this listener with section 2's panel and title, then title_1, then the other
 * eleven panels, in that order. Opening shows panel2, hides all other panels, puts the up arrow on
 * title2 and calls the fragment's collapseArrows for the remaining titles. The flag in toggleState
 * is private to this instance, whereas the panels are shared with the other eleven listeners, so
 * each tap first checks panel2's actual visibility.
 */
package com.cyrivik.nigisapps;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

// Toggles section 2 and collapses all other sections when it opens.
class area_offices$2 implements View.OnClickListener {

	/**
	 * Provides the Context used to load the arrow icons and the collapseArrows method, which walks
	 * the fragment's titles array.
	 */
	final area_offices fragment;
	final LinearLayout panel2;
	final TextView title2;
	final TextView title1;
	final LinearLayout panel1;
	final LinearLayout panel3;
	final LinearLayout panel4;
	final LinearLayout panel5;
	final LinearLayout panel6;
	final LinearLayout panel7;
	final LinearLayout panel8;
	final LinearLayout panel9;
	final LinearLayout panel10;
	final LinearLayout panel11;
	final LinearLayout panel12;

	// toggleState[0] is 1 while this section is expanded
	final int[] toggleState;

	area_offices$2(final area_offices fragment, final LinearLayout panel2, final TextView title2,
				   final TextView title1, final LinearLayout panel1, final LinearLayout panel3,
				   final LinearLayout panel4, final LinearLayout panel5, final LinearLayout panel6,
				   final LinearLayout panel7, final LinearLayout panel8, final LinearLayout panel9,
				   final LinearLayout panel10, final LinearLayout panel11, final LinearLayout panel12) {

		toggleState = new int[2];
		this.fragment = fragment;
		this.panel2 = panel2;
		this.title2 = title2;
		this.title1 = title1;
		this.panel1 = panel1;
		this.panel3 = panel3;
		this.panel4 = panel4;
		this.panel5 = panel5;
		this.panel6 = panel6;
		this.panel7 = panel7;
		this.panel8 = panel8;
		this.panel9 = panel9;
		this.panel10 = panel10;
		this.panel11 = panel11;
		this.panel12 = panel12;
	}

	@Override
	public void onClick(final View v) {
		// Another section's tap may have hidden this panel without clearing this flag.
		if (panel2.getVisibility() != View.VISIBLE) {
			toggleState[0] = 0;
		}
		// Example: title2 opened, then title7 tapped. panel2 is now GONE, so the check above
		// resets the flag to 0 and this branch is skipped; the next tap on title2 reopens the
		// section instead of trying to close it.
		if (toggleState[0] == 1) {
			panel2.setVisibility(View.GONE);
			toggleState[0] = 0;

			final Drawable draw = fragment.getContext().getResources()
					.getDrawable(R.drawable.expand_down_icon);
			// Bounds are set to 50 by 50 pixels before the icon is attached, since
			// setCompoundDrawables uses whatever bounds the drawable already has.
			draw.setBounds(0, 0, 50, 50);
			title2.setCompoundDrawables(null, null, draw, null);

		} else if (toggleState[0] == 0) {
			final Drawable draw = fragment.getContext().getResources().getDrawable(R.drawable.expand_up_icon);
			draw.setBounds(0, 0, 50, 50);
			title2.setCompoundDrawables(null, null, draw, null);

			// Every other panel is hidden whether or not it was open, so the tap leaves panel2 as
			// the only visible panel.
			panel1.setVisibility(View.GONE);

			panel2.setVisibility(View.VISIBLE);

			panel3.setVisibility(View.GONE);
			panel4.setVisibility(View.GONE);
			panel5.setVisibility(View.GONE);
			panel6.setVisibility(View.GONE);
			panel7.setVisibility(View.GONE);
			panel8.setVisibility(View.GONE);
			panel9.setVisibility(View.GONE);
			panel10.setVisibility(View.GONE);
			panel11.setVisibility(View.GONE);
			panel12.setVisibility(View.GONE);

			// Resets the arrows on every title except title2, which already carries the up arrow
			// set above.
			fragment.collapseArrows(title2);
			toggleState[0] = 1;
		}

	}
}
