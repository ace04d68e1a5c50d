package ch.cec.ircontrol.harmony;

import org.w3c.dom.Node;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.HarmonyCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.GatewayConnectedTarget;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * Harmony Device. Communicates with distinct devices over a Harmony Hub.
 * 
 *
 */
public class HarmonyDevice extends GatewayConnectedTarget
{
	private JsonObject config;
	private boolean initialized = false;
	private boolean stopRequested = false;
	private HashMap<String, String> actionMap = new HashMap<String, String>();
	private String harmonyDeviceId;

	/**
	 * Creates a new empty HarmonyDevice.
	 *
	 */
	public HarmonyDevice()
	{
	}
	
	/**
	 * Creates a new HarmonyDevice from the given XMl node.
	 * @param deviceNode
	 */
	public HarmonyDevice(Node deviceNode)
	{
		super(deviceNode);
		// The hub device id is read only when the child is present; otherwise it stays null.
		if(XmlUtils.isParsableAs(deviceNode, "harmony.device", String.class))
		{
			harmonyDeviceId = XmlUtils.getChildText(deviceNode, "harmony.device");
		}
	}
	
	/**
	 * Applies action mappings extracted from the Harmony device configuration.
	 */
	private void applyActionMappings()
	{
		Iterator<Command> declones = Arrays.asList(getCommands()).iterator();
		while(declones.hasNext())
		{
			Command declone = declones.next();
			if(declone instanceof HarmonyCommand)
			{
				HarmonyCommand hc = (HarmonyCommand)declone;
				// Commands whose key has no action in the hub configuration keep their label and
				// are only logged.
				String mapping = actionMap.get(hc.getHarmonyKey());
				if(mapping != null)
				{
					hc.setLabel(mapping);
				}
				else
				{
					Log.logWithoutThrowable("There was no action found with id " + hc.getHarmonyKey() + " on Harmony Device " + getId() + "/" + harmonyDeviceId, LogCategory.CONFIGURATION);
				}
			}
		}
	}
	
	/**
	 * Returns if the device has been requested to stop.
	 */
	@Override
	public boolean isReadOnly()
	{
		return stopRequested;
	}
	
	/**
	 * Returns if this device has been initialized. This is the case if it has loaded it's action and command definitions from the hub.
	 */
	@Override
	public boolean isInitialized()
	{
		return initialized;
	}
	
	/**
	 * Harmony devices are generally learnable.
	 */
	@Override
	public boolean supportsLearning()
	{
		return true;
	}
	
	/**
	 * Always false for Harmony devices.
	 */
	@Override
	public boolean isSupported()
	{
		return false;
	}
	
	/**
	 * Returns the Harmony Device ID that is a key for the harmony device on the hub.
	 * @return
	 */
	public String getHarmonyDeviceId()
	{
		return harmonyDeviceId;
	}

	/**
	 * Request the target view or read code method to stop.
	 */
	public void requestStop()
	{
		stopRequested = true;
	}
	
	/**
	 * Harmony devices are always sendable.
	 */
	@Override
	public boolean isSendable()
	{
		return true;
	}
	
	/**
	 * Reconnect to the Harmony device and reset.
	 */
	@Override
	public void reset()
	{
		connect(harmonyDeviceId);
		super.reset();
	}
	
	/**
	 * Parses the command from the given XMl node.
	 * Creates a new HarmonyCommand for the given XML node.
	 */
	@Override
	public Command parseCommand(Node commandNode)
	{
		return new HarmonyCommand(this, commandNode);
	}
	
	/**
	 * Creates a new target editor for the HarmonyDevice.
	 * @return
	 */
	@Override
	public TargetEditor createEditor()
	{
		return new HarmonyDeviceEditor(this);
	}

