/*
 * Represents one hub as a TCP gateway. It learns the hub's address either from a UDP probe
 * answered on a TCP listener, or from UPnP devices matched by uuid, and then runs the start
 * sequence: stream header, pairing for a session identity, SASL login and config request. The
 * fetched hubConfig drives the rest: getHubDevices and findDevice read its device array,
 * syncDevices turns those entries into stored HarmonyDevice controls with one command per
 * function, and executeCommand sends press, hold and release actions with the session identity.
 * Broadcast replies are cached per IP in a static map and parsed lazily for getInfo. When the
 * DeviceStore holds a different instance with the same id, status queries defer to that instance.
 */
package ch.cec.ircontrol.harmony;

import android.os.Build;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.HarmonyCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.TcpGateway;
import ch.cec.ircontrol.harmony.json.JsonDocument;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.net.Broadcaster;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.upnp.DeviceFilter;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Node;

public class HarmonyGateway extends TcpGateway implements DeviceFilter {
    /**
     * Shared by all instances. It maps a replying host's IP to the raw semicolon-separated
     * key:value text it sent, with ";netname:<name>" appended when a reverse lookup succeeds.
     */
    private static HashMap<String, String> infoCache = new HashMap<String, String>();
    /**
     * Static guard so only one listener thread runs across all gateways; the listener's onFinish
     * clears it again.
     */
    private static boolean broadcastListening = false;
    /**
     * Null until start() gets a config. start() returns early once it is set, so the config is
     * fetched at most once per instance.
     */
    private JsonDocument hubConfig;

    private HashMap<String, String> infoMap = new HashMap<String, String>();
    private boolean initialized = false;
    private final ReentrantLock authLock = new ReentrantLock();
    /**
     * Raised only when the stream header fails on an activated gateway; hasWarning reports it.
     */
    private boolean authFailed = false;
    /**
     * Session token from the pair request. executeCommand sends it with every action, so actions
     * sent before a successful start carry null.
     */
    private String identity;
    private String uuid;

    public HarmonyGateway() {
    }

    public HarmonyGateway(Node xml) {
        super(xml);
        if (XmlUtils.isParsableAs(xml, "uuid", String.class)) {
            uuid = XmlUtils.getChildText(xml, "uuid");
        }
    }

