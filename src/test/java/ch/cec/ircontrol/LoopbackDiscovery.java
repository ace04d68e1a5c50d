package ch.cec.ircontrol;

import org.junit.rules.ExternalResource;

/**
 * Keeps the app's discovery (mDNS queries, the UPnP search, broadcasts, iTach beacons) on
 * loopback for a test (test support), as TestIRControlApplication does for every test.
 */
public class LoopbackDiscovery extends ExternalResource {

	@Override
	protected void before() {
		AppRun.loopbackDiscovery();
	}
}
