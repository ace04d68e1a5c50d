/*
 * Writes one widget page whose text element changes from "TV off" to "TV on" on a tv power event,
 * then places that page as a widget. Robolectric records service starts rather than running them,
 * so the test takes each started intent with nextStartedService and hands it to RemoteViewService
 * itself. The first drawing is checked through the texts in the widget's view. A fire on the
 * EventBus must then produce an update request for the same widget id, and handling that request
 * must show the new text.
 */
package ch.cec.ircontrol.homewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.trial.R;

/** A placed widget page whose text follows a device property is drawn again when the property changes. */
@RunWith(RobolectricTestRunner.class)
public class WidgetEventTest {

	/**
	 * Writes UTF-8 text into the application's files directory, creating parent directories and
	 * overwriting any earlier file.
	 */
	private static void write(String name, String content) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Polls for up to ten seconds for the next intent the application started as a service; the
	 * one-element array carries it out of the lambda, which can only capture effectively final
	 * variables.
	 */
	private static Intent nextStartedService() {
		final Intent[] started = new Intent[1];
		AppRun.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null, 10000);
		return started[0];
	}

	@Test
	public void anEventThatChangesTheWidgetsTextRedrawsTheWidget() throws Exception {
		write("Pages.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Page><name>Remote</name><file>Remote.xml</file><type>Widget</type><enabled>true</enabled>"
				+ "<basePageWidth>400</basePageWidth><basePageHeight>200</basePageHeight></Page>\n</Items>\n");
		write("Remote.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Text><x>10</x><y>10</y><width>300</width><height>60</height><text>TV off</text><size>20</size>"
				+ "<OnEvent><sender>tv</sender><property>power</property><value>on</value>"
				+ "<attribute><id>text</id><value>TV on</value></attribute></OnEvent></Text>\n</Items>\n");
		// build reads Pages.xml, which refers to Remote.xml, so it must follow both writes.
		new PageBuilder("Pages.xml").build(null, null);
		Context app = RuntimeEnvironment.getApplication();
		// the home screen places the widget and has the provider draw it, which hands over to the
		// service; the widget setup has stored the chosen page for the id
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		final int widgetId = shadowOf(widgets).createWidget(WidgetProvider.class, R.xml.widget_layout);
		app.getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE).edit().putString("WidgetID" + widgetId, "Remote.xml").commit();
		// The first recorded start is the provider's hand-over for the newly created widget, so
		// the service is built with that intent and startCommand handles it.
		ServiceController<RemoteViewService> controller = Robolectric.buildService(RemoteViewService.class, nextStartedService()).create();
		RemoteViewService service = controller.get();
		try {
			controller.startCommand(0, 1);
			AppRun.waitFor(() -> shown(widgets, widgetId, "TV off"), 10000);

			// requests made while the widget was first drawn are done with
			while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
			}
			// the television reports it is on: the text widget asks the service to draw the widget again
			EventBus.enable();
			// The sender, property and value match the OnEvent in Remote.xml; a different value
			// would leave the text unchanged.
			EventBus.fire(new Event("tv", "power", "on"));
			Intent redraw = nextStartedService();
			assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, redraw.getAction());
			assertEquals(widgetId, redraw.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
			// Started services are only recorded here, so the redraw request is handed to the
			// service by hand.
			service.onStartCommand(redraw, 0, 2);
			AppRun.waitFor(() -> shown(widgets, widgetId, "TV on"), 10000);
		} finally {
			// destroy sits in finally, so a failed wait still shuts the service down.
			controller.destroy();
		}
	}

	/**
	 * This fails at once if no view is drawn for the id; otherwise it is true when the text is
	 * among those that AppRun.texts collects from the view.
	 */
	private static boolean shown(AppWidgetManager widgets, int widgetId, String text) {
		View view = shadowOf(widgets).getViewFor(widgetId);
		assertNotNull(view);
		return AppRun.texts(view).contains(text);
	}
}
