/*
 * Background task that waits five seconds, starts a Wi-Fi Direct service discovery and an mDNS
 * query, waits 35 seconds more, then posts a completion step to the UI thread.
 */
package ch.cec.ircontrol.data;

import ch.cec.ircontrol.net.MulticastDnsService;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

class DiscoveryRefreshTask extends NoOpTask {

	final WifiDirectDialog dialog;

	DiscoveryRefreshTask(WifiDirectDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void run() throws InterruptedException {
		Thread.sleep(5000);
		dialog.wifiDirect.discoverServices();
        MulticastDnsService.getInstance().sendQuery("_ircontrol._tcp.local");
		// If either sleep is interrupted, the exception propagates and the completion step is
		// never posted.
		Thread.sleep(35000);
		ThreadPool.postToUiThread(new DiscoveryRefreshDone(this));
	}
}
