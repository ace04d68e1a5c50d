/*
 * A device bound to one serial connector of an iTach gateway that holds module, port, network port
 * and line settings, saves them to XML and reads them back. execute queues one of its
 * SequenceCommands on the gateway, wrapped in a CallbackCommand when a Sink is given.
 * getDynamicProperties publishes each command key, or each "key#handlerId", and getProperty
 * resolves such a path through ItachGateway.setSerialConfig and reads the result. getProperties
 * groups response handler values into Property objects.
 */
package ch.cec.ircontrol.itach;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.GatewayConnectedTarget;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

public class SerialTarget extends GatewayConnectedTarget {

	/**
	 * Defaults for a target made with the no-argument constructor; the editor presets the same
	 * values 1, 1 and 4999.
	 */
	private int module = 1;
	private int port = 1;
	private int serialPort = 4999;
	private int baud;
	private FlowControl flowControl;
	private Parity parity;
	private StopBits stopBits;

	public SerialTarget() {
		super();
	}

	public SerialTarget(final Node node) {
		super(node);
		this.module = XmlUtils.getIntChildOrNull(node, "module");
		this.port = XmlUtils.getIntChildOrNull(node, "port");
		this.baud = XmlUtils.getIntChildOrNull(node, "baud");
		// valueOf needs the element text to equal a constant name exactly, as toXml writes it with
		// name(); any other text throws IllegalArgumentException.
		this.flowControl = FlowControl.valueOf(XmlUtils.getChildText(node, "flowcontrol"));
		this.parity = Parity.valueOf(XmlUtils.getChildText(node, "parity"));
		this.stopBits = StopBits.valueOf(XmlUtils.getChildText(node, "stopbits"));
		// The serial port is read from the child element written by toXml, with a 4999 fallback.
		this.serialPort = XmlUtils.getIntChild(node, "serialport", 4999);
		
		// Targets loaded from XML start enabled.
		setEnabled(true);
	}

	/**
	 * @return the baud
	 */
	public int getBaud() {
		return this.baud;
	}

	/**
	 * @return the flowControl
	 */
	public FlowControl getFlowControl() {
		return this.flowControl;
	}

	/**
	 * @return the module
	 */
	public int getModule() {
		return this.module;
	}

	/**
	 * @return the parity
	 */
	public Parity getParity() {
		return this.parity;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return this.port;
	}
	
	public int getSerialPort() {
		return this.serialPort;
	}

	/**
	 * @return the stopBits
	 */
	public StopBits getStopBits() {
		return this.stopBits;
	}

	@Override
	public Command parseCommand(final Node node) {
		return new SequenceCommand(this, node);
	}

	/**
	 * @see ch.cec.ircontrol.device.GatewayConnectedTarget#createEditor()
	 */
	@Override
	public TargetEditor createEditor() {
		return new SerialTargetEditor(this);
	}

	@Override
	public Object getProperty(final DynamicProperty property) {
		// Looks up the gateway as an ItachGateway, because setSerialConfig below belongs to that
		// class.
		final BaseGateway2 gw = DeviceStore.getInstance().getGateway(getGateway(), ItachGateway.class);
		if (gw == null) {
			Log.logWithoutThrowable("Gateway " + getGateway() + "not found", LogCategory.CONFIGURATION);
		} else {
			final ItachGateway itach = (ItachGateway) gw;

			if (property != null) {
				final Command cmd = getCommand(property.getPath());
				if (cmd != null && cmd instanceof SequenceCommand) {
					final SequenceCommand sc = (SequenceCommand) cmd;

					String errInfo = null;
					LogCategory errCat = null;
					// A command without response handlers returns its whole result text, and the
					// property path is then just the command key.
					if (sc.getResponseHandlers().length == 0) {
						try {
							final SerialCommand serialCmd = new SerialCommand(itach, this, sc);
							// The error and the result are read immediately after this call
							// returns.
							itach.setSerialConfig(this, serialCmd);
							if (serialCmd.getError() == null) {
								return serialCmd.getResult();
							}
						} catch (final Exception ex) {
							// The failure is logged under GATEWAYCOMM, and resolution continues
							// with the "#" form below.
							errInfo = "Error while loading Command" + cmd.getKey();
							errCat = LogCategory.GATEWAYCOMM;
						}

					} else {
						errInfo = "Commands with ResponseHandlers can not be used as dynamic property. Command: " + cmd.getKey();
						errCat = LogCategory.CONFIGURATION;
					}

					if (errInfo != null) {
						Log.logWithoutThrowable(errInfo, errCat);
					}
				}

				// Handles the "key#handlerId" form. Any split other than exactly two parts is
				// logged as not allowed, and this also happens for a plain key whose direct read
				// failed above.
				final String[] parsed = property.getPath().split("[#]");
				if (parsed.length == 2) {

					final Command tmp = getCommand(parsed[0]);
					if (tmp instanceof SequenceCommand) {
						final SequenceCommand sc = (SequenceCommand) tmp;

						final ResponseHandler[] responseHandlers = sc.getResponseHandlers();
						for (final ResponseHandler responseHandler : responseHandlers) {
							if (parsed[1].equals(responseHandler.getId())) {
								final SerialCommand serialCmd = new SerialCommand(itach, this, sc);
								itach.setSerialConfig(this, serialCmd);

								if (serialCmd.getError() == null) {
									final String result = serialCmd.getResult();
									if (result != null) {
										// A handler whose value is "#value" returns the text it
										// extracts. Any other handler returns "true" or "false"
										// depending on whether the result matches, so path
										// "status#power" with a matching reply gives "true".
										if ("#value".equals(responseHandler.getValue())) {
											return responseHandler.extract(result);
										}

										return responseHandler.matches(result) ? "true" : "false";
									}
								}

								// Once a handler id matches, a failed exchange or a null result
								// yields "" instead of falling back to the superclass.
								return "";
							}
						}

						Log.logWithoutThrowable("No Command ResponseHandler found with id " + parsed[1], LogCategory.CONFIGURATION);
					}
				} else {
					Log.logWithoutThrowable("Command structure is not allowed " + property.getPath(), LogCategory.CONFIGURATION);
				}
			}
		}

		// Every case not answered above, including a missing gateway or a null property, ends in
		// the superclass lookup.
		return super.getProperty(property);
	}

