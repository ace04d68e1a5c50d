/*
 * Drives a Chromecast on the network as a gateway. It finds the device in one of three ways: by
 * its known IP, by an mDNS response carrying its stored id, or by a broadcast matching its
 * configured MAC. It then connects through the ChromeCast client and relays play, pause, mute and
 * volume commands. Volume, title, track length, position and cover image are served as dynamic
 * properties, mostly from status snapshots reused for one second. start() is the single entry that
 * either connects or begins discovery. The uuid survives saves through toXmlFields and the Node
 * constructor.
 */
package ch.cec.ircontrol.chromecast;

import android.os.Build;

import ch.cec.ircontrol.api.request.ArtworkRequest;
import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.broadcast.BroadcastService;
import ch.cec.ircontrol.broadcast.ChromecastBroadcastService;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.TaskHolder;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.GatewayMarker;
import ch.cec.ircontrol.net.DnsResponse;
import ch.cec.ircontrol.net.MulticastDnsService;
import ch.cec.ircontrol.net.ResponseFilter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.upnp.UpnpGateway;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Node;

import su.litvak.chromecast.api.v2.Application;
import su.litvak.chromecast.api.v2.ChromeCast;
import su.litvak.chromecast.api.v2.Media;
import su.litvak.chromecast.api.v2.MediaStatus;
import su.litvak.chromecast.api.v2.Status;

public class ChromecastGateway extends GatewayDevice implements ResponseFilter, TaskHolder, GatewayMarker {

    /**
     * Taken with tryLock in start(), so a caller arriving while a start is running returns at once
     * instead of waiting.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private ChromecastTarget chromecastTarget;
    /**
     * Null until connectChromecast succeeds, and set back to null when connecting fails; isReady()
     * tests exactly this.
     */
    private ChromeCast chromeCast;

    /**
     * Device id from the mDNS TXT record "id" or from the saved XML; accepts() uses it to find the
     * device again when no IP is known.
     */
    private String uuid;
    private String friendlyName;

    private MediaStatus mediaStatus;
    private Status status;

    /**
     * Milliseconds of the last status refresh attempt; zero means none has been made yet.
     */
    private long lastStatusTime;
    private long lastMediaStatusTime;

    public ChromecastGateway() {

    }

    /**
     * Restores a saved gateway from its XML node, reading the optional uuid element, and registers
     * a ChromecastTarget control bound to this gateway's id.
     */
    public ChromecastGateway(Node node) {
        super(node);
        if (XmlUtils.isParsableAs(node, "uuid", String.class)) {
            uuid = XmlUtils.getChildText(node, "uuid");
        }
        chromecastTarget = new ChromecastTarget(getId());
        chromecastTarget.setGateway(getId());
        DeviceStore.getInstance().addControl(chromecastTarget);
        MulticastDnsService.getInstance();
    }

    /**
     * Cast devices listen on TCP port 8009; the editor pre-fills this value.
     */
    public static int getDefaultPort() {
        return 8009;
    }

    @Override
    public int getIconResource() {
        return R.drawable.krfb;
    }

    /**
     * Returns the running app's media status, refreshing it at most once per second. A refresh
     * first gets the device status, which has its own cache, and asks for media status only when
     * an app is running. With no app, each of the five attempts sees the same cached status, so
     * the method logs and returns null. Exceptions are logged and retried after 100 ms.
     */
    private MediaStatus fetchMediaStatus() {
        if (chromeCast != null) {
            // a media status younger than one second is reused
            if (lastMediaStatusTime == 0 || mediaStatus == null || new Date().getTime() - lastMediaStatusTime > 1000) {
                // The timestamp is set before the attempts, so a failed refresh still holds off
                // further refreshes for one second while an earlier snapshot exists.
                lastMediaStatusTime = new Date().getTime();
                for (int attempt = 0; attempt < 5; attempt++) {
                    try {
                        Status status = fetchStatus();
                        if (status != null) {
                            Application app = status.getRunningApp();
                            if (app != null) {
                                mediaStatus = chromeCast.getMediaStatus();
                                return mediaStatus;
                            }
                        }
                    } catch (Exception e) {
                        ThreadPool.sleepQuietly(100);
                        Log.logThrowable("Error while reading MediaStatus", LogCategory.GATEWAYCOMM, e);
                    }
                }
                Log.logWithoutThrowable("Error while receiving Status on Chromcast " + getId(), LogCategory.GATEWAYCOMM);
                return null;
            }
            return mediaStatus;
        }
        return null;
    }


