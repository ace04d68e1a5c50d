/*
 * Talks to an openHAB server over its REST interface and keeps a map of the server's things.
 * Configuration comes from an XML node and is written back by toXmlFields. start checks the server
 * version under a lock, marks the gateway connected and loads things. When no address is
 * configured, mDNS replies for the SSL server service fill in an IP, matched either by MAC or by
 * the REST uuid. executeCommand turns item commands into POSTs, and buildBindings queries each
 * linked item to generate one command per supported operation. The fields things, thingsUpdated
 * and lastInitAttempt are shared by discovery, start and updateThings, which can run on pool
 * threads.
 */
package ch.cec.ircontrol.openhab;

import android.os.Build;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.HttpCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.gateway.BaseGateway;
import ch.cec.ircontrol.gateway.HttpGateway;
import ch.cec.ircontrol.gateway.HttpMethods;
import ch.cec.ircontrol.gateway.StatusSource;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.hue.LightStateRequest;
import ch.cec.ircontrol.net.DnsResponse;
import ch.cec.ircontrol.net.MulticastDnsService;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Node;

public class OpenHabGateway extends BaseGateway implements MulticastDnsService.ResponseHandler {

    /**
     * Base path put in front of every request path; the editor only accepts values starting with
     * "/".
     */
    private String restPath = "/rest";
    /**
     * Server version, filled by start from the version request; null until then.
     */
    private String version;
    /**
     * Things keyed by UID; updateThings adds entries and nothing in this class removes them.
     */
    private HashMap<String, OpenHabThing2> things = new HashMap<>();
    /**
     * Set once a things fetch succeeds while an address is known; after that start returns early.
     */
    private boolean thingsUpdated = false;
    /**
     * Held by start so that only one initialization runs at a time; callers that don't get it
     * return at once.
     */
    private final ReentrantLock initLock = new ReentrantLock();
    /**
     * Epoch milliseconds of the last start call that got the lock; updateThings waits 60 s after
     * it before starting again.
     */
    private long lastInitAttempt;

    // unique id from rest uuid
    private String uuid;
    /**
     * The uuid as configured in XML or set through setUuid; start may later fill uuid from the
     * server without changing this one.
     */
    private String configuredUuid;


    public OpenHabGateway() {
    }

    /**
     * Reads the rest path and uuid from child elements when isParsableAs accepts them, so a
     * missing element keeps the "/rest" default; a uuid read here also counts as configured.
     */
    public OpenHabGateway(Node e) {
        super(e);

        if (XmlUtils.isParsableAs(e, "rest", String.class)) {
            this.restPath = XmlUtils.getChildText(e, "rest");
        }
        if (XmlUtils.isParsableAs(e, "uuid", String.class)) {
            uuid = XmlUtils.getChildText(e, "uuid");
            configuredUuid = uuid;
        }
        // Called only for its side effect of creating the mDNS service, so it exists before
        // startDiscovery asks for it.
        MulticastDnsService.getInstance();
    }

    /**
     * Port 8080, preset by the editor and compared against in equals.
     */
    public static int getDefaultPort() {
        return 8080;
    }

    /**
     * Sends a blocking version request; returns true only when an edit mode is set and the server
     * answered without error.
     */
    @Override
    public boolean isActivated() {
        // if something is configured, use it
        if (getEditMode() != null) {
            OpenHabVersionRequest request = new OpenHabVersionRequest(this);
            sendRequest(request, false);
            if (request.getError() == null) {
                return true;
            }

        }
        return false;
    }

    /**
     * Registers this gateway as a handler before sending the query, so replies reach handle;
     * nothing happens when the service is absent.
     */
    @Override
    protected void startDiscovery() {
        // look for openHAB servers via mDNS
        MulticastDnsService service = MulticastDnsService.getInstance();
        if (service != null) {
            service.addHandler(this);
            service.sendQuery("_openhab-server-ssl._tcp.local");
        }
    }

    @Override
    public boolean canDiscover() {
        return true;
    }

