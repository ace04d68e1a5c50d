/*
 * Hosts setup pages, one page per activity instance, using a static stack shared by DataActivity
 * and all its subclasses. start() launches the activity from the current one and pushes the page.
 * When the new activity builds its content, it binds the top page to itself, applies that page's
 * entry transition and lets the page build. finish() pops the page only when it belongs to this
 * activity, releases it and plays the matching exit animation. For flash and blow the real finish
 * waits until the animation ends. Result, configuration, pause, resume, save and restore events go
 * to the page at the top of the stack.
 */
package ch.cec.ircontrol.setup.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.trial.R;

import java.util.Stack;

public class DataActivity extends SetupBaseActivity {

	/**
	 * Open pages in the order they were opened; the top page is the newest one.
	 */
	protected static Stack<SetupPageBase> pageStack = new Stack<SetupPageBase>();
	/**
	 * Only read in this class; while false, onResume sets ADJUST_RESIZE for the keyboard.
	 */
	private  boolean adjustInput = false;
	private Transition transition;

	/**
	 * none keeps the default window animations; flash scales the content in and out from a point;
	 * blow fades the content out only when closing.
	 */
	public enum Transition {
		none,		right_left,		down_up,		up_right,		flash,		blow
	}

	/**
	 * If there is no current activity nothing is launched, but the page is still pushed.
	 */
	public static void start(SetupPageBase content) {

		Activity parent = IRControlApplication.getCurrentActivity();
		if (parent != null) {
			Intent viewIntent = new Intent(IRControlApplication.getInstance()
					.getApplicationContext(), DataActivity.class);
			parent.startActivityForResult(viewIntent, 0);
		}
		pageStack.add(content);
	}

	/**
	 * Activity of the page just below the top one; null when fewer than two pages are open.
	 */
	public static DataActivity getPrevious() {
		if (pageStack.size() >= 2) {
			return pageStack.get(pageStack.size() - 2)
					.getActivity();
		}
		return null;
	}

	/**
	 * Makes the two top pages trade places: [A, B, C] becomes [A, C, B].
	 */
	public static void swapTop() {
		if (pageStack.size() >= 2) {
			SetupPageBase top = pageStack.remove(pageStack.size() - 2);
			pageStack.add(top);
		}
	}
	
	@Override
	public void onSetupContent(RelativeLayout contentLayout) {
		if (adjustInput) {
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		// start() pushes the page before the new activity builds its content; when the stack is
		// empty, as after a restore, the activity closes.
		if (pageStack.isEmpty()) {
			finish();
			return;
		}
		SetupPageBase peek = pageStack.peek(); 
		transition = peek.getTransition();
		// Entry animation from the page; none and blow keep the default, and flash turns the
		// window animation off and scales the content instead.
		if (transition == Transition.right_left) {
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
		else if (transition == Transition.down_up) {
			overridePendingTransition(R.anim.slide_intop, R.anim.stay);
		}
		else if (transition == Transition.up_right) {
			overridePendingTransition(R.anim.slide_in, R.anim.slide_outtop);
		}
		else if (transition == Transition.flash) {
			overridePendingTransition(0, 0);
		}
		
		// Binding the page to this activity lets finish() check ownership before it pops.
		peek.setActivity(this);
		peek.clearToggles();
		peek.buildContent(contentLayout);
		
		if (transition == Transition.flash) {
			Point screenSize = peek.getScreenSize();
			// Grows from nothing to full size around the page's screen-size point, in absolute
			// pixels, over 400 ms.
			Animation a = new ScaleAnimation(0, 1, 0, 1, screenSize.x, screenSize.y);
			a.setDuration(400);
			
			View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
			
			contentView.startAnimation(a);
		}
	}

	@Override
	public void onSetupTabs(RelativeLayout tabLayout, int topOffset) {
	}

	@Override
	public String getHelpUrl(String tag) {
		if (!pageStack.empty()) {
			return pageStack.peek().getHelpUrl(tag);
		}

		return null;
	}

	@Override
	public void finish() {
			Point screenSize = null;
			try {
				// Pops only this activity's own page. Otherwise nothing is popped and the
				// transition keeps the value set in onSetupContent. A failure while releasing is
				// logged and closing still goes on.
				if (pageStack.size() > 0 && pageStack.peek().getActivity() == this) {
					SetupPageBase peek = pageStack.pop();
					transition = peek.getTransition();
					screenSize = peek.getScreenSize();
					peek.releasePage();
				}
			} catch (Exception e) {
				Log.logThrowable("Error while closing DialogActivity ", LogCategory.UI, e);
			}


			// Shrinks toward the same point used on entry; the real finish and the removal of the
			// window animation wait for the animation to end.
			if (transition == Transition.flash && screenSize != null) {
				Animation a = new ScaleAnimation(1, 0, 1, 0, screenSize.x, screenSize.y);
				a.setDuration(400);
				
				View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
				
				contentView.startAnimation(a);

				a.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						DataActivity.super.finish();
						overridePendingTransition(0,0);
					}
				});
			}
			else if (transition == Transition.blow) {
				// Fades the content out over 500 ms before the real finish.
				Animation a = new AlphaAnimation(1, 0);
				a.setDuration(500);
				
				View contentView = getWindow().getDecorView().findViewById(android.R.id.content);

				contentView.startAnimation(a);

				a.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						DataActivity.super.finish();
						overridePendingTransition(0,0);
					}
				});
			} else {
				// Finishes at once, then plays the reverse of the entry animation for slide
				// transitions.
				super.finish();
				if (transition == Transition.right_left) {
					overridePendingTransition(R.anim.return_out,
							R.anim.return_in);
				} else if (transition == Transition.down_up) {
					overridePendingTransition(R.anim.stay, R.anim.slide_outbottom);
				} else if (transition == Transition.up_right) {
					overridePendingTransition(R.anim.slide_inbottom, R.anim.return_in);
				}
			}

	
		
	}

	/**
	 * Keeps the current orientation class but still lets the sensor flip within it; if the
	 * platform refuses, this is only logged. An undefined orientation changes nothing.
	 */
	public void lockOrientation() {

		try {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

			}
			else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

			}
		} catch (Exception e) {
			Log.logVerbose("Due restrctions of Android OS, it is not possible to change screen orientation", LogCategory.UI);
		}

	}
	
	// Event Handling
	// =================================================================================

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go to the page at the top of the stack, which is not necessarily this activity's
		// own page.
		pageStack.peek().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Configuration has changed, pass it to the current page
	 * 
	 * @param newConfig
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		pageStack.peek().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!pageStack.isEmpty()) {
		SetupPageBase peek = pageStack.peek();

			peek.hideBar();
		}
	}

	/**
	 * Activity is restored, show the content of the current page
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		pageStack.peek().onShowContent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Window window = getWindow();
		if (window != null) {
			// When adjustInput is false the window resizes for the keyboard; otherwise it does not
			// adjust.
			int softMode = adjustInput ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
			window.setSoftInputMode(softMode);
		}
		if (pageStack.size() > 0) {
			pageStack.peek().showBar();
		}
	}

	/**
	 * Activity is saved, let the current page hide and prepare its content
	 * 
	 * @param outState
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets this activity's page hide its content and prepare before the state is saved;
		// onRestoreInstanceState shows it again.
		SetupPageBase peek = pageStack.peek();
		// The last page bound to this activity is chosen; the top page is used when none matches.
		for (SetupPageBase page : pageStack) {
			if (page.getActivity() == this) {
				peek = page;
			}
		}

		peek.onHideContent();
		peek.onPrepare();

	}

}
