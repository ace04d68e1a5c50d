/*
 * Represents one networked audio player that is found through multicast DNS answers, brought up by
 * loading its capture sources and sync status, and then driven by HTTP requests. Discovery answers
 * enter through accepts, which matches the device by current IP or by the MAC in the answer's text
 * record and calls start. start fills sources and syncStatus and sets initialized, which
 * resolveProperty, processRequest and loadPresets need before they send anything. Requests
 * normally go through sendCommand, which serves status and sync status from a one-second cache,
 * waits for commandLock and hands off to processRequest, which sets the URL, opens the request and
 * updates sync type, image and cached state. Properties, dynamic properties, presets and elapsed
 * time are read from these cached requests or from ImageCache, with fresh requests as the
 * fallback.
 */
package ch.cec.ircontrol.gateway;

import android.graphics.Bitmap;
import android.os.Looper;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.api.request.BitmapSource;
import ch.cec.ircontrol.api.request.BluesoundRequest;
import ch.cec.ircontrol.api.request.GenericRequest;
import ch.cec.ircontrol.api.request.PresetList;
import ch.cec.ircontrol.api.request.PresetList.Preset;
import ch.cec.ircontrol.api.request.StatusRequest;
import ch.cec.ircontrol.api.request.StatusRequest.PlaybackSource;
import ch.cec.ircontrol.api.request.SyncStatusRequest;
import ch.cec.ircontrol.bluesound.BluesoundPlayer;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.bluesound.DeviceInfo;
import ch.cec.ircontrol.bluesound.Source;
import ch.cec.ircontrol.broadcast.BluesoundBroadcastService;
import ch.cec.ircontrol.broadcast.BroadcastService;
import ch.cec.ircontrol.broadcast.BroadcastServiceManager;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.TaskHolder;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.event.Property.PropertyOwner;
import ch.cec.ircontrol.event.Property.PropertyType;
import ch.cec.ircontrol.net.DnsResponse;
import ch.cec.ircontrol.net.MulticastDnsService;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.net.ResponseFilter;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.ContextualTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Acts as a ResponseFilter so discovery answers can be matched against this device, and as a
 * TaskHolder so getTask can report playback progress.
 */
