/*
 * Tests the Tuya cloud integration under Robolectric against the shared StandInCloud. It covers
 * registering with a mailed code, starting a session from a Gateway XML element and logging in
 * again after an expired session. It also covers resetting the password, deleting the account, and
 * pairing an IR transmitter that then sends or learns codes. The helpers must be called in a set
 * order: register creates the account, startSession logs in with its password, and pairAndMap
 * needs that session. Every test begins and ends with StandInCloud.reset(), and tearDown also
 * clears the TuyaCloud session so no login carries into the next test.
 */
package ch.cec.ircontrol.tuya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.setup.activity.ButtonBuilder;
import com.tuya.smart.home.sdk.StandInCloud;
import com.tuya.smart.sdk.bean.DeviceBean;

@RunWith(RobolectricTestRunner.class)
public class TuyaCloudTest {

	private static final String EMAIL = "me@example.org";
	/**
	 * Passed as the country argument to every registration, login, validation and reset call.
	 */
	private static final String COUNTRY = "41";

	@Before
	public void setUp() {
		StandInCloud.reset();
	}

	@After
	public void tearDown() {
		TuyaCloud.clearSession();
		StandInCloud.reset();
	}

	/**
	 * Polls for up to 15 seconds and idles the main looper each round so callbacks posted there
	 * can run. The condition is evaluated once more at the end, so the test fails if the deadline
	 * passed first.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	/** Registers an account as the register dialog does: SDK up, e-mail code, then the account. */
	private static String register(String password) {
		TuyaCloud.getInstance().initSdk();
		// A one-element array lets the anonymous callbacks hand a result back; it is read straight
		// after each call, so these callbacks must have fired by the time the call returns.
		final String[] result = new String[1];
		new TuyaEmailRegistration() {
			@Override
			public void onSuccess() {
				result[0] = "sent";
			}
		}.requestEmailCode(COUNTRY, EMAIL);
		assertEquals("sent", result[0]);
		// Reads back the code StandInCloud recorded as mailed to this address, as the user would
		// read it from the mail.
		String code = StandInCloud.get().mailedCode(EMAIL);
		new RegisterAccountCallback() {
			@Override
			public void onSuccess() {
				result[0] = "registered";
			}

			@Override
			public void onError(String c, String error) {
				result[0] = c;
			}
		}.registerAccount(COUNTRY, EMAIL, password, code + "9");
		assertEquals("CODE_ERROR", result[0]);
		new RegisterAccountCallback() {
			@Override
			public void onSuccess() {
				result[0] = "registered";
			}
		}.registerAccount(COUNTRY, EMAIL, password, code);
		// Holds "registered" on success; the second callback overrides only onSuccess, so on
		// failure the value stays "CODE_ERROR".
		return result[0];
	}

