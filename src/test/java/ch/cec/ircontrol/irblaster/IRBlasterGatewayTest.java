/*
 * Tests IRBlasterGateway with the phone's infrared emitter replaced by the
 * ShadowConsumerIrManagerStandIn shadow, which records each transmitted frame. setUp clears the
 * recorded frames, then registers and starts a gateway and an IRBlasterDevice named tv in the
 * shared DeviceStore. tearDown removes both again. One test sends a Pronto code once and then
 * held, and the other runs discovery for the emitter.
 */
package ch.cec.ircontrol.irblaster;

import static ch.cec.ircontrol.AppRun.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Sink;
import devices.ShadowConsumerIrManagerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConsumerIrManagerStandIn.class)
public class IRBlasterGatewayTest {

	private IRBlasterGateway gateway;
	private IRBlasterDevice tv;

	@Before
	public void setUp() {
		// The recorded frames are static and would otherwise carry over between tests.
		ShadowConsumerIrManagerStandIn.clear();
		gateway = new IRBlasterGateway();
		gateway.setId("blaster");
		DeviceStore.getInstance().addGateway(gateway);
		gateway.start();
		gateway.startWorkerThread();
		tv = new IRBlasterDevice();
		tv.setId("tv");
		tv.setGateway("blaster");
		DeviceStore.getInstance().addControl(tv);
	}

	@After
	public void tearDown() {
		gateway.stopWorkerThread();
		DeviceStore.getInstance().removeGateway(gateway);
		DeviceStore.getInstance().removeControl(tv);
	}

	@Test
	public void buttonTransmitsCodeAndRepeatsItWhileHeld() throws Exception {
		assertTrue(gateway.isActivated());
		IRBlasterCommand power = new IRBlasterCommand(tv);
		power.setId("power");
		// The fourth word, 0002, gives two on/off pairs, so four durations follow and the frame's
		// pattern has four entries.
		power.setCcf("0000 006D 0000 0002 0156 00AB 0016 05E0");
		tv.addCommand(power);

		new IrAction("tv", "power").doExecute();
		await("transmit", () -> ShadowConsumerIrManagerStandIn.getFrames().size() == 1);
		ShadowConsumerIrManagerStandIn.Frame frame = ShadowConsumerIrManagerStandIn.getFrames().get(0);
		// 0x6D gives about 38 kHz; each word counts carrier cycles, sent as microseconds
		assertEquals(38028, frame.carrierFrequency);
		// Traced: 0x156 is 342 cycles of about 26.3 us, giving 8993; 0xAB is 171 cycles, giving
		// 4496; 0x16 is 22, giving 578; and 0x5E0 is 1504, giving 39549, each rounded down.
		assertArrayEquals(new int[] { 8993, 4496, 578, 39549 }, frame.pattern);

		IrAction held = new IrAction("tv", "power");
		held.makeTimed();
		held.doExecute();
		// At least four frames show the held action repeating.
		await("repeats", () -> ShadowConsumerIrManagerStandIn.getFrames().size() >= 4);
		held.setRepeating();
		// The first pause lets frames already under way finish; the count must then stay fixed
		// over the second pause.
		Thread.sleep(300);
		int after = ShadowConsumerIrManagerStandIn.getFrames().size();
		Thread.sleep(300);
		assertEquals(after, ShadowConsumerIrManagerStandIn.getFrames().size());
	}

	@Test
	public void discoveryListenerReceivesThePhonesEmitter() throws Exception {
		// The listener may run on a discovery thread, hence the synchronized list.
		final List<BroadcastData> found = Collections.synchronizedList(new ArrayList<BroadcastData>());
		IRBlasterGatewayFactory discovery = new IRBlasterGatewayFactory();
		discovery.setListener(new Sink() {
			public void write(Object data) {
				found.add((BroadcastData) data);
			}
		});
		discovery.startOnce();
		await("emitter", () -> !found.isEmpty());
		discovery.stop();
		assertEquals(IRBlasterGateway.class, found.get(0).getServiceClass());
		assertTrue(discovery.createDevice(found.get(0)) instanceof IRBlasterGateway);
	}
}
