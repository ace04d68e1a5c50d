package ch.cec.ircontrol.tuya;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

/**
 * Base class for tuya devices
 */
public abstract class TuyaGatewayBase extends Device2 {

    /**
     * Name of the IR protocol module used to encode device/function commands; null or empty means
     * none is configured.
     */
    private String protocol;

    public TuyaGatewayBase(){
    }

    public TuyaGatewayBase(Node node) {
        super(node);

        if (XmlUtils.isParsableAs(node, "protocol", String.class)) {
            protocol = XmlUtils.getChildText(node, "protocol");
        }
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    /**
     * Online while its Tuya transmitter gateway reports the cloud device online.
     */
    @Override
    public boolean isOnline() {
        BaseGateway2 gw = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
        return gw != null && gw.isActivated();
    }

    public String getProtocol(){
        return protocol;
    }

    /**
     * Generate command instance for this tuya gateway
     *
     * @param node command node
     * @return command
     */
    @Override
    public Command parseCommand(Node node) {
        TuyaCommand irCommand = new TuyaCommand(this,node);
        return irCommand;
    }

    /**
     * Execute a command of this device
     *
     * @param loadedFrom action
     * @param parameters parameters (the command id)
     */
    @Override
    public void execute(Action loadedFrom,Object[] parameters) {
        // Exactly one parameter, the command id, is expected; any other count is silently ignored.
        if (parameters != null && parameters.length == 1) {
            TuyaCommand tuyaCommand = (TuyaCommand) getCommand((String) parameters[0]);

            BaseGateway2 target = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
            if (target != null && tuyaCommand!=null) {
                // The command is pointed at the calling action before it is queued; loadedFrom
                // must be an IrAction.
                tuyaCommand.setAction((IrAction) loadedFrom);

                target.enqueueCommand(this,tuyaCommand);
            } else {
                String text;
                LogCategory category;
                // A missing gateway is logged as a configuration problem, a missing command as a
                // communication problem.
                if (target==null) {
                    text = "No Gateway found to execute Command " + parameters[0] + " Gateway ID: "+getGateway();
                    category = LogCategory.CONFIGURATION;
                } else
                if (tuyaCommand!=null)
                    return;
                else {
                    text = "No Command found with id " + parameters[0];
                    category = LogCategory.GATEWAYCOMM;
                }

                Log.logWithoutThrowable(text,category);
            }
        }
    }

    /**
     * Copy the content of this object to another one.
     *
     * @param target target object to copy to
     */
    @Override
    public void copyTo(Device2 target) {
        super.copyTo(target);
        if (target instanceof TuyaGatewayBase) {
            ((TuyaGatewayBase) target).setProtocol(getProtocol());
        }
    }

    /**
     * Convert the content of this object to XML
     *
     * @param separator separator to add
     * @return XML string
     */
    @Override
    public String identityToXml(String separator) {
        String rc = super.identityToXml(separator);

        // An empty protocol is left out of the XML, so it reads back as null.
        if (protocol != null && protocol.length() != 0) {
            rc += separator + "<protocol>" + protocol + "</protocol>\r\n";
        }

        return rc;
    }

    /**
     * Check if this object is supported
     *
     * @return true if supported
     */
    @Override
    public boolean isSupported() {
        return true;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Create a new command for this gateway.
     *
     * @return new command
     */
    @Override
    public Command createCommand() {
        return new TuyaCommand(this);
    }

    /**
     * Check if this device supports learning
     *
     * @return true if learning is supported
     */
    @Override
    public boolean supportsLearning() {
        return true;
    }

    /**
     * Check if this gateway allows sending of commands.
     *
     * @return true if this gateway allows sending commands
     */
    @Override
    public boolean isSendable() {
        return true;
    }

    /**
     * Reset this gateway.
     */
    @Override
    public void reset() {
    }
}
