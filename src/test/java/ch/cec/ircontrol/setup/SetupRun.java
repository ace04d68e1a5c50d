package ch.cec.ircontrol.setup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.setup.dialogs.DialogRun;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

import devices.ItachDevice;

import java.net.DatagramSocket;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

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

	/** Clicks the view that shows this text and runs what the click posts. */
	public static void tap(Activity activity, String text) {
		View view = AppRun.findByText(activity.getWindow().getDecorView(), text);
		assertNotNull(text + " not shown", view);
		AppRun.click(view);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first text field after the label of this text, in the order the form adds them. */
	public static EditText fieldAfter(View form, String label) {
		boolean seen = false;
		for (TextView view : DialogRun.find(form, TextView.class)) {
			if (seen && view instanceof EditText) {
				return (EditText) view;
			}
			seen |= label.equals(view.getText().toString());
		}
		throw new AssertionError("no field after " + label);
	}

	/** Selects the row of this item and picks an entry of the row's menu. */
	public static void menu(ListView list, Object listed, String entry) {
		int row = -1;
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == listed) {
				row = i;
			}
		}
		assertTrue(listed + " not listed", row >= 0);
		DialogRun.tapRow(list, row);
		View view = list.getAdapter().getView(row, null, list);
		DialogRun.find(view, ShiftImageButton.class).get(0).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			if (entry.equals(item.getTitle().toString())) {
				// the entries share one id, so the entry itself is invoked, as a tap on it does
				try {
					item.getClass().getMethod("invoke").invoke(item);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(entry + " not in the menu");
	}

	/** Points the iTach discovery, which setup pages and wizards listen to, at a free port on loopback. */
	public static void itachBeaconsOnLoopback() throws Exception {
		DatagramSocket free = new DatagramSocket(0);
		ItachGateway.setDiscoveryAddress("127.0.0.1", free.getLocalPort());
		free.close();
	}

	/** Two iTach transmitters announce themselves, before the main looper runs what that posts. */
	public static void twoTransmittersAnswer() throws Exception {
		try (ItachDevice device = new ItachDevice("IR")) {
			for (int i = 0; i < 10; i++) {
				device.sendBeacon(ItachGateway.getDiscoveryPort(), "000C1E000001", "iTachIP2IR");
				device.sendBeacon(ItachGateway.getDiscoveryPort(), "000C1E000002", "iTachIP2IR");
				Thread.sleep(100);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
