/*
 * Sends learned or generated infrared codes through a Tuya cloud IR device, and tracks whether
 * that device is online. Settings come in through the XML constructor and go back out through
 * toXmlFields. start() resolves the stored device id to a DeviceBean via TuyaCloud, and
 * executeCommand turns a TuyaCommand into a code string that it publishes as data points.
 * executeCommand, isCommandAllowed and getDevice each call start() or look the device up lazily,
 * so the device field fills in on first use. The SDK listener callbacks only log, except
 * onStatusChanged, which sets the flag that isActivated returns.
 */
package ch.cec.ircontrol.tuya;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.trial.R;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.Date;

import org.w3c.dom.Node;

/**
 * A gateway representing the tuya cloud
 */
public class TuyaCloudGateway extends BaseGateway2 implements IDevListener {

    /**
     * Loaded cloud device, null until start(), getDevice() or setDevice() fills it;
     * isDeviceLoaded() tests only this field.
     */
    private DeviceBean device;
    /**
     * SDK handle created in start(). It carries this gateway as device listener when the gateway
     * is registered, and start() releases it when the device can no longer be found.
     */
    ITuyaDevice tuyaDevice;
    /**
     * Toggle phase for toggle commands, kept across executeCommand calls together with
     * lastCommand; it flips each time the same command is sent again.
     */
    private boolean alternate = false;
    private TuyaCommand lastCommand;
    /**
     * Set only by onStatusChanged and reported by isActivated.
     */
    private boolean online = false;
    /**
     * Time in ms of the last retry of start() from isCommandAllowed; the initial 0 lets the first
     * check retry at once.
     */
    private long lastCheckTime = 0;
    private String uid;
    private String country;
    private String password;
    private String email;

    private Long homeId;
    /**
     * Persisted key used to look the device up in TuyaCloud. setDevice and start() keep it in step
     * with device, and start() clears it when the lookup no longer finds the device.
     */
    private String deviceId;

    public TuyaCloudGateway() {
    }

    /**
     * Constructor.
     *
     * @param node xml node to read data from
     */
    public TuyaCloudGateway(Node node) {
        // Each setting is read only when its child element parses as the given type, so missing
        // ones stay null and toXmlFields later skips them.
        super(node);
        if (XmlUtils.isParsableAs(node, "uid", String.class)) {
            uid = XmlUtils.getChildText(node, "uid");
        }
        if (XmlUtils.isParsableAs(node, "country", String.class)) {
            country = XmlUtils.getChildText(node, "country");
        }
        if (XmlUtils.isParsableAs(node, "password", String.class)) {
            password = XmlUtils.getChildText(node, "password");
        }
        if (XmlUtils.isParsableAs(node, "email", String.class)) {
            email = XmlUtils.getChildText(node, "email");
        }
        if (XmlUtils.isParsableAs(node, "homeid", Long.class)) {
            homeId = XmlUtils.getLong(node, "homeid", (Long) null);
        }
        if (XmlUtils.isParsableAs(node, "deviceId", String.class)) {
            deviceId = XmlUtils.getChildText(node, "deviceId");
        }
    }

    @Override
    public boolean isActivated() {
        return online;
    }

    @Override
    protected boolean isCommandAllowed() {
        // While no device is loaded, retries start() at most once per 120000 ms (two minutes).
        // With lastCheckTime 0 the first call retries at once; a call 90 s after a retry only
        // reports false.
        if (!isDeviceLoaded() && new Date().getTime() - 120000 > lastCheckTime) {
            lastCheckTime = (new Date()).getTime();
            start();
        }

        return isDeviceLoaded();
    }

    @Override
    public boolean usesWorkerThread() {
        return true;
    }

    /**
     * Get the Tuya device of this gateway, looking it up by its device id
     * if it has not been loaded yet.
     *
     * @return device bean or null
     */
    public DeviceBean getDevice() {
        // This lazy lookup fills device without creating tuyaDevice or registering a listener,
        // unlike start(); afterwards isDeviceLoaded() reports true.
        if (device == null && !StringUtils.isEmpty(deviceId)) {
            device = TuyaCloud.getInstance().findDeviceById(deviceId);
        }

        return device;
    }

    /**
     * Check if the Tuya device of this gateway has been loaded.
     *
     * @return true if the device is available
     */
    public boolean isDeviceLoaded() {
        return (device != null);
    }

    /**
     * Gets the edit item which is returned if this tuya gateway request
     * the edit page.
     *
     * @return EditItem
     */
    @Override
    public EditItem getEditItem() {
        return new TuyaCloudSetup(this);
    }

