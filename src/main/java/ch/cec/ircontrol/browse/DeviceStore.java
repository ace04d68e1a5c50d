/*
 * Holds the run-time registry of controls (Device2), gateways, protocol definitions, macros, macro
 * tasks and setup pages as a lazily created singleton behind the Repository interface. The add
 * methods store each item by its id, except addGateway, which keeps the first gateway registered
 * for an id. Gateway start-up is handed to ThreadPool and is skipped when NetworkManager reports
 * no network. A gateway that is not yet activated starts and then starts the UDP controls bound to
 * it, while refreshGateways(true) also starts every non-UDP control. Only the setups map has its
 * own lock, and reset empties all collections and clears the initialized flag that markInitialized
 * sets.
 */
package ch.cec.ircontrol.browse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ch.cec.ircontrol.appletv.AppleTvGateway;
import ch.cec.ircontrol.chromecast.ChromecastGateway;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.HttpGateway;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.MacroTask;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.setup.FileEntry;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.controls.FileReference;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.tuya.TuyaCloud;
import ch.cec.ircontrol.tuya.TuyaCloudGateway;
import ch.cec.ircontrol.upnp.UpnpGateway;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceStore implements Repository
{
    /**
     * Created on the first getInstance call; reset empties this instance instead of replacing it.
     */
    private static DeviceStore instance;
    private HashMap<String, Device2> controls = new HashMap<String, Device2>();
    private HashMap<String, BaseGateway2> gateways = new HashMap<String, BaseGateway2>();
    /**
     * Protocol definitions keyed by id, read back only through getModule.
     */
    private HashMap<String, ProtocolDefinition> modules = new HashMap<String, ProtocolDefinition>();
    private HashMap<String, Macro> macros = new HashMap<String, Macro>();
    /**
     * Setup pages are keyed by their file name, which also serves as the id for getSetup and
     * suggestSetupId; most accesses lock on this map itself rather than on the store.
     */
    private HashMap<String, SetupPage2> setups = new HashMap<String, SetupPage2>();
    /**
     * Kept in insertion order, and the same task can be added more than once.
     */
    private ArrayList<MacroTask> macroEntries = new ArrayList<MacroTask>();
    /**
     * Set by markInitialized and cleared by reset; the store only reports it through isInitialized
     * and never acts on it.
     */
    private boolean initialized = false;

    private DeviceStore()
    {
    }

    /**
     * Synchronized so that two first calls racing each other still create a single instance.
     */
    public static synchronized DeviceStore getInstance()
    {
        if (instance == null) {
            instance = new DeviceStore();
        }
        return instance;
    }

    @Override
    public Bitmap loadBitmap(String path)
    {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Goes through findGateway, so the "gw.UPnP", "http:" and "https:" ids can yield a gateway
     * even when none was registered; a gateway of another class gives null rather than a
     * ClassCastException.
     */
    @Override
    public <T extends BaseGateway2> T getGateway(String id, Class<T> clazz)
    {
        BaseGateway2 gw = findGateway(id);
        if (gw != null && clazz.isAssignableFrom(gw.getClass())) {
            return (T)gw;
        }
        return null;
    }

    /**
     * Builds an unused id from the hint, or from "target." plus the lower-cased control type, by
     * appending "-01", "-02" and so on until getControlById finds nothing. For example, with type
     * "IR" and both "target.ir" and "target.ir-01" taken, the loop returns "target.ir-02". Because
     * getControlById strips a "CC-" prefix on a miss, a hint "CC-x" counts as taken when "x"
     * exists.
     */
    public String generateControlId(Device2 action, String hint)
    {
        if (hint == null) {
            hint = "target." + action.getType().toLowerCase();
        }
        String result;
        int i = 0;
        do {
            // The first pass uses the bare hint; %02d pads to two digits, so from 100 on the
            // suffix simply grows to three.
            result = hint + (i == 0 ? "" : "-" + String.format("%02d", i));
            i++;
        }
        while (getControlById(result) != null);
        return result;
    }

    /**
     * Same scheme as generateControlId with a "gw." prefix, but the taken check goes through
     * findGateway, so a hint of "gw.UPnP" creates, starts and registers a UPnP gateway while
     * checking, and "http:" or "https:" always count as taken.
     */
    public String generateGatewayId(BaseGateway2 gateway, String hint)
    {
        if (hint == null) {
            hint = "gw." + gateway.getTypeId().toLowerCase();
        }
        String result;
        int i = 0;
        do {
            result = hint + (i == 0 ? "" : "-" + String.format("%02d", i));
            i++;
        }
        while (getGateway(result, BaseGateway2.class) != null);
        return result;
    }

    @Override
    public void addControl(Device2 control)
    {
        controls.put(control.getId(), control);
    }

    @Override
    public void addProtocol(ProtocolDefinition protocol)
    {
        modules.put(protocol.getId(), protocol);
    }

    @Override
    public void addMacro(Macro macro)
    {
        macros.put(macro.getId(), macro);
    }

    @Override
    public void addMacroTask(MacroTask macroTask)
    {
        macroEntries.add(macroTask);
    }

    @Override
    public void addGateway(BaseGateway2 gateway)
    {
        // A second gateway with an existing id is ignored here; replaceGateway is the path that
        // swaps one in.
        if (gateways.get(gateway.getId()) == null) {
            gateways.put(gateway.getId(), gateway);
        }
    }

    @Override
    public void addPage(SetupPage2 page)
    {
        synchronized (setups) {
            setups.put(page.getFileName(), page);
        }
    }

    public void refreshAllGateways()
    {
        // Works on a copy of the values so the loop does not walk the live map while other code
        // adds or removes gateways.
        for (BaseGateway2 gateway : gateways.values().toArray(new BaseGateway2[0])) {
            initializeGateway(gateway, false);
        }
    }

    /**
     * The network check runs on the caller's thread and the work runs on the pool. With restart
     * true the gateway is started and its worker thread launched whatever its activation state,
     * with no control refresh. With restart false an already activated gateway is left alone;
     * otherwise it is started and refreshControlsFor then starts the UDP controls bound to it.
     */
    public void initializeGateway(final BaseGateway2 gateway, final boolean restart)
    {
        if (!NetworkManager.getInstance().isNetworkAvailable()) {
            return;
        }
        ThreadPool.execute(new NoOpTask() {
            @Override
            public void run() {
                if (restart) {
                    gateway.start();
                    gateway.startWorkerThread();
                } else if (!gateway.isActivated()) {
                    gateway.start();
                    refreshControlsFor(gateway);
                }
            }
        }, "Initialize gw " + gateway.getId());
    }

    /**
     * Synchronized on the store, the same monitor refreshControlsFor takes, and Java monitors are
     * reentrant, so the final call below does not block. For each gateway it may trigger address
     * discovery and then schedules initialization.
     */
    public synchronized void refreshGateways(boolean refreshControls)
    {
        ArrayList<String> alreadyDetected = new ArrayList<String>();
        for (BaseGateway2 gateway : gateways.values().toArray(new BaseGateway2[0])) {
            if (gateway instanceof GatewayDevice) {
                GatewayDevice uGateway = (GatewayDevice)gateway;
                // Only one gateway per type without a known address is triggered
                if (uGateway.getCurrentIp() == null && !alreadyDetected.contains(uGateway.getTypeId())) {
                    // The type is marked even when canDiscover is false, so no later gateway of
                    // that type is tried in this pass.
                    alreadyDetected.add(uGateway.getTypeId());
                    if (uGateway.canDiscover()) {
                        uGateway.getIp();
                    }
                }
            }
            if (gateway instanceof TuyaCloudGateway) {
                // The returned instance is not used; the call is made before this gateway's
                // initialization is scheduled.
                TuyaCloud.getInstance();
            }
            // The refreshControls argument doubles as the restart flag, so a full refresh restarts
            // every gateway.
            initializeGateway(gateway, refreshControls);
        }
        if (refreshControls) {
            refreshControlsFor(null);
        }
    }

    public void markInitialized()
    {
        initialized = true;
    }

    /**
     * The run-time store keeps no picture data: every entry counts as valid, findPictureCategory
     * returns null and the picture lists are empty.
     */
    @Override
    public boolean isValidPictureCategory(FileEntry unit)
    {
        return true;
    }

    /**
     * The two cases do not overlap: a null gateway starts every control that is not a UdpDevice,
     * and a non-null gateway starts only the UdpDevice controls whose gateway id equals its id. It
     * returns without starting anything when no network is available.
     */
    public void refreshControlsFor(final BaseGateway2 gateway)
    {
        synchronized (this) {
            if (!NetworkManager.getInstance().isNetworkAvailable()) {
                return;
            }
            // Iterates over a snapshot so that controls started here cannot disturb the loop by
            // changing the map.
            Device2[] controlArray = controls.values().toArray(new Device2[0]);
            for (Device2 control : controlArray) {
                if (control instanceof UdpDevice) {
                    if (gateway != null && control.getGateway().equals(gateway.getId())) {
                        control.start();
                    }
                }
                else {
                    if (gateway == null) {
                        control.start();
                    }
                }
            }
        }
    }

    @Override
    public Macro[] getMacros()
    {
        return macros.values().toArray(new Macro[macros.size()]);
    }

    /**
     * A page matches when its stored type equals either the enum constant's name or its toString,
     * so both spellings select it; no match gives an empty array.
     */
    public SetupPage2[] getSetupsOfType(PageType2 type)
    {
        synchronized (setups) {
            ArrayList<SetupPage2> result = new ArrayList<SetupPage2>();
            SetupPage2[] array = setups.values().toArray(new SetupPage2[setups.size()]);
            for (SetupPage2 page : array) {
                if (type.name().equals(page.getPageType()) || type.toString().equals(page.getPageType())) {
                    result.add(page);
                }
            }
            return result.toArray(new SetupPage2[0]);
        }
    }

    @Override
    public FileEntry findPictureCategory(String file)
    {
        // NOOP
        return null;
    }

    @Override
    public <T extends Device2> T getControl(String id, Class<T> clazz)
    {
        Device2 control = getControlById(id);
        if (control != null && clazz.isAssignableFrom(control.getClass())) {
            return (T) control;
        }
        return null;
    }

    @Override
    public Device2[] getControls()
    {
        return controls.values().toArray(new Device2[0]);
    }

    /**
     * An exact id match is tried first, so for "CC-tv" the stored "CC-tv" wins, and "tv" is
     * returned only when "CC-tv" is absent.
     */
    @Override
    @Deprecated
    public Device2 getControlById(String id)
    {
        Device2 control = controls.get(id);
        // Fall back to the id without the "CC-" prefix
        if (control == null && id != null && id.startsWith("CC-")) {
            return controls.get(id.substring(3));
        }
        return control;
    }

    @Override
    public BaseGateway2[] getGateways()
    {
        return gateways.values().toArray(new BaseGateway2[0]);
    }

    @Override
    public Macro getMacro(String id)
    {
        return macros.get(id);
    }

    @Override
    public SetupPage2[] getSetups()
    {
        synchronized (setups) {
            return setups.values().toArray(new SetupPage2[0]);
        }
    }

    public MacroTask[] getMacroEntries()
    {
        return macroEntries.toArray(new MacroTask[macroEntries.size()]);
    }

    /**
     * A null id gives null. On a miss, "gw.UPnP" builds, starts and registers a UpnpGateway under
     * its own id, so later calls find the stored one. "http:" and "https:" get a new HttpGateway
     * on each call, which is never stored.
     */
    @Override
    @Deprecated
    public BaseGateway2 findGateway(String gatewayId)
    {
        if (gatewayId == null) {
            return null;
        }
        BaseGateway2 gw = gateways.get(gatewayId);
        if (gw == null) {
            if ("gw.UPnP".equals(gatewayId)) {
                gw = new UpnpGateway();
                ((UpnpGateway)gw).start();
                gateways.put(gw.getId(), gw); // Register this gateway
            }
        }
        if (gw == null) {
            if ("http:".equals(gatewayId) || "https:".equals(gatewayId)) {
                gw = new HttpGateway(gatewayId);
            }
        }
        return gw;
    }

    /**
     * Gateways without a name are skipped, and a null name never matches. If several gateways
     * share the name, which one is returned depends on the HashMap's iteration order.
     */
    public BaseGateway2 findGatewayByName(String name)
    {
        for (BaseGateway2 gateway : gateways.values()) {
            if (gateway.getName() != null && gateway.getName().equals(name)) {
                return gateway;
            }
        }
        return null;
    }

    public String suggestGatewayId(BaseGateway2 gateway)
    {
        return generateGatewayId(gateway, null);
    }

    public ProtocolDefinition getModule(String id)
    {
        return modules.get(id);
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Rebuilds the dotted file name and inserts the counter in front of an "xml" segment from the
     * second pass on. For example, if "main.xml" is taken, the second pass turns ["main", "xml"]
     * into "main-01.xml".
     */
    public String suggestSetupId(SetupPage2 setup)
    {
        // split takes a regular expression, and "[.]" matches a literal dot, where a bare "."
        // would match every character.
        String[] elements = setup.getFileName().split("[.]");
        int i = 0;
        String result;
        do {
            result = "";
            for (String item : elements) {
                // The counter is inserted before the "xml" extension
                if ("xml".equals(item) && i > 0) {
                    result += "-" + String.format("%02d", i);
                }
                if (result.length() > 0) {
                    result += ".";
                }
                result += item;
            }
            i++;
        }
        while (getSetup(result) != null);
        return result;
    }

    public void clearMacroEntries()
    {
        macroEntries.clear();
    }

    /**
     * The removed control gets onLoaded called, the same hook replaceControl calls on a control it
     * replaces.
     */
    public void removeControl(Device2 target)
    {
        controls.remove(target.getId());
        target.onLoaded();
    }

    public void removeMacro(Macro macro)
    {
        macros.remove(macro.getId());
    }

    /**
     * The allowed gateway class comes from SetupDataManager.deviceToGatewayClasses keyed by the
     * control class. When that map has no entry, the result is empty; otherwise every gateway that
     * is an instance of that class is returned, subclasses included.
     */
    @Override
    public BaseGateway2[] getGatewaysForControlType(Class<? extends Device2> controlType)
    {
        Class<? extends BaseGateway2> validGatewayType = SetupDataManager.deviceToGatewayClasses.get(controlType);
        ArrayList<BaseGateway2> results = new ArrayList<BaseGateway2>();
        for (BaseGateway2 gateway : gateways.values()) {
            if (validGatewayType != null && validGatewayType.isInstance(gateway)) {
                results.add(gateway);
            }
        }
        return results.toArray(new BaseGateway2[results.size()]);
    }

    public BaseGateway2[] getGatewaysOfType(Class gatewayType)
    {
        ArrayList<BaseGateway2> results = new ArrayList<BaseGateway2>();
        for (BaseGateway2 gateway : gateways.values()) {
            if (gatewayType.isInstance(gateway)) {
                results.add(gateway);
            }
        }
        return results.toArray(new BaseGateway2[results.size()]);
    }

    /**
     * Matches on exact, case-sensitive equality of each control's gateway id against the given id.
     */
    @Override
    public Device2[] getControlsByGateway(String gateway)
    {
        ArrayList<Device2> result = new ArrayList<Device2>();
        for (Device2 candidate : getControls()) {
            if (candidate.getGateway().equals(gateway)) {
                result.add(candidate);
            }
        }
        return result.toArray(new Device2[result.size()]);
    }

    @Override
    public FileReference[] getPictureFiles(FileEntry unit)
    {
        return new FileReference[0];
    }

    @Override
    public FileEntry[] getPictureCategories()
    {
        return new FileEntry[0];
    }

    /**
     * The run-time store keeps no picture categories (see getPictureCategories); the setup side does.
     */
    @Override
    public boolean addPictureCategory(FileEntry pictureCategory)
    {
        return false;
    }

    @Override
    public SetupPage2 getSetup(String setupId)
    {
        return setups.get(setupId);
    }

    /**
     * Removal stops the argument's worker and also the instance registered under the same id,
     * which may be a different object. Controls owned by Hue, Chromecast and Apple TV gateways are
     * taken out of the control map, and the Apple TV gateway is logged out first. Finally the
     * gateway's entry is removed by id and its worker thread and loop are stopped.
     */
    public void removeGateway(BaseGateway2 gateway)
    {
        gateway.stopWorkerThread();
        BaseGateway2 g = findGateway(gateway.getId());
        if (g != null) {
            g.stopWorkerThread();
            g.stopWorkerLoop();
        }
        gateways.remove(gateway);

        if (gateway instanceof HueGateway) {
            for (Device2 device : ((HueGateway) gateway).getLights()) {
                controls.remove(device.getId());
            }
        }

        if (gateway instanceof ChromecastGateway) {
            Device2 device = ((ChromecastGateway) gateway).getChromecastTarget();
            controls.remove(device.getId());
        }

        if (gateway instanceof AppleTvGateway) {
            AppleTvGateway appleTvGateway = ((AppleTvGateway) gateway);
            appleTvGateway.logout();
            Device2 device = ((AppleTvGateway) gateway).getAppleTvDevice();
            controls.remove(device.getId());
        }

        gateways.remove(gateway.getId());
        gateway.stopWorkerThread();
        gateway.stopWorkerLoop();
    }

    public void removeSetup(SetupPage2 page)
    {
        synchronized (setups) {
            setups.remove(page.getFileName());
        }
    }

    /**
     * The previous control with the same id gets onLoaded. The new one then replaces it, has its
     * commands rehashed and is started at once on the caller's thread, with no network check.
     */
    public void replaceControl(Device2 control)
    {
        Device2 oldControl = controls.get(control.getId());
        if (oldControl != null) {
            oldControl.onLoaded();
        }
        controls.put(control.getId(), control);
        control.rehashCommands();
        control.start();
    }

    /**
     * Unlike addGateway, this overwrites the entry. The old instance's worker thread and loop are
     * stopped before the new one is stored, and the new one is then initialized with restart true,
     * so it starts only when a network is available.
     */
    public void replaceGateway(BaseGateway2 gateway)
    {
        BaseGateway2 old = gateways.get(gateway.getId());
        if (old != null) {
            old.stopWorkerThread();
            old.stopWorkerLoop();
        }
        gateways.put(gateway.getId(), gateway);
        initializeGateway(gateway, true);
    }

    /**
     * An existing page with the same file name is updated in place, so code holding that page
     * object sees the new size, name, enabled state and type; only an unknown file name adds the
     * given object.
     */
    public void updateSetup(SetupPage2 setup)
    {
        synchronized (setups) {
            SetupPage2 oldSetup = setups.get(setup.getFileName());
            if (oldSetup != null) {
                oldSetup.setBasePageHeight(setup.getBasePageHeight());
                oldSetup.setBasePageWidth(setup.getBasePageWidth());
                oldSetup.setPageName(setup.getPageName());
                oldSetup.setEnabled(setup.isEnabled());
                oldSetup.setPageType(setup.getPageType());
            } else {
                setups.put(setup.getFileName(), setup);
            }
        }
    }

    public void reset()
    {
        // Only worker threads are stopped here, not worker loops, before every collection is
        // emptied.
        for (BaseGateway2 gateways : gateways.values()) {
            gateways.stopWorkerThread();
        }
        controls.clear();
        gateways.clear();
        modules.clear();
        macros.clear();
        setups.clear();
        macroEntries.clear();
        initialized = false;
        Log.log("Device Store reseted", LogCategory.APPLICATION);
    }

    /**
     * Returns every GatewayDevice whose MAC equals the id exactly; gateways that are not
     * GatewayDevice, or have no MAC, are skipped, and no match gives an empty array.
     */
    public GatewayDevice[] getGatewaysByMac(String id)
    {
        ArrayList<GatewayDevice> result = new ArrayList<GatewayDevice>();
        for (BaseGateway2 gateway : gateways.values()) {
            if (gateway instanceof GatewayDevice) {
                if (((GatewayDevice) gateway).getMac() != null
                    && ((GatewayDevice) gateway).getMac().equals(id)) {
                    result.add((GatewayDevice)gateway);
                }
            }
        }
        return result.toArray(new GatewayDevice[result.size()]);
    }

}
