package ch.cec.ircontrol.setup;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import ch.cec.ircontrol.IRControlApplication;

import org.robolectric.Robolectric;

/** Opens the setup pages the app asks for, as Android would (test support). */
public class SetupRun {

	/**
	 * Starts the page the current activity asked for. The privacy screen the launcher puts on top
	 * after its start (a dialog) is left aside.
	 */
	@SuppressWarnings("unchecked")
	public static Activity next() throws Exception {
		Intent intent = shadowOf(IRControlApplication.getCurrentActivity()).getNextStartedActivity();
		while (intent != null && DialogActivity.class.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(IRControlApplication.getCurrentActivity()).getNextStartedActivity();
		}
		assertNotNull("nothing was opened", intent);
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
