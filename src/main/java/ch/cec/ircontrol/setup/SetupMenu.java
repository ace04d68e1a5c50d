package ch.cec.ircontrol.setup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.data.DataTransferActivity;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.controls.FileBrowser;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftButton;

public class SetupMenu extends SetupMenu2 {

	/**
	 * Static, so one unlock holds for every SetupMenu in the process; nothing here locks it again.
	 */
	private static boolean setupUnlocked = false;
	
	private Activity activity;
	
	private DrawerLayout drawer;

	private ScrollView scrollView;

	/**
	 * Reassigned each time a menu is built, so only the buttons of the menu on screen are current.
	 */
	private ShiftButton setupButton, systemInfoButton, dataTransferButton, aboutButton, exitButton;
	
	private ShiftButton fileBrowserButton, networkButton, storageButton, resetButton;
	
	/**
	 * Tracks which list is showing and decides what the next icon tap switches to.
	 */
	private boolean adminMode = false;
	/**
	 * <p>
	 * Constructs the setup menu with given <code>drawer</code> layout.
	 * </p>
	 * 
	 * @param drawer
	 */
	@SuppressLint("ClickableViewAccessibility")
	public SetupMenu(Activity activity, DrawerLayout drawer, final RelativeLayout parent) {
		this.activity = activity;
		this.drawer = drawer;

		// consume all touch events
		parent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true marks each touch on the panel as handled.
				return true;
			}
		});

		// icon
		ImageView icon = new ImageView(activity);
		icon.setImageResource(R.drawable.tools);

		// Icon is 65 scaled units square on large screens and 85 otherwise, with matching smaller
		// margins below.
		RelativeLayout.LayoutParams iconLayout = new RelativeLayout.LayoutParams(
				ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 65 : 85), 
				ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 65 : 85));

		if (ScreenLayout.isLargeScreen()) {
			iconLayout.topMargin = ScreenLayout.applyScale(13);
			iconLayout.leftMargin = ScreenLayout.applyScale(20);
		} else {
			iconLayout.topMargin = ScreenLayout.applyScale(20);
			iconLayout.leftMargin = ScreenLayout.applyScale(30);
		}
		icon.setLayoutParams(iconLayout);
		parent.addView(icon);

		icon.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts on ACTION_UP only, but returns true for every event so the icon keeps
				// getting the rest of the gesture after ACTION_DOWN.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// While setup is locked a tap does nothing visible, and the event is still
					// consumed.
					if (isSetupUnlocked()) {
						parent.playSoundEffect(SoundEffectConstants.CLICK);
						if (adminMode == false) {
							showAdminMenu();
						} else {
							showMainMenu();
						}
					}
				}
				return true;
			}

		});

		// header
		TextView header = new TextView(activity);
		header.setText("Setup");
		header.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 34 : 42));
		header.setTextColor(Color.WHITE);
		
		RelativeLayout.LayoutParams headerLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		headerLayout.topMargin = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 20 : 30);
		headerLayout.leftMargin = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 110 : 140);
		header.setLayoutParams(headerLayout);
		parent.addView(header);

		// line
		RelativeLayout green = new RelativeLayout(activity);
		green.setBackgroundColor(Color.WHITE);

		// A 3-unit white rule 95 or 120 units from the top, inset 13 units on each side.
		RelativeLayout.LayoutParams greenLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(3));
		greenLayout.topMargin = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 95 : 120);
		greenLayout.leftMargin = ScreenLayout.applyScale(13);
		greenLayout.rightMargin = ScreenLayout.applyScale(13);
		green.setLayoutParams(greenLayout);
		parent.addView(green);

		// scrollView
		scrollView = new ScrollView(parent.getContext());
		RelativeLayout.LayoutParams scrollViewLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The scroll view starts 110 or 145 units down, just below the rule at 95 plus 3 or 120
		// plus 3.
		int top = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 110 : 145);
		scrollViewLayout.setMargins(0, top, 0, 0);
		scrollView.setLayoutParams(scrollViewLayout);
		parent.addView(scrollView);

		// The main list is shown first, matching the adminMode default of false.
		showMainMenu();
	}

	public static boolean isSetupUnlocked() {
		return setupUnlocked;
	}
	
	public static void unlockSetup() {
		setupUnlocked = true;
	}

	private void showAdminMenu() {

		RelativeLayout layout = new RelativeLayout(scrollView.getContext());
		// Old buttons are discarded with the layout; reset runs after removal and before any
		// addButton call for the new list.
		scrollView.removeAllViews();
		scrollView.addView(layout);

		reset();
		
		adminMode = true;

		fileBrowserButton = addButton(layout, "Filebrowser", R.drawable.setup2);
		fileBrowserButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// Each handler closes the drawer at its end edge before opening the next screen.
				drawer.closeDrawer(Gravity.END);
				FileBrowser fileBrowser = new FileBrowser(activity);
				// OK is hidden because the browser is only for looking; show runs before the
				// directory is loaded, and sizes are shown for the app's internal files directory.
				fileBrowser.getOk().setVisibility(View.INVISIBLE);
				fileBrowser.show();
				fileBrowser.enableShowSize();
				fileBrowser.loadDirectory(activity.getApplication().getFilesDir());
			}
		});
		
		networkButton = addButton(layout, "Network Info", R.drawable.setup2);
		networkButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				drawer.closeDrawer(Gravity.END);
				showNetworkInfo(activity);
			} 
		});

		storageButton = addButton(layout, "Update App Storage", R.drawable.setup2);
		storageButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				drawer.closeDrawer(Gravity.END);
				showInternalStorage(activity);
			}
		});

		resetButton = addButton(layout, "Factory Reset", R.drawable.setup2);
		resetButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				drawer.closeDrawer(Gravity.END);
				showFactoryReset(activity);
			}
		});

	}

	private void showMainMenu() {

		RelativeLayout layout = new RelativeLayout(scrollView.getContext());
		scrollView.removeAllViews();
		scrollView.addView(layout);

		reset();

		adminMode = false;

		setupButton = addButton(layout, "Setup IRControl", R.drawable.setup2);
		setupButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				drawer.closeDrawer(Gravity.END);
				Intent i = new Intent(activity.getApplicationContext(), SetupActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// Both activities in this menu are started with request code 0.
				activity.startActivityForResult(i, 0);
			}
		});

		systemInfoButton = addButton(layout, "System Info", R.drawable.dialoginformation);
		systemInfoButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				drawer.closeDrawer(Gravity.END);
				showSystemInfo(activity);
			} 
		});

		dataTransferButton = addButton(layout, "Data Transfer", R.drawable.datatransfer);
		dataTransferButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				drawer.closeDrawer(Gravity.END);
				Intent i = new Intent(activity.getApplicationContext(), DataTransferActivity.class);
				// An empty bundle is attached as extras.
				Bundle bundle = new Bundle();
				i.putExtras(bundle);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				activity.startActivityForResult(i, 0);
			}
		});

		aboutButton = addButton(layout, "About IRControl", R.drawable.systemhelp);
		aboutButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				drawer.closeDrawer(Gravity.END);
				showAbout(activity);
			}
		});

		exitButton = addButton(layout, "Exit IRControl", R.drawable.systemshutdown);
		exitButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				drawer.closeDrawer(Gravity.END);
				// Closing the drawer first, then handing the exit to MainActivity.shutDown.
				MainActivity.shutDown();
			}
		});

	}
}