    /**
     * Reuses a snapshot younger than 1000 ms. Otherwise it makes up to five getStatus calls 100 ms
     * apart, about half a second at worst, before logging and returning null. A successful fetch
     * replaces the shared status field.
     */
    private Status fetchStatus() {
        if (chromeCast != null) {
            // a status younger than one second is reused
            if (lastStatusTime == 0 || status == null || new Date().getTime() - lastStatusTime > 1000) {
                lastStatusTime = new Date().getTime();
                for (int attempt = 0; attempt < 5; attempt++) {
                    try {
                        status = chromeCast.getStatus();
                        return status;
                    } catch (Exception e) {
                        ThreadPool.sleepQuietly(100);
                    }
                }
                Log.logWithoutThrowable("Error while receiving Status on Chromcast " + getId(), LogCategory.GATEWAYCOMM);
                return null;
            }
            return status;
        }
        return null;
    }

    public ChromecastTarget getChromecastTarget() {
        return chromecastTarget;
    }

    /**
     * Opens a new client to the current IP and port. On failure the client is dropped, so
     * isReady() stays false and a later start() can try again.
     */
    private void connectChromecast() {
        MulticastDnsService.getInstance();
        try {
            chromeCast = new ChromeCast(getIp(), getPort());
            chromeCast.connect();
        } catch (Exception e) {
            Log.logThrowable("Error while initialize Chromecast Gateway", LogCategory.GATEWAYCOMM, e);
            chromeCast = null;
            return;
        }

        Log.logVerbose("Chromecast Device detected " + getId(), LogCategory.GATEWAYCOMM);
    }

    @Override
    public boolean isReady() {
        return chromeCast != null;
    }


    @Override
    protected boolean isCommandAllowed() {
        return true;
    }

    @Override
    public boolean usesWorkerThread() {
        return true;
    }

    @Override
    protected void startDiscovery() {
        // Adopts the IP of the broadcast whose MAC matches this gateway's configured MAC.
        BroadcastService bcs = new ChromecastBroadcastService();
        bcs.setListener(new Sink() {
            @Override
            public void write(Object data) {
                if (data instanceof BroadcastData) {
                    BroadcastData bc = (BroadcastData) data;
                    // The configured MAC is lowercased before it is compared, and only a gateway
                    // with no current IP adopts the announced address, so a known address is never
                    // overwritten here.
                    if (getConfiguredMac() != null && getConfiguredMac().toLowerCase().equals(bc.getMac()) && getCurrentIp() == null) {
                        setConfiguredIp(bc.getIp());
                        // Now that an IP is set, getAddress() may resolve a UPnP friendly name;
                        // storing it keeps the result.
                        setFriendlyName(getAddress());

                        if (!isReady()) {
                            start();
                        }
                    }
                }
            }
        });
        bcs.start();
    }

    @Override
    public boolean canDiscover() {
        return true;
    }

    @Override
    public boolean isLegacyAndroid() {
        return Build.VERSION.SDK_INT < 29;
    }

    @Override
    public EditItem getEditItem() {
        return new ChromecastGatewayEditor(this);
    }

