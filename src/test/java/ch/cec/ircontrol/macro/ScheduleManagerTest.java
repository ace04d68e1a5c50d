/*
 * Schedules the next macro task as an Android alarm and runs due tasks in the ScheduleManager
 * service, checked against a simulated UDP device. setUp builds a UDP gateway and a device whose
 * power command sends PWR ON, a macro Evening that runs it, and a daily task at 20:30. The test
 * follows the alarm's intent into the service and waits for the datagram to arrive.
 */
package ch.cec.ircontrol.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.w3c.dom.Node;

import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.command.UdpCommand;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.gateway.UdpGateway;
import devices.GenericDevice;

@RunWith(RobolectricTestRunner.class)
public class ScheduleManagerTest {

	private GenericDevice amp;
	private UdpGateway gateway;

	private static Node xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	/**
	 * Builds a time on one fixed day in the default zone; the milliseconds are zeroed because
	 * getInstance starts from the current time.
	 */
	private static long at(int hour, int minute) {
		Calendar cal = GregorianCalendar.getInstance();
		cal.set(2026, Calendar.MARCH, 2, hour, minute, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	@Before
	public void setUp() throws Exception {
		// The handler returns null for every request; only the datagrams the device receives are
		// checked.
		amp = new GenericDevice(request -> null);
		gateway = new UdpGateway();
		gateway.setId("udp");
		gateway.setConfiguredIp("127.0.0.1");
		gateway.setPort(amp.getUdpPort());
		DeviceStore.getInstance().addGateway(gateway);
		gateway.startWorkerThread();
		UdpDevice device = new UdpDevice();
		device.setId("amp");
		device.setGateway("udp");
		device.addCommand(new UdpCommand(device, xml("<command><id>power</id><udp>PWR ON</udp></command>")));
		DeviceStore.getInstance().addControl(device);

		// the macro and its daily schedule at 20:30, as the schedule editor saves them
		Macro evening = new Macro("Evening");
		evening.addAction(new GenericDeviceAction("amp", "power"));
		DeviceStore.getInstance().addMacro(evening);
		DeviceStore.getInstance().addMacroTask(new MacroTask(xml("<MacroTask><macro>Evening</macro><type>daily</type><time>"
				+ at(20, 30) + "</time></MacroTask>")));
	}

	@After
	public void tearDown() throws Exception {
		// The worker stops before the gateway leaves the store and the simulated device closes.
		gateway.stopWorkerThread();
		DeviceStore.getInstance().removeGateway(gateway);
		amp.close();
	}

	@Test
	public void alarmIsSetBeforeTheTaskAndFiringRunsTheMacro() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ScheduleManager.scheduleAlarm(ctx, at(12, 0));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// woken one minute early; the service gets the task's own time
		assertEquals(at(20, 29), alarm.getTriggerAtMs());
		Intent wake = shadowOf(alarm.operation).getSavedIntent();
		// This Time extra is the value later handed to executeDueTasks.
		assertEquals(at(20, 30), wake.getLongExtra("Time", 0));
		assertEquals("Evening", ScheduleManager.getNextTask().getMacro());

		ScheduleManager service = Robolectric.buildService(ScheduleManager.class, wake).create().get();
		// executeDueTasks is called directly with the task's time. The UDP send arrives later, so
		// the device is polled for up to 10 seconds below.
		service.executeDueTasks(wake.getLongExtra("Time", 0));
		long end = System.currentTimeMillis() + 10000;
		while (!amp.getReceived().contains("PWR ON") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(amp.getReceived().contains("PWR ON"));
	}

	@Test
	public void aStartWithoutTimeRunsNothing() throws Exception {
		Intent bare = new Intent(RuntimeEnvironment.getApplication(), ScheduleManager.class);
		ScheduleManager service = Robolectric.buildService(ScheduleManager.class, bare).create().get();
		// Without a Time extra, onStartCommand returns START_NOT_STICKY, so Android does not
		// restart the service after it is killed.
		assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(bare, 0, 1));
		Thread.sleep(300);
		// After a short wait, nothing has reached the device.
		assertTrue(amp.getReceived().isEmpty());
	}
}