public class BluesoundDevice extends GatewayDevice implements ResponseFilter, TaskHolder {
    @Override
    public boolean accepts(DnsResponse response) {
        // Only answers whose display name ends with the queried service type are considered; every
        // other answer returns false.
        if (response.getDisplayName() != null && response.getDisplayName().endsWith("_musc._tcp.local")) {
            // A known current IP equal to the answer's host address is enough to claim the answer.
            // An uninitialized device is started; an initialized one is only marked connected.
            if (getCurrentIp() != null && getCurrentIp().equals(response.getHostAddress())) {
                if (!isReady())
                    start();
                else
                    setConnected(true);
                return true;
            } else {
                String macA = response.getTextRecord("mac");
                // The text record carries the MAC as 12 bare hex digits. It is rewritten as
                // colon-separated lowercase pairs so it can be compared with getMac(), e.g.
                // "0A1B2C3D4E5F" becomes "0a:1b:2c:3d:4e:5f". Values of any other length are
                // compared unchanged.
                if (macA != null && macA.length() == 12) {
                    macA = macA.substring(0, 2) + ":" + macA.substring(2, 4) + ":" + macA.substring(4, 6) + ":" + macA.substring(6, 8) + ":" + macA.substring(8, 10) + ":" + macA.substring(10);
                    macA = macA.toLowerCase();
                }
                if (getMac() != null && getMac().equals(macA)) {
                    // The address from the answer is adopted and recorded for the MAC only when no
                    // current IP is known. An existing IP is kept even if the answer reports a
                    // different one.
                    if (getCurrentIp() == null) {
                        setIp(response.getHostAddress());
                        NetworkManager.getInstance().putMac(getMac(), response.getHostAddress());
                    }
                    if (!isReady())
                        start();
                    else
                        setConnected(true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Set by processRequest from each sync status answer. UNKNOWN holds until the first sync
     * status has been processed.
     */
    public enum SyncType {
        MASTER, CONNECTED, SLAVE, INDEPENDENT, UNKNOWN;

    }

    private SyncType syncType = SyncType.UNKNOWN;
    /**
     * Capture sources parsed from the RadioBrowse answer in start. findInputType, resolveSource
     * and hasSource search this list.
     */
    private ArrayList<Source> sources = new ArrayList<Source>();
    private PlaybackSource inputType = null;
    private BluesoundSystem gateway;
    private String cachedName = null;
    /**
     * Last status request and its store time. sendCommand answers new status requests from it for
     * one second unless the cache is skipped.
     */
    private StatusRequest status;
    /**
     * Last sync status request and its store time. getSyncValue, getSyncStates and the sync-status
     * cache in sendCommand read them.
     */
    private SyncStatusRequest syncStatus;
    private String modelName;
    private long statusTime = 0;
    private long syncTime = 0;

    /**
     * When set, uniqueName returns this instead of the superclass value.
     */
    private String customName;
    /**
     * Image URL of the last status that fired ImageChanged. processRequest compares against it so
     * that an unchanged image does not fire the event again.
     */
    private String lastImageUrl;
    /**
     * Set by start once both probe requests load, or directly by markReady. isReady reports it,
     * and processRequest, resolveProperty and loadPresets call start while it is false.
     */
    private boolean initialized = false;
    /**
     * Applied in sendCommand while commandLock is held, before each locked request.
     */
    private Throttle throttle = new Throttle(100);
    /**
     * Serializes getPresets, so concurrent callers wait for a single preset load instead of each
     * sending one.
     */
    private final Object presetsLock = new Object();
    /**
     * Taken with tryLock in start, so only one thread initializes; other threads return at once.
     */
    private final ReentrantLock initLock = new ReentrantLock();
    /**
     * Serializes network requests to this device. It is reentrant, so start can send its probes
     * from inside processRequest.
     */
    private final ReentrantLock commandLock = new ReentrantLock();
    /**
     * Last known playback position in seconds. secsTime records when that value was taken, and
     * getElapsedSecs uses it to decide when to refresh.
     */
    private int elapsedSeconds;
    private long secsTime = 0;

    @Override
    public boolean isPersistent() {
        return true;
    }

    /**
     * Empty instance used by clone before it copies fields across.
     */
    public BluesoundDevice() {

    }

    public BluesoundDevice(String name) {
        // Creates a device under the fixed type id with the given name, passing 11000 to the
        // superclass as the port.
        super("gw.bluesound.temp", name, 11000);
    }

    public BluesoundDevice(Node deviceXml) {
        super(deviceXml);
    }

    @Override
    public boolean isReady() {
        return initialized;
    }

    @Override
    protected void startDiscovery() {
        // Starts the broadcast service if it is registered and not running. It then sends an mDNS
        // query for the service type that accepts checks answers against.
        BroadcastService bbs = BroadcastServiceManager.getInstance().getService(BluesoundBroadcastService.class);
        if (bbs != null && !bbs.isRunning())
            bbs.start();

        MulticastDnsService.getInstance().sendQuery("_musc._tcp.local");
    }

    @Override
    public boolean usesWorkerThread() {
        return true;
    }

    @Override
    public boolean canDiscover() {
        return true;
    }

    @Override
    public EditItem getEditItem() {
        return new BluesoundGatewayEditor(this);
    }

    @Override
    public Object resolveProperty(DynamicProperty property) {
        // An uninitialized device gets up to two start attempts, each after a 200 ms pause. If it
        // is still not ready, the property resolves to null rather than an empty string.
        if (!initialized) {
            for (int i = 0; i < 2; i++) {
                ThreadPool.sleepQuietly(200);
                start();
                if (initialized)
                    break;
            }
        }
        if (!initialized)
            return null;


        // Dotted paths such as "state.title1" read from the system's possibly cached status, and
        // the value for "image" is turned into a Bitmap via loadIcon. "syncstate.x" reads from the
        // last sync status.
        String[] parts = property.getPath().split("[.]");
        if (parts.length == 2) {
            if ("state".equals(parts[0])) {
                StatusRequest status = getGateway().fetchStatus(this, false);
                if (status != null) {
                    String value = status.getValue(parts[1]);
                    if ("image".equals(parts[1])) {
                        Bitmap bitmap = gateway.loadIcon(value);
                        return bitmap;
                    }
                    return value;
                }
            }
            if ("syncstate".equals(parts[0])) {
                return getSyncValue(parts[1]);
            }
        }

        // '#' paths are the forms getDynamicProperties produces, e.g. "state#title1",
        // "syncstate#name" or "preset_name#3". For state, a missing or unloaded status is fetched
        // again with true as the second argument.
        parts = property.getPath().split("[#]");
        if (parts.length == 2) {
            if ("state".equals(parts[0])) {
                StatusRequest status = getGateway().fetchStatus(this, false);
                if (status == null || !status.isLoaded())
                    status = getGateway().fetchStatus(this, true);
                if (status != null && status.isLoaded()) {
                    String value = status.getValue(parts[1]);
                    if ("image".equals(parts[1])) {
                        Bitmap bitmap = gateway.loadIcon(value);
                        if (bitmap == null) {
                            Log.logWithoutThrowable("Error while loading Bitmap " + value, LogCategory.GATEWAYCOMM);
                            // A failed image load clears lastImageUrl. The next status carrying
                            // the same URL then counts as a change in processRequest and fires
                            // ImageChanged again.
                            lastImageUrl = null;
                        }
                        return bitmap;
                    }
                    return value;
                }
            }

            if ("syncstate".equals(parts[0])) {
                return getSyncValue(parts[1]);
            }

            if ("preset_name".equals(parts[0])) {
                // A preset id that is not numeric falls through to the empty-string result. A
                // numeric id may trigger a preset load through findPreset.
                if (StringUtils.isNumeric(parts[1])) {
                    Preset preset = findPreset(Integer.parseInt(parts[1]));
                    if (preset != null) {
                        String value = preset.getName();
                        return value;
                    }
                }
            }


            if ("preset_image".equals(parts[0])) {
                if (StringUtils.isNumeric(parts[1])) {
                    Preset preset = findPreset(Integer.parseInt(parts[1]));
                    if (preset != null) {
                        String value = preset.getImage();
                        if (value != null) {
                            Bitmap bitmap = gateway.loadIcon(value);
                            if (bitmap == null) {
                                // A preset image that does not load is retried up to 20 times at
                                // 200 ms, about 4 seconds in all, before null is returned.
                                for (int i = 0; i < 20; i++) {
                                    ThreadPool.sleepQuietly(200);
                                    bitmap = gateway.loadIcon(value);
                                    if (bitmap != null)
                                        return bitmap;
                                }
                            }
                            return bitmap;
                        }
                    }
                }
            }

        }
        // Unknown paths and state paths with no loaded status resolve to an empty string. A dotted
        // state path whose status is null also ends here, because splitting it on '#' gives one
        // part.
        return "";

    }

    public void setGateway(BluesoundSystem gateway2) {
        gateway = gateway2;
    }

    public void setInputType(PlaybackSource inputType) {
        this.inputType = inputType;

    }

    @Override
    public void executeCommand(Device2 source, Command command) {
        // Only BluesoundPlayer commands are handled. Volume is sent directly with its level and,
        // if non-empty, tell_slaves. Every other operation goes to the system's handle, and the
        // command is refreshed afterwards in both cases.
        if (command instanceof BluesoundPlayer) {
            BluesoundPlayer bluesoundCommand = (BluesoundPlayer) command;
            BluesoundAction action = bluesoundCommand.getAction();
            if (action.getOperation().equals("Volume")) {
                GenericRequest vol = new GenericRequest("Volume");
                vol.addParam("level", action.getAttribute("level"));
                if (action.getAttribute("tell_slaves") != null && action.getAttribute("tell_slaves").length() > 0)
                    vol.addParam("tell_slaves", action.getAttribute("tell_slaves"));
                sendCommand(vol);
            } else {
                getGateway().handle(action);
            }
            bluesoundCommand.refresh();
        }
    }

    public void copyFrom(BluesoundDevice other) {
        // Copies the system link, cached name, configured addressing, port and id. Runtime state
        // such as sources, status, syncStatus and initialized is not copied.
        this.gateway = other.gateway;
        this.cachedName = other.cachedName;
        setConfiguredMac(other.getConfiguredMac());
        setConfiguredIp(other.getConfiguredIp());
        setPort(other.getPort());
        setId(other.getId());
    }

    public boolean sendCommand(BluesoundRequest request) {
        return sendCommand(request, false);
    }

    public boolean sendCommand(BluesoundRequest request, boolean skipCache) {
        // A disconnected device first gets a background check, and the request is still sent
        // afterwards.
        if (!isConnected())
            startBackgroundCheck();

        if (request instanceof StatusRequest) {
            // A StatusRequest arriving less than one second after the cached one is answered by
            // copying the cached values into it. For example, a request at t=1500 ms after one
            // stored at t=1000 ms is served from the cache. Otherwise the new request becomes the
            // cached status before it is sent.
            if (new Date().getTime() < statusTime + 1000 && status != null && !skipCache) {
                status.copyTo(request);
                return true;
            }
            status = (StatusRequest) request;
            statusTime = new Date().getTime();
        }
        if (request instanceof SyncStatusRequest) {
            // Cached sync status younger than one second is copied into the request. The cache
            // itself is refreshed only after the request has been sent, both below and in
            // processRequest.
            if (new Date().getTime() < syncTime + 1000 && syncStatus != null && !skipCache) {
                syncStatus.copyTo((SyncStatusRequest) request);
                return true;
            }
        }
        if(request instanceof GenericRequest){
            // Play and Pause write the new state into the cached status and into the status held
            // in ImageCache at once. "Pause" stores "pause", so readers see the new state before
            // the next status poll.
            if("Play".equals(request.getCommandName()) || "Pause".equals(request.getCommandName())){
                if(status != null)
                    status.putValue("state", request.getCommandName().toLowerCase());
                Object status = ImageCache.getRequest(getId() + ".status");
                if(status instanceof StatusRequest){
                    ((StatusRequest)status).putValue("state", request.getCommandName().toLowerCase());
                }
            }
        }
        // BitmapSource requests skip the lock wait and the throttle and go straight to
        // processRequest.
        if (request instanceof BitmapSource) {
            boolean result = processRequest(request);
            return result;
        }

        // This waits up to 100 × 100 ms, about 10 seconds, for another thread to free commandLock,
        // then gives up and returns false. The thread holding it (start() probing from inside
        // processRequest) goes on, since the lock is reentrant. The check followed by lock() is not
        // atomic, so two callers can both pass the check and then queue on lock().
        for (int i = 0; i < 100; i++) {
            if (commandLock.isLocked() && !commandLock.isHeldByCurrentThread()) {
                ThreadPool.sleepQuietly(100);
            } else {
                break;
            }
        }

        if (commandLock.isLocked() && !commandLock.isHeldByCurrentThread()) {
            return false;
        }

        commandLock.lock();
        try {
            throttle.throttle();
            boolean result = processRequest(request);
            // The sync status is cached here even when processRequest returned false.
            if (request instanceof SyncStatusRequest) {
                syncStatus = (SyncStatusRequest) request;
                syncTime = new Date().getTime();
            }
            return result;
        } finally {
            commandLock.unlock();
        }
    }

    /**
     * Linear search over getPresets(), which may load presets over the network. Returns null when
     * no preset has the id.
     */
    public Preset findPreset(int id) {
        for (Preset preset : getPresets()) {
            if (preset.getId() == id)
                return preset;
        }
        return null;
    }

    public boolean processRequest(BluesoundRequest request) {

        // Nothing is sent without a network or an IP. A disconnected device is marked connected
        // only if isActivated() is true. An uninitialized device is started first, and start sends
        // its own probes through sendCommand on this thread.
        if (NetworkManager.getInstance().isNetworkAvailable() && getIp() != null) {
            if (!isConnected()) {
                if (!isActivated())
                    return false;
                setConnected(true);
            }
            if (!initialized) {
                start();
                if (!initialized)
                    return false;
            }

            try {
                if (request.getPath() != null && !request.getPath().startsWith("http://")) {
                    URL url = new URL("http://" + getIp() + ":" + getPort());
                    request.setUrl(url);
                }
                Object doc = request.open();

                if (doc == null) {
                    isActivated();
                }

                if (request instanceof SyncStatusRequest) {
                    SyncStatusRequest syncStatusRequest = (SyncStatusRequest) request;
                    // The device name from sync status refreshes cachedName, which getName and
                    // getAddress return.
                    cachedName = syncStatusRequest.getAttribute("name"); // update device name

                    String syncMaster = syncStatusRequest.getMaster();
                    String[] syncSlaves = syncStatusRequest.getSlaves();

                    // A named master makes this device SLAVE, and any slaves make it MASTER.
                    // Otherwise it is CONNECTED when it equals the system's first active gateway
                    // and INDEPENDENT when it does not; with no system linked it is always
                    // INDEPENDENT.
                    if (syncMaster != null) {
                        syncType = SyncType.SLAVE;
                    } else if (syncSlaves.length > 0) {
                        syncType = SyncType.MASTER;
                    } else {
                        if (gateway != null && this.equals(gateway.getFirstActiveGateway())) {
                            syncType = SyncType.CONNECTED;
                        } else {
                            syncType = SyncType.INDEPENDENT;
                        }
                    }
                    if (syncType != null) {
                        // Listeners get the new SyncType on every processed sync status, and also
                        // extsource_isBluos when the answer carries it.
                        EventBus.fire(new Event(getId(), "SyncType", syncType));
                        if (syncStatusRequest.getAttribute("extsource_isBluos") != null) {
                            EventBus.fire(new Event(getId(), "extsource_isBluos", syncStatusRequest.getAttribute("extsource_isBluos")));
                        }
                    }
                    syncStatus = syncStatusRequest;
                }

                if (request instanceof StatusRequest) {

                    // Only a changed image URL updates cached state here: the status, its time and
                    // the ImageCache entry under id + ".status" are refreshed, and ImageChanged is
                    // fired with the new URL.
                    String imageUrl = request.getValue("image");
                    if (imageUrl != null) {
                        if (imageUrl != null && !imageUrl.equals(lastImageUrl)) {
                            lastImageUrl = imageUrl;
                            status = (StatusRequest) request;
                            statusTime = new Date().getTime();
                            ImageCache.putRequest(getId() + ".status", request);
                            EventBus.fire(new Event(getId(), "ImageChanged", imageUrl));
                        }
                    }
                }

                if (request instanceof GenericRequest && "Volume".equals(request.getCommandName())) {
                    String volStr = request.getValue("volume");
                    if (!StringUtils.isBlank(volStr) && StringUtils.isNumeric(volStr)) {
                        Integer vol = Integer.parseInt(volStr);
                    }
                }
            } catch (Exception e) {
                // Any failure while opening or reading the answer is logged, isActivated() is
                // queried again and the request reports false.
                Log.logThrowable("Error while processing Bluesound Command " + request.getCommandName(), LogCategory.GATEWAYCOMM, e);
                isActivated();
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public Property[] getProperties() {
        // If the store holds a different instance under this id, that instance's list is returned,
        // so every copy describes the device the same way.
        BaseGateway2 gw = DeviceStore.getInstance().getGateway(getId(), BluesoundDevice.class);
        if (gw != null && gw != this)
            return gw.getProperties();
        ArrayList<Property> properties = new ArrayList<Property>();
        properties.addAll(Arrays.asList(super.getProperties()));

        // Fixed event properties come first. state, input, the availability flags and SyncType
        // each list their allowed values.
        Property scannedProperty = new Property(PropertyOwner.Device, getTypeName(), getId(), getName(), PropertyType.Boolean, "initialized");
        scannedProperty.addAllowedValue("true");
        scannedProperty.addAllowedValue("false");
        properties.add(scannedProperty);

        {
            Property stateProperty = new Property(PropertyOwner.Device, getTypeName(), getId(), getName(), PropertyType.String, "state");
            stateProperty.addAllowedValue("stop");
            stateProperty.addAllowedValue("play");
            stateProperty.addAllowedValue("pause");
            stateProperty.addAllowedValue("stream");
            stateProperty.addAllowedValue("connecting");
            properties.add(stateProperty);
        }

        {
            Property inputProperty = new Property(PropertyOwner.Device, getTypeName(), getId(), getName(), PropertyType.String, "input");
            inputProperty.addAllowedValue("NETWORK");
            inputProperty.addAllowedValue("OPTICAL");
            inputProperty.addAllowedValue("TUNEIN");
            inputProperty.addAllowedValue("BLUETOOTH");
            properties.add(inputProperty);
        }
        {
            Property networkAvailable = new Property(PropertyOwner.Device, getTypeName(), getId(), getName(), PropertyType.String, "NetworkAvailable");
            networkAvailable.addAllowedValue("true");
            networkAvailable.addAllowedValue("false");
            properties.add(networkAvailable);
        }
        {
            Property networkAvailable = new Property(PropertyOwner.Device, getTypeName(), getId(), getName(), PropertyType.String, "OpticalAvailable");
            networkAvailable.addAllowedValue("true");
            networkAvailable.addAllowedValue("false");
            properties.add(networkAvailable);
        }
        {
            Property networkAvailable = new Property(PropertyOwner.Device, getTypeName(), getId(), getName(), PropertyType.String, "TuneInAvailable");
            networkAvailable.addAllowedValue("true");
            networkAvailable.addAllowedValue("false");
            properties.add(networkAvailable);
        }
        {
            Property networkAvailable = new Property(PropertyOwner.Device, getTypeName(), getId(), getName(), PropertyType.String, "BluetoothAvailable");
            networkAvailable.addAllowedValue("true");
            networkAvailable.addAllowedValue("false");
            properties.add(networkAvailable);
        }


        properties.add(new Property(PropertyOwner.Device, getTypeName(), getId(), getName(), PropertyType.String, "ImageChanged"));
        {
            Property property = new Property(PropertyOwner.Device, getTypeName(), getId(), getName(), PropertyType.String, "SyncType");
            property.addAllowedValue("MASTER");
            property.addAllowedValue("SLAVE");
            property.addAllowedValue("CONNECTED");
            property.addAllowedValue("INDEPENDENT");
            property.addAllowedValue("UNKNOWN");
            properties.add(property);
        }
        properties.add(new Property(PropertyOwner.Device, getTypeName(), getId(), getName(), PropertyType.Int, "Volume"));
        properties.add(new Property(PropertyOwner.Device, getTypeName(), getId(), getName(), PropertyType.String, "WorkingGateway"));
        // extsource_ keys from the last sync status become extra string properties. None are added
        // before the first sync status.
        for (String key : getSyncStates()) {
            if (key != null) {
                if (key.startsWith("extsource_")) {
                    properties.add(new Property(PropertyOwner.Device, getTypeName(), getId(), getName(), PropertyType.String, key));
                }
            }
        }

        // Preset properties may need a network load through getPresets. A failure there is logged,
        // and the list is returned without preset entries.
        try {
            for (Preset preset : getPresets()) {
                properties.add(new Property(PropertyOwner.Device, getTypeName(), getId(), getName(), PropertyType.Int, "preset_name#" + preset.getId()));
                properties.add(new Property(PropertyOwner.Device, getTypeName(), getId(), getName(), PropertyType.Int, "preset_image#" + preset.getId()));
            }
        } catch (Exception e) {
            Log.logThrowable("Error while calculate Bluesound Presets EventDescriptors", LogCategory.GATEWAYCOMM, e);
        }

        return properties.toArray(new Property[properties.size()]);
    }

    @Override
    public Task getTask() {
        // The status may be served from the one-second cache. A loaded result is passed to the
        // system's notifyState, and any successful send yields a PlaybackStatus view; a failed
        // send gives null.
        StatusRequest request = new StatusRequest();
        if (sendCommand(request)) {
            if (request.isLoaded()) {
                gateway.notifyState(getId(), request);
            }
            return new PlaybackStatus(request);
        }
        return null;
    }

    public void setElapsedSeconds(int elapsedSeconds) {
        this.elapsedSeconds = elapsedSeconds;
        this.secsTime = new Date().getTime();
    }

    /**
     * Reads progress, total length and running state straight from the status values. secs and
     * totlen must be numeric, or parseInt throws.
     */
    private class PlaybackStatus implements Task {
        private StatusRequest status;

        public PlaybackStatus(StatusRequest status) {
            this.status = status;
        }

        @Override
        public int getProgress() {
            return Integer.parseInt(status.getValue("secs"));
        }

        @Override
        public int getTotal() {
            return Integer.parseInt(status.getValue("totlen"));
        }

        @Override
        public boolean isRunning() {
            return "play".equals(status.getValue("state"));
        }

    }

    /**
     * Sets the device ready without running start, so sources and syncStatus keep whatever they
     * held.
     */
    public void markReady() {
        setConnected(true);
        initialized = true;
    }

    @Override
    public BluesoundDevice clone() {
        // Copies the same fields as copyFrom into a new instance. The copy starts uninitialized,
        // with no sources or cached status.
        BluesoundDevice device = new BluesoundDevice();
        device.setGateway(gateway);
        device.cachedName = cachedName;
        device.setConfiguredMac(getConfiguredMac());
        device.setConfiguredIp(getConfiguredIp());
        device.setPort(getPort());
        device.setId(getId());
        return device;
    }

    @Override
    public DynamicProperty[] getDynamicProperties() {
        BaseGateway2 gw = DeviceStore.getInstance().getGateway(getId(), BluesoundDevice.class);
        // gw is used only when the store holds another instance under this id; otherwise this
        // instance answers itself.
        if (gw != null && gw != this)
            return gw.getDynamicProperties();

        ArrayList<DynamicProperty> properties = new ArrayList<DynamicProperty>();
        // Falls back to the first configured BluesoundSystem when none is linked. Without any
        // system, an empty array is returned.
        BluesoundSystem gateway = getGateway();
        if (gateway == null) {
            BaseGateway2[] gateways = SetupDataManager.getInstance().getGatewaysByClass(null, BluesoundSystem.class);
            if (gateways.length > 0) {
                gateway = (BluesoundSystem) gateways[0];
            }
        }
        if (gateway != null) {
            StatusRequest request = gateway.fetchStatus(this, false);
            // state# keys are the value names in the current status, so the offered properties
            // depend on what the last status answer contained.
            String[] keys = request != null ? request.getValueNames() : new String[0];
            for (String key : keys) {
                properties.add(new DynamicProperty(DynamicProperty.Source.Gateway, getId(), "state#" + key));
            }
            // syncstate# keys come from the last sync status, and there are none until one has
            // been processed.
            for (String key : getSyncStates()) {
                properties.add(new DynamicProperty(DynamicProperty.Source.Gateway, getId(), "syncstate#" + key));
            }

            for (Preset preset : getPresets()) {
                properties.add(new DynamicProperty(DynamicProperty.Source.Gateway, getId(), "preset_name#" + preset.getId()));
                properties.add(new DynamicProperty(DynamicProperty.Source.Gateway, getId(), "preset_image#" + preset.getId()));
            }
        }
        return properties.toArray(new DynamicProperty[properties.size()]);
    }

    public String[] getSyncStates() {
        // Returns an empty array until the first sync status has been stored.
        if (syncStatus != null)
            return syncStatus.getAttributeNames();
        else
            return new String[0];
    }

    @Override
    public int getIconResource() {
        return R.drawable.media_optical_audio;
    }

    @Override
    public String getPlayingTitle() {
        BluesoundRequest current = status;
        // Returns title1 from the last status unless there is no status or its state is stop.
        if (current != null && !"stop".equals(current.getValue("state"))) {
            return status.getValue("title1");
        }
        return null;
    }

    @Override
    public String getTypeName() {
        // The model name is read once from the sync value of the stored instance, or of this one.
        // It is kept once it is non-blank, and a blank result is looked up again on later calls.
        if (StringUtils.isBlank(modelName)) {
            BluesoundDevice gw = DeviceStore.getInstance().getGateway(getId(), BluesoundDevice.class);
            if (gw != null){
                modelName = (gw != this ? gw.getSyncValue("modelName") : getSyncValue("modelName"));
            }
        }
        if (!StringUtils.isBlank(modelName)) {
            return modelName;
        }
        return "Bluesound Device";
    }

    @Override
    public String getTypeId() {
        return "BluesoundDevice";
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    public PlaybackSource getInputType() {
        return inputType;
    }

    public Preset[] getPresets() {
        synchronized (presetsLock) {
            // Presets are served from ImageCache for two minutes after a load. On the Android main
            // thread the load runs on a pool thread while this call waits, so the request stays
            // off the main thread; other threads load inline. presetsLock is held throughout.
            Object presetsO = ImageCache.getRequest(getId() + ".presets");
            if (presetsO != null) {
                return ((PresetList)presetsO).getPresets();
            }
            if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                ContextualTask task = new ContextualTask() {

                    @Override
                    public void run() {
                        setResult(loadPresets());
                    }
                };
                ThreadPool.executeAndWait(task, "Bluesound Presets Loader");
                return (Preset[]) task.getResult();
            } else {
                return loadPresets();
            }
        }
    }

    private Preset[] loadPresets() {
        // An unready device is started only if it is activated and connected. Otherwise, or if
        // start does not make it ready, no presets are returned.
        if (!isReady()) {
            if (isActivated() && isConnected()) {
                start();
            } else {
                return new Preset[0];
            }
            if (!isReady()) {
                return new Preset[0];
            }
        }

        PresetList presetList = new PresetList();
        sendCommand(presetList);
        // Only a loaded list is cached, for 2 * 60 * 1000 = 120000 ms. An unloaded list yields an
        // empty array instead.
        if (presetList.isLoaded()) {
            ImageCache.putRequest(getId() + ".presets", presetList, 2 * 60 * 1000);
        } else {
            return new Preset[0];
        }

        Preset[] presets = presetList.getPresets();
        for (Preset preset : presets) {
            // For a preset with no image, the text after the "Capture:hw:" prefix of its URL is
            // compared with each playlist name, and the image attribute of a matching name is
            // used. The playlists answer is cached for two minutes under id + ".playlists".
            if (StringUtils.isBlank(preset.getImage())) {
                String searchUrl = preset.getUrl().substring("Capture:hw:".length());
                Object object = ImageCache.getRequest(getId() + ".playlists");
                BluesoundRequest playlists;
                if (object != null) {
                    playlists = (GenericRequest) object;

                } else {
                    playlists = new GenericRequest("/Playlists");
                    sendCommand(playlists);
                    ImageCache.putRequest(getId() + ".playlists", playlists,  2 * 60 * 1000);
                }
                Node node = XmlUtils.findChild(playlists.getDocument(), "playlists");
                if (node != null) {
                    Node[] items = XmlUtils.getChildNodesByName(node, "name");
                    for (Node item : items) {

                        if (searchUrl.equals(XmlUtils.getNodeText(item))) {
                            preset.setImage(XmlUtils.getAttribute(item, "image"));
                        }
                    }
                }
                return presets;
            }
        }
        return presets;
    }

    public int getElapsedSecs() {
        // The elapsed seconds are refreshed only when the last explicit update is more than 6 s
        // old. If the cached status is at most 5 s old, its secs value is reused; otherwise a
        // fresh status is forced.
        if ((new Date().getTime() - secsTime) > 6000) {
            // For example, if secsTime is 7 s old and the status is 3 s old, the status's secs is
            // used and secsTime becomes statusTime. The next refresh then happens about 3 s later.
            if ((new Date().getTime() - statusTime) <= 5000 && status != null) {
                String secs = status.getValue("secs");
                if (StringUtils.isNumeric(secs)) {
                    elapsedSeconds = Integer.parseInt(secs);
                    secsTime = statusTime;
                }
            } else {
                // If fetchStatus returns null or a non-numeric secs, elapsedSeconds and secsTime
                // keep their old values, so the next call tries again.
                StatusRequest fresh = getGateway().fetchStatus(this, true);
                String secs = fresh != null ? fresh.getValue("secs") : null;
                if (secs != null && StringUtils.isNumeric(secs)) {
                    elapsedSeconds = Integer.parseInt(secs);
                    secsTime = new Date().getTime();
                }
            }
        }
        return elapsedSeconds;
    }

    @Override
    public String getName() {
        // A configured name wins. Otherwise cachedName is used, filled from sync status or copied
        // from another stored instance under this id. The result can be null.
        String name = super.getName();
        if (StringUtils.isBlank(name)) {
            if (StringUtils.isBlank(cachedName)) {
                BluesoundDevice gw = DeviceStore.getInstance().getGateway(getId(), BluesoundDevice.class);
                if (gw != null) {
                    if (gw != this)
                        cachedName = gw.getName();
                }
            }
            return cachedName;
        }
        return name;
    }

    @Override
    public void setConfiguredIp(String ip) {
        // Changing the IP clears cachedName, so the name is looked up again for the new address.
        super.setConfiguredIp(ip);
        cachedName = null;
    }

    public SyncType getSyncType() {
        return syncType;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    public BluesoundSystem getGateway() {
        // Finds and remembers the first BluesoundSystem in the store that lists this id. If none
        // does, the result stays null and the search runs again on the next call.
        if (gateway == null) {
            for (BaseGateway2 gateway : DeviceStore.getInstance().getGatewaysOfType(BluesoundSystem.class)) {
                BluesoundSystem sonos = (BluesoundSystem) gateway;
                if (sonos.hasDevice(getId())) {
                    this.gateway = sonos;
                    break;
                }
            }
        }
        return gateway;
    }

    @Override
    public void setConfiguredMac(String mac) {
        // Changing the MAC clears cachedName for the same reason as setConfiguredIp.
        super.setConfiguredMac(mac);
        cachedName = null;
    }

    public PlaybackSource findInputType(String imageUrl) {
        // A source is matched by URL first and by text second. spdif and analog map to OPTICAL and
        // bluetooth to BLUETOOTH. A matched source of any other input type does not end the
        // search, and no match gives UNKNOWN.
        for (Source source : sources) {
            if (source != null) {
                if (source.getUrl().equals(imageUrl)) {
                    if (source.getInputType().equals("spdif")) {
                        return PlaybackSource.OPTICAL;
                    } else if (source.getInputType().equals("analog")) {
                        return PlaybackSource.OPTICAL;
                    } else if (source.getInputType().equals("bluetooth")) {
                        return PlaybackSource.BLUETOOTH;
                    }
                } else if (source.getText().equals(imageUrl)) {
                    if (source.getInputType().equals("spdif")) {
                        return PlaybackSource.OPTICAL;
                    } else if (source.getInputType().equals("analog")) {
                        return PlaybackSource.OPTICAL;
                    } else if (source.getInputType().equals("bluetooth")) {
                        return PlaybackSource.BLUETOOTH;
                    }
                }
            }
        }
        return PlaybackSource.UNKNOWN;
    }

    public String resolveSource(String type) {
        // Returns the URL of the first source matched by lowercased URL prefix, exact input type
        // or the keyword rules below. For example, "Optical" matches an analog source. With no
        // match, the given type is returned unchanged.
        for (Source source : sources) {
            if (source != null) {
                if (source.getUrl().toLowerCase().startsWith(type)) {
                    return source.getUrl();
                } else if (source.getInputType().equals(type)) {
                    return source.getUrl();
                } else if (type.contains("Capture:hw:1,0/1/25/2") && source.getInputType().equals("spdif")) {
                    return source.getUrl();
                } else if (type.contains("Capture:hw:1,0/1/25/2") && source.getInputType().equals("analog")) {
                    return source.getUrl();
                } else if (type.toLowerCase().contains("optical") && source.getInputType().equals("analog")) {
                    return source.getUrl();
                } else if (type.toLowerCase().contains("bluetooth") && source.getInputType().equals("bluetooth")) {
                    return source.getUrl();
                }
            }
        }
        return type;
    }

    @Override
    public String uniqueName() {
        // A custom name set through setCustomName replaces the superclass's unique name.
        if (customName != null)
            return customName;
        return super.uniqueName();
    }

    public String getSyncValue(String name) {
        // Returns an empty string before any sync status has been stored.
        if (syncStatus != null)
            return syncStatus.getAttribute(name);
        return "";
    }

    @Override
    public String getAddress() {
        // Uses the device name as its address: cachedName, or else the name DeviceInfo holds for
        // this MAC. "NOT CONNECTED" is returned when neither is known, and cachedName stays null
        // so the lookup runs again.
        if (cachedName == null) {
            BluesoundDevice dev = DeviceInfo.getInstance().findByMac(getMac());
            if (dev != null) {
                cachedName = dev.getName();
            }
            if (cachedName == null) {
                return "NOT CONNECTED";
            }
        }
        return cachedName;
    }

    public boolean hasSource(String source) {
        // Uses the same matching rules as resolveSource, except that the URL prefix test is
        // case-sensitive.
        for (Source s : sources) {
            if (s != null) {
                if (s.getUrl().startsWith(source)) {
                    return true;
                } else if (s.getInputType().equals(source)) {
                    return true;
                } else if (source.contains("Capture:hw:1,0/1/25/2") && s.getInputType().equals("spdif")) {
                    return true;
                } else if (source.contains("Capture:hw:1,0/1/25/2") && s.getInputType().equals("analog")) {
                    return true;
                } else if (source.toLowerCase().contains("optical") && s.getInputType().equals("analog")) {
                    return true;
                } else if (source.toLowerCase().contains("bluetooth") && s.getInputType().equals("bluetooth")) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    @Override
    public void start() {
        // tryLock makes concurrent calls return at once instead of waiting. Callers therefore
        // check initialized again after calling start.
        if (!initLock.tryLock())
            return;
        try {
            if (initialized)
                return;
            super.start();

            if (!isConnected()) {
                // A device with no current IP, or not activated, and with no IP at all cannot
                // start. Otherwise it is marked connected.
                if ((getCurrentIp() == null || !isActivated()) && StringUtils.isBlank(getIp())) {
                    Log.log("Bluesound Gateway " + getId() + " does not alive. Initialization not possible.", LogCategory.GATEWAYCOMM);
                    return;
                }
                setConnected(true);
            }

            // Without a BluesoundSystem the device stays uninitialized, and a later call tries
            // again.
            if (getGateway() == null) {

                return;
            }

            super.start();
            // initialized is set before the probes so that processRequest, reached through
            // sendCommand on this thread, does not call start again. It is cleared if a probe
            // still fails after its retry.
            initialized = true;

            GenericRequest radioBrowse = new GenericRequest("RadioBrowse");
            radioBrowse.addParam("service", "Capture");
            sendCommand(radioBrowse);

            // Each probe gets one retry after 10 seconds, so start can block its caller for about
            // 20 seconds plus request time.
            if (!radioBrowse.isLoaded()) {
                Log.log("Bluesound Gatewy Initialization failed. Retry in 10 sec", LogCategory.GATEWAYCOMM);
                ThreadPool.sleepQuietly(10000);
                sendCommand(radioBrowse);
                if (!radioBrowse.isLoaded()) {
                    Log.log("RadioBrowse Request invalid", LogCategory.GATEWAYCOMM);
                    initialized = false;
                    return;
                }
            }

            if (radioBrowse.isLoaded()) {
                Document document = radioBrowse.getDocument();
                // Each item under radiotime becomes a Source used for input matching.
                if (document != null && XmlUtils.isParsableAs(document, "radiotime", String.class)) {
                    Node radioTime = XmlUtils.findChild(document, "radiotime");
                    Node[] sourceNodes = XmlUtils.getChildNodesByName(radioTime, "item");
                    for (Node node : sourceNodes) {
                        Source source = new Source(node);
                        sources.add(source);
                    }
                }
            }


            SyncStatusRequest syncStatusRequest = new SyncStatusRequest();
            sendCommand(syncStatusRequest);

            if (!syncStatusRequest.isLoaded() && !syncStatusRequest.isLoaded()) {
                Log.log("Bluesound Gatewy Initialization failed. Retry in 10 sec", LogCategory.GATEWAYCOMM);
                ThreadPool.sleepQuietly(10000);
                sendCommand(syncStatusRequest);
                if (!syncStatusRequest.isLoaded()) {
                    Log.log("Status Request invalid", LogCategory.GATEWAYCOMM);
                    initialized = false;
                    return;
                }
            }
            // The initialized event is fired only after both the RadioBrowse and sync status
            // probes have loaded.
            EventBus.fire(new Event(getId(), "initialized", "true"));
            initialized = true;
        } finally {
            initLock.unlock();
        }

    }
}
