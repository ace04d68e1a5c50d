/*
 * Builds an event handler through the handler dialog and its wizard, then checks that the saved
 * page applies it. The first test points a gateway at a free local port, opens the editor and
 * picks the device, its property and a value in the wizard. It fills the handler's remaining
 * fields and saves, then builds the page anew, registers it with the EventBus and fires events to
 * see whether the button state follows. The second test checks that OK stays disabled until a
 * property is given.
 */
package ch.cec.ircontrol.setup.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.setup.BaseDialog;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.ScreenEditorActivity;
import ch.cec.ircontrol.setup.controls.EditorRun;
import ch.cec.ircontrol.setup.controls.TextButtonEditor;
import ch.cec.ircontrol.widget.Widget;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An event handler set up on a page's button in the control editor, with the device and its
 * property picked in the event wizard: it is saved with the page, and the page read back sets the
 * button's state when that device reports the property.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class EventHandlerDialogTest {

	/** Taps the row of the list whose item the check accepts. */
	private static void tap(ListView list, java.util.function.Predicate<Object> check) {
		// Each list fills after the tap on the level before it, so this waits up to 5000 ms for
		// rows. It taps the first row the check accepts and fails when there is none.
		AppRun.waitFor(() -> list.getCount() > 0, 5000);
		for (int i = 0; i < list.getCount(); i++) {
			if (check.test(list.getItemAtPosition(i))) {
				DialogRun.tapRow(list, i);
				return;
			}
		}
		throw new AssertionError("no such row");
	}

	@Test
	public void handlerOnADevicePropertySetsTheButtonStateOfTheSavedPage() throws Exception {
		int port;
		// Port 0 lets the system pick a free port. The socket closes at once, so the lamp gateway
		// points at a port that nothing listens on.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		EditorRun.savePage("<TextButton><x>40</x><y>200</y><width>300</width><height>80</height>"
				+ "<text>Lamp</text><size>28</size></TextButton>\n");
		// Rewritten after savePage, which left Gateways.xml empty, and before the app starts, so
		// lamp1 is among the app's gateways.
		AppRun.writeFile("device/Gateways.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n<Gateway type=\"TCP\">"
				+ "<id>lamp1</id><name>Lamp</name><ip>127.0.0.1</ip><port>" + port + "</port></Gateway>\n</Items>\n");
		ScreenEditorActivity editor = EditorRun.openEditor(TextButtonEditor.class);
		final TextButtonEditor control = EditorRun.control(editor, TextButtonEditor.class);
		EditorRun.formPages(control);

		// as the control editor's event list opens it for a new handler
		EventHandlerDialog handlerDialog = new EventHandlerDialog(control.getWidget(), null) {
			@Override
			public void reset() {
				super.reset();
				// reset is overridden to hand the dialog's handler to the control, so the control
				// counts one handler after OK.
				control.addEventHandler(getHandler());
			}
		};
		handlerDialog.show();
		DialogActivity activity = DialogRun.open();
		BaseDialog dialog = DialogRun.find(activity.getWindow().getDecorView(), BaseDialog.class).get(0);
		// By the assertions below, field 0 is the sender, 1 the property and 2 the value; fields 4
		// and 5 are filled with state and #value.
		List<EditText> fields = DialogRun.find(dialog, EditText.class);

		// the sender's lupe opens the wizard: scope Device, the lamp, its "connected" property, "true"
		DialogRun.find(dialog, ShiftImageButton.class).get(0).performClick();
		DialogActivity wizardActivity = DialogRun.open();
		BaseDialog wizard = DialogRun.find(wizardActivity.getWindow().getDecorView(), EventHandlerWizard.class).get(0);
		// The scope is chosen first. The three lists then hold the senders, their properties and
		// the values, each filled from the row tapped before it.
		DialogRun.find(wizard, ComboBox.class).get(0).setSelectedItem(Property.PropertyOwner.Device);
		List<ListView> lists = DialogRun.find(wizard, ListView.class);
		tap(lists.get(0), item -> "lamp1".equals(((Property) item).getSenderId()));
		tap(lists.get(1), item -> "connected".equals(((Property) item).getPropertyName()));
		tap(lists.get(2), item -> "true".equals(item));
		wizard.getOkButton().performClick();

		assertEquals("lamp1", fields.get(0).getText().toString());
		assertEquals("connected", fields.get(1).getText().toString());
		assertEquals("true", fields.get(2).getText().toString());
		assertTrue(dialog.getOkButton().isEnabled());
		fields.get(4).setText("state");
		fields.get(5).setText("#value");
		dialog.getOkButton().performClick();

		// Exactly one handler is expected after OK.
		assertEquals(1, control.getEventHandlers().length);
		EditorRun.commitAndSave(editor, control);
		// Polls until the saved button carries one event handler.
		AppRun.waitFor(() -> EditorRun.savedWidgets()[0].getEvents().length == 1, 5000);

		// A new PageBuilder reads the page as the app does outside the editor, and the button
		// state is null before any event arrives.
		PageBuilder page = new PageBuilder("Main.xml");
		page.build(null, null);
		final Widget lamp = page.getWidgets()[0];
		assertNull(lamp.getState());
		// The bus is enabled and the page added as a listener before anything is fired; the
		// listener is removed at the end.
		EventBus.enable();
		EventBus.addListener(page);
		// Sender, property and value all match the handler, so the button state must become true
		// within 5000 ms.
		EventBus.fire(new Event("lamp1", "connected", "true"));
		AppRun.waitFor(() -> "true".equals(lamp.getState()), 5000);
		// another device's report of the same property does not apply
		EventBus.fire(new Event("lamp2", "connected", "false"));
		// No change is awaited here, so the test lets 300 ms pass while waitFor keeps polling,
		// then checks that the state is still true.
		final long until = System.currentTimeMillis() + 300;
		AppRun.waitFor(() -> System.currentTimeMillis() > until, 2000);
		assertEquals("true", lamp.getState());
		// Removes the page so it stops listening once the test is over.
		EventBus.removeListener(page);
	}

	@Test
	public void aHandlerWithoutAPropertyIsRefused() throws Exception {
		EditorRun.savePage("<TextButton><x>40</x><y>200</y><width>300</width><height>80</height>"
				+ "<text>Lamp</text><size>28</size></TextButton>\n");
		ScreenEditorActivity editor = EditorRun.openEditor(TextButtonEditor.class);
		TextButtonEditor control = EditorRun.control(editor, TextButtonEditor.class);
		new EventHandlerDialog(control.getWidget(), null).show();
		BaseDialog dialog = DialogRun.find(DialogRun.open().getWindow().getDecorView(), BaseDialog.class).get(0);
		List<EditText> fields = DialogRun.find(dialog, EditText.class);

		// With the sender and the value given but no property, OK stays disabled; typing the
		// property enables it.
		fields.get(0).setText("lamp1");
		fields.get(2).setText("on");
		assertFalse(dialog.getOkButton().isEnabled());
		fields.get(1).setText("power");
		assertTrue(dialog.getOkButton().isEnabled());
	}
}