    /**
     * Adds every config-derived command the device lacks, matched by key; existing commands stay
     * untouched. A clone of each missing command is added, and the device is marked dirty so
     * saveDevices writes it.
     */
    private void addMissingActions(HarmonyDevice harmonyDevice) {
        HarmonyCommand[] allActions = createCommands(harmonyDevice, harmonyDevice.getHarmonyDeviceId());
        Command[] currentActions = harmonyDevice.getCommands();
        for (HarmonyCommand element : allActions) {
            boolean found = false;
            for (Command current : currentActions) {
                if (current.getKey().equals(element.getKey())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                harmonyDevice.addCommand(element.clone());
                harmonyDevice.markDirty();
            }
        }
    }

    /**
     * Reconciles stored controls of this gateway with the devices in hubConfig, matched by hub
     * device id. It is skipped once initialized, and when another registered instance owns this id
     * it copies that instance's state instead. Matched devices keep a stored name. New devices get
     * "manufacturer model" as name, an id from makeTargetId and a pending flag. Every device is
     * stopped before its commands are merged.
     */
    private void syncDevices() {
        if (initialized) {
            return;
        }
        BaseGateway2 existingGateway = DeviceStore.getInstance().getGateway(getId(), HarmonyGateway.class);
        if (existingGateway != null && existingGateway != this) {
            initialized = existingGateway.isConfigured();
            return;
        }
        if (hubConfig == null) {
            return;
        }
        Device2[] old = SetupDataManager.getInstance().getControlsByGateway(getId());
        for (JsonObject hm : getHubDevices()) {
            String name = hm.getProperty("manufacturer") + " " + hm.getProperty("model");
            String id = hm.getProperty("id");
            boolean handled = false;

            for (Device2 current : old) {
                // Assumes every control listed for this gateway id is a HarmonyDevice.
                HarmonyDevice target = (HarmonyDevice) current;
                if (target.getHarmonyDeviceId().equals(id)) {
                    handled = true;
                    if (StringUtils.isEmpty(current.getStoredName())) { // Only set the default name if none is stored
                        current.setName(name);
                    }
                    target.requestStop();
                    addMissingActions(target);
                    break;
                }
            }
            if (!handled) {
                HarmonyDevice target = new HarmonyDevice();
                target.setHarmonyDeviceId(id);
                target.setName(name);
                target.setGateway(getId());
                target.setId(SetupDataManager.makeTargetId(target));
                target.requestStop();
                target.markDirty();
                addMissingActions(target);
                SetupDataManager.getInstance().addControl(target);
                SetupDataManager.getInstance().addPendingFlag(2);
            }
        }
        // Set before saving, so later calls return at once.
        initialized = true;
        SetupDataManager.getInstance().saveDevices();
    }

    private HashMap<String, String> parseInfo() {
        if (infoMap.size() == 0) {
            String value = infoCache.get(getIp());
            if (value != null && value.length() > 0) {
                String[] entries = value.split(";");
                for (String entry : entries) {
                    String[] v = entry.split(":");
                    if (v.length == 2) {
                        infoMap.put(v[0], v[1]);
                    }
                }
            }
        }
        return infoMap;
    }

    @Override
    public synchronized void startDiscovery() {
        // The first call starts the reply listener; later calls only resend the probe.
        if (!broadcastListening) {
            broadcastListening = true;
            startBroadcastListener();
        }
        try {
            // Sends one UDP broadcast probe to port 5224. Its text ends with 6444, the port the
            // listener accepts replies on. Any error is logged and swallowed, so discovery never
            // throws.
            DatagramSocket udpSocket = new DatagramSocket();
            udpSocket.setBroadcast(true);
            byte[] data = "_logitech-reverse-bonjour._tcp.local.\n6444".getBytes();
            DatagramPacket dp = new DatagramPacket(data, data.length,
                    InetAddress.getByName(Broadcaster.getBroadcastAddress()), 5224);
            udpSocket.send(dp);
            udpSocket.close();
            Log.log(("Broadcast to " + Broadcaster.getBroadcastAddress() + ":5224"), LogCategory.NETWORK);
        } catch (Exception e) {
            Log.logThrowable("Error while broadcasting for Harmony Gateway", LogCategory.NETWORK, e);
        }
    }

    @Override
    public boolean isPingSupported() {
        return false;
    }

    @Override
    public synchronized void executeCommand(Device2 commado, Command command) {
        HarmonyCommand target = (HarmonyCommand) command;
        // The label holds the hub action name; without one, nothing is sent.
        String haction = target.getLabel();
        if (haction == null || haction.length() == 0) {
            Log.logWithoutThrowable(
                    "There is no Harmony Action with id " + target.getKey()
                            + " defined on Harmony Hub " + getId() + " for the device",
                    LogCategory.GATEWAYCOMM);
            return;
        }
        Log.log(("Process action \"" + haction + " \" on Harmony Device " + commado.getId()),
                LogCategory.GATEWAYCOMM);
        // Every command is a press followed by a release; timed or complex commands get a hold
        // phase in between.
        new HarmonyActionCommand(this, identity, haction, HarmonyActionCommand.ActionState.press).send();
        if (target.isTimed() || target.isComplex()) {
            Log.log("Command " + command.getKey() + " on Device " + commado.getId()
                    + " is timed. Waiting for STOP Command.", LogCategory.GATEWAYCOMM);
            int iterations = 0;
            // Polls every 100 ms until isRepeating returns true, capped at 200 passes, about 20 s.
            // Timed commands send hold on every pass, complex ones only when consumeTrigger
            // returns true. Interrupts are ignored, so the loop ends only through one of those two
            // conditions.
            while (!target.isRepeating() && iterations < 200) {
                if (target.isTimed() || target.consumeTrigger()) {
                    new HarmonyActionCommand(this, identity, haction, HarmonyActionCommand.ActionState.hold).send();
                }
                iterations++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException x) {
                    // nothing to do
                }
            }
            Log.log("Command " + command.getKey() + " on Device " + commado.getId()
                    + " is stopped.", LogCategory.GATEWAYCOMM);
        }
        // Release is sent on every path that pressed, including after the iteration cap.
        new HarmonyActionCommand(this, identity, haction, HarmonyActionCommand.ActionState.release).send();
    }

