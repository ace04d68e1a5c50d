/*
 * Checks the MacroRecorder singleton directly, without any UI. It covers which macro a recording
 * belongs to, which actions it keeps, and that it keeps copies rather than the objects passed in.
 * The recorder is shared across tests, so the After method stops it every time.
 */
package ch.cec.ircontrol.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.GenericAction;
import ch.cec.ircontrol.action.PageAction;
import ch.cec.ircontrol.macro.Macro;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Recording a macro: what the recorder keeps while the user presses controls, and for which macro.
 */
@RunWith(RobolectricTestRunner.class)
public class MacroRecorderTest {

	@After
	public void stop() {
		MacroRecorder.getInstance().stopRecording();
	}

	@Test
	public void recordsClonesOfBlockingActionsForTheStartedMacroOnly() {
		MacroRecorder recorder = MacroRecorder.getInstance();
		Macro evening = new Macro("Evening");
		recorder.startRecording(evening);
		// a second start while recording keeps the first macro
		recorder.startRecording(new Macro("Morning"));
		assertTrue(recorder.isRecordingMacro(evening));
		// A second Macro named Morning is not the one being recorded, so the second start did not
		// replace Evening.
		assertFalse(recorder.isRecordingMacro(new Macro("Morning")));

		GenericAction tvOn = new GenericAction("tv", "POWER ON", null);
		recorder.addAction(tvOn);
		// opening a page does not wait for anything, so it is not part of a macro
		recorder.addAction(new PageAction());

		Action[] recorded = recorder.getRecordedActions();
		assertEquals(1, recorded.length);
		// assertNotSame shows the recorder stored a different object from the action passed in,
		// and the command check shows its content was carried over.
		assertNotSame(tvOn, recorded[0]);
		assertEquals("POWER ON", ((GenericAction) recorded[0]).getCommand());

		recorder.stopRecording();
		// An action added after stopping is ignored, while the earlier recording stays readable,
		// with a count still of 1.
		recorder.addAction(new GenericAction("tv", "POWER OFF", null));
		assertFalse(recorder.isRecording());
		assertEquals(1, recorder.getRecordedActions().length);
	}
}