    @Override
    public boolean isLegacyAndroid() {
        // True below Android 10 (API level 29).
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    @Override
    public EditItem getEditItem() {
        return new OpenHabGatewayEditor(this);
    }

    /**
     * Ignores anything but an ItemCommand and casts control to OpenHabThing, so any other device
     * type throws ClassCastException. With an OpenHabAction, the item is fetched as a ColorItem
     * and that object goes to the action's Sink; otherwise a POST is built from the item name and
     * command.
     */
    @Override
    public void executeCommand(Device2 control, Command command) {
        if (command instanceof ItemCommand) {
            OpenHabItemRequest out;
            ItemCommand itemCommand = (ItemCommand) command;
            if (itemCommand.getAction() instanceof OpenHabAction) {
                OpenHabAction action = (OpenHabAction) itemCommand.getAction();

                // The ColorItem is sent before dispatch, so the Sink receives it with the server's
                // reply already stored in it.
                ColorItem item = new ColorItem(this, (OpenHabThing) control, itemCommand.getItemName());
                sendRequest(item);
                action.dispatch(item);
            } else {
                out = new OpenHabItemRequest(this, (OpenHabThing) control, itemCommand.getItemName(), itemCommand.getCommand());

                if (itemCommand.getAction() != null) {
                    // the action may replace the command
                    String newCommand = itemCommand.getAction().getValue();
                    // A null or empty action value keeps the command from the ItemCommand.
                    if (newCommand != null && newCommand.length() > 0) {
                        out.setCommand(newCommand);
                    }
                }

                // When the command is visible or its parent is active, the POST is repeated every
                // 100 ms until the command becomes enabled or 200 passes have run; otherwise it is
                // sent once.
                if (itemCommand.isVisible() || itemCommand.isParentActive()) {
                    Log.log("Start Volume Timing", LogCategory.GATEWAYCOMM);
                    int sendCount = 0;
                    // then wait for 20 seconds
                    while (!itemCommand.isEnabled() && sendCount < 200) {
                        // A pass only sends while the command is visible or locked; other passes
                        // just wait. For example, if it becomes enabled after 35 passes, at most
                        // 35 POSTs go out over about 3.5 s.
                        if (itemCommand.isVisible() || itemCommand.isLocked()) {
                            this.sendRequest(out);
                        }
                        sendCount++;
                        // An exception from sleep is caught and the loop continues.
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                        }
                    }
                    Log.log("Send Volume Timing", LogCategory.GATEWAYCOMM);
                } else {
                    sendRequest(out);
                }
            }
        }
    }

