package ch.cec.ircontrol.setup.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.setup.BaseDialog;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.ScreenEditorActivity;
import ch.cec.ircontrol.setup.controls.EditorRun;
import ch.cec.ircontrol.setup.controls.TextButtonEditor;
import ch.cec.ircontrol.widget.Widget;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An event handler set up on a page's button in the control editor: it is saved with the page, and
 * the page read back sets the button's state when the device reports the property.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class EventHandlerDialogTest {

	@Test
	public void handlerOnADevicePropertySetsTheButtonStateOfTheSavedPage() throws Exception {
		EditorRun.savePage("<TextButton><x>40</x><y>200</y><width>300</width><height>80</height>"
				+ "<text>Lamp</text><size>28</size></TextButton>\n");
		ScreenEditorActivity editor = EditorRun.openEditor(TextButtonEditor.class);
		final TextButtonEditor control = EditorRun.control(editor, TextButtonEditor.class);
		EditorRun.formPages(control);

		// as the control editor's event list opens it for a new handler
		EventHandlerDialog handlerDialog = new EventHandlerDialog(control.getWidget(), null) {
			@Override
			public void reset() {
				super.reset();
				control.addEventHandler(getHandler());
			}
		};
		handlerDialog.show();
		DialogActivity activity = DialogRun.open();
		BaseDialog dialog = DialogRun.find(activity.getWindow().getDecorView(), BaseDialog.class).get(0);
		List<EditText> fields = DialogRun.find(dialog, EditText.class);
		fields.get(0).setText("lamp1");
		fields.get(1).setText("");
		assertFalse(dialog.getOkButton().isEnabled());
		fields.get(1).setText("power");
		assertTrue(dialog.getOkButton().isEnabled());
		fields.get(4).setText("state");
		fields.get(5).setText("#value");
		dialog.getOkButton().performClick();

		assertEquals(1, control.getEventHandlers().length);
		control.commit();
		AppRun.findByText(editor.getWindow().getDecorView(), "Save").performClick();
		AppRun.waitFor(() -> EditorRun.savedWidgets()[0].getEvents().length == 1, 5000);

		PageBuilder page = new PageBuilder("Main.xml");
		page.build(null, null);
		final Widget lamp = page.getWidgets()[0];
		assertNull(lamp.getState());
		EventBus.enable();
		EventBus.addListener(page);
		EventBus.fire(new Event("lamp1", "power", "on"));
		AppRun.waitFor(() -> "on".equals(lamp.getState()), 5000);
		// another device's report of the same property does not apply
		EventBus.fire(new Event("lamp2", "power", "off"));
		final long until = System.currentTimeMillis() + 300;
		AppRun.waitFor(() -> System.currentTimeMillis() > until, 2000);
		assertEquals("on", lamp.getState());
		EventBus.removeListener(page);
	}
}
