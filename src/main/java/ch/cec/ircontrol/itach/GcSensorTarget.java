/*
 * Models a sensor input at a module and port on a gateway that reports state changes to a
 * multicast UDP port. reset starts notifications: a background task sends a sensor-notify request
 * to the gateway and, if that succeeds, registers this object with the broker for notifyPort and
 * marks the target started. onResponse then matches incoming module:port fields against this
 * target and fires "state" events, which correspond to the property that getProperties publishes.
 * onLoaded undoes the registration, and setNotifyAndInterval calls it when the notify settings
 * change.
 */
package ch.cec.ircontrol.itach;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.GatewayConnectedTarget;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.SocketBroker;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

public class GcSensorTarget extends GatewayConnectedTarget implements SocketBroker.ResponseHandler {

	/**
	 * Module and port default to 1 for targets built in code; notifyPort and interval stay null
	 * unless notifications are configured, and setNotifyAndInterval sets or clears both together.
	 */
	private int module = 1;
	private int port = 1;
	private Integer notifyPort;
	private Integer interval;
	/**
	 * Set by the background task after a successful subscription and cleared by onLoaded;
	 * isInitialized reports it.
	 */
	private boolean started;

	public GcSensorTarget() {
		addCommands();
	}

	public GcSensorTarget(Node node) {
		super(node);
		module = XmlUtils.getIntChildOrNull(node, "module");
		port = XmlUtils.getIntChildOrNull(node, "port");

		// The optional notify elements are read only when they parse as integers, so absent or
		// malformed values leave the fields null and notifications off.
		if (XmlUtils.isParsableAs(node, "notifyport", Integer.class)) {
			notifyPort = XmlUtils.getIntChildOrNull(node, "notifyport");
		}
		if (XmlUtils.isParsableAs(node, "interval", Integer.class)) {
			interval = XmlUtils.getIntChildOrNull(node, "interval");
		}

		addCommands();
		setEnabled(true);

	}

	/**
	 * Each gateway state command name becomes an IrCommandItem whose id is that name, which
	 * execute later looks up.
	 */
	private void addCommands() {
		Command command;
		for (String cmdId : ItachGateway.getStateCommandNames()) {
			command = new IrCommandItem(cmdId);
			command.setId(cmdId);
			addCommand(command);
		}
	}

	/**
	 * Returns at once when notifyPort is null or the target is already started. The request runs
	 * on the thread pool, so started becomes true only later, and only if the gateway answered
	 * without error.
	 */
	private synchronized void startNotifications() {
		if (notifyPort != null && !started) {
			ThreadPool.execute(new NoOpTask() {
				@Override
				public void run() {
					SensorNotifyCommand snCmd = new SensorNotifyCommand(module, port, notifyPort, interval);
					String gwId = GcSensorTarget.this.getGateway();
					// The gateway is looked up through the setup data by the target's gateway id;
					// if it is missing, the error is logged and nothing is subscribed.
					ItachGateway gateway = SetupDataManager.getInstance().getGateway(gwId, ItachGateway.class);
					if (gateway != null) {
						gateway.sendRequest(snCmd);
						if (snCmd.getError() == null) {
							SocketBroker broker = SocketBroker.getOrCreateMulticastBroker(notifyPort);
							broker.addHandler(GcSensorTarget.this);
							started = true;
							Log.logVerbose("Itach Sensor Device " + GcSensorTarget.this.getId() + " stated successfully", LogCategory.GATEWAYCOMM);
						}
					} else {
						String msg = "Error in configuration. Gateway " + gwId + " not found.";
						Log.logWithoutThrowable(msg, LogCategory.CONFIGURATION);
					}
				}
			}, "Itach Sensor Configuration");
		}
	}

	@Override
	public boolean isInitialized() {
		return started;
	}

	@Override
	public void onLoaded() {
		if (started) {
			SocketBroker broker = SocketBroker.getOrCreateMulticastBroker(notifyPort);
			broker.removeHandler(this);
			broker.stopIfIdle();
			started = false;
		}
	}

	public Integer getInterval() {
		return interval;
	}

	public int getModule() {
		return module;
	}

	public Integer getNotifyPort() {
		return notifyPort;
	}

	public int getPort() {
		return port;
	}

	@Override
	public Command parseCommand(Node node) {
		return new IrSequenceCommand(this, node);
	}

	@Override
	public TargetEditor createEditor() {
		return new ITachSettingsPanel(this);
	}

