/*
 * Asks a YesNoDialog2 question twice, once answered Yes and once No. It checks which answer
 * reaches the callback and that the DialogActivity stack is back to its depth before each
 * question.
 */
package ch.cec.ircontrol.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.setup.controls.EditorRun;
import ch.cec.ircontrol.setup.dialogs.DialogRun;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A setup question as the delete buttons ask it: the dialog is shown in its own DialogActivity and
 * its answer reaches the caller's callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DialogActivityTest {

	/**
	 * Returns what the callback received for one answer. The dialog is built on the current
	 * activity, so the app must be started before this is called.
	 */
	private static List<Object> ask(String answer) throws Exception {
		final List<Object> results = new ArrayList<Object>();
		// The depth before the dialog is shown is compared after the answer, to show that the
		// dialog's activity has left the stack.
		int shown = DialogActivity.getStackDepth();
		YesNoDialog2 dialog = new YesNoDialog2(IRControlApplication.getCurrentActivity()) {
			@Override
			public void onYesClicked() {
				// Only Yes sets a result, so a No answer leaves the returned list empty.
				setResult(Boolean.TRUE);
			}
		};
		dialog.show().setCallback(new DialogActivity.ResultCallback() {
			@Override
			public void onResult(Object result) {
				results.add(result);
			}
		});
		dialog.setTitle("Delete Page");
		dialog.addMessage("Delete Page Kitchen?");
		DialogActivity activity = DialogRun.open();
		assertNotNull(DialogRun.text(activity.getWindow().getDecorView(), "Delete Page Kitchen?"));

		DialogRun.text(activity.getWindow().getDecorView(), answer).performClick();
		// Running the main looper lets the finish and the callback that follow the click happen
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(shown, DialogActivity.getStackDepth());
		return results;
	}

	@Test
	public void yesReachesTheCallerAndNoOnlyCloses() throws Exception {
		EditorRun.savePage("");
		AppRun.start();
		List<Object> yes = ask("Yes");
		assertEquals(1, yes.size());
		assertEquals(Boolean.TRUE, yes.get(0));
		assertTrue(ask("No").isEmpty());
	}
}
