/*
 * Edit form for a myStrom gateway; the port field shows the fixed HTTP port, and committing a
 * newly created gateway also adds a MyStromSwitch control bound to it, then saves the device list.
 */
package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.mystrom.MyStromSwitch;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.SetupDataManager;

public class MyStromGatewayView extends GatewayEditor {

  public MyStromGatewayView(GatewayDevice device) {
    super(device);
    MyStromGateway gateway = (MyStromGateway) device;
  }
  
  private void addSwitchDevice() {
    Device2 switchDevice = new MyStromSwitch();
    switchDevice.setGateway(getDevice().getId());
    // The switch takes the gateway's id and names that gateway as its own.
    switchDevice.setId(getDevice().getId());
    switchDevice.markDirty();
    SetupDataManager.getInstance().addControl(switchDevice);
    // The devices are saved at once (flag 2 of saveIfNeeded).
    SetupDataManager.getInstance().saveDevices();
  }

  @Override
  public void attach(FormBuilder form) {
    super.attach(form);
    getPortField().setText(Integer.toString(MyStromGateway.getPort3()));
  }
  
  @Override
  public void commit() {
    super.commit();
    // Only a gateway being created gets a switch device, so editing an existing gateway adds none.
    if (EditMode.create.equals(getEditState()))
      addSwitchDevice();
  }

}