	@Override
	public void execute(final Action action, final Object arg[]) {
		// arg[0] is a command key. With one argument the stored command itself is queued; with
		// two, and a Sink in arg[1], a CallbackCommand is queued. Other argument counts do
		// nothing.
		if (arg != null && arg.length == 1) {
	        final Command cmd = this.getCommand((String) arg[0]);
	        if (cmd instanceof SequenceCommand) {
	        	final SequenceCommand sequenceCmd = (SequenceCommand) cmd;
	        	// The action is set on the stored command, so it stays attached after this call.
	        	sequenceCmd.setAction(action);
	        	final BaseGateway2 gw = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
		        if (gw != null && cmd != null) {
		        	gw.enqueueCommand(this, cmd);
				} else {
            		String txt;
	            	if (gw == null) {
	            		txt = "No Gateway found to execute Command " + arg[0] + " Gateway ID: " + getGateway();
	            	} else {
	            		if (cmd != null) {
	            			return;
	            		}
	            		
	            		txt = "No Command found with id " + arg[0];
	            	}

	            	Log.logWithoutThrowable(txt, LogCategory.CONFIGURATION);
	            }
	        }
		} else if (arg != null && arg.length == 2) {
	        final Command cmd = this.getCommand((String) arg[0]);
	        if (cmd instanceof SequenceCommand && arg[1] instanceof Sink) {
	        	// A fresh CallbackCommand is queued, which leaves the stored command untouched.
	        	// copyTo copies its data, and the response handlers are then set on the copy
	        	// explicitly.
	        	final CallbackCommand callbackCmd = new CallbackCommand(this, (Sink) arg[1]);
	        	cmd.copyTo(callbackCmd);
	        	callbackCmd.setResponseHandlers(((SequenceCommand) cmd).getResponseHandlers());
	        	callbackCmd.setAction(action);
	        	final BaseGateway2 gw = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
		        if (gw != null && cmd != null) {
		        	gw.enqueueCommand(this, callbackCmd);
				} else {
            		String txt;
	            	if (gw == null) {
	            		txt = "No Gateway found to execute Command " + arg[0] + " Gateway ID: " + getGateway();
	            	} else {
	            		if (cmd != null) {
	            			return;
	            		}
	            		
	            		txt = "No Command found with id " + arg[0];
	            	}
	
	            	Log.logWithoutThrowable(txt, LogCategory.CONFIGURATION);
	            }
	        }
		}
	}

	@Override
	public void copyTo(final Device2 dest) {
		super.copyTo(dest);
		// dest must be a SerialTarget; otherwise the cast throws ClassCastException.
		final SerialTarget tmp = (SerialTarget) dest;
		tmp.module = this.module;
		tmp.port = this.port;
		tmp.baud = this.baud;
		tmp.parity = this.parity;
		tmp.serialPort = this.serialPort;
		tmp.stopBits = this.stopBits;
		tmp.flowControl = this.flowControl;
	}

	/**
	 * @param flowControl the flowControl to set
	 */
	public void setFlowControl(final FlowControl flowControl) {
		this.flowControl = flowControl;
	}

	/**
	 * @param parity the parity to set
	 */
	public void setParity(final Parity parity) {
		this.parity = parity;
	}

	/**
	 * @param stopBits the stopBits to set
	 */
	public void setStopBits(final StopBits stopBits) {
		this.stopBits = stopBits;
	}
	
