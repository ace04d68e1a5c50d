/*
 * Represents a Chromecast device reached through a ChromecastGateway and exposes its volume as a
 * level. The id constructor registers five fixed commands, with "volume" as the only slider.
 * Setting a level builds a "volume" ChromecastAction and performs it. execute clones the named
 * command, attaches the action's value, queues it on the gateway when that is ready and publishes
 * a "volume" event. Volume is read back from those events or by asking the gateway on a pool
 * thread, and "initialized" or "connected" events from the gateway trigger such a read.
 */
package ch.cec.ircontrol.chromecast;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.GatewayConnectedTarget;
import ch.cec.ircontrol.device.LightControl;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

import org.w3c.dom.Node;

public class ChromecastTarget extends GatewayConnectedTarget implements LightControl {
	
	public ChromecastTarget() {
		
	}
	
	public ChromecastTarget(String deviceId) {
		
		// super.setId is used because this class's own setId override ignores its argument.
		super.setId(deviceId);
		Command c1 = new ChromecastCommand(this);
		c1.setId("pause");
		addCommand(c1);
		
		Command c2 = new ChromecastCommand(this);
		c2.setId("play");
		addCommand(c2);
		
		Command c3 = new ChromecastCommand(this);
		c3.setId("muteon");
		addCommand(c3);
		
		Command c4 = new ChromecastCommand(this);
		c4.setId("muteoff");
		addCommand(c4);	
	
		ChromecastCommand c5 = new ChromecastCommand(this);
		c5.setId("volume");
		c5.setSlider(true);
		addCommand(c5);
		
	}
	
	@Override
    public boolean isCommandCapable() {
        return false;
    }

	@Override
	public Command parseCommand(Node config) {
		return null;
	}
	
	@Override
	public TargetEditor createEditor() {
		return new ChromecastTargetController(this);
	}
	
	@Override
	public boolean isGatewayLinked() {
		return true;
	}
	
	@Override
	public void setLevel(float value) {
		ChromecastAction action = new ChromecastAction();
		action.markRegistered();
		action.setDevice(getId());
		// The float level is truncated to an int before it becomes text, so 37.8 is sent as "37".
		action.setValue(Integer.toString((int)value));
		action.setCommand("volume");
		
		action.perform();
		
	}
	
	@Override
	public void execute(Action action, Object[] targets) {
		
		// Only a single target, the command key, is handled, and any other length does nothing.
		// The key must name a command of this target, and the action must be a ChromecastAction.
		if(targets != null && targets.length==1){
			ChromecastAction chromecastAction = (ChromecastAction)action;
			ChromecastCommand command = (ChromecastCommand)getCommand((String)targets[0]);
			// Cloning leaves the stored command definition unchanged while this call's value is
			// attached.
			command = command.clone();
			command.setValue(chromecastAction.getValue());
			String deviceId = getGateway();
			ChromecastGateway gateway = DeviceStore.getInstance().getGateway(deviceId,ChromecastGateway.class);
			if(gateway != null && gateway.isReady()) {
			  gateway.enqueueCommand(this, command);
			}
			// The event fires even when the gateway is missing or not ready, so listeners receive
			// the requested volume, not a confirmed one.
			if("volume".equals(command.getKey())) {
				EventBus.fire(new Event(getId(),"volume",command.getValue()));
			}
		}
	}
	
	@Override
	public void readLevelFromEvent(Event e, Sink sink) {
		if(e.getSender()!=null && e.getSender().equals(getId())) {
			// Only integer strings are accepted: "42" is written to the sink as 42 on a pool
			// thread, while "abc" or a non-string value is dropped.
			if("volume".equals(e.getProperty()) && e.getValue() instanceof String) {
				if(StringUtils.isInteger((String)e.getValue())) {
				  final String value = (String)e.getValue();
				  final Sink fsink = sink;
				  ThreadPool.execute(new NoOpTask() {
					@Override
					public void run() {
						fsink.write(Integer.parseInt(value));							
					}	  
				  }, "Transform ChromeCast Event Volume");
				}
			}
		}
		
		// Gateway events carry the gateway id as sender; after the gateway initializes or
		// connects, the current volume is read again.
		if(e.getSender() != null && e.getSender().equals(getGateway())) {
			if("initialized".equals(e.getProperty()) && Boolean.TRUE.equals(e.getValue())) {
			  readLevel(sink);
			}
			if("connected".equals(e.getProperty()) && Boolean.TRUE.equals(e.getValue())) {
			  readLevel(sink);
			}
		}
	}
	
	@Override
	public void readLevel(final Sink sink) {
		Log.log("Try to receive Volume vom Chromecast "+getGateway(), LogCategory.GATEWAYCOMM);
		final Sink ffsink = sink;
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				ChromecastGateway gateway = DeviceStore.getInstance().getGateway(getGateway(),ChromecastGateway.class);
				// Nothing is written when the gateway is unknown or not activated, and a null
				// volume is only logged.
				if(gateway!=null && gateway.isActivated()) {
					Integer value = gateway.getVolume();
					String toLog ="";
					if(value != null) {
						ffsink.write(value);
						toLog = "Chromecast Device "+getGateway()+" get Volume "+value;
					} else {
						toLog = "Chromecast Device "+getGateway()+" Volume cound not be determined";
					}
					Log.log(toLog, LogCategory.GATEWAYCOMM);
				} 
				
			}
		}, "Receive ChromeCast Volume");
	}
	
	@Override
	public void setPower(boolean value) {
		// not supported
		
	}

	@Override
	public void setLevelUnregistered(float value) {
		// Same steps as setLevel, except the action is not marked registered.
		ChromecastAction action = new ChromecastAction();
		action.setDevice(getId());
		action.setValue(Integer.toString((int)value));
		action.setCommand("volume");
		action.perform();
		
	}

	@Override
	public void copyTo(Device2 control) {
		super.copyTo(control);
	}
	
	@Override
	public String getType()  {
		return "Chromecast";
	}

	@Override
	public ChromecastTarget clone() {
		ChromecastTarget result = new ChromecastTarget();
		copyTo(result);
		return result;
	}
	
	@Override
	public boolean supportsLearning()  {
		return true;
	}

	@Override
	public DynamicProperty[] getDynamicProperties() {
		
		return new DynamicProperty[0];
	}

	@Override
	public String getTypeName() {
		return "Chromecast Target";
	}
	

	@Override
	public void setId(String id) {
	}
	
	

	@Override
	public boolean isSupported()  {
		return false;
	}
	
	
	@Override
	public boolean isSendable()  {
		return false;
	}

	@Override
	public boolean isStandalone() {
		return true;
	}
	
	@Override
	public Command createCommand()  {
		return null;
	}
	
	@Override
	public boolean isPlatformSupported()  {
		return false;
	}
	
	@Override
	public boolean isPowered()  {
		return false;
	}
	
	@Override
	public int getPropertyCount() {
		return 4;
	}
	
	
	@Override
	public void reset() {
		super.reset();
	}
	

	
}
