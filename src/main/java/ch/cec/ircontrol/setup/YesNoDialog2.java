/*
 * Builds on SetupDialog with two buttons that replace the inherited OK button. fillContent places
 * Yes at the bottom left and No at the bottom right, and each click runs its hook, onYesClicked or
 * onNoClicked, before closing the dialog. addMessage adds centred text above them. Sizes and text
 * come in two variants, chosen by ScreenLayout.isLargeScreen.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftButton;

/**
 * A pseudo modal Yes/No dialog.
 * Override onYesClicked and onNoClicked in order to get the clicks.
 */
public class YesNoDialog2 extends SetupDialog {

	/**
	 * Kept from the constructor so that fillContent can space the buttons across the dialog.
	 */
	private int dialogWidth;
	public YesNoDialog2(Activity activity ){
		// Large screens get a 450 by 350 dialog and others 600 by 480, both passed through
		// ScreenLayout.applyScale.
		this(activity, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 450 : 600), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 350 : 480));

	}

	public YesNoDialog2(Activity activity, int width, int height) {
		super(activity, width, height);
		dialogWidth = width;
	}

	@Override
	public void fillContent(RelativeLayout contentLayout, Object source) {
		int buttonWidth = ScreenLayout.applyScale(120);
		int buttonHeight = ScreenLayout.applyScale(60);
		int buttonbandHeight = buttonHeight;
		int textSize = 20;
		// Screens that are not large use bigger buttons and text.
		if (! ScreenLayout.isLargeScreen()){
			buttonWidth = ScreenLayout.applyScale(160);
			buttonHeight = ScreenLayout.applyScale(80);
			buttonbandHeight = buttonHeight;
			textSize = 30;
		}
		// Splits the space left by the two buttons into three equal gaps: left of Yes, between the
		// buttons, and right of No. For example, a width of 600 with 160-pixel buttons gives (600
		// - 320) / 3 = 93.
		int band = (dialogWidth - 2 * buttonWidth) / 3;

		// Hidden rather than removed; the Yes and No buttons take its place.
		getOk().setVisibility(View.INVISIBLE);
		ShiftButton yesButton = new ShiftButton(contentLayout.getContext());
		yesButton.setLabel("Yes", textSize);
		yesButton.setSilverStyle(0);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
		// A bottom margin equal to the button height lifts the button one height above the
		// dialog's lower edge.
		params.setMargins(band, 0, 0, buttonHeight);
		yesButton.setLayoutParams(params);
		yesButton.setPressShift(true);
		contentLayout.addView(yesButton);
		yesButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// The hook runs first and the dialog closes afterwards, the same for both buttons.
				YesNoDialog2.this.onYesClicked();
				YesNoDialog2.this.close();
			}
		});
		ShiftButton lightButton = new ShiftButton(contentLayout.getContext());
		lightButton.setLabel("No", textSize);
		lightButton.setSilverStyle(0);
		params = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
		// buttonbandHeight equals buttonHeight, so both buttons sit at the same height.
		params.setMargins(0, 0, band, buttonbandHeight);
		lightButton.setLayoutParams(params);
		lightButton.setPressShift(true);
		contentLayout.addView(lightButton);
		lightButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				YesNoDialog2.this.onNoClicked();
				YesNoDialog2.this.close();
			}
		});
	}

    public void addMessage(String message) {
        // Uses the inherited contentLayout field rather than a parameter, so that field must be
        // set before this is called.
        TextView txt = new TextView(contentLayout.getContext());
        txt.setText(message);
        txt.setTextColor(NamedColors.defaultColor);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 22 : 30 ));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Side margins of 15 or 20 and a top margin of 40 or 50 scaled units, depending on screen
        // size.
        params.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 15 : 20), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 40 : 50), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 15 : 20), 0);
        txt.setLayoutParams(params);
        txt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        contentLayout.addView(txt);

    }

    /**
	 * Override to get notified when yes is clicked
	 */
	public void onYesClicked() {
	}

	/**
	 * Override to get notified when no is clicked
	 */
	public void onNoClicked() {
	}
}
