/*
 * A gateway-linked target that fills its command list with a fixed set of named commands when it
 * is built, and sends each execution to the gateway it names. execute looks the command up by its
 * single string parameter and fetches that gateway from the device store. It then either queues
 * the command on the gateway or, if the gateway is not ready, starts the gateway and drops the
 * call. A missing command or gateway is logged as a configuration message.
 */
package ch.cec.ircontrol.appletv;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.GatewayConnectedTarget;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;

import org.w3c.dom.Node;

public class AppleTvDevice extends GatewayConnectedTarget {

	public AppleTvDevice(String id) {
		super();

		setId(id);

		addCommand(new AppleCommand(this, "topmenu"));
		addCommand(new AppleCommand(this, "menu"));
		addCommand(new AppleCommand(this, "select"));

		addCommand(new AppleCommand(this, "play"));
		addCommand(new AppleCommand(this, "pause"));
		addCommand(new AppleCommand(this, "fastreverse"));
		addCommand(new AppleCommand(this, "fastforward"));
		addCommand(new AppleCommand(this, "skipreverse"));
		addCommand(new AppleCommand(this, "skipforward"));
		addCommand(new AppleCommand(this, "playresume"));
		addCommand(new AppleCommand(this, "left"));
		addCommand(new AppleCommand(this, "up"));
		addCommand(new AppleCommand(this, "right"));
		addCommand(new AppleCommand(this, "down"));
	}

	@Override
	public TargetEditor createEditor() {
		return new AppleTvDeviceHandle(this);
	}

	@Override
	public String getType() {
		return "AppleDevice";
	}

	@Override
	public void execute(Action act, Object[] params) {
		// Only a call with exactly one parameter, the command key, does anything; a null array or
		// any other count returns without logging.
		if ((params != null) && (params.length == 1)) {
			// The cast relies on the command list holding AppleCommand instances, which is all the
			// constructor adds.
			AppleCommand command = (AppleCommand) getCommand((String) params[0]);
			String message = null;
			if (command != null) {
				AppleTvGateway gateway = DeviceStore.getInstance().getGateway(this.getGateway(),
						AppleTvGateway.class);

				if (gateway != null) {
					// check if the gateway is ready
					if (!gateway.isReady()) {
						Log.logWithoutThrowable("Gateway " + getGateway() + " is not initialized", LogCategory.GATEWAYCOMM);
						gateway.start();
						return;
					}

					gateway.enqueueCommand(this, command);
					return;
				} else {
					message = "No Gateway found with id " + getGateway();
				}
			} else {
				message = "Command with id " + params[0] + " not found";
			}
			Log.logWithoutThrowable(message, LogCategory.CONFIGURATION);
		}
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
    public boolean isGatewayLinked() {
        return true;
    }

    @Override
    public String getTypeName() {
        return "Apple TV Device";
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public void copyTo(Device2 target) {
        super.copyTo(target);
    }

    @Override
    public AppleTvDevice clone() {
        // The constructor adds the fixed command set again for the same id before copyTo copies
        // the inherited state.
        AppleTvDevice copy = new AppleTvDevice(this.getId());

        copyTo(copy);

        return copy;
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
    public Command parseCommand(Node node) {
        return null;
    }

    @Override
    public boolean isCommandCapable() {
        return false;
    }

}
