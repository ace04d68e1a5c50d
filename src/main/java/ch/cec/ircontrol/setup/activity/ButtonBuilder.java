package ch.cec.ircontrol.setup.activity;

import android.widget.Button;

/**
 * Lets editors place buttons on the page; one overload also takes a disabled-state drawable.
 */
public interface ButtonBuilder {
	Button addButton(String buttontag, int drawable, int drawableDisabled);
	Button addButton(String buttontag, int drawable);
}