    /**
     * Uses only names containing the openHAB SSL service type, and only while no address is
     * configured. The host's MAC is looked up in up to three ways. A match with the configured MAC
     * sets the IP and starts a ping; otherwise the server's uuid is fetched over HTTP on this
     * thread and compared.
     */
    @Override
    public void handle(DnsResponse response) {
        if (response.getDisplayName().contains("_openhab-server-ssl._tcp.local")) {
            if (getAddress() == null
                    || getAddress().length() == 0) {
                // look up the address with the network manager and send a ping to verify

                String address = NetworkManager.getInstance().getMacForIp(response.getHostAddress());
                if (StringUtils.isEmpty(address)) {
                    // try again, but first refresh the arp cache
                    NetworkManager.getInstance().refreshArpFor(response.getHostAddress());
                    address = NetworkManager.getInstance().getMacForIp(response.getHostAddress());
                    if (StringUtils.isEmpty(address)) {
                        // as a last resort, use brute force
                        address = NetworkManager.getInstance().forceMacLookup(response.getHostAddress());
                    }
                }
                // The resolved MAC must be non-empty and equal the configured one; any other case
                // falls through to the uuid check.
                if (!StringUtils.isEmpty(address) && address.equals(getConfiguredMac())) {

                    final String finalAddress = response.getHostAddress();
                    // The IP is set before the ping, so it stays set even when the ping later
                    // marks the gateway disconnected.
                    setIp(finalAddress);
                    // send the ping asynchron
                    NoOpTask task = new NoOpTask() {
                        @Override
                        public void onError() {
                            Log.logVerbose("Gateway " + getId() + " not reachable at " + finalAddress, LogCategory.GATEWAYCOMM);
                            setConnected(false);
                        }

                        @Override
                        public void run() throws IOException {
                            InetAddress inet = InetAddress.getByName(finalAddress);
                            // Waits up to 1000 ms; only a reachable host leads to
                            // registerIfOnline.
                            if (inet.isReachable(1000)) {
                                Log.logVerbose("Gateway " + getId() + " detected at " + finalAddress, LogCategory.GATEWAYCOMM);
                                setConnected(true);
                                registerIfOnline();
                            } else {
                                setConnected(false);
                            }
                        }
                    };
                    // The ping runs on the pool, so handle returns without waiting for it.
                    ThreadPool.execute(task, "Send Ping to Gateway " + getId());

                } else {

                    // if the Mac Address does not match, then we try to get the device uuid
                    // and start the gateway, if the uuid matches
                    String readUid = fetchUuid(response.getHostAddress());
                    // readUid.equals(uuid) is false when uuid is null, so a gateway without a uuid
                    // is never started from here.
                    if (readUid != null
                            && readUid.equals(uuid)) {
                        final String finalAddress = response.getHostAddress();
                        // set the ip now to make sure the next
                        // request can take place
                        setIp(finalAddress);
                        Log.logVerbose("openHAB Gateway " + getId() + " detected at " + finalAddress, LogCategory.GATEWAYCOMM);

                        if (!StringUtils.isEmpty(getMac())) {
                            // set the mac in the Network Manager
                            // so it can be found next time
                            NetworkManager.getInstance().putMac(getMac(), finalAddress);
                        }

                        // start the gateway asynchron
                        NoOpTask task = new NoOpTask() {
                            @Override
                            public void onError() {
                                Log.logVerbose("openHAB Gateway " + getId() + " not reachable at " + finalAddress, LogCategory.GATEWAYCOMM);
                                setConnected(false);
                            }

                            @Override
                            public void run() {
                                // start takes its own lock, so if a start is already in progress
                                // this one returns at once.
                                OpenHabGateway.this.start();
                                registerIfOnline();
                            }
                        };
                        ThreadPool.execute(task, "Send Ping to Gateway " + getId());
                    }
                }
                // After a matching reply, things are loaded if none are known yet; while not
                // connected, updateThings only schedules a throttled start.
                if (things.size() == 0) {
                    updateThings();
                }
            }
        }

        // Runs for every reply, matching or not, so any mDNS traffic can trigger the first load of
        // things.
        if (things.size() == 0) {
            updateThings();
        }
    }

    /**
     * An OpenHabRequest source is sent with retries so its response fills the request; for a
     * LightStateRequest only getRequestedState is called, and other sources are ignored.
     */
    @Override
    public void sendStatusRequest(StatusSource source) {
        if (source instanceof OpenHabRequest) {
            OpenHabRequest hc = (OpenHabRequest) source;
            sendRequest(hc);
        } else if (source instanceof LightStateRequest) {
            LightStateRequest hc = (LightStateRequest) source;
            hc.getRequestedState();
        }
    }