    /**
     * UPnP filter that accepts only a modelName of exactly "Harmony Hub" and a UDN of the form
     * "uuid:<value>" with value equal to this gateway's uuid. For example, "uuid:1234" splits into
     * ["uuid","1234"] and matches uuid "1234". A gateway without a uuid accepts nothing. On a
     * match with no current IP it adopts the device IP, records the MAC mapping, and starts
     * initialization on a pool thread if no config exists yet.
     */
    @Override
    public boolean accept(UpnpDevice device) {
        String model_name = device.getDescriptionField("modelName");
        String uuid = device.getDescriptionField("UDN");
        if (StringUtils.isEmpty(model_name) || StringUtils.isEmpty(uuid)) {
            return false;
        }
        if (!"Harmony Hub".equals(model_name)) {
            return false;
        }
        String[] pUuid = uuid.split("[:]");
        if (pUuid.length != 2) {
            return false;
        }
        if (!pUuid[0].equals("uuid")) {
            return false;
        }
        if (StringUtils.isEmpty(this.uuid)) {
            return false;
        }
        if (!this.uuid.equals(pUuid[1])) {
            return false;
        }
        if (StringUtils.isEmpty(getCurrentIp())) {
            this.setIp(device.getIp());
            if (!StringUtils.isEmpty(getMac())) {
                NetworkManager.getInstance().putMac(getMac(), device.getIp());
            }
            if (!hasHubConfig()) {
                ThreadPool.execute(new NoOpTask() {

                    @Override
                    public void run() {
                        HarmonyGateway.this.start();
                    }
                }, "Harmony Hub Initialization");
            }
        }
        return true;
    }

    /**
     * Same adoption as accept, but for a parsed broadcast reply. It always returns false, so the
     * listener offers each reply to every registered hub gateway.
     */
    public boolean handleBroadcast(BroadcastInfo bi) {
        if (StringUtils.isEmpty(uuid) || !uuid.equals(bi.getUuid())) {
            return false;
        }
        if (StringUtils.isEmpty(getCurrentIp())) {
            this.setIp(bi.getIp());
            if (!StringUtils.isEmpty(getMac())) {
                NetworkManager.getInstance().putMac(getMac(), bi.getIp());
            }
            if (!hasHubConfig()) {
                ThreadPool.execute(new NoOpTask() {

                    @Override
                    public void run() {
                        HarmonyGateway.this.start();
                    }
                }, "Harmony Hub Initialization");
            }
        }
        return false;
    }

    /**
     * Builds one command per function object in each controlGroup of the config device whose id is
     * the config argument. The key is the function name and the id is its lowercase form. Returns
     * an empty array when there is no config or no matching device. Each control-group object is
     * expected to carry a function array.
     */
    public HarmonyCommand[] createCommands(Device2 device, String config) {
        ArrayList<HarmonyCommand> arr = new ArrayList<HarmonyCommand>();
        JsonObject hm = findDevice(config);
        if (hm != null) {
            JsonNode node = hm.getArray("controlGroup");
            if (node != null) {
                for (JsonNode element : node.getChildren()) {
                    if (element instanceof JsonObject) {
                        JsonObject current = (JsonObject) element;
                        JsonNode nodeAction = current.getArray("function");
                        for (JsonNode element2 : nodeAction.getChildren()) {
                            if (element2 instanceof JsonObject) {
                                JsonObject current2 = (JsonObject) element2;
                                HarmonyCommand command = new HarmonyCommand(device);
                                command.setHarmonyKey(current2.getName());
                                command.setId(current2.getName().toLowerCase());
                                arr.add(command);
                            }
                        }
                    }
                }
            }
        }
        return arr.toArray(new HarmonyCommand[arr.size()]);
    }