	/**
	 * Executes a command on the Harmony device.
	 * @param action
	 * @param data
	 */
	@Override
	public void execute(Action action, Object[] data)
	{
		// If this device is not initialized, wait for the gateway and the device to get initialized.
		if(!initialized)
		{
			// When not initialized, execution first makes sure the gateway is configured, then
			// reconnects this device and waits.
			HarmonyGateway gateway = DeviceStore.getInstance().getGateway(getGateway(), HarmonyGateway.class);
			
			if(gateway == null)
			{
				Log.logWithoutThrowable("No Gateway found to execute Command " + data[0] + " Gateway ID: " + getGateway(), LogCategory.CONFIGURATION);
				return;
			}
			
			// Initialize the gateway if needed and wait up to 30s for it to get configured.
			if(!gateway.hasHubConfig())
			{
				DeviceStore.getInstance().initializeGateway(gateway, true);
				
				// Sixty checks of 500 ms give at most 30 seconds; the loop keeps counting after
				// configuration but no longer sleeps.
				for(int i = 0; i < 60; i++)
				{
					if(!gateway.hasHubConfig())
					{
						try
						{
							Thread.sleep(500);
						}
						catch(Exception ex)
						{
						}
					}
				}
			}
			
			// Device was not initialized yet. Reset it to connect to this device and then send the command.
			reset();
			
			// Waits up to 30 seconds, in 500 ms steps, for the background initialization.
			for(int i = 0; i < 60; i++)
			{
				if(!initialized)
				{
					try
					{
						Thread.sleep(500);
					}
					catch(Exception ex)
					{
					}
				}
			}
			
			// Device is still not initialized. Log and abort.
			if(!initialized)
			{
				Log.logWithoutThrowable("Command " + data[0] + "could not been send. Device " + getId() + " is not initialized.", LogCategory.GATEWAYCOMM);
				return;
			}
		}
		
		// Here we know that this device is initialized. Find the command defined by command id an zero'th data.
		HarmonyCommand hcomp = null;
		// Only a single data entry, the command id, is handled; any other shape is ignored without
		// a log.
		if(data != null && data.length == 1)
		{
			hcomp = (HarmonyCommand)getCommand((String)data[0]);
			if(hcomp != null)
			{
				hcomp.setIrAction((IrAction)action);
				// Commands are queued on the gateway rather than sent from here, so the caller
				// does not block on transmission.
				BaseGateway2 gateway = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
				if(gateway != null && hcomp != null)
				{
					gateway.enqueueCommand(this, hcomp);
				}
				else if(hcomp == null)
				{
					Log.logWithoutThrowable("No Command found with id " + data[0], LogCategory.CONFIGURATION);
				}
				else if(gateway == null)
				{
					Log.logWithoutThrowable("No Gateway definition found with id " + getGateway(), LogCategory.CONFIGURATION);
				}
			}
			else
			{
				Log.logWithoutThrowable("There is no command " + data[0] + " on Harmony device " + getId(), LogCategory.CONFIGURATION);
			}
		}
	}
	
	/**
	 * Adds a command to the Harmony device.
	 * @param command
	 */
	@Override
	public void addCommand(Command command)
	{
		if(command instanceof HarmonyCommand)
		{
			HarmonyCommand hc = (HarmonyCommand)command;
			String key = hc.getHarmonyKey();
			String value = actionMap.get(key);
			// Before initialization the map is empty, so the label is set to null until
			// applyActionMappings runs.
			hc.setLabel(value);
		}
		super.addCommand(command);
	}

	/**
	 * Copy this HarmonyDevice to another device.
	 * @param device
	 */
	@Override
	public void copyTo(Device2 device)
	{
		super.copyTo(device);
		((HarmonyDevice)device).harmonyDeviceId = this.harmonyDeviceId;
	}
	
