/*
 * Builds its view in code: white text on a black layout, with the text size and the top-left
 * margin scaled through ScreenLayout.
 */
package ch.cec.ircontrol.license;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.widget.ScreenLayout;

/**
 * Shows the state of the ipac package licence, started from the "ipac License" button in About.
 * It only reads the state LicenseManager keeps; this build has no way to buy or enter a licence.
 */
public class PackageLicenseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout layout = new RelativeLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		TextView text = new TextView(this);
		text.setTextColor(Color.WHITE);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(24));
		String state;
		// A licence takes precedence over the trial. Without one, a positive days-left count shows
		// the trial message, and zero or less says the trial is over.
		if (LicenseManager.hasLicense()) {
			state = "The ipac license is valid.";
		} else if (LicenseManager.getTrialDaysLeft() > 0) {
			state = "No ipac license.\nThe ipac trial ends in " + LicenseManager.getTrialDaysLeft() + " days.";
		} else {
			state = "No ipac license.\nThe ipac trial is over.";
		}
		// Heading and state are one text: "ipac License", a blank line, then the state lines.
		text.setText("ipac License\n\n" + state);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(ScreenLayout.applyScale(40), ScreenLayout.applyScale(40), 0, 0);
		text.setLayoutParams(lp);
		layout.addView(text);
		setContentView(layout);
	}
}
