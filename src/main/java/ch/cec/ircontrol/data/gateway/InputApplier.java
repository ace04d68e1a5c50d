package ch.cec.ircontrol.data.gateway;

/**
 * Runs on the dialog's thread. It passes the gateway's getHubDevices() result to the picker as its
 * input list.
 */
class InputApplier implements Runnable {
    final GatewayInitTask task;
    
    InputApplier(GatewayInitTask gatewayInitTask) {
        task = gatewayInitTask;
    }

    @Override
    public void run() {
        task.dialog.setInput(task.gateway.getHubDevices());
        task.dialog.refresh();
    }

}