    @Override
    public Property[] getProperties() {
        ArrayList<Property> base = new ArrayList<Property>();
        base.addAll(Arrays.asList(super.getProperties()));
        // Publishes the "initialized" and "broadcastresult" properties, matching the event names
        // fired by start() and by the broadcast listener.
        Property property = new Property(Property.PropertyOwner.Device, getTypeName(), getId(), getName(),
                Property.PropertyType.Boolean, "initialized");
        property.addAllowedValue("true");
        property.addAllowedValue("false");
        base.add(property);
        Property property2 = new Property(Property.PropertyOwner.Device, getTypeName(), getId(), getName(),
                Property.PropertyType.String, "broadcastresult");
        base.add(property2);
        return base.toArray(new Property[base.size()]);
    }

    @Override
    public String toXmlFields(String prefix) {
        // Writes a uuid element only when one is set; the XML constructor reads it back.
        String result = "" + super.toXmlFields(prefix);
        if (!StringUtils.isEmpty(uuid)) {
            result += prefix + "<uuid>" + uuid + "</uuid>\r\n";
        }
        return result;
    }

    @Override
    public String getTypeName() {
        return "Harmony Hub";
    }

    @Override
    public boolean equals(Object obj) {
        // Two hubs that both have a uuid are equal exactly when the uuids match; if either lacks
        // one, the base comparison decides.
        if (obj instanceof HarmonyGateway) {
            HarmonyGateway other = (HarmonyGateway) obj;
            if (StringUtils.isEmpty(other.getUuid()) || StringUtils.isEmpty(getUuid())) {
                return super.equals(obj);
            } else {
                return other.getUuid().equals(getUuid());
            }
        } else {
            return super.equals(obj);
        }
    }

    /**
     * Collects the object entries of the "device" array in the first config object. Returns an
     * empty array without a config.
     */
    public JsonObject[] getHubDevices() {
        ArrayList<JsonObject> arr = new ArrayList<JsonObject>();
        if (hubConfig != null) {
            JsonObject config = hubConfig.getFirstObject();
            if (config != null) {
                JsonNode devices = config.getArray("device");
                if (devices != null) {
                    for (JsonNode x : devices.getChildren()) {
                        if (x instanceof JsonObject) {
                            arr.add((JsonObject) x);
                        }
                    }
                }
            }
        }
        return arr.toArray(new JsonObject[arr.size()]);
    }

