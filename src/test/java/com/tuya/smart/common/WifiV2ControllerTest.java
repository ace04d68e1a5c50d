/*
 * Under Robolectric, initializes the SDK, builds a controller, checks that a thread named
 * write_worker exists, connects, releases, and then expects that thread to have stopped.
 */
package com.tuya.smart.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.tuya.smart.home.sdk.TuyaHomeSdk;

@RunWith(RobolectricTestRunner.class)
public class WifiV2ControllerTest {

	@Test
	public void releaseStopsTheWriteThread() throws Exception {
		TuyaHomeSdk.init(RuntimeEnvironment.getApplication(), "key", "secret");
		WifiV2Controller controller = new WifiV2Controller();
		Thread worker = null;
		// The worker is found by name; if several threads match, the last one seen is kept.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("write_worker".equals(t.getName())) {
				worker = t;
			}
		}
		assertNotNull(worker);
		controller.connect(false, false, "AA:BB:CC:DD:EE:FF", BleScanTypes.TYPE_ENCRYPTED_C, "localkey123456", "",
				"uuid-1", "product-1", "Plug", new HashMap<String, Object>());
		controller.release();
		// The join gives up after 5000 ms even if the thread is still running, so isAlive decides
		// the result.
		worker.join(5000);
		assertFalse(worker.isAlive());
	}
}
