package ch.cec.ircontrol.setup.activity;

import android.widget.Button;

/**
 * Lets editors place buttons on the page; one overload also takes the button width.
 */
public interface ButtonBuilder {
	Button addButton(String label, int iconId, int width);
	Button addButton(String label, int iconId);
}
