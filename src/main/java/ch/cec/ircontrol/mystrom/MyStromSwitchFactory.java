/*
 * Editor for myStrom switches: createTarget makes a new MyStromSwitch whose ID comes from the
 * editor's ID field.
 */
package ch.cec.ircontrol.mystrom;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;

public class MyStromSwitchFactory extends TargetEditor {

  public MyStromSwitchFactory(Device2 ir) {
    super(ir);
  }

  @Override
  public MyStromSwitch createTarget() {
    MyStromSwitch device = new MyStromSwitch();
    device.setId(getIdText());
    return device;
  }

}