	/**
	 * Initialize the Harmony device. Reads the configuration from the given gateway.
	 * It gives up to 15 seconds to get the devices configurations from the gateway.
	 * @param gateway
	 * @param deviceId
	 */
	public void initializeDevice(final HarmonyGateway gateway, final String deviceId)
	{
		ThreadPool.execute(new NoOpTask() 
		{
			@Override
			public void run() throws InterruptedException
			{
				long ts = new Date().getTime();
				// Polls every 200 ms until the gateway has the device configuration; a null
				// gateway is also waited on, and after 15 seconds it gives up with initialized
				// still false.
				while(gateway == null || (config = gateway.findDevice(deviceId)) == null)
				{
					// Wait for the configuration to get loaded. 
					if(new Date().getTime() - ts > 15000)
					{
						Log.logWithoutThrowable("Harmony device " + getId() + " could not been initialized", LogCategory.GATEWAYCOMM);
						return;
					}
					
					Thread.sleep(200);
				}
				
				// Initialize the command definitions from the configuration
				JsonNode controlGroup = config.getArray("controlGroup");
				if(controlGroup != null)
				{
					Iterator<JsonNode> icontrols = Arrays.asList(controlGroup.getChildren()).iterator();
					while(icontrols.hasNext())
					{
						JsonNode current = icontrols.next();
						if(current instanceof JsonObject && ((JsonObject)current).getArray("function") != null)
						{
							JsonNode functions = ((JsonObject)current).getArray("function");
							// A control group without a function array is skipped.
							Iterator<JsonNode> ifunctions = Arrays.asList(functions.getChildren()).iterator();
							while(ifunctions.hasNext())
							{
								JsonNode currentFunction = ifunctions.next();
								if(currentFunction instanceof JsonObject)
								{
									JsonObject actionDef = (JsonObject)currentFunction;
									// Maps each function name to its action string; a later
									// duplicate name overwrites the earlier one.
									actionMap.put(actionDef.getName(), actionDef.getProperty("action"));
								}
							}
						}
					}
				}
				Log.logVerbose("Harmony device " + getId() + " connected to " + getGateway() + " (" + actionMap.size() + " commands)", LogCategory.GATEWAYCOMM);
				// Labels are applied before initialized is set, so execute never sees an
				// initialized device with unmapped labels.
				applyActionMappings();
				HarmonyDevice.this.initialized = true;
			}
		}, "Initialize Harmony Device");
	}
	
	/**
	 * Clone this HarmonyDevice.
	 * @return
	 */
	@Override
	public HarmonyDevice clone()
	{
		HarmonyDevice device = new HarmonyDevice();
		copyTo(device);
		return device;
	}
	
	/**
	 * Returns the display type for this device.
	 * @return
	 */
	@Override
	public String getTypeName()
	{
		return "Harmony IR Target";
	}

	/**
	 * Writes the identity of this Harmony device to the configuration file.
	 * Writes the device ID on the Harmony hub.
	 * @param indent
	 * @return
	 */
	@Override
	public String identityToXml(String indent)
	{
		String appender = super.identityToXml(indent);
		appender += indent + "<harmony.device>" + harmonyDeviceId + "</harmony.device>\r\n";
		return appender;
	}

	/**
	 * Retrieves a value for an action.
	 * @param actionKey
	 * @return
	 */
	public String getActionValue(String actionKey)
	{
		return actionMap.get(actionKey);
	}
	
	/**
	 * Connect to a device on the Harmony Hub. Looks up the gateway in the DeviceStore and falls back to
	 * the gateway definition of the SetupDataManager.
	 * @param newHarmonyDeviceId
	 */
	public void connect(String newHarmonyDeviceId)
	{
		HarmonyGateway gateway = DeviceStore.getInstance().getGateway(getGateway(), HarmonyGateway.class);
		if(gateway == null)
		{
			// Falls back to the setup definition when the store has no live gateway.
			gateway = SetupDataManager.getInstance().getGateway(getGateway(), HarmonyGateway.class);
		}
		initializeDevice(gateway, newHarmonyDeviceId);
	}

	/**
	 * Sets the Harmony device ID.
	 * @param harmonyDeviceId
	 */
	public void setHarmonyDeviceId(String harmonyDeviceId)
	{
		this.harmonyDeviceId = harmonyDeviceId;
	}
	
	/**
	 * Create a new Harmony Command.
	 */
	@Override
	public Command createCommand()
	{
		return new HarmonyCommand(this);
	}

	/**
	 * Returns the type of this device.
	 */
	@Override
	public String getDisplayType()
	{
		return "IR Target";
	}

	/**
	 * Returns the type of this device.
	 */
	@Override
	public String getType()
	{
		return "Harmony";
	}
}
