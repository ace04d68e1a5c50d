/*
 * Drives the screen editor activity for Main.xml without real touch input. The canvas is found by
 * walking down from the grid layout. A palette drag is simulated with touch events on the palette
 * entry, followed by drag events dispatched straight to the canvas. Placed controls are clicked to
 * reach the control editor. A single test places two text buttons, moves one, resizes it in the
 * Layout tab, deletes the other and saves, then reads the saved widgets back to check position and
 * size.
 */
package ch.cec.ircontrol.setup;

import static ch.cec.ircontrol.setup.SetupRun.fieldAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.setup.controls.EditorRun;
import ch.cec.ircontrol.setup.controls.ScreenControl;
import ch.cec.ircontrol.setup.controls.TextButtonEditor;
import ch.cec.ircontrol.setup.dialogs.DialogRun;
import ch.cec.ircontrol.widget.TextButtonWidget;
import ch.cec.ircontrol.widget.Widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;

/**
 * The screen editor's own editing: controls dragged from the palette onto the page, moved on it,
 * resized and deleted in the control editor, and the page saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ScreenEditorTest {

	/** The page's canvas: the view under the grid that takes the drags. */
	private static ViewGroup canvas(Activity editor) {
		// The walk descends through first children until it reaches one that is a RelativeLayout.
		// Every level on the way must be a ViewGroup with at least one child, or the cast or
		// getChildAt(0) fails.
		ViewGroup view = (ViewGroup) editor.findViewById(R.id.gridlayout);
		while (!(view.getChildAt(0) instanceof RelativeLayout)) {
			view = (ViewGroup) view.getChildAt(0);
		}
		return (ViewGroup) view.getChildAt(0);
	}

	private static void drag(ViewGroup canvas, int action, Object control, float x, float y) {
		// The control travels as the drag's local state, which is how the canvas tells which
		// control is being dragged. x and y are in canvas coordinates.
		DragEvent event = DragEventBuilder.newBuilder().setAction(action).setLocalState(control).setX(x).setY(y).build();
		canvas.dispatchDragEvent(event);
		// Idling after each event lets posted work finish before the next event, so a sequence of
		// calls behaves as one gesture.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Drags the palette's text button onto the canvas, as the user's finger does: the touch on the
	 * palette entry starts the drag and the canvas gets the drag's events.
	 */
	private static ScreenControl dragFromPalette(Activity editor, ViewGroup canvas, float x, float y) {
		View palette = editor.findViewById(R.id.designlayout);
		ScreenControl entry = null;
		for (TextButtonEditor control : DialogRun.find(palette, TextButtonEditor.class)) {
			// Only entries in add mode are palette entries; if several match, the last one found
			// is used.
			if (control.isAddMode()) {
				entry = control;
			}
		}
		assertNotNull("no text button in the palette", entry);
		long now = SystemClock.uptimeMillis();
		// The touch is a press at (10, 10) followed by a move to (60, 12) 50 ms later, on the
		// palette entry itself.
		entry.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		entry.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 60, 12, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The events come in the order a real drag delivers them: started, location, drop, ended.
		// The drop at (x, y) places the control.
		drag(canvas, DragEvent.ACTION_DRAG_STARTED, entry, x, y);
		drag(canvas, DragEvent.ACTION_DRAG_LOCATION, entry, x, y);
		drag(canvas, DragEvent.ACTION_DROP, entry, x, y);
		drag(canvas, DragEvent.ACTION_DRAG_ENDED, entry, x, y);
		// The palette entry itself is returned; the test later finds it parented to the canvas.
		return entry;
	}

	@Test
	public void controlFromThePaletteIsMovedResizedDeletedAndSaved() throws Exception {
		EditorRun.savePage("");
		AppRun.start();
		// The editor is opened with the page file and the PAGE section as extras.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenEditorActivity.class);
		intent.putExtra("page", "Main.xml");
		intent.putExtra("fragment", PageType.PAGE);
		// The controller is kept so the activity can be paused and resumed later.
		ActivityController<ScreenEditorActivity> shown = Robolectric.buildActivity(ScreenEditorActivity.class, intent).setup();
		ScreenEditorActivity editor = shown.get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup canvas = canvas(editor);

		ScreenControl kept = dragFromPalette(editor, canvas, 400, 300);
		ScreenControl dropped = dragFromPalette(editor, canvas, 800, 500);
		// Two drops give two distinct controls, and the page section then holds two views.
		assertTrue(kept != dropped);
		assertEquals(canvas, kept.getParent());
		assertEquals(2, editor.getPage().getSection(PageType.PAGE).getViews().length);

		// moved on the page: the drop point becomes the control's centre, snapped to the 10 px grid
		drag(canvas, DragEvent.ACTION_DRAG_STARTED, kept, 600, 200);
		// The assertions use only the drop point, not the point of the started event.
		drag(canvas, DragEvent.ACTION_DROP, kept, 603, 207);
		int x = kept.getWidget().getX();
		int y = kept.getWidget().getY();
		// Integer division does the snapping. With a measured width of 300 and a drop at x 603,
		// (603 - 150) / 10 * 10 = 453 / 10 * 10 = 450, so positive values snap down.
		assertEquals((603 - kept.getMeasuredWidth() / 2) / 10 * 10, x);
		assertEquals((207 - kept.getMeasuredHeight() / 2) / 10 * 10, y);

		// resized in the control editor's Layout tab
		kept.performClick();
		Activity controlEditor = SetupRun.next();
		AppRun.findByText(controlEditor.getWindow().getDecorView(), "Layout").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View form = controlEditor.getWindow().getDecorView();
		fieldAfter(form, "Width").setText("300");
		fieldAfter(form, "Height").setText("120");
		AppRun.findByText(controlEditor.getWindow().getDecorView(), "Ok").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// isFinishing shows that Ok accepted the width and height and closed the control editor.
		assertTrue(controlEditor.isFinishing());
		// the screen editor comes to the front again
		shown.pause().resume();

		// deleted in the control editor
		dropped.performClick();
		Activity deleteEditor = SetupRun.next();
		// The button's text contains a line break, and the lookup matches it exactly.
		AppRun.findByText(deleteEditor.getWindow().getDecorView(), "Delete\nControl").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(deleteEditor.isFinishing());

		AppRun.findByText(editor.getWindow().getDecorView(), "Save").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// These are the widgets Save wrote: the deleted control is gone, and the one left carries
		// the moved position and the size set in the Layout tab.
		Widget[] saved = EditorRun.savedWidgets();
		assertEquals(1, saved.length);
		TextButtonWidget button = (TextButtonWidget) saved[0];
		assertEquals(x, button.getX());
		assertEquals(y, button.getY());
		assertEquals(300, button.getWidth());
		assertEquals(120, button.getHeight());
	}
}