    /**
     * Execute the given command.
     *
     * @param loadedFrom device the command belongs to
     * @param command    command to execute
     */
    @Override
    public void executeCommand(Device2 loadedFrom, Command command) {
        // One synchronous start() attempt. If that attempt only opened a session, the device stays
        // unloaded and nothing is sent for this command.
        if (!isDeviceLoaded()) start();

        if (isDeviceLoaded()) {
            if (command instanceof TuyaCommand) {
                Log.log("Call Tuya command " + command.getKey(), LogCategory.GATEWAYCOMM);
                TuyaCommand tuyaCommand = (TuyaCommand) command;

                // Code selection, in priority order. With device and function set and a protocol
                // module found, the code is generated with toggle value 0, plus a second code with
                // value 1 for toggle commands. Otherwise a CCF text is converted, otherwise the
                // stored sequence is used. If device and function are set but no module exists,
                // the stored sequence assigned here stays.
                String sequence = tuyaCommand.getSequence();
                String sequence2 = "";

                if (tuyaCommand.getDevice() != null && tuyaCommand.getFunction() != null) {
                    // loadedFrom must be a TuyaGatewayBase; the cast throws ClassCastException for
                    // any other device.
                    String protocol = ((TuyaGatewayBase) loadedFrom).getProtocol();

                    ProtocolDefinition definition = DeviceStore.getInstance().getModule(protocol);
                    if (definition != null) {
                        definition.prepare();
                        sequence = TuyaSequence.buildSequence(definition.buildCode(tuyaCommand.getDevice(),
                                tuyaCommand.getSubdevice() == null ? -1 : tuyaCommand.getSubdevice(),
                                tuyaCommand.getFunction(), tuyaCommand.getExtras(), 0), getTypeId());

                        if (tuyaCommand.isToggle()) {
                            sequence2 = TuyaSequence.buildSequence(definition.buildCode(tuyaCommand.getDevice(),
                                    tuyaCommand.getSubdevice() == null ? -1 : tuyaCommand.getSubdevice(),
                                    tuyaCommand.getFunction(), tuyaCommand.getExtras(), 1), getTypeId());
                        }
                    }
                } else if (!StringUtils.isEmpty(tuyaCommand.getCcf())) {
                    sequence = TuyaSequence.buildSequence(tuyaCommand.getCcf(), getTypeId());
                } else {
                    sequence = tuyaCommand.getSequence();
                }

                // A fresh SDK device instance per call, separate from tuyaDevice, so publishing
                // does not depend on the listener registration.
                ITuyaDevice device = TuyaHomeSdk.newDeviceInstance(getDevice().getDevId());
                // Single shot when the command is neither timed nor triggered. The code goes into
                // data point 7 with data point 1 set to study_key, then a second publish of
                // send_ir fires it, with no wait for a reply. For a timed command consumeTrigger()
                // is not evaluated here.
                if (!tuyaCommand.isTimed() && !tuyaCommand.consumeTrigger()) {
                    DpPublisher publisher = new DpPublisher(device);
                    publisher.publish("{\"1\": \"study_key\", \"7\": \"" + sequence + "\"}");

                    publisher = new DpPublisher(device);
                    publisher.publish("{\"1\": \"send_ir\"}");
                } else {
                    int i = 0;
                    // Repeat loop of at most 200 passes, ended early once isRepeating() reports
                    // true. Each pass sleeps the command delay, or 200 ms when the delay is 0, so
                    // with the default it runs up to about 40 s and blocks the calling thread.
                    while (!tuyaCommand.isRepeating() & i < 200) { // for tuyaCommand held
                        // A pass sends only when the command is timed or consumeTrigger() returns
                        // true; otherwise it just waits, so i counts idle passes too.
                        if (tuyaCommand.isTimed() || tuyaCommand.consumeTrigger()) {
                            DpPublisher publisher;
                            // Check if tuya command does toggle
                            if (!tuyaCommand.isToggle()) {
                                publisher = new DpPublisher(device);
                                publisher.publish("{\"1\": \"study_key\", \"7\": \"" + sequence + "\"}");
                            } else {
                                // The same command again (by equals) flips the phase, and any
                                // other command resets it to false. Sending A, A, A publishes
                                // code, sequence2, code; sending A then B publishes the first code
                                // for each.
                                if (lastCommand != null && lastCommand.equals(command)) {
                                    alternate = !(alternate);
                                    // Toggle bit has opposite value of previous tuyaCommand
                                } else {
                                    alternate = false;
                                    // Toggle bit = 0
                                }

                                lastCommand = tuyaCommand;

                                if (!alternate) {
                                    publisher = new DpPublisher(device);
                                    publisher.publish("{\"1\": \"study_key\", \"7\": \"" + sequence + "\"}");
                                } else {
                                    publisher = new DpPublisher(device);
                                    // Falls back to the first code when no second code was built,
                                    // as for CCF or stored-sequence commands.
                                    publisher.publish("{\"1\": \"study_key\", \"7\": \"" + (StringUtils.isEmpty(sequence2) ? sequence : sequence2) + "\"}");
                                }
                            }

                            DpPublisher publisher2 = new DpPublisher(device);
                            // Unlike the single-shot path, this waits for the device's response
                            // before the pass sleeps.
                            publisher2.publishAndWait("{\"1\": \"send_ir\"}"); // Wait for tuya response
                        }
                        i++;
                        try {
                            // Any exception here, interruption included, is swallowed, and the
                            // loop goes on with the next pass.
                            int timeout = tuyaCommand.getDelay();
                            if (timeout == 0) {
                                timeout = 200;
                            }

                            // Use timeout from command if supported
                            Thread.sleep(timeout);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps device and deviceId consistent, and null clears both; the listener held by tuyaDevice
     * is left as it is.
     */
    public void setDevice(DeviceBean device) {
        if (device == null) {
            this.device = null;
            deviceId = null;
        } else {
            this.device = device;
            deviceId = this.device.getDevId();
        }
    }

    /**
     * Adds the given tuyaCommand to this gateway's tuyaCommand queue
     */
    @Override
    public void enqueueCommand(Device2 loadedForm, Command command) {
        // Opens a cloud session before queuing if none is logged in; the command is queued either
        // way.
        if (!TuyaCloud.getInstance().isLoggedIn()) {
            TuyaCloud.getInstance().startSession();
        }
        super.enqueueCommand(loadedForm, command);
    }

    /**
     * Write specific fields of this gateway to XML
     *
     * @param separator separator string to use
     * @return XML string
     */
    @Override
    public String toXmlFields(String separator) {
        // Appends only the settings that are set, each on its own line prefixed by the separator,
        // in the form the XML constructor reads back; password and email pass through escapeXml.
        String rc = super.toXmlFields(separator);
        if (!StringUtils.isEmpty(uid)) {
            rc += separator + "<uid>" + uid + "</uid>\r\n";
        }
        if (!StringUtils.isEmpty(country)) {
            rc += separator + "<country>" + country + "</country>\r\n";
        }
        if (!StringUtils.isEmpty(password)) {
            rc += separator + "<password>" + XmlUtils.escapeXml(password) + "</password>\r\n";
        }
        if (!StringUtils.isEmpty(email)) {
            rc += separator + "<email>" + XmlUtils.escapeXml(email) + "</email>\r\n";
        }
        if (homeId != null) {
            rc += separator + "<homeid>" + homeId + "</homeid>\r\n";
        }
        if (deviceId != null) {
            rc += separator + "<deviceId>" + deviceId + "</deviceId>\r\n";
        }
        return rc;
    }

    /**
     * Get the short type name of this gateway
     *
     * @return short type of this gateway
     */
    @Override
    public String getTypeName() {
        return "Tuya Cloud";
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public String getAddress() {
        return "Tuya";
    }

    @Override
    public void onDevInfoUpdate(String s) {
        Log.log("onDevInfoUpdate",LogCategory.GATEWAYCOMM);
    }

    @Override
    public void onDpUpdate(String s, String s1) {
        Log.log("onDpUpdate: "+s1,LogCategory.GATEWAYCOMM);
    }

    @Override
    public void onNetworkStatusChanged(String s, boolean b) {
        Log.log("onNetworkStatusChanged: "+b, LogCategory.GATEWAYCOMM);
    }

    @Override
    public void onRemoved(String s) {
        Log.log("onRemoved",LogCategory.GATEWAYCOMM);
    }

    /**
     * Called back when the Status of the Tuya gateway has changed.
     * @param s  device id
     * @param b  True if device is online
     */
    @Override
    public void onStatusChanged(String s, boolean b) {
        Log.log("onStatusChanged: "+b,LogCategory.GATEWAYCOMM);

        // isActivated returns this flag, and TuyaGatewayBase.isOnline reads it for devices bound
        // to this gateway.
        online = b;
    }

    @Override
    public int getIconResource() {
        return R.drawable.transmit;
    }

    /**
     * Return the identifier of this gateway
     *
     * @return identifier of this gateway type
     */
    @Override
    public String getTypeId() {
        return "TuyaCloud";
    }

    @Override
    public synchronized void start() {
        // With the SDK ready but no login, only a session is started and the method returns. A
        // later start() call, from isCommandAllowed or executeCommand, does the device lookup.
        if (TuyaCloud.getInstance().isSdkInitialized() && !TuyaCloud.getInstance().isLoggedIn()) {
            TuyaCloud.getInstance().startSession();
            return;
        }
        // First load: find the device, create the SDK handle, and register this gateway as
        // listener only if it is registered. A failed lookup is logged and leaves device null.
        if (device == null && !StringUtils.isEmpty(deviceId)) {
            device = TuyaCloud.getInstance().findDeviceById(deviceId);
            if (device != null) {
                tuyaDevice = TuyaHomeSdk.newDeviceInstance(deviceId);
                if (isRegistered())
                    tuyaDevice.registerDevListener(this);

                Log.log("Tuya Gateway successfully initialized " + getId(), LogCategory.GATEWAYCOMM);
            } else {
                Log.logWithoutThrowable("Tuya Gateway could not been initialized " + getId(), LogCategory.GATEWAYCOMM);
            }
        } else {
            // Check if our device still exists
            device = TuyaCloud.getInstance().findDeviceById(deviceId);
            // Reached when a device is already loaded or no id is stored, and the device is looked
            // up again. When nothing is found, the listener is removed and deviceId cleared, so
            // getDevice() stops looking it up.
            if (device == null) {
                if (tuyaDevice != null) {
                    tuyaDevice.unRegisterDevListener();
                    tuyaDevice = null;
                }
                deviceId = null;
            }
        }
    }
}