    /**
     * Lists only keys already parsed into infoMap, so it is empty until getInfo has run with
     * cached data.
     */
    public String[] getInfoNames() {
        return infoMap.keySet().toArray(new String[infoMap.size()]);
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    public boolean hasHubConfig() {
        return hubConfig != null;
    }

    /**
     * Accepts hub replies on TCP 6444 for about 30 s. accept times out every 2 s, so the deadline
     * is checked even when nothing arrives; per-connection errors, timeouts included, are
     * swallowed. Each reply is cached by sender IP, parsed into BroadcastInfo, offered to every
     * hub gateway and fired as a broadcastresult event under this gateway's id.
     */
    protected void startBroadcastListener() {
        ThreadPool.execute(new NoOpTask() {
            @Override
            public void onFinish() {
                broadcastListening = false;
            }

            @Override
            public void run() {
                try {
                    ServerSocket socket = new ServerSocket(6444);
                    socket.setSoTimeout(2000);
                    long t = new Date().getTime();
                    while (true) { // Wait in this loop until timeout expires
                        boolean timeout;
                        try {
                            Socket s = socket.accept();
                            s.setReceiveBufferSize(8192);
                            InputStream in = s.getInputStream();
                            StringBuilder sb = new StringBuilder();

                            byte[] buffer = new byte[1024];
                            int read;
                            // Keeps reading while full 1024-byte chunks arrive; a shorter read
                            // ends the message.
                            do {
                                read = in.read(buffer);
                                sb.append(new String(buffer, 0, read));
                            } while (read >= 1024);
                            Log.log(("Broadcast Message: " + sb.toString()), LogCategory.GATEWAYCOMM);
                            Log.logVerbose(
                                    ("Harmony Hub detected at ip " + s.getInetAddress()
                                            .getHostAddress()),
                                    LogCategory.GATEWAYCOMM);
                            String netname = NetworkManager.getInstance().reverseLookupName(s.getInetAddress().getHostAddress());
                            if (netname != null) {
                                sb.append(";netname:" + netname);
                            }
                            infoCache.put(s.getInetAddress().getHostAddress(), sb.toString());
                            BroadcastInfo bi = new BroadcastInfo(sb.toString());
                            BaseGateway2[] gateways = DeviceStore.getInstance().getGatewaysOfType(
                                    HarmonyGateway.class);
                            for (BaseGateway2 gateway2 : gateways) {
                                if (((HarmonyGateway) gateway2).handleBroadcast(bi)) {
                                    Log.log(("Harmony Hub " + bi.getFriendlyName()
                                            + " succsessfully adressed to " + gateway2.getId()),
                                            LogCategory.NETWORK);
                                    break;
                                }
                            }
                            EventBus.fire(new Event(HarmonyGateway.this.getId(), "broadcastresult", s
                                    .getInetAddress().getHostAddress(), bi));
                        } catch (Exception e) {
                        }
                        timeout = (new Date().getTime() - t) > 30000;
                        if (timeout) {
                            break;
                        }
                    }
                    socket.close();
                } catch (Exception e) {
                    Log.logThrowable("Error while listen on Harmony Broadcast", LogCategory.GATEWAYCOMM,
                            e);
                }
            }
        }, "Harmony Broadcast");
    }

    /**
     * Like getHubDevices, but returns the first device whose "id" equals the argument, or null.
     * The argument must not be null, and a config must contain a device array.
     */
    public JsonObject findDevice(String harmonyDeviceId) {
        if (hubConfig != null) {
            JsonObject config = hubConfig.getFirstObject();
            if (config != null) {
                for (JsonNode node : config.getArray("device").getChildren()) {
                    if (node instanceof JsonObject) {
                        JsonObject hm = (JsonObject) node;
                        if (harmonyDeviceId.equals(hm.getProperty("id"))) {
                            return hm;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static class BroadcastInfo {
        private HashMap<String, String> info = new HashMap<String, String>();

        public BroadcastInfo(String value) {
            String[] entries = value.split(";");
            for (String entry : entries) {
                String[] v = entry.split(":");
                if (v.length == 2) {
                    info.put(v[0], v[1]);
                }
            }
        }

        public String getFriendlyName() {
            return info.get("friendlyName");
        }

        public String getIp() {
            return info.get("ip");
        }

        /**
         * Not read from the message: it asks NetworkManager for the MAC it knows for the ip field.
         */
        public String getMac() {
            return NetworkManager.getInstance().getMacForIp(getIp());
        }

        public String getPort() {
            return info.get("port");
        }

        public String getUuid() {
            return info.get("uuid");
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof BroadcastInfo) {
                BroadcastInfo other = (BroadcastInfo) obj;
                // Equal when the ip and port fields match; both fields must be present on the
                // other object.
                if (other.getIp().equals(getIp()) && other.getPort().equals(getPort())) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public boolean isConfigured() {
        // Defers to another registered instance with this id by copying its state; otherwise true
        // once syncDevices has completed.
        BaseGateway2 existingGateway = DeviceStore.getInstance().getGateway(getId(), HarmonyGateway.class);
        if (existingGateway != null && existingGateway != this) {
            initialized = existingGateway.isConfigured();
        }
        return initialized;
    }

    public String getInfo(String key) {
        return parseInfo().get(key);
    }

    @Override
    public String getAddress() {
        // Once broadcast info has been parsed, shows host_name and email from it in place of the
        // base address.
        if (infoMap.size() > 0) {
            return getInfo("host_name") + " - " + getInfo("email");
        } else {
            return super.getAddress();
        }

    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int getIconResource() {
        return R.drawable.transmit;
    }

    @Override
    public String getSummary() {
        JsonObject[] hubDevices = getHubDevices();
        if (hubDevices.length != 0) {
            return hubDevices.length + " Device(s)";
        }
        return null;
    }

    @Override
    public String getTypeId() {
        return "Harmony";
    }

    @Override
    public String getDescription() {
        // The warning text replaces the base description while authorization is marked as failed.
        if (hasWarning()) {
            return "XMPP Interface on Harmony Hub may be disabled";
        }
        return super.getDescription();
    }

    @Override
    public boolean isSecured() {
        return false;
    }

    @Override
    public boolean hasWarning() {
        BaseGateway2 existingGateway = DeviceStore.getInstance().getGateway(getId(), HarmonyGateway.class);
        if (existingGateway != null && existingGateway != this) {
            return existingGateway.hasWarning();
        }
        return authFailed;
    }

    @Override
    public void start() {
        // A second concurrent caller returns at once instead of waiting for the lock. Steps run in
        // order: discovery, a wait of up to 30 × 500 ms = 15 s for an IP, stream header, pairing,
        // login and config. Returning early without an IP or identity leaves hubConfig null, so a
        // later call retries.
        if (authLock.isLocked()) {
            return; // a concurrent authorisation is pending
        }
        if (hubConfig != null) {
            return;
        }
        authLock.lock();
        try {
            super.start();
            startDiscovery();
            for (int i = 0; i < 30; i++) {
                if (getIp() != null && getIp().length() != 0) {
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (Exception x) {
                }
            }
            if (getIp() == null || getIp().length() == 0) {
                Log.logWithoutThrowable("Harmony Hub " + getId() + " could not been initialized", LogCategory.GATEWAYCOMM);
                return;
            }
            StreamHeaderSender streamHeader = new StreamHeaderSender(this); // Initiates authorisation
            streamHeader.sendHeader();
            // A request still enabled after sending is treated as failed; authFailed is raised
            // only for an activated gateway.
            if (streamHeader.isEnabled()) {
                Log.logWithoutThrowable("Error while authorize on Harmony Hub " + getId(), LogCategory.GATEWAYCOMM);
                if (isActivated()) {
                    authFailed = true;
                }
            } else {
                authFailed = false;
            }
            PairRequest pair = new PairRequest(this);
            pair.sendPairRequest();
            if (!pair.isEnabled()) {
                identity = pair.getValue("identity");
                if (identity == null) {
                    Log.logWithoutThrowable("Session token is not available on Harmony Hub " + getId(), LogCategory.GATEWAYCOMM);
                    return;
                }
            } else {
                Log.logWithoutThrowable("Error while get session token on Harmony Hub " + getId(), LogCategory.GATEWAYCOMM);
                return;
            }
            new SaslLogin(this, identity).sendLogin();
            ConfigRequest config = new ConfigRequest(this, identity);
            config.sendConfigRequest();
            // syncDevices and registration run even when the config is null; syncDevices then
            // returns without marking the gateway initialized.
            hubConfig = config.getConfig(); // Even if there are errors, we can proceed at this point

            if (hubConfig != null) {
                Log.logVerbose("Harmony Gateway " + getId() + " (" + getInfo("friendlyName")
                        + ") successfully initialized", LogCategory.GATEWAYCOMM);
                EventBus.fire(new Event(getId(), "initialized", Boolean.TRUE));
            }
            syncDevices();
            registerIfOnline();
            // Keeps a configured uuid; otherwise it adopts the one from the broadcast info.
            if (StringUtils.isEmpty(this.uuid)) {
                this.uuid = getInfo("uuid");
            }
        } finally {
            authLock.unlock();
        }
    }

    @Override
    public EditItem getEditItem() {
        return new HubSettingsForm(this);
    }

    @Override
    public boolean isLegacyAndroid() {
        return Build.VERSION.SDK_INT < 29;
    }
}
