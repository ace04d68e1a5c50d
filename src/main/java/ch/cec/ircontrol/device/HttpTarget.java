/*
 * A device whose commands are HTTP requests, sent through the gateway that DeviceStore holds under
 * this target's gateway id. getDeviceProperties turns each GET command without response handlers,
 * and each handler with an id, into a Device DynamicProperty. getProperty resolves those paths: a
 * handler-less command's URL is loaded as an image, and a handled command is sent through the
 * gateway so its response can be extracted or matched. When the gateway controls only this device,
 * isGatewayLinked is true and the target neither offers these properties nor counts as platform
 * supported.
 */
package ch.cec.ircontrol.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.api.request.ArtworkRequest;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.HttpCommand;
import ch.cec.ircontrol.gateway.HttpMethods;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.HttpGateway;
import ch.cec.ircontrol.util.StringUtils;

public class HttpTarget extends GatewayConnectedTarget {

	public HttpTarget() {
	}
	
	public HttpTarget(Node n) {
		super(n);
	}

	/**
	 * True only when the gateway's control list holds exactly one device.
	 */
	@Override
	public boolean isGatewayLinked() {
		Device2[] devices = DeviceStore.getInstance().getControlsByGateway(getGateway());
		return devices.length==1;
	}

	/**
	 * Starts from the inherited dynamic properties, not this class's override. A command "status"
	 * with handler id "power" adds path "status#power", which getProperty later splits on "#".
	 * Handlers with an empty id are left out.
	 */
	public DynamicProperty[] getDeviceProperties() {
		List<DynamicProperty> properties = new ArrayList<>();
		properties.addAll(Arrays.asList(super.getDynamicProperties()));
		for (Command command : getCommands()) {
			if (command instanceof HttpCommand) {
				HttpCommand httpCmd = (HttpCommand) command;
				if (httpCmd.getHandlers().length == 0
						&& HttpMethods.Method.GET == httpCmd.getMethod()) {
					properties.add(new DynamicProperty(DynamicProperty.Source.Device,
							 getId(), httpCmd.getKey()));
				} else {
					for (ResponseHandler handler : httpCmd.getHandlers()) {
						if (!StringUtils.isEmpty(handler.getId())) {
							properties.add(new DynamicProperty(DynamicProperty.Source.Device,
									 getId(), httpCmd.getKey() + "#"
											+ handler.getId()));
						}
					}
				}
			}
		}
		return properties.toArray(new DynamicProperty[properties.size()]);
	}

	@Override
	public HttpCommand parseCommand(Node n) {
		return new HttpCommand(this, n);
	}

	@Override
	public TargetEditor createEditor() {
		return new HttpTargetEditor(this);
	}

	@Override
	public Object getProperty(DynamicProperty property) {

		BaseGateway2 bgw = DeviceStore.getInstance().getGateway(getGateway(),
				HttpGateway.class);
		if (bgw != null) {
			HttpGateway gw = (HttpGateway) bgw;
			if (property != null) {
				Command cmd = getCommand(property.getPath());
				if (cmd != null && cmd instanceof HttpCommand) {
					HttpCommand httpCmd = (HttpCommand) cmd;
					// A command without handlers is fetched from its protocol plus URL as an
					// image. A load failure is only logged, and processing continues below.
					if (httpCmd.getHandlers().length == 0) {
						try {
							ArtworkRequest req = new ArtworkRequest(
									httpCmd.getProtocol() + httpCmd.getUrl());
							req.load();
							return req.getBitmap();
						} catch (Exception e) {
							Log.logWithoutThrowable("Error while loading HTTP Command"+cmd.getKey(),
									LogCategory.GATEWAYCOMM);
						}
					} else {
						String msg = "HTTP Commands with ResponseHandlers can not be used as dynamic property. Command: "
								+ cmd.getKey();
						Log.logWithoutThrowable(msg,
								LogCategory.CONFIGURATION);
					}
				}
				// Resolves "command#handler" paths. A plain command key also reaches this point;
				// having no "#", it is logged as a disallowed structure and then handed to the
				// superclass.
				String[] tokens = property.getPath().split("[#]");
				if (tokens.length == 2) {
					Command command = getCommand(tokens[0]);
					if (command instanceof HttpCommand) {
						HttpCommand httpCmd = (HttpCommand) command;
						ResponseHandler[] handlers = httpCmd.getHandlers();
						for (ResponseHandler handler : handlers) {
							if (tokens[1].equals(handler.getId())) {
								String result = gw.sendRequest(httpCmd);
								if (result != null) {
									// A handler value of "#value" returns the extracted text. Any
									// other value returns handler.matches on the response as
									// "true" or "false", and a null response yields an empty
									// string.
									if ("#value".equals(handler.getValue())) {
										return handler.extract(result);
									} else {
										return handler.matches(result)? "true":"false";
									}
								} else {
									return "";
								}
							}
						}
						Log.logWithoutThrowable(
								"No HTTPCommand ResponseHandler found with id "
										+ tokens[1],
								LogCategory.CONFIGURATION);
					}
				} else {
					Log.logWithoutThrowable(
							"Command structure is not allowed "
									+ property.getPath(),
							LogCategory.CONFIGURATION);
				}
			}
		} else {
			Log.logWithoutThrowable("Gateway " + getGateway() + "not found",
					LogCategory.CONFIGURATION);
		}
		// Reached whenever nothing was returned above, including for a null property or a missing
		// HttpGateway.
		return super.getProperty(property);
	}

	@Override
	public void execute(Action action, Object[] arguments) {

		HttpCommand command = null;
		BaseGateway2 gw;

		// Only a single argument, the command key, is handled, and that command must be an
		// HttpCommand for the cast; other argument counts do nothing.
		if (arguments != null && arguments.length == 1) {
			command = (HttpCommand) getCommand((String) arguments[0]);
			gw = DeviceStore.getInstance().getGateway(getGateway(),
					BaseGateway2.class);
			// Takes any BaseGateway2 registered under the gateway id, whereas getProperty requires
			// an HttpGateway.
			if (gw != null && command != null) {
				gw.executeCommand(this, command);
			} else {
				if (gw == null) {
					Log.logWithoutThrowable(
							"No Gateway found to execute Command "
									+ arguments[0]+" Gateway ID: " + getGateway(),
							LogCategory.CONFIGURATION);
				} else if (command == null) {
					Log.logWithoutThrowable(
							"No Command found with id " + arguments[0],
							LogCategory.CONFIGURATION);
				}
			}
		}
	}

	@Override
	public void copyTo(Device2 copy) {
		super.copyTo(copy);
	}

	@Override
	public HttpTarget clone() {
		// Builds a fresh instance and lets copyTo transfer the inherited state.
		HttpTarget target = new HttpTarget();
		copyTo(target);
		return target;
	}

	@Override
	public DynamicProperty[] getDynamicProperties() {
		// Mirrors isPlatformSupported: properties are offered only while the gateway is not
		// dedicated to this single device.
		if (!isGatewayLinked()) {
			return getDeviceProperties();
		}
		return new DynamicProperty[] {};
	}

	@Override
	public String getTypeName() {
		return "HTTP Target";
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public HttpCommand createCommand() {
		return new HttpCommand(this);
	}

	@Override
	public String getType() {
		return "HTTPDevice";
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
		return !isGatewayLinked();
	}

	@Override
	public void reset() {
		super.reset();
	}
}
