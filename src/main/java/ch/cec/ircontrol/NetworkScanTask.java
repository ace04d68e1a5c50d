/*
 * Pool task queued by ServiceInitTask when the network is up: it refreshes the gateways, schedules
 * the alarm only if the init task asked for it, then marks DeviceStore as initialised.
 */
package ch.cec.ircontrol;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.macro.ScheduleManager;
import ch.cec.ircontrol.util.NoOpTask;

class NetworkScanTask extends NoOpTask {

    final ServiceInitTask serviceInitTask;

    NetworkScanTask(ServiceInitTask task) {
        this.serviceInitTask = task;
    }

    public void run() {
        DeviceStore.getInstance().refreshGateways(true);
        if(serviceInitTask.scheduleAlarm) {
            ScheduleManager.scheduleAlarm(serviceInitTask.application.getApplicationContext(), 0);
        }
        DeviceStore.getInstance().markInitialized();
    }
}