    /**
     * Builds commands bound to target for every channel of source, chosen by item type; unlisted
     * types produce nothing. Each linked item is fetched as a ColorItem to read its label or
     * options, so one request per linked item goes out, and two for Dimmer. Ids are the label
     * passed through StringUtils.toKey plus a suffix; for example, a Switch gets ids ending in
     * .on, .off and .state.
     */
    public ItemCommand[] buildBindings(OpenHabThing target, OpenHabThing2 source) {
        List<ItemCommand> result = new ArrayList<>();
        for (ItemInfo item : source.getChannels()) {
            if (item.getItemType().equals("String")) {
                // a string will only be handled, if the StringItem is not read only
                List<String> linked = Arrays.asList(item.getLinkedItems());
                for (String linkedItem : linked) {
                    ColorItem colorItem = new ColorItem(this, null, linkedItem);
                    sendRequest(colorItem);
                    // Read-only items give no commands; otherwise each option yields one command,
                    // with the option text as both command and id.
                    if (colorItem.isReadOnly()) {
                        continue;
                    }
                    for (String key : colorItem.getOptions()) {
                        ItemCommand cmd = new ItemCommand(target);
                        cmd.setItemName(linkedItem);
                        cmd.setCommand(key);
                        result.add(cmd);
                        // Setting the id after add still takes effect, because the list holds the
                        // same object.
                        cmd.setId(key);
                    }
                }
            }

            if (item.getItemType().equals("Switch")) {
                List<String> linked = Arrays.asList(item.getLinkedItems());
                for (String linkedItem : linked) {
                    ColorItem colorItem = new ColorItem(this, null, linkedItem);
                    sendRequest(colorItem);
                    String id = StringUtils.toKey(colorItem.getLabel());
                    ItemCommand cmd;

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("ON");
                    result.add(cmd);
                    cmd.setId(id + ".on");

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("OFF");
                    result.add(cmd);
                    cmd.setId(id + ".off");

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("STATE");
                    result.add(cmd);
                    cmd.setId(id + ".state");
                }
            }

            if (item.getItemType().equals("Player")) {
                List<String> linked = Arrays.asList(item.getLinkedItems());
                for (String linkedItem : linked) {
                    ColorItem colorItem = new ColorItem(this, null, linkedItem);
                    sendRequest(colorItem);
                    String id = StringUtils.toKey(colorItem.getLabel());
                    ItemCommand cmd;

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("PLAY");
                    result.add(cmd);
                    cmd.setId(id + ".play");

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("PAUSE");
                    result.add(cmd);
                    cmd.setId(id + ".pause");

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("NEXT");
                    result.add(cmd);
                    cmd.setId(id + ".next");

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("PREVIOUS");
                    result.add(cmd);
                    cmd.setId(id + ".previous");

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("REWIND");
                    result.add(cmd);
                    cmd.setId(id + ".rewind");

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("FASTFORWARD");
                    result.add(cmd);
                    cmd.setId(id + ".fastforward");

                }
            }

            // The CLOSED command gets the id suffix .close.
            if (item.getItemType().equals("Contact")) {
                List<String> linked = Arrays.asList(item.getLinkedItems());
                for (String linkedItem : linked) {
                    ColorItem colorItem = new ColorItem(this, null, linkedItem);
                    sendRequest(colorItem);
                    String id = StringUtils.toKey(colorItem.getLabel());
                    ItemCommand cmd;

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("OPEN");
                    result.add(cmd);
                    cmd.setId(id + ".open");

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("CLOSED");
                    result.add(cmd);
                    cmd.setId(id + ".close");
                }
            }


            // Color and Dimmer items share the on, off, state, increase and decrease commands,
            // plus a Color-typed command whose id is the bare key.
            if (item.getItemType().equals("Color") || item.getItemType().equals("Dimmer")) {

                List<String> linked = Arrays.asList(item.getLinkedItems());
                for (String linkedItem : linked) {
                    ColorItem colorItem = new ColorItem(this, null, linkedItem);
                    sendRequest(colorItem);
                    String id = StringUtils.toKey(colorItem.getLabel());
                    ItemCommand cmd;

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("ON");
                    result.add(cmd);
                    cmd.setId(id + ".on");

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("OFF");
                    result.add(cmd);
                    cmd.setId(id + ".off");

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("STATE");
                    result.add(cmd);
                    cmd.setId(id + ".state");

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("INCREASE");
                    result.add(cmd);
                    cmd.setId(id + ".increase");

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("DECREASE");
                    result.add(cmd);
                    cmd.setId(id + ".decrease");

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("Color");
                    cmd.setType("Color");
                    result.add(cmd);
                    cmd.setId(id);
                }
                // dimmers additionally get a dimming level command
                if (item.getItemType().equals("Dimmer")) {
                    // Walks the linked items a second time, fetching each again, and adds a
                    // Dimmer-typed command with the same bare key as the Color command.
                    for (String linkedItem : linked) {
                        ColorItem colorItem = new ColorItem(this, null, linkedItem);
                        sendRequest(colorItem);
                        String id = StringUtils.toKey(colorItem.getLabel());
                        ItemCommand cmd;

                        cmd = new ItemCommand(target);
                        cmd.setItemName(linkedItem);
                        cmd.setCommand("Dimmer");
                        cmd.setType("Dimmer");
                        result.add(cmd);
                        cmd.setId(id);
                    }
                }
            }

            if (item.getItemType().equals("Rollershutter")) {
                List<String> linked = Arrays.asList(item.getLinkedItems());
                for (String linkedItem : linked) {
                    ColorItem colorItem = new ColorItem(this, null, linkedItem);
                    sendRequest(colorItem);
                    String id = StringUtils.toKey(colorItem.getLabel());
                    ItemCommand cmd;

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("UP");
                    result.add(cmd);
                    cmd.setId(id + ".up");

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("DOWN");
                    result.add(cmd);
                    cmd.setId(id + ".down");

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("STOP");
                    result.add(cmd);
                    cmd.setId(id + ".stop");

                    cmd = new ItemCommand(target);
                    cmd.setItemName(linkedItem);
                    cmd.setCommand("MOVE");
                    result.add(cmd);
                    cmd.setId(id + ".move");
                }
            }

        }
        return result.toArray(new ItemCommand[result.size()]);
    }

