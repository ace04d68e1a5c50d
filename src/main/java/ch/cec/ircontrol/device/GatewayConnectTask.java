/*
 * Starts a Sony gateway on a worker thread and polls until it reports itself activated or the wait
 * runs out. It then posts a GatewayConnectedNotifier to the dialog, which fills and unblocks the
 * dialog.
 */
package ch.cec.ircontrol.device;

import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.util.NoOpTask;

class GatewayConnectTask extends NoOpTask {
	@Override
	public void run() throws InterruptedException {
		gateway.start();
		int i = 0;
		while (gateway.isActivated() == false) {
			// i runs 0 to 49 with a 200 ms sleep each, so the wait is at most about 10 s. After
			// that the task goes on even if the gateway never activated.
			if (i++ >= 50) {
				break;
			}
			Thread.sleep(200);
		}
		Thread.sleep(200);
		dialog.post(new GatewayConnectedNotifier(this));
	}

    final SonyIrGateway gateway;
    final DeviceSelectDialog dialog;

    GatewayConnectTask(final OpenGatewayClickListener openGatewayClickListener, final SonyIrGateway gw, final DeviceSelectDialog dd) {
        this.gateway = gw;
        this.dialog = dd;
    }
}