    /**
     * First polls getStatus up to 50 times, 100 ms apart, roughly five seconds, until the client
     * answers; the wait runs even when no client exists. It then reads the requested path. A path
     * without a value here, or one whose read throws, falls through to the superclass.
     */
    @Override
    public Object getProperty(DynamicProperty property) {
        try {
            for (int attempt = 0; attempt < 50; attempt++) {
                try {
                    if (chromeCast != null && chromeCast.getStatus() != null) {
                        break;
                    }
                } catch (Exception e) {
                    Log.logThrowable("Error while reading status", LogCategory.GATEWAYCOMM, e);
                }

                ThreadPool.sleepQuietly(100);
            }
            if (property != null) {
                // Volume comes back as a percentage string; for example, a level of 0.42 becomes
                // "42".
                if ("volume".equals(property.getPath())) {
                    Integer ret = getVolume();
                    if (ret != null) {
                        return Integer.toString(ret);
                    }
                } else if ("title".equals(property.getPath())) {
                    Status status = fetchStatus();
                    if (chromeCast != null && status != null) {
                        MediaStatus ms = fetchMediaStatus();

                        if (ms != null && ms.media != null) {
                            if (ms.media != null) {
                                Object ret = ms.media.metadata.get("title");
                                return ret;
                            }
                        }
                    }
                } else if ("tracklen".equals(property.getPath())) {
                    Status status = fetchStatus();
                    if (chromeCast != null && status != null) {
                        MediaStatus ms = fetchMediaStatus();
                        if (ms != null && ms.media != null) {
                            if (ms.media != null) {
                                // Duration in seconds, truncated to an int string; for example,
                                // 215.7 gives "215".
                                return Integer.toString(ms.media.duration.intValue());
                            }
                        }
                    }
                } else if ("currenttime".equals(property.getPath())) {
                    Status status = fetchStatus();
                    if (chromeCast != null && status != null) {
                        MediaStatus ms = fetchMediaStatus();
                        if (ms != null && ms.media != null) {
                            if (ms.media != null) {
                                // Playback position, truncated to whole seconds.
                                return Integer.toString((int) ms.currentTime);
                            }
                        }
                    }
                } else if ("image".equals(property.getPath())) {
                    Status status = fetchStatus();
                    if (chromeCast != null && status != null) {
                        MediaStatus ms = fetchMediaStatus();
                        if (ms != null && ms.media != null) {
                            Media media = ms.media;
                            if (media != null) {
                                // Cover art is the "url" of the first entry in the metadata
                                // "images" list. The image is loaded here and returned as a
                                // bitmap, not as a string.
                                Object coverImg = media.metadata.get("images");
                                String url;
                                if (coverImg instanceof ArrayList) {
                                    if (((ArrayList) coverImg).size() > 0) {
                                        coverImg = ((ArrayList) coverImg).get(0);
                                        if (coverImg instanceof HashMap) {
                                            url = ((HashMap) coverImg).get("url").toString();
                                            ArtworkRequest ar = new ArtworkRequest(url);
                                            ar.load();
                                            return ar.getBitmap();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if ("initialized".equals(property.getPath())) {
                    if (isReady()) {
                        return ("true");
                    } else {
                        return ("false");
                    }
                }
            }
        } catch (Exception e) {
            // One catch covers every path; after logging, the superclass still gets to answer.
            Log.logThrowable("Error while receiving Chromecast Property " + property.getPath(), LogCategory.GATEWAYCOMM, e);
        }

        return super.getProperty(property);
    }


    @Override
    public void executeCommand(Device2 device, Command command) {
        Log.log("Process Command " + command.getKey() + " on ChromeCast Gateway " + getId(), LogCategory.GATEWAYCOMM);

        if (command instanceof ChromecastCommand) {
            try {
                if ("pause".equals(command.getKey())) {
                    if (chromeCast != null) {
                        chromeCast.pause();
                        chromeCast.getRunningApp();
                    }
                } else if ("play".equals(command.getKey())) {
                    if (chromeCast != null) {
                        chromeCast.play();
                    }
                } else if ("muteon".equals(command.getKey())) {
                    if (chromeCast != null) {
                        chromeCast.setMuted(true);
                    }
                } else if ("muteoff".equals(command.getKey())) {
                    if (chromeCast != null) {
                        chromeCast.setMuted(false);
                    }
                } else if ("volume".equals(command.getKey())) {
                    if (chromeCast != null) {
                        String val = ((ChromecastCommand) command).getValue();
                        if (StringUtils.isNumeric(val)) {
                            // Command values are percentages, while the client takes a level from
                            // 0 to 1; for example, "75" becomes 0.75.
                            float fval = Float.parseFloat(val) / 100f;
                            chromeCast.setVolume(fval);
                        }
                    }
                }
            } catch (Exception e) {
                Log.logThrowable("Error while processing ChromeCast Command ", LogCategory.GATEWAYCOMM, e);
            }
        }
    }


    @Override
    public boolean accepts(DnsResponse response) {
        if (response.getDisplayName().endsWith("_googlecast._tcp.local")) {
            if (getCurrentIp() != null && getCurrentIp().equals(response.getHostAddress())) {
                if (!isReady()) {
                    start();
                    this.setName(response.getTextRecord("fn"));
                }

                if (StringUtils.isEmpty(uuid)) {
                    uuid = response.getTextRecord("id");
                    // Saved at once, so later runs can match the device by uuid when no IP is
                    // known.
                    save();
                }
                setConnected(true);
                return true;
            } else if (!StringUtils.isEmpty(uuid)) {
                if (uuid.equals(response.getTextRecord("id")) && getCurrentIp() == null) {
                    setIp(response.getHostAddress());
                    setName(response.getTextRecord("fn"));
                    setConnected(true);
                    start();
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public DynamicProperty[] getDynamicProperties() {
        return new DynamicProperty[]{
                new DynamicProperty(DynamicProperty.Source.Gateway, getId(), "volume"),
                new DynamicProperty(DynamicProperty.Source.Gateway, getId(), "image"),
                new DynamicProperty(DynamicProperty.Source.Gateway, getId(), "title"),
                new DynamicProperty(DynamicProperty.Source.Gateway, getId(), "tracklen"),
                new DynamicProperty(DynamicProperty.Source.Gateway, getId(), "currenttime"),
                new DynamicProperty(DynamicProperty.Source.Device, getId(), "initialized")
        };
    }


    @Override
    public Property[] getProperties() {
        ArrayList<Property> list = new ArrayList<>();
        list.addAll(Arrays.asList(super.getProperties()));
        Property p = new Property(Property.PropertyOwner.Device, getTypeName(), getId(), getName(), Property.PropertyType.Boolean, "initialized");
        p.addAllowedValue("true");
        p.addAllowedValue("false");
        list.add(p);

        list.add(new Property(Property.PropertyOwner.Device, getTypeName(), getId(), getName(),
                Property.PropertyType.Int, "volume"));

        return list.toArray(new Property[list.size()]);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String value) {
        uuid = value;
    }

    @Override
    public String getAddress() {
        if (friendlyName == null && getCurrentIp() != null) {
            try {
                UpnpGateway upnp = DeviceStore.getInstance().getGateway("gw.UPnP", UpnpGateway.class);
                if (upnp != null) {
                    UpnpDevice ud = upnp.findDeviceByUrlPart(getIp());
                    if (ud != null) {
                        friendlyName = ud.getDescriptionField("friendlyName");
                    }
                }
            } catch (Exception e) {
                Log.logWithoutThrowable("Error while determine UPnP Name of Chromcast Device", LogCategory.GATEWAYCOMM);
            }
        }

        return friendlyName;
    }

    @Override
    public Task getTask() {
        return new MediaProgress();
    }

    @Override
    public String toXmlFields(String tab) {
        String ret = "";
        ret += super.toXmlFields(tab);

        if (!StringUtils.isEmpty(uuid)) {
            ret += tab + "<uuid>" + uuid + "</uuid>\r\n";
        }
        return ret;
    }

    @Override
    public void start() {
        if (!lock.tryLock()) {
            return;
        }
        try {
            super.start();
            if (getCurrentIp() != null && !isReady()) {
                connectChromecast();
                // Fired after each connect attempt; the initialized property reports whether a
                // client actually exists.
                EventBus.fire(new Event(getId(), "initialized", true));
            } else if (getCurrentIp() == null) {
                startDiscovery();
            }

            if (chromecastTarget == null) {
                chromecastTarget = new ChromecastTarget(getId());
                chromecastTarget.setGateway(getId());
                DeviceStore.getInstance().addControl(chromecastTarget);
            }
        } finally {
            lock.unlock();
        }
    }


    @Override
    public String getTypeName() {
        return "Chromecast";
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isSecured() {
        return true;
    }

    /**
     * Reads volume straight from the client, bypassing the cached status, and scales the 0 to 1
     * level to a percent truncated toward zero; for example, 0.555 gives 55. Returns null when not
     * connected or on error.
     */
    public Integer getVolume() {
        try {
            if (chromeCast != null) {
                Status status = chromeCast.getStatus();
                if (status != null && status.volume != null) {
                    return new Integer((int) (status.volume.level * 100));
                }
            } else {
                Log.logError("ChromeCast Device " + getId() + " is not initialized.", LogCategory.GATEWAYCOMM);
            }
        } catch (Exception e) {
            Log.logThrowable("Error while determine Volume of ChromeCast Device", LogCategory.GATEWAYCOMM, e);
        }
        return null;
    }

    @Override
    public String getTypeId() {
        return "ChromeCast";
    }

    @Override
    public boolean isEditable() {
        return true;
    }


    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }


    /**
     * Progress task over one media status snapshot taken at construction; its values do not change
     * afterwards.
     */
    private class MediaProgress implements Task {

        private MediaStatus ms;

        public MediaProgress() {
            fetchStatus();
            ms = fetchMediaStatus();
        }

        @Override
        public int getProgress() {
            // Without a snapshot, progress and total both report 1.
            if (ms != null) {
                return (int) ms.currentTime;
            } else {
                return 1;
            }
        }

        @Override
        public int getTotal() {
            if (ms != null && ms.media != null && ms.media.duration != null) {
                return ms.media.duration.intValue();
            } else {
                return 1;
            }
        }

        @Override
        public boolean isRunning() {
            // Counts as running only while the snapshot's player state is PLAYING; any other state
            // counts as not running.
            if (ms != null) {
                return ms.playerState.equals(MediaStatus.PlayerState.PLAYING);
            }

            return false;
        }
    }
}
