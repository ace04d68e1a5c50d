/*
 * Pairs a copy of an existing HueLightAction with a Sink and, when executed, hands the command
 * name and sink to the device the action names. If DeviceStore has no such device, it logs a
 * configuration message and asks the application to check its Hue gateways.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.device.Device2;

public class HueLightAction2 extends HueLightAction {
  private Sink callback;

  public HueLightAction2(HueLightAction action, Sink callback) {
    super();
    this.callback = callback;
    // The copy runs after the callback is set and fills this object from the source action's
    // fields.
    action.copyTo(this);
  }

  @Override
  public void doExecute() {
    Log.log("Execute HueLightAction " + getCommand(), LogCategory.ACTION);
    Device2 control = DeviceStore.getInstance().getControlById(getDevice());
    if (control != null) {
      // Argument order matters to the device: command first, callback second.
      control.execute(this, new Object[] {getCommand(), callback});
    } else {
      Log.logWithoutThrowable(
          "Device not found " + getDevice() + "/" + getCommand(), LogCategory.CONFIGURATION);
      IRControlApplication.getInstance().checkGatewaysOf(HueGateway.class);
    }
  }

  @Override
  public boolean isBlocking() {
    // Reports itself as non-blocking.
    return false;
  }
}
