/*
 * Posted by GatewayConnectTask once the gateway wait ends; it gives the dialog the gateway as
 * input and hides its progress indicator.
 */
package ch.cec.ircontrol.device;

class GatewayConnectedNotifier implements Runnable {
	@Override
	public void run() {
		connectTask.dialog.setInput(connectTask.gateway);
		connectTask.dialog.hideProgress();
	}

    final GatewayConnectTask connectTask;

    GatewayConnectedNotifier(final GatewayConnectTask connectTask) {
        this.connectTask = connectTask;
    }
}