    /**
     * Appends rest and uuid elements after the base fields, each ending in \r\n, and skips empty
     * values. Because the current uuid is written, a uuid fetched by start becomes the configured
     * one after the XML is read back.
     */
    @Override
    public String toXmlFields(String ind) {
        String result = "";

        result += super.toXmlFields(ind);

        if (!StringUtils.isEmpty(restPath)) {
            result += ind + "<rest>" + restPath + "</rest>\r\n";
        }
        if (!StringUtils.isEmpty(uuid)) {
            result += ind + "<uuid>" + uuid + "</uuid>\r\n";
        }
        return result;
    }

    /**
     * Keeps only things whose status is ONLINE, OFFLINE or UNKNOWN, so any other status, including
     * null, is dropped. The rest are sorted by label, ignoring case via toLowerCase.
     */
    public OpenHabThing2[] getSortedThings() {
        ArrayList<OpenHabThing2> devices2 = new ArrayList<>();
        for (OpenHabThing2 device : things.values()) {
            // add only things with a known status
            if ("ONLINE".equals(device.getStatus()) ||
                    "OFFLINE".equals(device.getStatus()) ||
                    "UNKNOWN".equals(device.getStatus())) {
                devices2.add(device);
            }
        }
        Collections.sort(devices2, new Comparator<OpenHabThing2>() {
            @Override
            public int compare(OpenHabThing2 haTopic, OpenHabThing2 t1) {
                return haTopic.getLabel().toLowerCase().compareTo(t1.getLabel().toLowerCase());
            }
        });
        return devices2.toArray(new OpenHabThing2[devices2.size()]);
    }

    @Override
    public int getIconResource() {
        return R.drawable.applications_system;
    }

    @Override
    public String getTypeId() {
        return "openHAB";
    }

    @Override
    public String getTypeName() {
        return "openHAB 2.0";
    }

    public String getRestPath() {
        return restPath;
    }

    /**
     * Sends the request to the server, retrying as set by setRetries; the reply is in the request.
     */
    public void sendRequest(HttpMethods request) {
        runOperation(request);
    }

    /**
     * Sends the request once; verbose logs the body and full errors.
     */
    public void sendRequest(HttpMethods request, boolean verbose) {
        sendOperation(request, verbose);
    }

    /**
     * True when the base fields and rest path match and the other gateway's port is the default
     * 8080, or when this gateway has a uuid equal to the other's; so two different hosts with the
     * same uuid compare equal.
     */
    @Override
    public boolean equals(Object e) {
        if (e instanceof OpenHabGateway) {
            if (super.equals(e) && restPath.equals(((OpenHabGateway) e).getRestPath()) && getDefaultPort() == ((OpenHabGateway) e).getPort()) {
                return true;
            }

            if (!StringUtils.isEmpty(uuid) && uuid.equals(((OpenHabGateway) e).getUuid())) {
                // if an uuid is present, then this is used as identifier
                return true;
            }
        }
        return false;
    }

    public String getUuid() {
        return uuid;
    }

    public String getConfiguredUuid() {
        return configuredUuid;
    }

    public boolean isThingsUpdated() {
        return thingsUpdated;
    }

