/*
 * Lets tests run setup dialogs the way the app shows them and reach into their views. open takes
 * the intent the current activity was asked to start and builds the DialogActivity from it. find
 * walks a view tree depth first, and text, swatch and tapRow build on it to locate labels, colour
 * swatches and list rows. The main looper is idled so that work posted by the dialogs runs before
 * the test goes on.
 */
package ch.cec.ircontrol.setup.dialogs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.setup.DialogActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Shows a setup dialog the way the app does, in a DialogActivity started by the current activity,
 * and finds the views in it (test support).
 */
public class DialogRun {

	/** Starts the DialogActivity that BaseDialog.show() asked the current activity to start. */
	public static DialogActivity open() {
		// getNextStartedActivity takes the intent off the shadow's queue, so each started dialog
		// is opened only once; null means nothing asked for a dialog.
		Intent intent = shadowOf(IRControlApplication.getCurrentActivity()).getNextStartedActivity();
		assertNotNull("no dialog was started", intent);
		DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		// Idling runs the work the new dialog posted to the main thread during setup.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** All views of the given type under root, in tree order. */
	public static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> result = new ArrayList<T>();
		collect(root, type, result);
		return result;
	}

	/**
	 * Pre-order: a view is checked before its children, so the root itself can be in the result
	 * and parents always come before their children.
	 */
	private static <T extends View> void collect(View view, Class<T> type, List<T> result) {
		if (type.isInstance(view)) {
			result.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), type, result);
			}
		}
	}

	/** The TextView showing exactly this text, or null. */
	public static TextView text(View root, String text) {
		for (TextView view : find(root, TextView.class)) {
			if (text.equals(view.getText().toString())) {
				return view;
			}
		}
		return null;
	}

	/** The colour picker's swatch of this colour name (the sliders of the free colours tab have labels too). */
	public static View swatch(View picker, String name) {
		for (TextView view : find(picker, TextView.class)) {
			View parent = (View) view.getParent();
			// A matching label alone is not enough: the view returned is the label's parent, and
			// only when that parent has a click listener.
			if (name.equals(view.getText().toString()) && parent.hasOnClickListeners()) {
				return parent;
			}
		}
		return null;
	}

	/** A tap on a row of a list, as the list hands it to its item click listener. */
	public static void tapRow(ListView list, int position) {
		// The first idle lets pending adapter work run so the row exists; the second runs whatever
		// the item click listener posted.
		shadowOf(Looper.getMainLooper()).idle();
		// The row is made from the adapter with no recycled view, then passed with its position
		// and id as a real tap would pass them.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
