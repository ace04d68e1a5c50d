/*
 * An image button that shifts when pressed, shows background resources as its image, and fades to
 * 30% opacity when disabled.
 */
package ch.cec.ircontrol.editor;

import android.content.Context;

import ch.cec.ircontrol.widget.shift.ShiftImageButton;

public class IconButton extends ShiftImageButton {

	public IconButton(Context context) {
		super(context);
		setPressShift(true);
	}

	@Override
	public void setBackgroundResource(int resId) {
		setImageResource(resId);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setAlpha(enabled ? 1.0f : 0.3f);
	}

}