    /**
     * Loads things from the server into the map. When not connected it only schedules start on the
     * pool, at most once a minute after the last start: with lastInitAttempt at t = 0, a call at
     * 30 s returns and a call at 61 s starts.
     */
    public void updateThings() {
        if (!isConnected()) {
            Log.log("openHAB Gateway " + getId() + " is not accessible. Update Things is not possible", LogCategory.GATEWAYCOMM);
            // try to start anyways
            // only if the last attempt is more than one minute ago
            long now = new Date().getTime();
            if (now < lastInitAttempt + 60 * 1000) {
                return;
            }
            ThreadPool.execute(new NoOpTask() {
                @Override
                public void run() {
                    OpenHabGateway.this.start();
                }
            }, "openHAB Initialisation");
            return;
        }

        OpenHabThingsRequest request = new OpenHabThingsRequest(this);
        sendRequest(request);
        if (request.getResponse() != null) {
            // The response's first child is taken as the array of things; entries that aren't
            // objects are skipped.
            JsonNode rest = request.getResponse().getChild(0);
            int newCount = 0;
            int changeCount = 0;
            for (JsonNode node : rest.getChildren()) {
                if (node instanceof JsonObject) {
                    // this is a Thing

                    OpenHabThing2 thing = new OpenHabThing2((JsonObject) node);
                    OpenHabThing2 prevThing = things.get(thing.getUid());
                    if (prevThing != null) {
                        // The existing entry stays in the map, and merge copies no fields, so the
                        // fresh copy only raises the update count.
                        prevThing.merge(thing);
                        changeCount++;
                    } else {
                        things.put(thing.getUid(), thing);
                        newCount++;
                    }

                }
            }
            Log.log("Things updated for openHAB " + getId() + " " + newCount + " new " + changeCount + " updated", LogCategory.GATEWAYCOMM);
            // Connection and thingsUpdated are only set when an address is known, so otherwise
            // start keeps trying again.
            if (getAddress() != null) {
                setConnected(true);
                thingsUpdated = true;
            }
        }
    }

    /**
     * Sends a GET over http to url:port followed by restPath and /uuid, through the http gateway
     * from DeviceStore, and returns the String from its sendRequest. Returns null when no such
     * gateway exists.
     */
    public String fetchUuid(String url) {
        HttpCommand command = new HttpCommand(null);
        command.setProtocol(HttpCommand.Protocol.http);
        command.setMethod(HttpMethods.Method.GET);
        command.setUrl(url + ":" + getPort() + restPath + "/uuid");
        HttpGateway gateway = DeviceStore.getInstance().getGateway("http:", HttpGateway.class);
        if (gateway != null) {
            return gateway.sendRequest(command);
        }
        return null;
    }

    /**
     * Loads things first when the map is empty; because updateThings may only schedule a start,
     * the first call can return null.
     */
    public OpenHabThing2 getThing(String uid) {
        if (things.size() == 0) {
            updateThings();
        }
        return things.get(uid);
    }

    public void setRestPath(String restPath) {
        this.restPath = restPath;
    }

    /**
     * Sets both the current and the configured uuid.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
        this.configuredUuid = uuid;
    }

    @Override
    public String getVersion() {
        return version;
    }

    /**
     * Lets only one initialization run at a time via tryLock. The base start runs first, then a
     * version request decides the connected state and loads things if none are known. Finally a
     * missing uuid is fetched from the server's address.
     */
    @Override
    public void start() {
        try {
            if (!initLock.tryLock()) {
                // another initialization is running
                return;
            } else {
                // Stamped by every call that gets the lock, including one that returns just below;
                // this stamp is what throttles updateThings.
                lastInitAttempt = new Date().getTime();
            }
            // nothing to do once the things are loaded
            if (isThingsUpdated()) {
                return;
            }
            Log.log("Start initialization of openHAB " + getId(), LogCategory.GATEWAYCOMM);
            super.start();
            if (getAddress() != null) {
                // check the version and if this works then we are connected
                OpenHabVersionRequest request = new OpenHabVersionRequest(this);
                sendRequest(request, false);
                // The version is stored even on error; the request's getVersion gives "" when
                // there is no response.
                this.version = request.getVersion();
                if (request.getError() == null) {
                    setConnected(true);
                    if (things.size() == 0) {
                        // force update of things
                        updateThings();
                    }
                }
            }
            if (StringUtils.isEmpty(uuid)) {
                // Runs whether or not the version check succeeded.
                uuid = fetchUuid(getAddress());
            }

        } finally {
            // Unlocks only if this thread took the lock, since unlocking a lock it doesn't hold
            // throws IllegalMonitorStateException, which would happen when tryLock failed above.
            if (initLock.isHeldByCurrentThread()) {
                initLock.unlock();
            }
        }
    }
}
