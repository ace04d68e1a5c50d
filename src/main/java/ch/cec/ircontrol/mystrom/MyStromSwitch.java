/*
 * Represents a myStrom power switch reached through a gateway that is looked up by ID in the
 * DeviceStore. The switch never talks to the device itself. Power, state and free-form commands
 * are each wrapped in a NamedItem or CallbackItem and queued on that gateway, and any result comes
 * back later through a Sink. If no matching gateway is registered, each of these calls does
 * nothing. Both constructors register one command for each name that MyStromGateway.getCommands()
 * returns. reset() only logs whether the gateway exists and is connected.
 */
package ch.cec.ircontrol.mystrom;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.command.CallbackItem;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.NamedItem;
import ch.cec.ircontrol.device.Controllable;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.GatewayConnectedTarget;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.MyStromGateway;

import org.w3c.dom.Node;

public class MyStromSwitch extends GatewayConnectedTarget implements Controllable {

  public MyStromSwitch() {
    initActions();
  }

  public MyStromSwitch(Node node) {
    super(node);
    initActions();
  }

  /**
   * Each command name from the gateway becomes a NamedItem whose ID is that same name, so a
   * command can be found by the string the gateway understands.
   */
  private void initActions() {
    String[] cmdMapping = MyStromGateway.getCommands();
    for (String s : cmdMapping) {
      Command command = new NamedItem(this,s);
      command.setId(s);
      addCommand(command);
    }
  }

  /**
   * Returns null when no gateway with this device's gateway ID is registered as a MyStromGateway.
   */
  private MyStromGateway findGateway() {
    return DeviceStore.getInstance().getGateway(getGateway(), MyStromGateway.class);
  }

  @Override
  public boolean isGatewayLinked() {
    // Counts as linked only when exactly one control uses this gateway. Zero controls or a shared
    // gateway both give false.
    return DeviceStore.getInstance().getControlsByGateway(getGateway()).length == 1;
  }

  @Override
  public Command parseCommand(Node node) {
    return null;
  }

  @Override
  public TargetEditor createEditor() {
    return new MyStromSwitchFactory(this);
  }

  @Override
  public void execute(Action a, Object[] args) {
    // One argument is a bare command name to queue. Two arguments add a Sink at index 1 that
    // receives the result. Null or any other count is ignored, and arguments of the wrong type
    // throw ClassCastException from the casts.
    if (args != null && args.length == 1) {
      NamedItem ex = new NamedItem(this,(String)args[0]);
      // Looked up as any BaseGateway2, not only a MyStromGateway, so execute works with any
      // gateway class registered under this ID.
      BaseGateway2 g = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
      if (g != null) {
        g.enqueueCommand(this, ex);
      }
    }
    else if (args != null && args.length == 2) {
      CallbackItem ex = new CallbackItem(this,(String)args[0], (Sink)args[1]);
      BaseGateway2 g = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
      if (g != null) {
        g.enqueueCommand(this, ex);
      }
    }
  }

  @Override
  public void copyTo(Device2 ap) {
    super.copyTo(ap);
  }

  @Override
  public void readPowerState(Sink sink) {
    // Queues the "state" command with the sink attached. If no gateway is found, the sink is never
    // called.
    GatewayDevice gatway = findGateway();
    if (gatway != null) {
      gatway.enqueueCommand(this, new CallbackItem(this,"state", sink));
    }
  }

  @Override
  public MyStromSwitch clone() {
    // The no-argument constructor registers the command list first, and copyTo then brings over
    // this device's settings.
    MyStromSwitch copy = new MyStromSwitch();
    copyTo(copy);
    return copy;
  }

  @Override
  public DynamicProperty[] getDynamicProperties() {
    return new DynamicProperty[0];
  }

  @Override
  public String getTypeName() {
    return "MyStrom Power Switch";
  }

  @Override
  public void powerOff() {
    // powerOff queues "power.off" and powerOn queues "power.on".
    GatewayDevice gatway = findGateway();
    if (gatway != null) {
      gatway.enqueueCommand(this, new NamedItem(this,"power.off"));
    }
  }

  @Override
  public void powerOn() {
    GatewayDevice gatway = findGateway();
    if (gatway != null) {
      gatway.enqueueCommand(this, new NamedItem(this,"power.on"));
    }
  }

  @Override
  public boolean isSupported() {
    return false;
  }

  @Override
  public boolean isStandalone() {
    return true;
  }

  @Override
  public Command createCommand() {
    return null;
  }

  @Override
  public int getPropertyCount() {
    return 8;
  }

  @Override
  public String getDisplayType() {
    return "myStrom Switch";
  }

  @Override
  public String getType() {
    return "MyStrom";
  }

  @Override
  public boolean supportsLearning() {
    return true;
  }

  @Override
  public boolean isSendable() {
    return false;
  }

  @Override
  public boolean isPlatformSupported() {
    return false;
  }

  @Override
  public synchronized void reset() {
    // The base reset runs first. After that, three log outcomes cover a connected gateway, a
    // registered but unreachable gateway (logged as a warning), and a missing gateway (logged as a
    // configuration problem).
    super.reset();
    BaseGateway2 gateway = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
    if (gateway != null) {
      if (gateway.isConnected()) {
        Log.logVerbose("Device " + getId() + " connected to " + gateway.getId(), LogCategory.GATEWAYCOMM);
      } else {
        Log.logWithoutThrowable("Device "+getId()+" connected to "+gateway.getId()+" (not accessible)", LogCategory.GATEWAYCOMM);
      }
    }
    else {
      Log.logWithoutThrowable("There is no Gateway for device " + getId(), LogCategory.CONFIGURATION);
    }
  }

}
