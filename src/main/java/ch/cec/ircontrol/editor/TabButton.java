/*
 * A tab button with its own tab background and default text colour that keeps per-instance copies
 * of its side icons and greys out its text and icons when disabled.
 */
package ch.cec.ircontrol.editor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.widget.shift.ShiftButton;

public class TabButton extends ShiftButton {

	public TabButton(Context context) {
		super(context);
		setBackgroundResource(R.drawable.tabbutton);
    	setTextColor(NamedColors.defaultColor);
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top,
			Drawable right, Drawable bottom) {
		//need to mutate drawables, if not static field views will so get same drawable 
		//and so same state - element selected in tab without relevance to this button
		super.setCompoundDrawables(left == null ? null : left.mutate(), 
				top == null ? null : top.mutate(), 
				right == null ? null : right.mutate(), 
				bottom == null ? null : bottom.mutate());
	}

	/**
	 * On the dark setup bars the text is white; otherwise it has the default colour.
	 */
	public void setButtonBarStyle(boolean buttonBar) {
		setTextColor(buttonBar ? Color.WHITE : NamedColors.defaultColor);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Android returns the drawables as left, top, right, bottom, so indices 0 and 2 are the
		// left and right icons; top and bottom stay untouched.
		Drawable[] dr = getCompoundDrawables();
		if (dr.length > 0) {
			if (dr[0] != null) { //LEFT Drawable
				// Alpha 100 of 255 leaves the icon at about 39% opacity.
				dr[0].setAlpha(enabled ? 255 : 100);
			}
		}
		if (dr.length > 0) {
			if (dr[2] != null) { //RIGHT Drawable
				dr[2].setAlpha(enabled ? 255 : 100);
			}
		}
		// Re-enabling resets the text to the default colour, even if setButtonBarStyle had made it
		// white.
		setTextColor(enabled ? NamedColors.defaultColor : Color.GRAY);
	}
	
	
}
