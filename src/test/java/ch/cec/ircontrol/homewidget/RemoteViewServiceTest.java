/*
 * Tests RemoteViewService with a UDP amplifier on loopback. setUp wires a GenericDevice, a
 * UdpGateway aimed at its UDP port, and a UdpDevice with one command, power, whose payload is "PWR
 * ON". It then writes the page index and two page files into the app's files directory and builds
 * them with PageBuilder. The service therefore finds a widget page and a notification page, each
 * holding the same Power button. The tests drive the service only through onStartCommand, using
 * update, update-all and click intents.
 */
package ch.cec.ircontrol.homewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.command.UdpCommand;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.gateway.UdpGateway;
import ch.cec.ircontrol.trial.R;
import devices.GenericDevice;

/**
 * A widget page and a notification page, drawn by the remote-view service; a tap on the widget's
 * button reaches the amplifier.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteViewServiceTest {

	/**
	 * The action names device amp.home and command power, matching the UdpDevice and UdpCommand
	 * made in setUp; on each page this button is the only control.
	 */
	private static final String BUTTON = "<TextButton><x>10</x><y>10</y><width>180</width><height>80</height><text>Power</text>"
			+ "<Action type=\"UDP\"><device>amp.home</device><command>power</command></Action></TextButton>\n";

	private GenericDevice amp;
	private UdpGateway gateway;

	/**
	 * Writes UTF-8 text into the application's files directory, creating parent directories first;
	 * an existing file of the same name is overwritten.
	 */
	private static void write(String name, String content) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	@Before
	public void setUp() throws Exception {
		// The device only needs to record what arrives; the handler gives no reply to any request.
		amp = new GenericDevice(request -> null);
		gateway = new UdpGateway();
		gateway.setId("udp.home");
		gateway.setConfiguredIp("127.0.0.1");
		gateway.setPort(amp.getUdpPort());
		DeviceStore.getInstance().addGateway(gateway);
		gateway.startWorkerThread();
		UdpDevice device = new UdpDevice();
		device.setId("amp.home");
		device.setGateway("udp.home");
		// The command is parsed from an XML element with id power and UDP text "PWR ON", the
		// payload the tap test waits for.
		UdpCommand power = new UdpCommand(device, javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream("<command><id>power</id><udp>PWR ON</udp></command>".getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement());
		device.addCommand(power);
		DeviceStore.getInstance().addControl(device);

		// Each page entry gives its type and base size; notiId -1 is the id the notification page
		// is posted under, which the notification tests look up.
		write("Pages.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Page><name>Remote</name><file>Remote.xml</file><type>Widget</type><enabled>true</enabled>"
				+ "<basePageWidth>400</basePageWidth><basePageHeight>200</basePageHeight></Page>\n"
				+ "<Page><name>Player</name><file>Player.xml</file><type>Notification</type><enabled>true</enabled><notiId>-1</notiId>"
				+ "<basePageWidth>400</basePageWidth><basePageHeight>100</basePageHeight></Page>\n</Items>\n");
		write("Remote.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n" + BUTTON + "</Items>\n");
		write("Player.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n" + BUTTON + "</Items>\n");
		// The index refers to Remote.xml and Player.xml, so it is built only after all three files
		// exist.
		new PageBuilder("Pages.xml").build(null, null);
	}

	@After
	public void tearDown() throws Exception {
		gateway.stopWorkerThread();
		DeviceStore.getInstance().removeGateway(gateway);
		amp.close();
	}

	@Test
	public void tapOnThePlacedWidgetSendsItsCommand() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// the home screen places the widget; the widget setup stores the chosen page for its id
		int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.xml.widget_layout);
		app.getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE).edit()
				.putString("WidgetID" + widgetId, "Remote.xml").commit();
		RemoteViewService service = Robolectric.buildService(RemoteViewService.class).get();
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// The update comes before the click so that the widget's controls are known when the click
		// arrives; control id 0 is the page's only button.
		service.onStartCommand(update, 0, 1);

		Intent click = new Intent("Click");
		click.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		click.putExtra("ControlID", 0);
		service.onStartCommand(click, 0, 2);
		// The UDP send happens off the calling thread, so this polls every 20 ms for up to ten
		// seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!amp.getReceived().contains("PWR ON") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(amp.getReceived().contains("PWR ON"));
	}

	@Test
	public void notificationPageIsPostedWithItsControls() throws Exception {
		RemoteViewService service = Robolectric.buildService(RemoteViewService.class).get();
		// Of the two pages only Player is of type Notification, so exactly one notification is
		// expected, under id -1.
		service.onStartCommand(new Intent("UPDATE_ALL"), 0, 1);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		assertNotNull(posted.get(0).contentView);
		assertNotNull(shadowOf(nm).getNotification(-1));
	}

	@Test
	public void clickOnANotificationWhosePageIsGoneKeepsTheServiceRunning() throws Exception {
		RemoteViewService service = Robolectric.buildService(RemoteViewService.class).get();
		service.onStartCommand(new Intent("UPDATE_ALL"), 0, 1);
		// Removing the Player setup after posting leaves the service with a notification whose
		// page no longer exists.
		DeviceStore.getInstance().removeSetup(DeviceStore.getInstance().getSetup("Player.xml"));

		// a control id the context does not hold makes the service redraw the notification first
		Intent click = new Intent("Click");
		// -1 is the notification's id from Pages.xml, and 99 matches no control on the page.
		click.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		click.putExtra("ControlID", 99);
		service.onStartCommand(click, 0, 2);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is still posted, which shows that the click left the service working.
		assertNotNull(shadowOf(nm).getNotification(-1));
	}
}
