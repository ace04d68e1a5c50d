/*
 * Builds a vertical column of setup buttons inside a RelativeLayout and opens the application's
 * info, storage and reset screens. addButton places each button by an absolute top margin worked
 * out from topOffset and buttonCount, so buttons appear in the order they are added, and reset()
 * sets both back to zero so the next page starts again at the top. The show methods either launch
 * a separate activity with the opening animation turned off, or show a yes/no dialog whose yes
 * handler does the work before passing on to the base handler.
 */
package ch.cec.ircontrol.setup;

import androidx.core.content.ContextCompat;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.AboutActivity;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.SystemInfoActivity;
import ch.cec.ircontrol.data.ArchiveManager;
import ch.cec.ircontrol.net.NetworkInfoActivity;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftButton;

/**
 * base class for setup pages with configuration buttons
 */
public class SetupMenu2  {
	/**
	 * Unscaled vertical offset of the first button, added before scaling; reset() sets it back to
	 * 0.
	 */
	private int topOffset = 0;
	/**
	 * Number of buttons placed since the last reset; it selects the row of the next button.
	 */
	private int buttonCount = 0;

	protected ShiftButton addButton(RelativeLayout container,String text, int imageSource) {
		
		// Unscaled distance between the tops of two neighbouring buttons; it is larger than the
		// button height (75 or 110), so a gap of 5 or 10 unscaled units stays between rows.
		int buttonStep = ScreenLayout.isLargeScreen() ? 80:120;
		
		ShiftButton button = new ShiftButton(container.getContext());
		button.setPressShift(true);
		button.setText(text);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 26));
		// With no transformation method the label is shown exactly as given, not changed by the
		// button style.
		button.setTransformationMethod(null);
		
		Drawable vd = ContextCompat.getDrawable(IRControlApplication
				.getInstance().getApplicationContext(), imageSource);
		
		int padding;
		// These bounds are the icon size, because setCompoundDrawables below draws with the
		// drawable's own bounds: 55 by 55 scaled on large screens, 85 by 85 otherwise, each
		// shifted 15 units in from the left edge.
		if (ScreenLayout.isLargeScreen()) {
			vd.setBounds(ScreenLayout.applyScale(15), 0, ScreenLayout.applyScale(70),
					ScreenLayout.applyScale(55));
			padding = 25;
		}
		else {
			vd.setBounds(ScreenLayout.applyScale(15), 0, ScreenLayout.applyScale(100),
					ScreenLayout.applyScale(85));
			padding = 30;
		}
		
		button.setCompoundDrawablePadding(ScreenLayout.applyScale(padding));
		button.setCompoundDrawables(vd, null, null, null);
		button.setBackgroundResource(R.drawable.setupbutton);
		button.setSilverStyle(0);
		button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ScreenLayout.applyScale(
						ScreenLayout.isLargeScreen() ? 75: 110));
		// Scaling is applied once to the whole sum; for example the third button on a small screen
		// (buttonCount 2) gets applyScale(0 + 2 * 120), which is applyScale(240).
		params.topMargin = ScreenLayout.applyScale(topOffset
				+ (buttonCount * (buttonStep)));
		params.leftMargin =ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 20: 30);
		params.rightMargin = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 20: 30);
		button.setLayoutParams(params);
		container.addView(button);

		// Counted only after the button is placed, so the next call lands one row lower.
		buttonCount++;
		
		return button;
	}

	/**
	 * Call this before adding buttons to a new or cleared container; without it new buttons
	 * continue below the old rows.
	 */
	protected void reset() {
		topOffset = 0;
		buttonCount = 0;
	}

	public void showAbout(Activity activity) {
		Intent viewIntent = new Intent(activity.getApplicationContext(),
				AboutActivity.class);
		Bundle extras = new Bundle();
		viewIntent.putExtras(extras);
		viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivityForResult(viewIntent, 0);
	}

	public void showFactoryReset(final Activity activity) {

		// On yes, the stored data is cleared first, then the application shuts down, every
		// activity and this one are finished, and MainActivity is started with CLEAR_TOP, so the
		// fresh start finds an empty store.
		YesNoDialog2 dialog = new YesNoDialog2(activity) {
			@Override
			public void onYesClicked() {
				ArchiveManager.getInstance().clearStore();
				IRControlApplication.getInstance().shutdown();
				IRControlApplication.finishActivities();
				activity.finish();
				Intent viewIntent = new Intent(activity,
						MainActivity.class);
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(viewIntent);
				super.onYesClicked();
			}
		};
		dialog.show();
		dialog.setTitle("Process Factory Reset");
		dialog.addMessage("Delete all your IRControl data ?");

	}
	

	public void showInternalStorage(Activity activity) {

		// On yes, only asks ArchiveManager to update the internal storage; nothing is reloaded
		// here.
		YesNoDialog2 dialog = new YesNoDialog2(activity) {
			@Override
			public void onYesClicked() {
				ArchiveManager.getInstance().updateInternalStorage();
				
				super.onYesClicked();
			}
		};
		dialog.show();
		dialog.setTitle("Application Internal Storage");
		dialog.addMessage("Update Application Internal Storage?");
	}
	
	
	/**
	 * Same launch as showAbout, but with no extras bundle.
	 */
	public void showNetworkInfo(Activity activity) {
		Intent viewIntent = new Intent(activity.getApplicationContext(),
				NetworkInfoActivity.class);
		viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivityForResult(viewIntent, 0);
	}

	public void showSystemInfo(Activity activity) {
		Intent viewIntent = new Intent(activity.getApplicationContext(),
				SystemInfoActivity.class);
		viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivityForResult(viewIntent, 0);
	}
}
