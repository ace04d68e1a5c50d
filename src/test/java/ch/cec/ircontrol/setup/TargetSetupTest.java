package ch.cec.ircontrol.setup;

import static ch.cec.ircontrol.setup.SetupRun.fieldAfter;
import static ch.cec.ircontrol.setup.SetupRun.menu;
import static ch.cec.ircontrol.setup.SetupRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Logger;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.command.TcpCommand;
import ch.cec.ircontrol.command.TcpStep;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrTarget;
import ch.cec.ircontrol.device.TcpDevice;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.setup.controls.EditorRun;
import ch.cec.ircontrol.setup.activity.EditCommandPage;
import ch.cec.ircontrol.setup.dialogs.DialogRun;
import ch.cec.ircontrol.setup.dialogs.HttpTestDialog;
import ch.cec.ircontrol.tuya.EachenDevice;
import ch.cec.ircontrol.tuya.EachenIrTransmitter;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.ThreadPool;

import devices.GenericDevice;
import devices.IrTransDevice;
import devices.ItachDevice;
import devices.OpenHabServer;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Devices & Targets section: a target added to a gateway, a command added to the target and
 * test-sent to the device, each saved to device/Devices.xml.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TargetSetupTest {

	private static final String CCF = "0000 006D 0000 0002 0156 00AB 0016 05E0";

	private static String read(String path) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	/** device/Devices.xml with the target files it includes, as the app reads them back. */
	private static String devicesXml() throws Exception {
		String index = read("device/Devices.xml");
		StringBuilder all = new StringBuilder(index);
		Matcher include = Pattern.compile("<file>(.*?)</file>").matcher(index);
		while (include.find()) {
			all.append(read(include.group(1)));
		}
		return all.toString();
	}

	/** Starts the app and opens the setup on Devices & Targets; returns its list. */
	/** Saves this one gateway as the gateway wizard did, pointed at a device on loopback. */
	private static void saveGateway(String type, String id, int port) throws Exception {
		AppRun.writeFile("device/Gateways.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Gateway type=\"" + type + "\"><id>" + id + "</id><ip>127.0.0.1</ip><port>" + port
				+ "</port></Gateway>\n</Items>\n");
	}

	private static ListView devicesAndTargets() throws Exception {
		AppRun.start();
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return DialogRun.find(setup.getCurrentFragment().getView(), ListView.class).get(0);
	}

	@Test
	public void targetAndCommandAreAddedAndTheCommandIsTestSent() throws Exception {
		DatagramSocket free = new DatagramSocket(0);
		int replyPort = free.getLocalPort();
		free.close();
		try (IrTransDevice irtrans = new IrTransDevice(replyPort, "WIFI0001")) {
			EditorRun.savePage("");
			// the IR gateway as the gateway wizard saved it, pointed at the loopback device
			saveGateway("IRTrans", "irtrans", irtrans.getPort());
			final ListView list = devicesAndTargets();
			AppRun.waitFor(() -> list.getCount() > 0, 10000);

			menu(list, SetupDataManager.getInstance().findGateway("irtrans"), "Add Target");
			Activity add = SetupRun.next();
			fieldAfter(add.getWindow().getDecorView(), "Name").setText("Television");
			fieldAfter(add.getWindow().getDecorView(), "ID").setText("tv");
			tap(add, "Ok");
			Device2 tv = SetupDataManager.getInstance().getControlsByGateway("irtrans")[0];
			assertTrue(devicesXml(), devicesXml().contains("<id>tv</id>"));

			AppRun.waitFor(() -> list.getCount() > 1, 10000);
			menu(list, tv, "Edit Target");
			Activity edit = SetupRun.next();
			tap(edit, "Commands");
			// the title's help button, then the command list's header buttons: edit, delete, add, help
			DialogRun.find(edit.getWindow().getDecorView(), IconButton.class).get(3).performClick();
			Activity command = SetupRun.next();
			fieldAfter(command.getWindow().getDecorView(), "ID").setText("power");
			fieldAfter(command.getWindow().getDecorView(), "ccf").setText(CCF);
			tap(command, "Send");
			AppRun.waitFor(() -> irtrans.getReceived().contains("sndccf " + CCF), 10000);
			tap(command, "Ok");
			tap(edit, "Ok");
			assertTrue(devicesXml(), devicesXml().contains("power"));
			assertTrue(devicesXml(), devicesXml().contains(CCF));
		}
	}

	/** The senders of the events with this property that reach the app's event bus. */
	private static List<String> senders(final String property) {
		final List<String> senders = Collections.synchronizedList(new ArrayList<String>());
		EventBus.addListener(new EventListener() {
			public void onEvent(Event event) {
				if (property.equals(event.getProperty())) {
					senders.add(String.valueOf(event.getSender()));
				}
			}
		});
		return senders;
	}

	/** Opens the Edit Target page of this target once the list shows this many rows. */
	private static Activity editTarget(String target, int rows) throws Exception {
		final ListView list = devicesAndTargets();
		AppRun.waitFor(() -> list.getCount() == rows, 10000);
		menu(list, SetupDataManager.getInstance().getControl(target, Device2.class), "Edit Target");
		return SetupRun.next();
	}

	/** Opens the Edit Target page of this target on its Commands tab, its first command selected. */
	private static Activity editCommands(String target, int rows) throws Exception {
		Activity edit = editTarget(target, rows);
		tap(edit, "Commands");
		DialogRun.tapRow(DialogRun.find(edit.getWindow().getDecorView(), ListView.class).get(0), 0);
		return edit;
	}

	@Test
	public void aTestSentHttpCommandReportsItsReplyAsTheTargetsEvent() throws Exception {
		try (GenericDevice amp = new GenericDevice(request -> request.contains("VOL?") ? "VOL=23" : null)) {
			EditorRun.savePage("");
			AppRun.writeFile("device/Gateways.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
					+ "<Gateway type=\"HTTPGateway\"><id>web</id></Gateway>\n</Items>\n");
			AppRun.writeFile("device/Devices.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
					+ "<Device type=\"HTTPDevice\"><id>amp</id><name>Amplifier</name><gateway>web</gateway><commands>"
					+ "<command><id>volume</id><protocol>http</protocol><url>127.0.0.1:" + amp.getHttpPort()
					+ "/cmd?q=VOL?</url><method>GET</method><response><expression>VOL=(\\d+)</expression>"
					+ "<parameter>volume</parameter><value>#value</value></response></command>"
					+ "</commands></Device>\n"
					// a second target on the gateway, so that neither is shown as the gateway itself
					+ "<Device type=\"HTTPDevice\"><id>tuner</id><gateway>web</gateway></Device>\n</Items>\n");
			List<String> senders = senders("volume");
			Activity edit = editCommands("amp", 3);
			// the command list's edit button
			DialogRun.find(edit.getWindow().getDecorView(), IconButton.class).get(1).performClick();
			Activity command = SetupRun.next();
			tap(command, "Send");
			AppRun.await("volume event", () -> !senders.isEmpty());
			assertEquals("[amp]", senders.toString());
		}
	}

	@Test
	public void aTestSentRelayCommandReportsTheStateAsTheTargetsEvent() throws Exception {
		try (ItachDevice itach = new ItachDevice("RELAY")) {
			EditorRun.savePage("");
			saveGateway("GCItach", "itach", itach.getPort());
			// two relays, so that neither is shown as the gateway itself
			AppRun.writeFile("device/Devices.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
					+ "<Device type=\"GCItachRelay\"><id>lamp</id><gateway>itach</gateway><module>1</module><port>2</port></Device>\n"
					+ "<Device type=\"GCItachRelay\"><id>fan</id><gateway>itach</gateway><module>1</module><port>3</port></Device>\n"
					+ "</Items>\n");
			List<String> senders = senders("state");
			Activity edit = editCommands("lamp", 3);
			// the first command is "off"; the send button is the last of the list's buttons
			List<IconButton> buttons = DialogRun.find(edit.getWindow().getDecorView(), IconButton.class);
			AppRun.click(buttons.get(buttons.size() - 1));
			AppRun.await("setstate", () -> itach.getReceived().contains("setstate,1:2,0"));
			AppRun.await("state event", () -> !senders.isEmpty());
			assertEquals("[lamp]", senders.toString());
		}
	}

	@Test
	public void aRegularExpressionTestWithAnInvalidExpressionShowsTheErrorOnTheUiThread() throws Exception {
		try (ItachDevice itach = new ItachDevice("SERIAL")) {
			// the projector answers once the test dialog's content field is watched
			CountDownLatch watched = new CountDownLatch(1);
			itach.setSerialDevice(text -> {
				try {
					watched.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				return "PWR=ON";
			});
			EditorRun.savePage("");
			saveGateway("GCItach", "itach", itach.getPort());
			// two projectors, so that neither is shown as the gateway itself
			String serial = "<gateway>itach</gateway><module>1</module><port>1</port><serialport>" + itach.getSerialPort()
					+ "</serialport><baud>9600</baud><flowcontrol>FLOW_NONE</flowcontrol><parity>PARITY_NO</parity>"
					+ "<stopbits>STOPBITS_1</stopbits>";
			AppRun.writeFile("device/Devices.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
					+ "<Device type=\"GCItachSerial\"><id>projector</id>" + serial + "<commands><command><id>power</id>"
					+ "<sequence>PWR?\\r</sequence><response><expression>PWR=(.*)</expression><parameter>power</parameter>"
					+ "<value>#value</value></response></command></commands></Device>\n"
					+ "<Device type=\"GCItachSerial\"><id>screen</id>" + serial + "</Device>\n</Items>\n");
			Activity edit = editCommands("projector", 3);
			// the command list's edit button
			DialogRun.find(edit.getWindow().getDecorView(), IconButton.class).get(1).performClick();
			Activity command = SetupRun.next();
			// the command's one response event, then the edit button of the Response Events list
			DialogRun.tapRow(DialogRun.find(command.getWindow().getDecorView(), ListView.class).get(0), 0);
			DialogRun.find(command.getWindow().getDecorView(), IconButton.class).get(1).performClick();
			View response = DialogRun.open().getWindow().getDecorView();
			fieldAfter(response, "Regular Expression").setText("PWR=(");
			AppRun.click(AppRun.findByText(response, "Test"));
			EditText content = fieldAfter(DialogRun.open().getWindow().getDecorView(), "Content");
			List<Thread> writers = new ArrayList<Thread>();
			content.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					writers.add(Thread.currentThread());
				}
			});
			watched.countDown();
			AppRun.waitFor(() -> content.getText().toString().startsWith("Unclosed group"), 10000);
			assertEquals(Looper.getMainLooper().getThread(), writers.get(0));
		}
	}

	@Test
	public void aRegularExpressionTestOfATcpStepWhoseGatewayIsMissingSaysSo() throws Exception {
		EditorRun.savePage("");
		AppRun.start();
		// a TCP target whose gateway the running app does not hold
		TcpDevice amp = new TcpDevice();
		amp.setId("amp");
		amp.setGateway("gone");
		TcpCommand volume = new TcpCommand(amp);
		TcpStep read = new TcpStep(amp, volume);
		read.setOperation(TcpStep.TcpOperation.READ_LINE);
		volume.setSteps(new TcpStep[] { read });
		// as the response event dialog's Test button opens it
		ResponseHandler handler = read.newResponseHandler();
		handler.setExpression("VOL=(\\d+)");
		handler.setParameter("volume");
		handler.setValue("#value");
		new HttpTestDialog(IRControlApplication.getCurrentActivity()).show(handler);
		EditText content = fieldAfter(DialogRun.open().getWindow().getDecorView(), "Content");
		AppRun.waitFor(() -> "Gateway not found".equals(content.getText().toString()), 10000);
	}

	@Test
	public void selectingAnOpenHabThingDoesNotHoldThePageWhileTheGatewayAnswers() throws Exception {
		final AtomicBoolean slow = new AtomicBoolean();
		try (OpenHabServer server = new OpenHabServer() {
			@Override
			protected Reply answer(String method, String path, String query, String body, HttpExchange ex) {
				if (slow.get()) {
					ThreadPool.sleepQuietly(3000);
				}
				return super.answer(method, path, query, body, ex);
			}
		}) {
			server.addItem("Kitchen_Light", "Switch", "Kitchen", "OFF");
			server.addThing("hue:0210:bridge:1", "Kitchen lamp", "Switch", "Kitchen_Light");
			EditorRun.savePage("");
			saveGateway("openHAB", "oh", server.getPort());
			final ListView list = devicesAndTargets();
			AppRun.waitFor(() -> list.getCount() > 0, 10000);
			final OpenHabGateway gateway = (OpenHabGateway) SetupDataManager.getInstance().findGateway("oh");
			menu(list, gateway, "Add Target");
			Activity add = SetupRun.next();
			AppRun.waitFor(() -> gateway.isThingsUpdated(), 10000);
			// the privacy screen the launcher put on top is left aside
			while (shadowOf(add).getNextStartedActivity() != null) {
			}

			// the gateway now takes 3 s to answer
			slow.set(true);
			long start = System.currentTimeMillis();
			AppRun.click(AppRun.findByText(add.getWindow().getDecorView(), "Select\nThing"));
			long held = System.currentTimeMillis() - start;
			assertTrue("the page was held " + held + " ms", held < 2000);
			AppRun.waitFor(() -> shadowOf(add).peekNextStartedActivity() != null, 10000);
			slow.set(false);
			View dialog = DialogRun.open().getWindow().getDecorView();
			assertTrue(AppRun.texts(dialog).toString(), AppRun.texts(dialog).contains("Kitchen lamp"));
		}
	}

	private static boolean logged(String message) {
		for (int i = 0; i < Logger.getEntryCount(); i++) {
			if (Logger.getMessage(Logger.readEntry(i)).contains(message)) {
				return true;
			}
		}
		return false;
	}

	/** The command page the target editor opens for a new command of this target of this gateway. */
	private static Activity commandPage(BaseGateway2 gateway, Device2 target) throws Exception {
		EditCommandPage page = new EditCommandPage();
		page.bind(gateway, target, null);
		page.openDataPage();
		return SetupRun.next();
	}

	/** A command page for a target of a Tuya transmitter the running app does not hold yet. */
	private static Activity tuyaCommandPage() throws Exception {
		EditorRun.savePage("");
		AppRun.start();
		EachenIrTransmitter transmitter = new EachenIrTransmitter();
		transmitter.setId("eachen-1");
		EachenDevice target = new EachenDevice();
		target.setGateway("eachen-1");
		return commandPage(transmitter, target);
	}

	/** Fills in a complete command, presses Send and waits for the log to say it can't be sent. */
	private static void testSendIsLoggedAsNotPossible(Activity command) throws Exception {
		fieldAfter(command.getWindow().getDecorView(), "ID").setText("power");
		fieldAfter(command.getWindow().getDecorView(), "ccf").setText(CCF);
		View send = AppRun.findByText(command.getWindow().getDecorView(), "Send");
		AppRun.waitFor(send::isEnabled, 10000);
		tap(command, "Send");
		AppRun.waitFor(() -> logged("Gateway is null - sending of test command not possible"), 10000);
	}

	@Test
	public void testSendWithoutARunningTuyaTransmitterIsLogged() throws Exception {
		testSendIsLoggedAsNotPossible(tuyaCommandPage());
	}

	@Test
	public void sendIsDrawnEnabledOnceTheCommandIsComplete() throws Exception {
		Activity command = tuyaCommandPage();
		fieldAfter(command.getWindow().getDecorView(), "ID").setText("power");
		fieldAfter(command.getWindow().getDecorView(), "ccf").setText(CCF);
		TextView send = (TextView) AppRun.findByText(command.getWindow().getDecorView(), "Send");
		AppRun.waitFor(() -> send.isEnabled() && send.getCurrentTextColor() == NamedColors.defaultColor, 10000);
	}

	@Test
	public void testSendForATargetWithoutItsGatewayIsLogged() throws Exception {
		EditorRun.savePage("");
		AppRun.start();
		IrTarget target = new IrTarget();
		target.setGateway("gone");
		// as the target editor opens it for a target whose gateway the setup no longer holds
		testSendIsLoggedAsNotPossible(commandPage(null, target));
	}

	@Test
	public void commandPageOpensForATuyaTargetWithoutItsTransmitter() throws Exception {
		EditorRun.savePage("");
		AppRun.start();
		EachenDevice target = new EachenDevice();
		target.setGateway("gone");
		// as the target editor opens it for a target whose gateway the setup no longer holds
		Activity command = commandPage(null, target);
		assertNotNull(AppRun.findByText(command.getWindow().getDecorView(), "Send"));
	}

	@Test
	public void editTargetOpensForAnOpenHabThingWithoutItsGateway() throws Exception {
		EditorRun.savePage("");
		AppRun.writeFile("device/Gateways.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n</Items>\n");
		// the thing as the setup keeps it after its openHAB gateway was deleted
		AppRun.writeFile("device/Devices.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Device type=\"OpenHabDevice\"><id>lamp</id><gateway>oh</gateway><thing>hue:0210:bridge:1</thing>"
				+ "<name>Kitchen lamp</name></Device>\n</Items>\n");
		// the thing and the Unknown Device row
		Activity edit = editTarget("lamp", 2);
		assertEquals("hue:0210:bridge:1", fieldAfter(edit.getWindow().getDecorView(), "UID").getText().toString());
	}

	@Test
	public void aDeletedChannelIsNotSavedWithTheTarget() throws Exception {
		EditorRun.savePage("");
		AppRun.writeFile("device/Devices.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Include><file>device/TV.irtrans.device.xml</file></Include>\n</Items>\n");
		AppRun.writeFile("device/TV.irtrans.device.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Device type=\"IRTrans\"><id>tv</id><name>Television</name><gateway>irtrans</gateway><directory>"
				+ "<entry><id>1</id><order>1</order><bitmap>logos/news.png</bitmap><name>News</name></entry>"
				+ "<entry><id>2</id><order>2</order><bitmap>logos/sport.png</bitmap><name>Sport</name></entry>"
				+ "</directory></Device>\n</Items>\n");
		Activity edit = editTarget("tv", 2);
		tap(edit, "Directory");
		// the privacy screen the launcher put on top is left aside
		while (shadowOf(edit).getNextStartedActivity() != null) {
		}
		AppRun.drawFrame(edit);
		AppRun.click((View) AppRun.findByText(edit.getWindow().getDecorView(), "Sport").getParent());
		// the title's help button, then the channel list's header buttons: edit, delete
		DialogRun.find(edit.getWindow().getDecorView(), IconButton.class).get(2).performClick();
		DialogRun.text(DialogRun.open().getWindow().getDecorView(), "Yes").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tap(edit, "Ok");
		assertTrue(devicesXml(), devicesXml().contains("News"));
		assertFalse(devicesXml(), devicesXml().contains("Sport"));
	}
}