	@Override
	public Property[] getProperties() {
		// Keyed by property id, so handlers that share an id or a parameter feed one Property;
		// because this is a HashMap, the order of the returned array is unspecified.
		final HashMap<String, Property> map = new HashMap<>();
		
		final Command[] cmds = getCommands();
		for (final Command command : cmds) {
			if (command instanceof SequenceCommand) {
				final SequenceCommand sc = (SequenceCommand) command;
				if (sc.getResponseHandlers().length != 0) {
					for (final ResponseHandler rh : sc.getResponseHandlers()) {
				        String rhId;
				        Property p;
				        // A plain handler id becomes "key#id", the same form getProperty parses. A
				        // parameter id is keyed by the handler's parameter name alone, so several
				        // commands can share one Property.
				        if (!StringUtils.isParameter(rh.getId())) {
				            rhId = sc.getKey() + "#" + rh.getId();
				            p = map.get(rhId);
				            if (p == null) {
				                p = new Property(Property.PropertyOwner.Target, getTypeName(), getId(), getName(), Property.PropertyType.String, rhId);
				                map.put(rhId, p);
				            }
				        } else {
				            rhId = rh.getParameter();
				            p = map.get(rhId);
				            if (p == null) {
				                p = new Property(Property.PropertyOwner.Target, getTypeName(), getId(), getName(), Property.PropertyType.String, rhId);
				                map.put(rhId, p);
				            }
				        }
				        
				        // For example, two handlers with id power and values ON and OFF give a
				        // single Property "key#power" that allows both values.
				        p.addAllowedValue(rh.getValue());
					}
				}
			}
		}
		
		return map.values().toArray(new Property[map.size()]);
	}
	
	public void setBaud(final int baud) {
		this.baud = baud;
	}

	@Override
	public SerialTarget clone() {
		// Relies on copyTo over a blank target, so any new field must also be added to copyTo to
		// survive cloning.
		final SerialTarget result = new SerialTarget();
		copyTo(result);
		return result;
	}

	public void setModule(final int module) {
		this.module = module;
	}
	
	@Override
	public DynamicProperty[] getDynamicProperties() {
		final List<DynamicProperty> list = new ArrayList<DynamicProperty>();
		// Starts from the superclass's properties so that they stay listed.
		list.addAll(Arrays.asList(super.getDynamicProperties()));

		final Command[] cmds = getCommands();
		for (Command command : cmds) {
			if (command instanceof SequenceCommand) {
				final SequenceCommand sc = (SequenceCommand) command;
				// A command without handlers publishes its key; a command with handlers publishes
				// one path per non-parameter handler. These match the two forms getProperty
				// accepts.
				if (sc.getResponseHandlers().length == 0) {
					list.add(new DynamicProperty(DynamicProperty.Source.Device, getId(), sc.getKey()));
				} else {
					for (final ResponseHandler rh : sc.getResponseHandlers()) {
						if (!StringUtils.isParameter(rh.getId())) {
							list.add(new DynamicProperty(DynamicProperty.Source.Device, getId(), sc.getKey() + "#" + rh.getId()));
						}
					}
				}
			}
		}

		return list.toArray(new DynamicProperty[list.size()]);
	}

	@Override
	public String getTypeName() {
		return "Global Caché Serial Target";
	}

	@Override
	public String toXml(final String indent) {
		// Element names must match what the constructor reads. name() requires flowControl, parity
		// and stopBits to all be set before saving.
		return
			super.toXml(indent) +
			indent + "<module>" + this.module + "</module>\r\n" +
			indent + "<port>" + this.port + "</port>\r\n" +
			indent + "<serialport>" + this.serialPort + "</serialport>\r\n" +
			indent + "<baud>" + this.baud + "</baud>\r\n" +
			indent + "<flowcontrol>" + this.flowControl.name() + "</flowcontrol>\r\n" +
			indent + "<parity>" + this.parity.name() + "</parity>\r\n" +
			indent + "<stopbits>" + this.stopBits.name() + "</stopbits>\r\n";
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(final int port) {
		this.port = port;
	}
	
	public void setSerialPort(final int serialPort) {
		this.serialPort = serialPort;
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public Command createCommand() {
		return new SequenceCommand(this);
	}

	@Override
	public String getDisplayType() {
		return "Serial Target";
	}

	@Override
	public String getType() {
		return "GCItachSerial";
	}

	/**
	 * @see ch.cec.ircontrol.device.GatewayConnectedTarget#supportsLearning()
	 */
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
		return true;
	}

	
	@Override
	public synchronized void reset() {
		super.reset();
	}

	/**
	 * Constant names are stored in XML and read back with valueOf, so renaming one breaks saved
	 * targets. The editor offers values() as its choices.
	 */
	enum FlowControl {
		FLOW_HARDWARE,
		FLOW_NONE,
		DUPLEX_HALF,
		DUPLEX_FULL
	}

	enum Parity {
		PARITY_NO,
		PARITY_ODD,
		PARITY_EVEN
	}

	enum StopBits {
		NONE,
		STOPBITS_1,
		STOPBITS_2
	}
}
