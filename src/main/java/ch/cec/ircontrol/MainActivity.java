/*
 * Starts the app and brings up its first page. onCreate first lets the base class build the page
 * frame. It then records the instance and the application context, checks the package version,
 * sets the installation time and starts the application, and finally posts showMainPage. That
 * runnable re-posts itself every 100 ms on the main looper until the application reports it is
 * initialised, and it stops once the activity is finishing. Only then is Main.xml built, with the
 * licence screen and the privacy policy opened over it when needed. The static instance is shared
 * with shutDown and cleared again in onDestroy.
 */
package ch.cec.ircontrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ch.cec.ircontrol.license.LicenseManager;
import ch.cec.ircontrol.license.PackageLicenseActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.PrivacyPolicyController;

/**
 * The launcher. It runs the start: the first-run install of the base configuration, the
 * installation time, the application startup (which loads the setup data in the background),
 * then shows the Main page, the licence screen when the ipac licence check refuses, and the
 * privacy policy until it is accepted.
 */
public class MainActivity extends TabControlpageActivity {

	/**
	 * Null until the first MainActivity has run onCreate; after that it holds the application
	 * context rather than the activity.
	 */
	private static Context appContext;
	private static MainActivity instance;

	/** Shows the Main page once the startup has loaded the pages; until then it checks again. */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable showMainPage = new Runnable() {
		@Override
		public void run() {
			if (isFinishing()) {
				return;
			}
			if (!IRControlApplication.getInstance().isInitialised()) {
				// Polling: a startup that takes 1.5 s is checked about 15 times before the page is
				// built.
				handler.postDelayed(this, 100);
				return;
			}
			showMainPage();
		}
	};

	public static Context getAppContext() {
		return appContext;
	}

	public static void setAppContext(Context context) {
		appContext = context;
	}

	/** The running MainActivity, or null when none is. */
	public static MainActivity getInstance() {
		return instance;
	}

	/** Exit: stops the services and closes every activity of the app. */
	public static void shutDown() {
		IRControlApplication.getInstance().shutdown();
		IRControlApplication.finishActivities();
		// Null when no MainActivity is alive, for example after onDestroy has cleared it, so only
		// the activity finish is skipped.
		if (instance != null) {
			instance.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		IRControlApplication app = IRControlApplication.getInstance();
		setAppContext(getApplicationContext());
		SetupDataManager.getInstance().checkPackageVersion(this);
		app.initInstallationTime();
		app.startup(true);
		// Posted, so it runs after onResume, when the activity is the application's current one.
		handler.post(showMainPage);
	}

	private void showMainPage() {
		showPage("Main.xml");
		// Without an ipac licence or a running ipac trial the licence screen comes on top.
		if (!LicenseManager.isAllowed()) {
			// The licence activity is started over the Main page, which stays built below it.
			startActivity(new Intent(this, PackageLicenseActivity.class));
		}
		if (!IRControlApplication.getInstance().isPrivacyAccepted()) {
			new PrivacyPolicyController(true).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Only the activity that is still registered clears the field, so a newer MainActivity
		// created before this one is destroyed keeps its reference.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
