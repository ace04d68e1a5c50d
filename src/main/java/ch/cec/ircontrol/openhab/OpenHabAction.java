/*
 * Wraps a configured openHAB action. The constructor copies the source action's settings into this
 * instance and keeps a Sink. doExecute looks up the target device by id in DeviceStore and passes
 * it the command string. The gateway later hands item requests back through dispatch, which writes
 * them to that Sink.
 */
package ch.cec.ircontrol.openhab;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.device.Device2;

public class OpenHabAction extends OpenhabAction {
    private Sink dispatcher;

    public OpenHabAction(OpenhabAction action, Sink dispatcher) {
        this.dispatcher = dispatcher;
        action.copyTo(this);
    }

    public void dispatch(OpenHabRequest request) {
        dispatcher.write(request);
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public void doExecute() {
        Log.log("Execute OpenHabAction " + getCommand(), LogCategory.ACTION);
        Device2 control = DeviceStore.getInstance().getControlById(getDevice());
        if (control != null) {
            control.execute(this, new Object[]{getCommand()});
        } else {
            Log.logWithoutThrowable("Invalid device configuration in OpenHabAction " + getDevice() + "/" + getCommand(), LogCategory.CONFIGURATION);
        }
    }

}