	@Override
	public void execute(Action action, Object[] params) {
		if (params != null) {
			if (params.length == 1) {
				// Only the single-parameter form is handled: the id names a command, and a missing
				// gateway or command is logged as a configuration error.
				Command command = getCommand((String) params[0]);
				BaseGateway2 baseGw = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
				if (baseGw != null && command != null) {
					baseGw.enqueueCommand(this, command);
				} else {
					StringBuilder msg = new StringBuilder();
					if (baseGw == null) {
						msg.append("No Gateway found to execute Command ");
						msg.append(params[0]);
						msg.append(" Gateway ID: ");
						msg.append(getGateway());
					} else if (command == null) {
						msg.append("No Command found with id ");
						msg.append(params[0]);
					} else {
						return; // there is actually nothing to log :)
					}
					Log.logWithoutThrowable(msg.toString(), LogCategory.CONFIGURATION);
				}
			}
		}
	}

	@Override
	public void copyTo(Device2 newTarget) {
		super.copyTo(newTarget);
		GcSensorTarget target = (GcSensorTarget) newTarget;
		target.module = module;
		target.port = port;
		target.interval = interval;
		// started is not copied, so the copy subscribes on its own reset.
		target.notifyPort = notifyPort;
	}

	public void setNotifyAndInterval(Integer notifyport, Integer intval) {
		// A changed port, or notifications turned off, stops the running listener so the next reset
		// subscribes on the new port; an unchanged port keeps it.
		if (notifyPort != null && interval != null) {
			if (!notifyPort.equals(notifyport) || intval == null) {
				onLoaded();
			}
		}
		// If either argument is null, both fields are cleared and notifications turn off; for
		// example, (5000, null) leaves notifyPort and interval null.
		if (notifyport == null || intval == null) {
			notifyPort = null;
			interval = null;
		} else {
			notifyPort = notifyport;
			interval = intval;
		}
	}

	@Override
	public void onResponse(byte[] responseBytes, String responseText) {
		try {
			// Only replies under 128 bytes are parsed. The trimmed text must split into exactly
			// three comma fields, and the middle field must be module:port.
			if (responseBytes != null && responseBytes.length < 128) {
				String res = new String(responseBytes);
				res = res.trim();
				String[] parts = res.split(",");
				if (notifyPort != null && interval != null && parts.length == 3) {
					String[] modPort = parts[1].split(":");

					// Example: with module 1 and port 2, a reply "x,1:2,1" fires a state event
					// with the value "1", while "x,1:3,1" is ignored.
					if (modPort.length == 2 && StringUtils.isInteger(modPort[0]) && StringUtils.isInteger(modPort[1])
							&& Integer.parseInt(modPort[0]) == module && Integer.parseInt(modPort[1]) == port) {
						EventBus.fire(new Event(getId(), "state", parts[2]));
					}
				}
			}
		} catch (Exception e) {
			// Any exception raised while parsing is logged here rather than thrown back to the
			// caller.
			Log.logThrowable("Error while analyzing GC iTach Sensor Response", LogCategory.GATEWAYCOMM, e);
		}
	}

	@Override
	public Property[] getProperties() {
		List<Property> properties = new ArrayList<Property>();
		properties.addAll(Arrays.asList(super.getProperties()));
		Property prop = new Property(Property.PropertyOwner.Target, getTypeName(), getId(), getName(),
				Property.PropertyType.Int, "state");
		prop.addAllowedValue("0");
		prop.addAllowedValue("1");
		prop.addAllowedValue("2");
		properties.add(prop);
		return properties.toArray(new Property[properties.size()]);
	}

	public void setModule(int module) {
		this.module = module;
	}

	@Override
	public GcSensorTarget clone() {
		GcSensorTarget newTarget = new GcSensorTarget();
		copyTo(newTarget);
		return newTarget;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public String getTypeName() {
		return "Global Cach\u00e9 Sensor Target";
	}

	@Override
	public String identityToXml(String prefix) {
		StringBuilder sb = new StringBuilder();
		sb.append(super.identityToXml(prefix));
		sb.append(prefix + "<module>" + module + "</module>\r\n");
		sb.append(prefix + "<port>" + port + "</port>\r\n");
		// notifyport and interval are written only when set, matching the optional reads in the
		// Node constructor.
		if (notifyPort != null) {
			sb.append(prefix + "<notifyport>" + notifyPort + "</notifyport>\r\n");
		}
		if (interval != null) {
			sb.append(prefix + "<interval>" + interval + "</interval>\r\n");
		}
		return sb.toString();
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public Command createCommand() {
		return new IrSequenceCommand(this);
	}

	@Override
	public String getDisplayType() {
		return "Sensor Target";
	}

	@Override
	public String getType() {
		return "GCItachSensor";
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
	public void reset() {
		// Each reset retries the subscription until started is true; after that,
		// startNotifications does nothing.
		super.reset();
		startNotifications();
	}

}