	/** Starts the cloud session as loading Gateways.xml does, with the stored password. */
	private static TuyaCloud startSession(String password) throws Exception {
		// The password is stored in the "TuyaCredentials" preferences before configure runs,
		// because the XML below carries only id, e-mail and country.
		RuntimeEnvironment.getApplication().getSharedPreferences("TuyaCredentials", 0).edit().putString("password", password).commit();
		String xml = "<Gateway type=\"TuyaCloud\"><id>TuyaCloud</id><email>" + EMAIL + "</email><country>" + COUNTRY + "</country></Gateway>";
		final TuyaCloud cloud = TuyaCloud.getInstance();
		cloud.configure(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
		// Login and home creation finish asynchronously, so both are waited for before the cloud
		// is handed back.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cloud.isLoggedIn() && cloud.hasHome();
			}
		});
		return cloud;
	}

	@Test
	public void accountIsRegisteredWithTheMailedCode() {
		assertEquals("registered", register("pw1"));
		assertTrue(StandInCloud.get().hasAccount(EMAIL));
		// the app key is passed on as the code gives it
		assertEquals("YOUR_TUYA_APP_KEY", StandInCloud.get().getAppKey());
	}

	@Test
	public void loginCreatesTheHomeAndAnExpiredSessionLogsInAgain() throws Exception {
		register("pw1");
		TuyaCloud cloud = startSession("pw1");
		// A freshly registered account's home has no devices.
		assertEquals(0, cloud.getDevices().length);

		// The cloud drops the session while the app still counts itself logged in, so fetchDevices
		// has to notice the loss and log in again before it can write the home to the sink.
		StandInCloud.get().expireSession();
		assertTrue(cloud.isLoggedIn());
		final Object[] home = new Object[1];
		cloud.fetchDevices(new Sink() {
			public void write(Object o) {
				home[0] = o;
			}
		});
		assertNotNull("the cloud answers again after the new login", home[0]);
	}

	@Test
	public void rejectedHomeCreationReachesOnError() {
		// the SDK is up but no one is logged in, so the cloud rejects the new home
		TuyaCloud.getInstance().initSdk();
		final String[] result = new String[1];
		new TuyaHomeCreator() {
			@Override
			public void onHomeCreated(com.tuya.smart.home.sdk.bean.HomeBean bean) {
				result[0] = "created";
			}

			@Override
			public void onError(String code, String error) {
				result[0] = code;
			}
		}.createTuyaHome();
		assertEquals("USER_SESSION_LOSS", result[0]);
	}

	@Test
	public void passwordIsResetWithTheMailedCodeAndTheAccountDeleted() {
		register("pw1");
		final String[] result = new String[1];
		// This call takes the e-mail before the country, the reverse of requestEmailCode.
		new TuyaEmailValidator().requestEmailValidationCode(EMAIL, COUNTRY);
		String code = StandInCloud.get().mailedCode(EMAIL);
		new ResetPasswordCallback() {
			@Override
			public void onSuccess() {
				result[0] = "reset";
			}
		}.resetPassword(EMAIL, COUNTRY, "pw2", code);
		assertEquals("reset", result[0]);

		new TuyaLogin() {
			@Override
			public void onLoginSucceeded(com.tuya.smart.android.user.bean.User user) {
				result[0] = "in as " + user.getEmail();
			}
		}.loginWithEmail(COUNTRY, EMAIL, "pw2");
		assertEquals("in as " + EMAIL, result[0]);

		new TuyaAccountCancel() {
			@Override
			public void onSuccess() {
				result[0] = "deleted";
			}
		}.cancelAccount();
		assertEquals("deleted", result[0]);
		// After cancelAccount, StandInCloud no longer knows the account.
		assertFalse(StandInCloud.get().hasAccount(EMAIL));
	}

	/** Pairs a transmitter by EZ Wi-Fi and maps it to an Eachen transmitter gateway, as the setup page does. */
	private static EachenIrTransmitter pairAndMap(TuyaCloud cloud) throws Exception {
		// The activator token from the cloud is required by startActivator below.
		final String[] token = new String[1];
		new TuyaActivatorToken() {
			@Override
			public void onTokenReceived(String t) {
				token[0] = t;
			}
		}.fetchActivatorToken();
		assertNotNull(token[0]);
		final DeviceBean[] added = new DeviceBean[1];
		new TuyaDeviceActivator() {
			@Override
			public void onDeviceAdded(DeviceBean bean) {
				added[0] = bean;
			}
		}.startActivator(token[0], "home-wifi", "wifi-password");
		// Idles the main looper so the activator is running before the device enters pairing mode;
		// pairing mode is what triggers onDeviceAdded.
		shadowOf(Looper.getMainLooper()).idle();
		StandInCloud.get().enterPairingMode(new DeviceBean("ir-1", "IR Blaster", true));
		assertEquals("ir-1", added[0].getDevId());

		final boolean[] fetched = new boolean[1];
		// Refreshes the cloud's device list so that findDeviceById can find the newly paired
		// "ir-1".
		cloud.fetchDevices(new Sink() {
			public void write(Object o) {
				fetched[0] = true;
			}
		});
		assertTrue(fetched[0]);
		assertEquals(1, cloud.getDevices().length);

		EachenIrTransmitter transmitter = new EachenIrTransmitter();
		// "eachen-1" is the gateway id that the EachenDevice targets in the tests name with
		// setGateway.
		transmitter.setId("eachen-1");
		transmitter.setDevice(cloud.findDeviceById("ir-1"));
		return transmitter;
	}

	@Test
	public void pairedTransmitterIsMappedAndSendsTheEncodedSequence() throws Exception {
		register("pw1");
		EachenIrTransmitter transmitter = pairAndMap(startSession("pw1"));
		// The transmitter's address is the paired device's name.
		assertEquals("IR Blaster", transmitter.getAddress());

		EachenDevice target = new EachenDevice();
		target.setGateway("eachen-1");
		TuyaCommand power = new TuyaCommand(target);
		power.setCcf("0000 006D 0000 0002 0016 002D 0016 0016");
		transmitter.executeCommand(target, power);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return StandInCloud.get().publishedDps("ir-1").size() == 2;
			}
		});
		// 22 and 45 carrier cycles at 38 kHz are 578 and 1184 us, little-endian, padded to an odd
		// count, then the Eachen trailer
		List<String> dps = StandInCloud.get().publishedDps("ir-1");
		// Each send publishes two dps in this order: study_key carrying the encoded sequence, then
		// send_ir.
		assertEquals(Arrays.asList("{\"1\": \"study_key\", \"7\": \"4202a00442024202000052bf\"}", "{\"1\": \"send_ir\"}"), dps);
	}

	@Test
	public void heldToggleCommandSendsItsSequenceInEveryRound() throws Exception {
		register("pw1");
		final EachenIrTransmitter transmitter = pairAndMap(startSession("pw1"));
		final EachenDevice target = new EachenDevice();
		target.setGateway("eachen-1");
		final TuyaCommand power = new TuyaCommand(target);
		power.setCcf("0000 006D 0000 0002 0016 002D 0016 0016");
		// A toggle command driven by a timed IrAction repeats its study_key and send_ir pair on
		// every round while the action is held.
		power.setToggle(true);
		// the button is held: the command repeats until it is released
		IrAction held = new IrAction("tv", "power");
		held.makeTimed();
		power.setIrAction(held);
		// executeCommand keeps running while the action is held, so it runs on its own thread
		// while the test watches the published dps.
		Thread sender = new Thread(new Runnable() {
			public void run() {
				transmitter.executeCommand(target, power);
			}
		});
		sender.start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return StandInCloud.get().publishedDps("ir-1").size() >= 4;
			}
		});
		// Once two rounds were seen, setRepeating changes the action's state, and the sender gets
		// up to 5 seconds to finish. Only the first four dps are compared because further rounds
		// may be published before it stops.
		held.setRepeating();
		sender.join(5000);
		List<String> dps = StandInCloud.get().publishedDps("ir-1");
		String load = "{\"1\": \"study_key\", \"7\": \"4202a00442024202000052bf\"}";
		assertEquals(Arrays.asList(load, "{\"1\": \"send_ir\"}", load, "{\"1\": \"send_ir\"}"), dps.subList(0, 4));
	}

	@Test
	public void learnedCodeComesBackAsDpUpdateAndIsSavedInTheCommand() throws Exception {
		register("pw1");
		EachenIrTransmitter transmitter = pairAndMap(startSession("pw1"));
		// The setup page looks the gateway up through DeviceStore by id; the finally block removes
		// it so later tests do not see it.
		DeviceStore.getInstance().addGateway(transmitter);
		try {
			EachenDevice target = new EachenDevice();
			target.setGateway("eachen-1");
			TuyaCommand command = new TuyaCommand(target);
			// the command page as the command editor builds it
			final Context ctx = RuntimeEnvironment.getApplication();
			TuyaCommandSetup page = new TuyaCommandSetup(command);
			page.setRepository(DeviceStore.getInstance());
			FormBuilder form = new FormBuilder(new RelativeLayout(ctx), 3);
			form.setColumnWidths(new int[] {200, 300, 100});
			page.attach(form);
			page.setButtonBuilder(new ButtonBuilder() {
				public Button addButton(String tag, int drawable, int drawableDisabled) {
					return new Button(ctx);
				}

				public Button addButton(String tag, int drawable) {
					return new Button(ctx);
				}
			});

			// startLearning publishes the "study" dp; the wait confirms the transmitter was put
			// into learning mode before a key is received.
			page.startLearning();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return StandInCloud.get().publishedDps("ir-1").contains("{\"1\": \"study\"}");
				}
			});
			// the transmitter's receiver sees the remote's key
			StandInCloud.get().receiveIr("ir-1", "1a02b00452bf");
			page.commit();
			assertEquals("1a02b00452bf", command.getSequence());
			// Idles the main looper so the "study_exit" publish that follows commit has run before
			// it is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(StandInCloud.get().publishedDps("ir-1").contains("{\"1\": \"study_exit\"}"));
		} finally {
			DeviceStore.getInstance().removeGateway(transmitter);
		}
	}
}
