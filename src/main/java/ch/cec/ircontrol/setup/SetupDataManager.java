/*
 * Holds the editable setup as one shared instance: gateways, devices, pages, macros, macro tasks,
 * protocol templates and picture categories, read from XML files under the app files directory by
 * loadData on first access. Edits change the in-memory lists, while removals go into separate
 * queues that the save methods later apply to DeviceStore, the store the running app reads from.
 * Each save writes its XML file first and then pushes the changes to DeviceStore; pendingFlags
 * records which saves are due so saveIfNeeded can run them in one pass. Getters that return
 * devices first add devices owned by Hue, FritzBox, Chromecast, Bulb and Apple TV gateways. The
 * class also builds unique ids, scales the base configuration to the screen and lists picture
 * files.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.MacroTask;
import ch.cec.ircontrol.macro.ScheduleManager;
import ch.cec.ircontrol.setup.controls.ControlRepository;
import ch.cec.ircontrol.setup.controls.FileReference;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.PageMenuWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.TextButtonWidget;
import ch.cec.ircontrol.widget.TextLabelWidget;
import ch.cec.ircontrol.widget.Widget;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.data.ArchiveManager;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.HttpTarget;
import ch.cec.ircontrol.device.IrTarget;
import ch.cec.ircontrol.device.ItPowerTarget;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.device.Refreshable;
import ch.cec.ircontrol.device.SonyTarget;
import ch.cec.ircontrol.device.TargetRegistry;
import ch.cec.ircontrol.device.TcpDevice;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.HttpGateway;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.gateway.IntertechnoGateway;
import ch.cec.ircontrol.gateway.MyStromGateway;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.gateway.TcpGateway;
import ch.cec.ircontrol.gateway.UdpGateway;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.hue.GroupDeleteRequest;
import ch.cec.ircontrol.hue.HueBridgeRequest;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.hue.HueGroup;
import ch.cec.ircontrol.hue.HueLight;
import ch.cec.ircontrol.hue.HueResource;
import ch.cec.ircontrol.hue.LightDeleteRequest;
import ch.cec.ircontrol.broadlink.BroadlinkGateway;
import ch.cec.ircontrol.broadlink.BroadlinkIrTarget;
import ch.cec.ircontrol.broadlink.BroadlinkRcTarget;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.openhab.OpenHabThing;
import ch.cec.ircontrol.chromecast.ChromecastGateway;
import ch.cec.ircontrol.chromecast.ChromecastTarget;
import ch.cec.ircontrol.irdroid.IrDroidTarget;
import ch.cec.ircontrol.irdroid.IrDroidUsbGateway;
import ch.cec.ircontrol.irblaster.IRBlasterDevice;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.appletv.AppleTvDevice;
import ch.cec.ircontrol.appletv.AppleTvGateway;
import ch.cec.ircontrol.fritzbox.BaseDevice;
import ch.cec.ircontrol.fritzbox.FritzBoxGateway;
import ch.cec.ircontrol.fritzbox.ThermostatDevice;
import ch.cec.ircontrol.itach.GcItachTarget;
import ch.cec.ircontrol.itach.GcRelayTarget;
import ch.cec.ircontrol.itach.GcSensorTarget;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.itach.SerialTarget;
import ch.cec.ircontrol.mystrom.Bulb;
import ch.cec.ircontrol.mystrom.BulbDevice;
import ch.cec.ircontrol.mystrom.MyStromBulbGroup;
import ch.cec.ircontrol.mystrom.MyStromSwitch;
import ch.cec.ircontrol.tuya.EachenDevice;
import ch.cec.ircontrol.tuya.EachenIrTransmitter;
import ch.cec.ircontrol.tuya.PearlDevice;
import ch.cec.ircontrol.tuya.PearlIrTransmitter;
import ch.cec.ircontrol.tuya.SmartLifeIrDevice;
import ch.cec.ircontrol.tuya.SmartLifeIrTransmitter;
import ch.cec.ircontrol.tuya.TuyaCloud;
import ch.cec.ircontrol.util.Marker;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * loadData passes this instance to each PageLayoutParser, so the Repository add methods here are
 * the way parsed gateways, devices, pages, macros, tasks, protocols and picture categories can
 * reach the lists.
 */
public class SetupDataManager implements Repository, Marker {
	
	/**
	 * getPictureFiles lowercases each file name before matching these suffixes, so ".JPG" is also
	 * accepted.
	 */
	public static final String[] imageExtensions = new String[] {".jpg", ".png", ".gif"};

	/**
	 * Paths relative to the files directory; installBaseConfiguration creates each one with mkdirs
	 * before restoring the base archive into that directory.
	 */
	public static final String[] storageDirectories = new String[] {"device", "int/pic/channels", "pic/channels", "log"};

    /**
     * Created lazily by getInstance; reset sets it to null so that the next getInstance call
     * builds a new, empty manager.
     */
    private static SetupDataManager instance;
    
    /**
     * Static while the lists belong to the instance; reset and installBaseConfiguration set it to
     * false so that the next loadData parses the files again.
     */
    private static boolean initialized = false;
    
    /**
     * Static, so it survives reset. savePages adds the name of each page it saves on every pass,
     * so the same name can appear more than once, and ArrayList.remove drops only the first match.
     * Widget and Notification pages leave the list once their change event has been fired;
     * cleanPendingPages drops names that are missing or belong to View pages.
     */
    private static ArrayList<String> pendingPageNames = new ArrayList<String>();
    
    /**
     * Key is the exact device class, so getGatewaysForControlType finds an entry only for a class
     * listed here, not for its subclasses. Several device classes can share one gateway class; for
     * example, HueLight and HueGroup both map to HueGateway. getDeviceTypes reads the map in
     * reverse.
     */
    public static HashMap<Class<? extends Device2>, Class<? extends BaseGateway2>> deviceToGatewayClasses = new HashMap<Class<? extends Device2>, Class<? extends BaseGateway2>>();
    
    static {
    	deviceToGatewayClasses.put(HarmonyDevice.class, HarmonyGateway.class);
    	deviceToGatewayClasses.put(IrTarget.class, IRTransGateway.class);
    	deviceToGatewayClasses.put(SonyTarget.class, SonyIrGateway.class);
    	deviceToGatewayClasses.put(UdpDevice.class, UdpGateway.class);
    	deviceToGatewayClasses.put(MyStromSwitch.class, MyStromGateway.class);
    	deviceToGatewayClasses.put(BulbDevice.class, Bulb.class);
    	deviceToGatewayClasses.put(MyStromBulbGroup.class, Bulb.class);
    	deviceToGatewayClasses.put(ItPowerTarget.class, IntertechnoGateway.class);
    	deviceToGatewayClasses.put(HueLight.class, HueGateway.class);
    	deviceToGatewayClasses.put(HueGroup.class, HueGateway.class);
    	deviceToGatewayClasses.put(BroadlinkIrTarget.class, BroadlinkGateway.class);
    	deviceToGatewayClasses.put(BroadlinkRcTarget.class, BroadlinkGateway.class);
    	deviceToGatewayClasses.put(OpenHabThing.class, OpenHabGateway.class);
    	deviceToGatewayClasses.put(ChromecastTarget.class, ChromecastGateway.class);
    	deviceToGatewayClasses.put(IrDroidTarget.class, IrDroidUsbGateway.class);
    	deviceToGatewayClasses.put(IRBlasterDevice.class, IRBlasterGateway.class);
    	deviceToGatewayClasses.put(HttpTarget.class, HttpGateway.class);
    	deviceToGatewayClasses.put(GcItachTarget.class, ItachGateway.class);
    	deviceToGatewayClasses.put(GcRelayTarget.class, ItachGateway.class);
    	deviceToGatewayClasses.put(GcSensorTarget.class, ItachGateway.class);
    	deviceToGatewayClasses.put(SerialTarget.class, ItachGateway.class);
    	deviceToGatewayClasses.put(AppleTvDevice.class, AppleTvGateway.class);
    	deviceToGatewayClasses.put(TcpDevice.class, TcpGateway.class);
    	deviceToGatewayClasses.put(BaseDevice.class, FritzBoxGateway.class);
    	deviceToGatewayClasses.put(ThermostatDevice.class, FritzBoxGateway.class);
    	deviceToGatewayClasses.put(PearlDevice.class, PearlIrTransmitter.class);
    	deviceToGatewayClasses.put(EachenDevice.class, EachenIrTransmitter.class);
    	deviceToGatewayClasses.put(SmartLifeIrDevice.class, SmartLifeIrTransmitter.class);
    }
    
    /**
     * If the base id is taken, the result ignores the base and comes from makeTargetId instead.
     * For example, "tv" in use on a device of type "Sony" gives "target.sony-01", or the first
     * free higher number.
     */
    public static String ensureUniqueDeviceId(Device2 device, String baseDeviceId) {
    	if (SetupDataManager.getInstance().getControlById(baseDeviceId) == null) {
			return baseDeviceId;
		}
    	return makeTargetId(device);
    }
    
	/**
	 * Counts up from 1 until it finds a free id. A type id "Hue" yields "hue-01", then "hue-02"
	 * and so on; %02d pads to at least two digits, so the 100th candidate is "hue-100". Each
	 * candidate goes through getGateway and getControl, which run loadData first.
	 */
	public static String makeGatewayId(BaseGateway2 gateway) {
		String baseId;
		int i = 0;
		for (;;) {
			i++;
			baseId = gateway.getTypeId().toLowerCase() + "-" + String.format("%02d", i);
			// An id already used by any gateway is skipped whatever its class, because
			// BaseGateway2 matches every gateway.
			if (SetupDataManager.getInstance().getGateway(baseId, BaseGateway2.class) != null) {
				continue;
			}
			// For secured gateways the id must also not match a device id; any other gateway takes
			// the first id no gateway uses.
			if (!gateway.isSecured() || SetupDataManager.getInstance().getControl(baseId, Device2.class) == null) {
				break;
			}
		}
		return baseId;
	}
	
	/**
	 * Each lookup goes through getControlById, which loads data and first adds the Hue, Chromecast
	 * and Bulb devices. So a device of type "Http" gets "target.http-01", or "target.http-02" if
	 * the first is taken, and so on.
	 */
	public static String makeTargetId(Device2 device) {
		String baseId;
		int i = 0;
		for (;;) {
			i++;
			baseId = "target." + device.getType().toLowerCase() + "-" + String.format("%02d", i);
			if (SetupDataManager.getInstance().getControlById(baseId) == null) {
				break;
			}
		}
		return baseId;
	}

	/**
	 * Private, so the only way to get an instance is getInstance.
	 */
	private SetupDataManager() {
    }

	/**
	 * Bit mask whose bits are listed above saveIfNeeded. addPendingFlag ORs bits in, savePages
	 * clears only bit 4, saveIfNeeded clears all bits, and installBaseConfiguration sets the mask
	 * to zero.
	 */
	private int pendingFlags = 0;
    
    private ArrayList<BaseGateway2> gateways = new ArrayList<BaseGateway2>();
    private ArrayList<Device2> devices = new ArrayList<Device2>();
    /**
     * Maps a device id to the relative path of its device file. Filled by setDeviceFileName or
     * lazily by getDeviceFileName, and read by devicesToXml for the Include entries.
     */
    private HashMap<String, String> deviceFileNames = new HashMap<String, String>();
    /**
     * Kept in insertion order and may hold duplicate names; getTemplate returns the first match
     * and getTemplates returns a sorted copy.
     */
    private ArrayList<ProtocolDefinition> templates = new ArrayList<ProtocolDefinition>();
    private ArrayList<SetupPage2> pages = new ArrayList<SetupPage2>();
    /**
     * Keyed by macro id, so adding a macro whose id is already present replaces the earlier one.
     */
    private HashMap<String, Macro> macros = new HashMap<String, Macro>();
    /**
     * Holds only user categories; getPictureCategories puts the two built-in categories in front
     * of these.
     */
    private ArrayList<FileEntry> pictureCategories = new ArrayList<FileEntry>();
    private ArrayList<MacroTask> macroTasks = new ArrayList<MacroTask>();
    /**
     * Queues of removals that are applied to DeviceStore by saveGateways, saveDevices, saveMacros
     * and savePages respectively, and emptied by clearAll.
     */
    private ArrayList<BaseGateway2> removedGateways = new ArrayList<BaseGateway2>();
    /**
     * Also checked by the methods that add gateway-owned devices, so a device the user removed is
     * not added back before saveDevices runs.
     */
    private ArrayList<Device2> devicesToDelete = new ArrayList<Device2>();
    private ArrayList<Macro> removedMacros = new ArrayList<Macro>();
    private ArrayList<SetupPage2> removedPages = new ArrayList<SetupPage2>();
    /**
     * Pages that are not in pages: they are never written to disk and are found only through
     * getTempPage.
     */
    private ArrayList<SetupPage2> tempPages = new ArrayList<SetupPage2>();
    /**
     * Set when a page is added, removed or saved, and cleared only by resetPagesChanged.
     */
    private boolean pagesChanged = false;
    
    /**
     * Writes the Devices.xml index built by devicesToXml; building it also refreshes
     * non-command-capable Refreshable devices. A write error is logged and not thrown.
     */
    private void writeDevicesFile() {
    	Device2[] devices = this.devices.toArray(new Device2[this.devices.size()]);
    	
    	String content = devicesToXml(devices);
		try {
			String fileName = IRControlApplication.getFilesDirPath() + "device/Devices.xml";
			File file = new File(fileName);
			file.createNewFile();
			FileOutputStream fOut;
			fOut = new FileOutputStream(file);
	        fOut.write(content.getBytes());
	        fOut.flush();
	        fOut.close();
		} catch (Exception e) {
			Log.logThrowable("Error while writing " + "device/Devices.xml", LogCategory.FILESYSTEM, e);
		}
	}
    
	/**
	 * Adds the Apple TV device that each AppleTvGateway exposes. getGateway looks the id up in the
	 * same gateways list, so the loop finds the same gateway object again.
	 */
	private void addIrDevices() {
		for (BaseGateway2 gateway : gateways) {
			if (gateway instanceof AppleTvGateway) {
				AppleTvDevice device = getGateway(gateway.getId(), AppleTvGateway.class).getAppleTvDevice();
				// Devices already in the list or queued for deletion are skipped; addControl would
				// reject a duplicate id anyway, but it would log it.
				if ((device != null) && !devices.contains(device) && !devicesToDelete.contains(device)) {
					addControl(device);
				}
			}
		}
	}
	
	/**
	 * Same pattern as above, for the target each ChromecastGateway owns.
	 */
	private void addChromeCastDevices() {
		for (BaseGateway2 gateway : gateways) {
			if (gateway instanceof ChromecastGateway) {
				ChromecastTarget target = getGateway(gateway.getId(), ChromecastGateway.class).getChromecastTarget();
				if ((target != null) && !devices.contains(target) && !devicesToDelete.contains(target)) {
					addControl(target);
				}
			}
		}
	}
    
	/**
	 * Same pattern, for the BulbDevice each Bulb gateway owns.
	 */
	private void addWidgetDevices() {
		for (BaseGateway2 gateway : gateways) {
			if (gateway instanceof Bulb) {
				BulbDevice bulb = getGateway(gateway.getId(), Bulb.class).getDevice();
				if ((bulb != null) && !devices.contains(bulb) && !devicesToDelete.contains(bulb)) {
					addControl(bulb);
				}
			}
		}
	}
	
	/**
	 * Copies a uuid from the running gateway in DeviceStore that has the same id into an edited
	 * Harmony, Chromecast or OpenHab gateway whose uuid is empty. Gateways present only in the
	 * editor are left unchanged. If any gateway was updated, saveGateways writes the file;
	 * saveGateways itself calls this method again before writing.
	 */
	private void updateGatewayUuids() {
		boolean updated = false;
		for (BaseGateway2 gateway : gateways) {
			if (gateway instanceof HarmonyGateway) {
				HarmonyGateway oldGateway = DeviceStore.getInstance().getGateway(gateway.getId(), HarmonyGateway.class);
				if (oldGateway != null) {
					String uuid = oldGateway.getUuid();
					if (!StringUtils.isEmpty(uuid)) {
						HarmonyGateway newGateway = (HarmonyGateway) gateway;
						if (StringUtils.isEmpty(newGateway.getUuid())) {
							newGateway.setUuid(uuid);
							// saveGateways replaces a gateway in DeviceStore only when its
							// isRefreshPending is set, so this marks the updated gateway for that
							// step.
							gateway.requestRefresh();
							Log.log("Update Harmony Hub with uuid " + uuid, LogCategory.GATEWAYCOMM);
							updated = true;
						}
					}
				}
			}
			if (gateway instanceof ChromecastGateway) {
				ChromecastGateway oldGateway = DeviceStore.getInstance().getGateway(gateway.getId(), ChromecastGateway.class);
				if (oldGateway != null) {
					String uuid = oldGateway.getUuid();
					if (!StringUtils.isEmpty(uuid)) {
						ChromecastGateway newGateway = (ChromecastGateway) gateway;
						if (StringUtils.isEmpty(newGateway.getUuid())) {
							newGateway.setUuid(uuid);
							gateway.requestRefresh();
							Log.log("Update ChromeCast with uuid " + uuid, LogCategory.GATEWAYCOMM);
							updated = true;
						}
					}
				}
			}
			if (gateway instanceof OpenHabGateway) {
				OpenHabGateway oldGateway = DeviceStore.getInstance().getGateway(gateway.getId(), OpenHabGateway.class);
				if (oldGateway != null) {
					String uuid = oldGateway.getUuid();
					if (!StringUtils.isEmpty(uuid)) {
						OpenHabGateway newGateway = (OpenHabGateway) gateway;
						// For OpenHab the empty check uses the configured uuid rather than
						// getUuid.
						if (StringUtils.isEmpty(newGateway.getConfiguredUuid())) {
							newGateway.setUuid(uuid);
							gateway.requestRefresh();
							Log.log("Update OpenHab Gateway with uuid " + uuid, LogCategory.GATEWAYCOMM);
							updated = true;
						}
					}
				}
			}
		}
		if (updated) {
			saveGateways();
		}
	}
    
    /**
     * Scale is a percentage, and each value is multiplied before it is divided, with integer
     * truncation. At 150, x 290 becomes 435; at 50, x 3 becomes 1. Width and height change only
     * when they are positive, so 0 or negative values stay as they are. Composite widgets pass the
     * same scale to each child recursively.
     */
    private void scaleWidget(Widget widget, int scale) {
    	widget.setX(widget.getX() * scale / 100);
    	widget.setY(widget.getY() * scale / 100);
    	widget.setRight(widget.getRight() * scale / 100);
    	widget.setBottom(widget.getBottom() * scale / 100);
    	if (widget.getWidth() > 0) {
    		widget.setWidth(widget.getWidth() * scale / 100);
    	}
    	if (widget.getHeight() > 0) {
    		widget.setHeight(widget.getHeight() * scale / 100);
    	}
    	if (widget instanceof TextButtonWidget) {
    		TextButtonWidget widget2 = (TextButtonWidget) widget;
    		widget2.setTextSize(widget2.getTextSize() * scale / 100);
    	}
    	if (widget instanceof TextLabelWidget) {
    		TextLabelWidget widget2 = (TextLabelWidget) widget;
    		// Text labels take the new size through setTextSizeValue, while the button types use
    		// setTextSize.
    		widget2.setTextSizeValue(widget2.getTextSize() * scale / 100);
    	}
    	if (widget instanceof ImageButtonWidget) {
    		ImageButtonWidget widget2 = (ImageButtonWidget) widget;
    		widget2.setTextSize(widget2.getTextSize() * scale / 100);
    		widget2.setImageWidth(widget2.getImageWidth() * scale / 100);
    		widget2.setImageHeight(widget2.getImageHeight() * scale / 100);
    		widget2.setImagePadding(widget2.getImagePadding() * scale / 100);
    	}
    	if (widget instanceof CompositeWidget) {
    		for (Widget widget2 : ((CompositeWidget) widget).getChildren()) {
    			scaleWidget(widget2, scale);
    		}
    	}
    }
    
	/**
	 * Writes one device inside its own Items root, to the path from getDeviceFileName. The steps
	 * after the write run only if it succeeds: the dirty flag is cleared, the directory entries
	 * are sorted, the device replaces its copy in DeviceStore and it leaves edit mode. On failure
	 * the device stays dirty and saveDevices writes it again next time.
	 */
	private void writeDeviceFile(Device2 device) {
		String fileName = getDeviceFileName(device);
		String content = "<?xml version='1.0' encoding='UTF-8'?>\r\n";
		
		content += "<Items>\r\n";
		
		content += device.toXml("\t");
		
		content += "</Items>\r\n";
		
		try {
			String fileName1 = IRControlApplication.getFilesDirPath() + fileName;
			File file = new File(fileName1);
			file.createNewFile();
			FileOutputStream fOut;
			fOut = new FileOutputStream(file);
			fOut.write(content.getBytes());
			fOut.flush();
			fOut.close();
			device.clearDirty();
			device.getDirectory().sortEntries();
			
			DeviceStore.getInstance().replaceControl(device);
			device.setEditMode((EditMode) null);
		} catch (Exception e) {
			Log.logThrowable("Error while writing " + fileName, LogCategory.FILESYSTEM, e);
		}
	}
	
	public static void notifyPageDeleted(SetupPage2 page) {
    	// The page's notification id is sent as a decimal string.
    	EventBus.fireSystemEvent(EventBus.EVENTTYPE_NOTIFICATIONDELETE, Integer.toString(page.getNotificationId()));
	}
	
	private void firePageChange(SetupPage2 page) {
        // Fired on the thread pool so savePages does not wait for the event handlers; the event
        // carries the page's file name.
        ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
		    	EventBus.fireSystemEvent(EventBus.EVENTTYPE_PAGECHANGE, page.getFileName());
			}
        }, "Fire PageChange");
	}
	
    /**
     * Saves depth first: for each of SUBPAGE1 to SUBPAGE3 that exists, the sub section and its
     * matching CONTEXT section are wrapped in a new SetupPage2 built with this page's file name
     * and saved by the same method. The page's own XML is written afterwards.
     */
    private void savePageTree(SetupPage2 page) {
    	String pageFileName = page.getFileName();
		if (page.getSection(PageType.SUBPAGE1) != null) {
			SetupPage subPage = page.getSection(PageType.SUBPAGE1);
	    	SetupPage context = page.getSection(PageType.CONTEXT1);
	    	SetupPage2 page2 = new SetupPage2(subPage, pageFileName, context);
	    	savePageTree(page2);
		}
		if (page.getSection(PageType.SUBPAGE2) != null) {
			SetupPage subPage = page.getSection(PageType.SUBPAGE2);
	    	SetupPage context = page.getSection(PageType.CONTEXT2);
	    	SetupPage2 page2 = new SetupPage2(subPage, pageFileName, context);
	    	savePageTree(page2);
		}
		if (page.getSection(PageType.SUBPAGE3) != null) {
			SetupPage subPage = page.getSection(PageType.SUBPAGE3);
	    	SetupPage context = page.getSection(PageType.CONTEXT3);
	    	SetupPage2 page2 = new SetupPage2(subPage, pageFileName, context);
	    	savePageTree(page2);
		}

		String content = page.toXml();
		
		try {
			String fileName1 = IRControlApplication.getFilesDirPath() + pageFileName;
			File file = new File(fileName1);
			file.createNewFile();
			FileOutputStream fOut;
			fOut = new FileOutputStream(file);
	        fOut.write(content.getBytes());
	        fOut.flush();
	        fOut.close();
	        // The ready flag is cleared only after a successful write, so a page that failed to
	        // save stays ready and savePages writes it again.
	        page.clearReady();
		} catch (Exception e) {
			Log.logThrowable("Error while writing " + pageFileName, LogCategory.FILESYSTEM, e);
		}
	}

	/**
	 * Static helpers on the shared pending list; because the list allows duplicates,
	 * removePendingPage removes one occurrence per call.
	 */
	public static void addPendingPage(String pageName) {
		pendingPageNames.add(pageName);
	}
	
	public static boolean isPendingPage(String pageName) {
		return pendingPageNames.contains(pageName);
	}
	
	public static void removePendingPage(String pageName) {
		pendingPageNames.remove(pageName);
	}
	
    /**
     * Not synchronized; two threads calling it for the first time at once could each create an
     * instance.
     */
    public static SetupDataManager getInstance() {
        if (instance == null) {
            instance = new SetupDataManager();
        }
        return instance;
    }
    
    /**
     * Parses the seven files once, in a fixed order, into this instance through PageLayoutParser.
     * The flag is set only after the last build, so if any build throws, the next call parses
     * everything again. Most getters call this first, so any of them can trigger the full load.
     */
    private synchronized void loadData() {
    	if (!initialized) {
            PageLayoutParser layoutParser = new PageLayoutParser(this, "device/Gateways.xml");
            layoutParser.build(null, null);
            
            layoutParser = new PageLayoutParser(this, "device/Devices.xml");
            layoutParser.build(null, null);
            
            layoutParser = new PageLayoutParser(this, "Pages.xml");
            layoutParser.build(null, null);
            
            layoutParser = new PageLayoutParser(this, "Macros.xml");
            layoutParser.build(null, null);
            
            layoutParser = new PageLayoutParser(this, "MacroTasks.xml");
            layoutParser.build(null, null);
            
            layoutParser = new PageLayoutParser(this, "int/data/IRProtocols.xml");
            layoutParser.build(null, null);
            
            layoutParser = new PageLayoutParser(this, "PictureCategory.xml");
            layoutParser.build(null, null);

            initialized = true;
    	}
    }
    
    public static void cleanPendingPages() {
		// Loops over a copy of the list so that names can be removed while looping; a name is
		// dropped when its page no longer exists or is a View page.
		for (String pageName : pendingPageNames.toArray(new String[pendingPageNames.size()])) {
			SetupPage2 page = SetupDataManager.getInstance().getSetup(pageName);
			if ((page == null) || PageType2.View.name().equals(page.getPageType())) {
				pendingPageNames.remove(pageName);
			}
		}
    }

	@Override
	public Bitmap loadBitmap(String path) {
		// BitmapFactory.decodeFile returns null when the file cannot be decoded.
		return BitmapFactory.decodeFile(path);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends BaseGateway2> T getGateway(String id, Class<T> clazz) {
		// Returns null when the id is unknown or when the gateway found is not an instance of
		// clazz.
		BaseGateway2 result = findGateway(id);
		if ((result != null) && clazz.isAssignableFrom(result.getClass())) {
			return (T) result;
		}
		return null;
	}

	/**
	 * Only command-capable devices go into the index, each as an Include of its own file. The name
	 * comes straight from deviceFileNames; saveDevices calls writeDeviceFile first, which fills
	 * that map through getDeviceFileName for dirty devices. Other devices are left out and, if
	 * Refreshable, refreshed as a side effect of building the index.
	 */
	public String devicesToXml(Device2[] devices) {
		String result = "<?xml version='1.0' encoding='UTF-8'?>\r\n";
		
		result += "<Items>\r\n";
		
		for (Device2 device : devices) {
			if (device.isCommandCapable()) {
				String fileName = deviceFileNames.get(device.getId());
				result += "\t<Include>\r\n";
				result += "\t\t<file>" + fileName + "</file>\r\n";
				result += "\t</Include>\r\n";
			} else if (device instanceof Refreshable) {
				((Refreshable) device).refresh();
			}
		}
		
		result += "</Items>\r\n";
		
		return result;
	}

	/**
	 * Each macro writes its own element indented by one tab; the macro tasks and gateways
	 * serializers below work the same way.
	 */
	public String macrosToXml(Macro[] macros) {
		String result = "<?xml version='1.0' encoding='UTF-8'?>\r\n";
		
		result += "<Items>\r\n";
		
		for (Macro macro : macros) {
			result += macro.toXml("\t");
		}
		
		result += "</Items>\r\n";
		
		return result;
	}

	public String macroTasksToXml(MacroTask[] macroTasks) {
		String result = "<?xml version='1.0' encoding='UTF-8'?>\r\n";
		
		result += "<Items>\r\n";
		
		for (MacroTask macroTask : macroTasks) {
			result += macroTask.toXml("\t");
		}
		
		result += "</Items>\r\n";
		
		return result;
	}

	public String gatewaysToXml(BaseGateway2[] gateways) {
		String result = "<?xml version='1.0' encoding='UTF-8'?>\r\n";
		
		result += "<Items>\r\n";
		
		for (BaseGateway2 gateway : gateways) {
			result += gateway.toXml("\t");
		}
		
		result += "</Items>\r\n";
		
		return result;
	}

	/**
	 * Writes the page index that loadData reads back from Pages.xml: name, file, type (an empty
	 * element when the type is null), the enabled flag, base size and the scale from computeScale.
	 */
	public String pagesToXml(SetupPage2[] pages) {
		String result = "<?xml version='1.0' encoding='UTF-8'?>\r\n";
		
		result += "<Items>\r\n";
		
		for (SetupPage2 page : pages) {
			result += "\t<Page>\r\n";
			result += "\t\t<name>" + page.getPageName() + "</name>\r\n";
			result += "\t\t<file>" + page.getFileName() + "</file>\r\n";
			if (page.getPageType() != null) {
				result += "\t\t<" + "type>" + page.getPageType() + "</" + "type>" + "\r\n";
			} else {
				result += "\t\t<" + "type></" + "type>\r\n";
			}
			if (page.isEnabled()) {
				result += "\t<enabled>true</enabled>\r\n";
			}else {
				result += "\t<enabled>false</enabled>\r\n";
			}
			result += "\t\t<basePageWidth>" + page.getBasePageWidth() + "</basePageWidth>\r\n";
			result += "\t\t<basePageHeight>" + page.getBasePageHeight() + "</basePageHeight>\r\n";
			result += "\t\t<pixelFactor>" + page.computeScale() + "</pixelFactor>\r\n";
			if (PageType2.Notification.name().equals(page.getPageType())) {
				// A notification id of 0 means none has been assigned yet. It is then written as
				// minus one more than the number of Notification setups in DeviceStore: with 2
				// such setups, -3. The page object itself is not changed.
				int id = page.getNotificationId();
				if (id == 0) {
					id = (0 - (DeviceStore.getInstance().getSetupsOfType(PageType2.Notification).length + 1));
				}
				result += "\t<notiId>" + id + "</notiId>\r\n";
			}
			result += "\t</Page>\r\n";
		}
		
		result += "</Items>\r\n";
		
		return result;
	}

	public String pictureCategoriesToXml(FileEntry[] fileEntries) {
		String result = "<?xml version='1.0' encoding='UTF-8'?>\r\n";
		
		result += "<Items>\r\n";
		
		for (FileEntry fileEntry : fileEntries) {
			result += "\t<PictureCategory>\r\n";
			result += "\t\t<name>" + fileEntry.getName() + "</name>\r\n";
			result += "\t\t<path>" + fileEntry.getPath() + "</path>\r\n";
			// The internal and repository elements are written only when true.
			if (fileEntry.isInternal()) {
				result += "\t\t<internal>true</internal>\r\n";
			}
			if (fileEntry.isRepository()) {
				result += "\t\t<repository>true</repository>\r\n";
			}
			result += "\t</PictureCategory>\r\n";
		}
		
		result += "</Items>\r\n";
		
		return result;
	}

	public String widgetsToXml(Widget[] widgets) {
		String result = "<?xml version='1.0' encoding='UTF-8'?>\r\n";
		
		result += "<Items>\r\n";
		
		for (Widget widget : widgets) {
			result += widget.toXmlElement("\t");
		}
		
		result += "</Items>\r\n";
		
		return result;
	}

	public void addPendingFlag(int flag) {
		// OR accumulates bits, so several edits set flags that are all handled by the next
		// saveIfNeeded.
		this.pendingFlags |= flag;
	}

	/**
	 * Compares the app version with the one stored in the "IRControlSettings" preferences. On
	 * first run, when IRControl.xml does not exist, it installs the base configuration and stores
	 * the version and installation time. Otherwise a higher app version updates internal storage,
	 * stores the new version and reloads ControlRepository. Float.parseFloat sits outside both try
	 * blocks, so a version string that is not a number throws from this method.
	 */
	public void checkPackageVersion(Activity activity) {
		String targetPath = IRControlApplication.getFilePath("IRControl.xml");
    	File targetFile = new File(targetPath);
    	String sVersion = IRControlApplication.getVersion();
    	if (!StringUtils.isNotEmpty(sVersion) && (sVersion.length() >= 5)) {
    		int idx = sVersion.indexOf(" ");
    		if (idx > 0) {
    			sVersion = sVersion.substring(0, idx);
    		}
    	}
    	float version;
    	version = Float.parseFloat(sVersion);
    	if (!targetFile.exists()) {
    		try {
    			installBaseConfiguration(activity);
				Log.logVerbose("Application package version: " + sVersion, LogCategory.APPLICATION);
    			// Preference mode 0 is Context.MODE_PRIVATE, and commit writes synchronously.
    			if (StringUtils.isNotEmpty(sVersion)) {
                	SharedPreferences preferences = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", 0);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putFloat("Version", version);
                    editor.putLong("InstallationTime", new Date().getTime());
                    editor.commit();
    			}
    		} catch (Exception e) {
    			Log.logThrowable("Error while install App", LogCategory.APPLICATION, e);
    		}
    	} else { 
    		try {
				Log.logVerbose("Application package version: " + sVersion, LogCategory.APPLICATION);
    			SharedPreferences preferences = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", 0);
    			// A missing key reads as 0, so any parsed version above 0 counts as newer and
    			// triggers the storage update.
    			float internalVersion = preferences.getFloat("Version", 0);
    			if (version > internalVersion) {
    				Log.logVerbose("Application internal storage version: " + internalVersion, LogCategory.APPLICATION);
    				ArchiveManager.getInstance().updateInternalStorage();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putFloat("Version", version);
                    editor.commit();
                    ControlRepository.getInstance().reload();
    			}
    		} catch (Exception e) {
    			Log.logWithoutThrowable("Error while checking package version", LogCategory.APPLICATION);
    		}
    	}
    }

	@Override
	public synchronized void addControl(Device2 device) {
		if (device == null) {
    		Log.logToFile("A null Object Device was sent to SetupDataManager for storing", LogCategory.CORE, null);
    		return;
    	}
		if (StringUtils.isEmpty(device.getId())) {
    		Log.logToFile("A Device without an id was sent to SetupDataManager for storing", LogCategory.CORE, null);
    		return;
    	}
		if (StringUtils.isEmpty(device.getGateway())) {
			Log.logToFile("A Device without a gateway reference was sent to SetupDataManager for storing", LogCategory.CORE, null);
			return;
		}
    	for (Device2 existing : devices) {
    		if (existing.getId().equals(device.getId())) {
        		Log.logToFile("A Device with an already existing id was sent to SetupDataManager for storing (" + device.getId() + ")", LogCategory.CORE, null);
        		return;
    		}
    	}
    	Log.log("Add device " + device.getId() + " with gateway reference " + device.getGateway() + " to store", LogCategory.CORE);
    	this.devices.add(device);
	}

	/**
	 * Replaces the generated name that getDeviceFileName would otherwise create and cache.
	 */
	public void setDeviceFileName(Device2 device, String fileName) {
		deviceFileNames.put(device.getId(), fileName);
	}

	@Override
	public void addProtocol(ProtocolDefinition template) {
		this.templates.add(template);
	}

	@Override
	public void addMacro(Macro macro) {
		this.macros.put(macro.getId(), macro);
	}

	@Override
	public void addMacroTask(MacroTask macroTask) {
		this.macroTasks.add(macroTask);
	}

	@Override
	public void addGateway(final BaseGateway2 gateway) {
		if (gateway == null) {
    		Log.logToFile("A null Object Gateway was sent to SetupDataManager for storing", LogCategory.CORE, null);
    		return;
    	}
		if (StringUtils.isEmpty(gateway.getId())) {
    		Log.logToFile("A Gateway without an id was sent to SetupDataManager for storing", LogCategory.CORE, null);
    		return;
    	}
    	for (BaseGateway2 existing : gateways) {
    		if (existing.getId().equals(gateway.getId())) {
        		Log.logToFile("A Gateway with an already existing id was sent to SetupDataManager for storing (" + gateway.getId() + ")", LogCategory.CORE, null);
        		return;
    		}
    	}
		gateways.add(gateway);
    	Log.log("Add gateway with id " + gateway.getId() + " to store.", LogCategory.CORE);
		if ((gateway instanceof HueGateway) || (gateway instanceof ChromecastGateway) || (gateway instanceof OpenHabGateway) || (gateway instanceof IrDroidUsbGateway)) {
			ThreadPool.execute(new NoOpTask() {
				@Override
				public void run() {
					gateway.start();
				}
			}, "Gateway Initialize Process");
		}
	}

	@Override
	public void addPage(SetupPage2 page) {
    	for (SetupPage2 existing : pages) {
    		if (page.getFileName().equals(existing.getFileName())) {
        		return;
    		}
    	}
		pages.add(page);
		pagesChanged = true;
	}

	/**
	 * Copies the page file and each existing SUBPAGE tab file to the new file name; tabFileName is
	 * given the old or the new base name to build each path. The old page stays in pages. Unlike
	 * addPage, the new page is added without the file-name check and pagesChanged is not set; bit
	 * 4 is flagged instead so that saveIfNeeded writes Pages.xml.
	 */
	public void movePage(SetupPage2 oldPage, SetupPage2 newPage) {
    	String oldPath = IRControlApplication.getFilesDirPath() + oldPage.getFileName();
    	String newPath = IRControlApplication.getFilesDirPath() + newPage.getFileName();
    	
    	ArchiveManager.getInstance().copyFile(oldPath, newPath);
    	if (oldPage.getSection(PageType.SUBPAGE1) != null) {
        	oldPath = IRControlApplication.getFilesDirPath() + oldPage.tabFileName(oldPage.getFileName(), PageType.SUBPAGE1);
        	newPath = IRControlApplication.getFilesDirPath() + oldPage.tabFileName(newPage.getFileName(), PageType.SUBPAGE1);
        	ArchiveManager.getInstance().copyFile(oldPath, newPath);
    	}
    	if (oldPage.getSection(PageType.SUBPAGE2) != null) {
        	oldPath = IRControlApplication.getFilesDirPath() + oldPage.tabFileName(oldPage.getFileName(), PageType.SUBPAGE2);
        	newPath = IRControlApplication.getFilesDirPath() + oldPage.tabFileName(newPage.getFileName(), PageType.SUBPAGE2);
        	ArchiveManager.getInstance().copyFile(oldPath, newPath);
    	}
    	if (oldPage.getSection(PageType.SUBPAGE3) != null) {
        	oldPath = IRControlApplication.getFilesDirPath() + oldPage.tabFileName(oldPage.getFileName(), PageType.SUBPAGE3);
        	newPath = IRControlApplication.getFilesDirPath() + oldPage.tabFileName(newPage.getFileName(), PageType.SUBPAGE3);
        	ArchiveManager.getInstance().copyFile(oldPath, newPath);
    	}
    	
		pages.add(newPage);
		newPage.initializeDefault();
		newPage.resetSections();
		addPendingFlag(4);
	}

	/**
	 * Works on the PAGE section of Main.xml. It removes the "initialContent" widget, and with all
	 * set it removes every widget before the first PageMenuWidget; if a PageMenuWidget exists, the
	 * method returns there without adding another. Otherwise it adds a new PageMenuWidget and
	 * calls finishLoad.
	 */
	public void resetMainPageContent(boolean all) {
		SetupPage2 mainPage = SetupDataManager.getInstance().getSetup("Main.xml");
		if (mainPage != null) {
			SetupPage mainSection = mainPage.getSection(PageType.PAGE);
			for (Widget widget : mainSection.getWidgets()) {
				if ("initialContent".equals(widget.getWidgetId())) {
					mainSection.removeWidget(widget);
				}
				if (widget instanceof PageMenuWidget) {
					return;
				}
				if (all) {
					mainSection.removeWidget(widget);
				}
			}

			boolean portrait = false;
			// Sizes are given for a scale of 100 and converted with the current percentage: at 150
			// the default box becomes x 435, y 150, width 1500, height 600.
			int scale = ScreenLayout.getScale();
			int x = 290 * scale / 100;
			int y = 100 * scale / 100;
			int width = 1000 * scale / 100;
			int height = 400 * scale / 100;

			if (mainPage.getBasePageHeight() > mainPage.getBasePageWidth()) {
				portrait = true;
			}
			
			ScreenLayout.getScreenHeight();
			ScreenLayout.getScreenWidth();
			
			// Sleep mode wins over orientation: a 700 by 1000 box at x 40. In portrait, when the
			// base height exceeds the base width, the box is a 700 square at x 50, y 360.
			if (IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP) {
				x = 40 * scale / 100;
				y = 100 * scale / 100;
				width = 700 * scale / 100;
				height = 1000 * scale / 100;
			} else if (portrait) {
				x = 50 * scale / 100;
				y = 360 * scale / 100;
				width = 700 * scale / 100;
				height = width;
			}

			Widget widget = new PageMenuWidget();
			widget.setX(x);
			widget.setY(y);
			widget.setWidth(width);
			widget.setHeight(height);

			mainSection.addWidget(widget);
			
			mainPage.finishLoad();
		}
	}

	@Override
	public boolean addPictureCategory(FileEntry pictureCategory) {
		this.pictureCategories.add(pictureCategory);
		if (pictureCategory.isRepository()) {
			File dir = new File(IRControlApplication.getFilesDirPath() + pictureCategory.getPath());
			if (!dir.exists()) {
				dir.mkdirs();
				return true;
			}
			return false;
		}
		return true;
	}
    
    @Override
	public Macro[] getMacros() {
        loadData();
		return macros.values().toArray(new Macro[macros.size()]);
	}

    @SuppressWarnings("unchecked")
	@Override
	public BaseGateway2[] getGatewaysForControlType(Class<? extends Device2> clazz) {
    	loadData();
    	Class<? extends BaseGateway2> gClazz = deviceToGatewayClasses.get(clazz);
    	ArrayList<BaseGateway2> result = new ArrayList<>();
    	for (BaseGateway2 gateway : gateways) {
    		if (gClazz.isInstance(gateway)) {
    			result.add(gateway);
    		}
    	}
		return result.toArray(new BaseGateway2[result.size()]);
	}

    @SuppressWarnings("unchecked")
	@Override
	public <T extends Device2> T getControl(String id, Class<T> clazz) {
		Device2 result = getControlById(id);
		if ((result != null) && clazz.isAssignableFrom(result.getClass())) {
			return (T) result;
		}
		return null;
	}

	@Deprecated
	@Override
	public BaseGateway2 findGateway(String id) {
        loadData();
    	for (BaseGateway2 gateway : gateways) {
    		if (gateway.getId().equals(id)) {
    			return gateway;
    		}
    	}
    	return null;
	}

	/**
	 * Builds "<id>.<type>.device.xml" with the first character upper case and the rest lower case,
	 * under "device/". For example, id "livingTV" and type "Sony" give
	 * "device/Livingtv.sony.device.xml". The name is cached, so a later change of id or type does
	 * not change the file used.
	 */
	public String getDeviceFileName(Device2 device) {
		String result = deviceFileNames.get(device.getId());
		if (result == null) {
			String name = device.getId() + "." + device.getType() + ".device.xml";
			result = "device/" + name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
			deviceFileNames.put(device.getId(), result);
		}
		return result;
	}

	/**
	 * The name is "TempPage" plus the current time in milliseconds and serves as both page name
	 * and file name; two calls in the same millisecond produce equal names, and getTempPage then
	 * returns the first.
	 */
	public String addTempPage(SetupPage2 page) {
		String fileName = "TempPage" + Long.toString(new Date().getTime());
        page.setPageName(fileName);
		page.setFileName(fileName);
		tempPages.add(page);
		return fileName;
	}

	/**
	 * Only forgets the instance and the load flag; gateways keep running and pending page names
	 * stay, since clearAll is the method that stops gateways and empties lists.
	 */
	public void reset() {
		instance = null;
		initialized = false;
		Log.log("SetupDataManager reseted", LogCategory.APPLICATION);
	}

	/**
	 * Restores the base configuration archive from the app resources into the files directory and
	 * reloads it. It then keeps the one start page that fits the mode and screen orientation,
	 * resizes it to the screen, scales its widgets and saves it as Main.xml. Only IOException is
	 * caught and logged; other exceptions reach the caller.
	 */
	public void installBaseConfiguration(Activity activity) {
		String storageDir = IRControlApplication.getFilesDirPath();
    	for (String s : SetupDataManager.storageDirectories) {
    		File f = new File(storageDir, s);
    		f.mkdirs();
    	}
		InputStream fInputStream = IRControlApplication.getInstance().getResources().openRawResource(R.raw.baseconfiguration);
		try {
			ArchiveManager.getInstance().restoreFromStream(fInputStream, MainActivity.getAppContext().getFilesDir(), false);
			Log.logVerbose("Baseconfiguration installed", LogCategory.APPLICATION);
	        // Clearing the flag forces loadData to parse the files that were just restored rather
	        // than keep the earlier state.
	        initialized = false;
	        loadData();
		
		    ScreenLayout.updateMetrics(activity);
		
			boolean portrait = false;
		    if (ScreenLayout.getScreenWidth() < ScreenLayout.getScreenHeight()) {
		    	portrait = true;
		    }
		    
		    SetupPage2 mainPage = getSetup("Main.xml");
		    SetupPage2 executorPage = getSetup("Executor.xml");
		    // The three candidates are Main.xml for landscape, MainPortrait.xml for portrait and
		    // Executor.xml for sleep mode; the two that do not apply are queued as removed pages.
		    SetupPage2 mainPaneint = getSetup("MainPortrait.xml");
		    
		    // keep only the start page that fits the mode and orientation
		    if (IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP) {
                removePage(mainPage);
                removePage(mainPaneint);
                mainPage = executorPage;
		    } else if (portrait) {
                removePage(executorPage);
                removePage(mainPage);
                mainPage = mainPaneint;
		    } else {
                removePage(mainPaneint);
                removePage(executorPage);
		    }

		    int w = mainPage.getBasePageWidth();
		    int h = mainPage.getBasePageHeight();
		
	        // Scale is the smaller percentage of screen over base size, truncated. A 1280 by 800
	        // base on a 1920 by 1080 screen gives 150 and 135, so 135 is used and the page fits
	        // both ways.
	        int scaleW = 100 * ScreenLayout.getScreenWidth() / w;
	        int scaleH = 100 * ScreenLayout.getScreenHeight() / h;
	        
	        int scale = Math.min(scaleW, scaleH);
	        
	        // In sleep mode the base page is set to portrait shape, with the short screen side as
	        // width and the long side as height, and the scale is taken from scaleW, the short
	        // side over the base width.
	        if (IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP) {
	            mainPage.setBasePageWidth(Math.min(ScreenLayout.getScreenHeight(), ScreenLayout.getScreenWidth()));
	            mainPage.setBasePageHeight(Math.max(ScreenLayout.getScreenHeight(), ScreenLayout.getScreenWidth()));
	            scaleW = 100 * Math.min(ScreenLayout.getScreenWidth(), ScreenLayout.getScreenHeight()) / w;
	            scaleH = 100 * Math.max(ScreenLayout.getScreenWidth(), ScreenLayout.getScreenHeight()) / h;
	            scale = Math.min(scaleW, scaleW);
	        } else {
	            mainPage.setBasePageWidth(ScreenLayout.getScreenWidth());
	            mainPage.setBasePageHeight(ScreenLayout.getScreenHeight());
	        }

			mainPage.initializeDefault();

	        // Both objects are built only for what their constructors do; neither instance is
	        // kept.
	        new ScreenLayout(0, 0, 0);
	        new Loader(Loader.Mode.MAIN);

			for (Widget widget : mainPage.getSection(PageType.PAGE).getWidgets()) {
	    		scaleWidget(widget, scale);
	    	}
	    	
	    	// Header widgets are scaled by the header height relative to 105: a height of 210
	    	// gives 200, and 84 gives 80.
	    	SetupPage mainSection = mainPage.getSection(PageType.HEADER);
	    	scale = mainSection.getHeight() * 100 / 105;
			for (Widget widget : mainSection.getWidgets()) {
	    		scaleWidget(widget, scale);
	    	}

            // savePages writes only pages whose isReady is set, and savePageTree clears that flag
            // after writing. finishLoad and the rename to Main.xml come between the two calls, so
            // the second save stores the chosen start page under Main.xml.
            savePages();
            
	    	mainPage.finishLoad();
		    
	    	mainPage.setFileName("Main.xml");
	    	
            savePages();
		
            mainPage.release();
		
            // The pages were already saved above, so the flags raised during installation are
            // dropped.
            this.pendingFlags = 0;
		} catch (IOException e) {
			Log.logThrowable("Error while unzip Baseconfiguration file", LogCategory.APPLICATION, e);
		}
	}

	public void removeMacro(Macro macro) {
		// Removed from the map at once and queued so that saveMacros also removes it from
		// DeviceStore.
		macros.remove(macro.getId());
   		removedMacros.add(macro);
	}

	public void removeMacroTask(MacroTask macroTask) {
		// Needs no queue, because saveMacroTasks clears the DeviceStore macro entries and adds
		// back only the tasks still listed.
		macroTasks.remove(macroTask);
	}

	/**
	 * Also drops the devices that Hue, Chromecast and Apple TV gateways own. With the gateway gone
	 * from the list, the methods that add gateway-owned devices no longer bring them back. The
	 * gateway is removed from DeviceStore during saveGateways.
	 */
	public void removeGateway(BaseGateway2 gateway) {
		gateways.remove(gateway);
		if (gateway instanceof HueGateway) {
			for (HueResource device : ((HueGateway) gateway).getLights()) {
		    	devices.remove(device);
			}
		}
		if (gateway instanceof ChromecastGateway) {
			ChromecastTarget target = ((ChromecastGateway) gateway).getChromecastTarget();
	    	devices.remove(target);
		}
		if (gateway instanceof AppleTvGateway) {
			AppleTvDevice target = ((AppleTvGateway) gateway).getAppleTvDevice();
	    	devices.remove(target);
		}
		removedGateways.add(gateway);
	}

	public TargetRegistry.TargetInfo[] getDeviceTypes(Class<? extends BaseGateway2> gatewayClass) {
		ArrayList<TargetRegistry.TargetInfo> result = new ArrayList<>();
		// Reverse lookup by exact gateway class; for example, ItachGateway yields the four iTach
		// target types. The order follows HashMap key iteration.
		for (Class<? extends Device2> deviceClass : deviceToGatewayClasses.keySet()) {
			if (deviceToGatewayClasses.get(deviceClass).equals(gatewayClass)) {
				result.add(TargetRegistry.getTargetInfo(deviceClass));
			}
		}
		return result.toArray(new TargetRegistry.TargetInfo[result.size()]);
	}

	@Override
	public FileReference[] getPictureFiles(FileEntry pictureCategory) {
		final HashMap<String, FileReference> allFiles = new HashMap<String, FileReference>();
		if ((pictureCategory.getPath() != null) && (pictureCategory.isInternal() || pictureCategories.contains(pictureCategory))) {
			for (int i = 0; i < 2; i++) {
				String basePath;
				String basePath2;
				// A category that is neither internal nor a repository is read once, from its path
				// exactly as given. The others are read twice, first from the files directory plus
				// getPath and then from the files directory plus resolvePath.
				if (!pictureCategory.isInternal() && !pictureCategory.isRepository()) {
					if (i == 1) {
						continue;
					}
					basePath = pictureCategory.getPath();
					basePath2 = pictureCategory.getPath();
				} else {
					basePath = IRControlApplication.getFilesDirPath() + pictureCategory.getPath();
					basePath2 = pictureCategory.getPath();
					if (i == 1) {
						basePath = IRControlApplication.getFilesDirPath() + pictureCategory.resolvePath();
						basePath2 = pictureCategory.resolvePath();
					}
				}
				File baseDir = new File(basePath);
				if (baseDir.exists() && baseDir.isDirectory()) {
					for (File file : baseDir.listFiles()) {
						if (!file.isDirectory()) {
							boolean foundExtension = false;
							for (String extension : imageExtensions) {
								if (file.getName().toLowerCase().endsWith(extension)) {
									foundExtension = true;
									break;
								}
							}
							if (foundExtension) {
								// basePath2 keeps the category-relative directory, while basePath
								// is the absolute one used for the full path.
								FileReference ref = new FileReference(file.getName(), basePath2, basePath + "/" + file.getName());
								allFiles.put(file.getName(), ref);
								Log.log("List " + basePath + "/" + file.getName(), LogCategory.FILESYSTEM);
							}
						}
					}
				}
			}
		}
		FileReference[] result = allFiles.values().toArray(new FileReference[0]);
		Arrays.sort(result, new Comparator<FileReference>() {
			
			@Override
			public int compare(FileReference o1, FileReference o2) {
				return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
			}
		});
		return result;
	}

	/**
	 * The device is queued and only deleted from DeviceStore and the bridge through
	 * saveDevices.
	 */
	public void removeDevice(Device2 device) {
		// Because it is queued in devicesToDelete, addSubDevices and the other merging methods
		// skip it until saveDevices clears the queue.
		devices.remove(device);
		devicesToDelete.add(device);
	}

	/**
	 * Copies six background properties of the PAGE and HEADER sections from the given page to
	 * Main.xml, section by section, and only where both pages have a background widget. The
	 * changes stay in memory until the main page is saved.
	 */
	public void applyBackgroundToMainPage(SetupPage2 page) {
		BackgroundWidget pageBackground = page.getSection(PageType.PAGE).peekWidgetInfo();
		SetupPage2 mainPage = SetupDataManager.getInstance().getSetup("Main.xml");
		BackgroundWidget mainBackground = mainPage.getSection(PageType.PAGE).peekWidgetInfo();
		if ((pageBackground != null) && (mainBackground != null)) {
			mainBackground.setBgColor(pageBackground.getBgColor());
			mainBackground.setBgPicture(pageBackground.getBgPicture());
			mainBackground.setStretched(pageBackground.isStretched());
			mainBackground.setGradientOrientation(pageBackground.getGradientOrientation());
			mainBackground.setCenterColor(pageBackground.getCenterColor());
			mainBackground.setEndColor(pageBackground.getEndColor());
		}
		BackgroundWidget headerBackground = page.getSection(PageType.HEADER).peekWidgetInfo();
		BackgroundWidget mainHeaderBackground = mainPage.getSection(PageType.HEADER).peekWidgetInfo();
		if ((headerBackground != null) && (mainHeaderBackground != null)) {
			mainHeaderBackground.setBgColor(headerBackground.getBgColor());
			mainHeaderBackground.setBgPicture(headerBackground.getBgPicture());
			mainHeaderBackground.setStretched(headerBackground.isStretched());
			mainHeaderBackground.setGradientOrientation(headerBackground.getGradientOrientation());
			mainHeaderBackground.setCenterColor(headerBackground.getCenterColor());
			mainHeaderBackground.setEndColor(headerBackground.getEndColor());
		}
	}

	/**
	 * For a repository category the directory is deleted from disk at once, while the list change
	 * reaches PictureCategory.xml only through savePictureCategories.
	 */
	public void removePictureCategory(FileEntry totalPictureCategory) {
		pictureCategories.remove(totalPictureCategory);
		if (totalPictureCategory.isRepository()) {
			File dir = new File(IRControlApplication.getFilesDirPath() + totalPictureCategory.getPath());
			if (dir.exists() && dir.isDirectory()) {
				ArchiveManager.getInstance().deleteDirectory(dir);
			}
		}
	}

	@Override
	public Device2[] getControlsByGateway(String gatewayId) {
		ArrayList<Device2> deviceList = new ArrayList<Device2>();
		for (Device2 device : getControls()) {
			if (device.getGateway().equals(gatewayId)) {
				deviceList.add(device);
			}
		}
		return deviceList.toArray(new Device2[deviceList.size()]);
	}

	@SuppressWarnings("unchecked")
	public BaseGateway2[] getGatewaysByClass(String gatewayId, Class clazz) {
		ArrayList<BaseGateway2> gatewayList = new ArrayList<BaseGateway2>();
		for (BaseGateway2 gateway : gateways) {
			if (clazz.isInstance(gateway)) {
				gatewayList.add(gateway);
			}
		}
		return gatewayList.toArray(new BaseGateway2[gatewayList.size()]);
	}
    
    @Override
	public SetupPage2[] getSetups() {
    	loadData();
		return pages.toArray(new SetupPage2[pages.size()]);
	}

    /**
     * A picture category is valid when findPictureCategory finds it or it is a stored picture category.
     */
    @Override
    public boolean isValidPictureCategory(FileEntry unit) {
        return findPictureCategory(unit.getPath()) != null || pictureCategories.contains(unit);
    }

    @Override
	public FileEntry findPictureCategory(String unitPath) {
		if (unitPath == null) {
			return null;
		}
		if (unitPath.startsWith(IRControlApplication.getFilesDirPath())) {
			unitPath = unitPath.substring(IRControlApplication.getFilesDirPath().length());
		}
		for (FileEntry entry : getPictureCategories()) {
			if (entry.isInternal()) {
				String unitPath2 = entry.resolvePath();
				if (unitPath2 == null) {
					if (entry.getPath().equals(unitPath)) {
						return entry;
					}
				} else if (unitPath2.equals(unitPath)) {
					return entry;
				}
			} else {
				if (entry.isRepository()) {
				}
				if (entry.getPath().equals(unitPath)) {
					return entry;
				}
			}
		}
		return null;
	}

	public void removePage(SetupPage2 page) {
		// Only queued for DeviceStore removal in savePages; no file is deleted. A Notification
		// page fires its delete event immediately.
		pages.remove(page);
		if (PageType2.Notification.name().equals(page.getPageType())) {
	    	notifyPageDeleted(page);
		}
   		removedPages.add(page);
        pagesChanged = true;
	}

	@Override
	public FileEntry[] getPictureCategories() {
    	loadData();

    	ArrayList<FileEntry> result = new ArrayList<FileEntry>();
		FileEntry entry = new FileEntry("Stored Pictures", "int/pic", true, true);
		entry.setInternalPath("pic");
		result.add(entry);
		entry = new FileEntry("TV Channels", "int/pic/channels", true, true);
		entry.setInternalPath("pic/channels");
		result.add(entry);
		result.addAll(pictureCategories);
		return result.toArray(new FileEntry[result.size()]);
	}

    @Override
	public SetupPage2 getSetup(String fileName) {
    	loadData();

		for (SetupPage2 page : pages) {
			if (page.getFileName().equals(fileName)) {
				return page;
			}
		}
		return null;
	}

    @Override
	public Device2[] getControls() {
    	loadData();

		addSubDevices();
		addNestedDevices();
    	addChromeCastDevices();
    	addWidgetDevices();
		addIrDevices();

		return this.devices.toArray(new Device2[this.devices.size()]);
	}

    @Deprecated
	@Override
	public Device2 getControlById(String id) {
    	loadData();
    	
		addSubDevices();
    	addChromeCastDevices();
    	addWidgetDevices();

		for (Device2 device : devices) {
			if (device.getId().equals(id)) {
				return device;
			}
		}
		return null;
	}

	@Override
	public BaseGateway2[] getGateways() {
    	loadData();

    	updateGatewayUuids();

		return gateways.toArray(new BaseGateway2[gateways.size()]);
	}

	@Override
	public Macro getMacro(String name) {
		return macros.get(name);
	}

	/**
	 * Empties DeviceStore and this manager's lists and stops every gateway's worker loop.
	 * Templates, temp pages, pendingFlags and the static initialized flag are kept, so later
	 * getters do not parse the files again.
	 */
	public void clearAll() {
		DeviceStore.getInstance().reset();
		for (BaseGateway2 gateway : gateways) {
			gateway.stopWorkerLoop();
		}
    	gateways.clear();
    	devices.clear();
    	deviceFileNames.clear();
    	for (SetupPage2 page : pages) {
    		page.release();
    	}
		pages.clear();
		macros.clear();
		pictureCategories.clear();
		macroTasks.clear();
		removedGateways.clear();
		devicesToDelete.clear();
		removedMacros.clear();
		removedPages.clear();
	}

	public ProtocolDefinition getTemplate(String name) {
		// Exact, case-sensitive match on the name; a null name throws.
		for (ProtocolDefinition template : templates) {
			if (name.equals(template.getName())) {
				return template;
			}
		}
		return null;
	}

    public MacroTask[] getMacroTasks() {
    	loadData();
		return macroTasks.toArray(new MacroTask[macroTasks.size()]);
	}

	public SetupPage2 getTempPage(String pageName) {
		for (SetupPage2 page : tempPages) {
			if (page.getPageName().equals(pageName)) {
				return page;
			}
		}
		return null;
	}

	public ProtocolDefinition[] getTemplates() {
		ProtocolDefinition[] result = templates.toArray(new ProtocolDefinition[templates.size()]);
		// Sorts a copy by name, ignoring case, so templates keeps its insertion order.
		Arrays.sort(result, new Comparator<ProtocolDefinition>() {
			
			@Override
			public int compare(ProtocolDefinition o1, ProtocolDefinition o2) {
				return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
			}
		});
		return result;
	}

	public void removeTempPage(String pageName) {
		for (SetupPage2 page : tempPages) {
			if (page.getPageName().equals(pageName)) {
				// Returning right after the removal keeps the loop from continuing over a changed
				// ArrayList, which would throw ConcurrentModificationException.
				tempPages.remove(page);
				return;
			}
		}
	}

	public boolean hasPopupWidget() {
		// The main page is released on both the found and the not-found path after its widgets are
		// checked.
		SetupPage2 mainPage = SetupDataManager.getInstance().getSetup("Main.xml");
		if (mainPage != null) {
			for (Widget widget : mainPage.getSection(PageType.PAGE).getWidgets()) {
				if (widget instanceof PageMenuWidget) {
					mainPage.release();
					return true;
				}
			}
			mainPage.release();
		}
		return false;
	}

	public boolean hasInitialContent() {
		SetupPage2 mainPage = SetupDataManager.getInstance().getSetup("Main.xml");
		if (mainPage != null) {
			for (Widget widget : mainPage.getSection(PageType.PAGE).getWidgets()) {
				if ("initialContent".equals(widget.getWidgetId())) {
					mainPage.release();
					return true;
				}
			}
			mainPage.release();
		}
		return false;
	}

	public boolean isPagesChanged() {
		return pagesChanged;
	}

	public void resetPagesChanged() {
	    pagesChanged = false;
	}

	// flags: 1 gateways, 2 devices, 4 pages, 8 macros, 16 macro tasks
	public void saveIfNeeded() {
		// Runs the saves in this order; all flags are cleared afterwards even when a save only
		// logged an error.
		if ((pendingFlags & 1) != 0) {
			saveGateways();
		}
		if ((pendingFlags & 2) != 0) {
			saveDevices();
		}
		if ((pendingFlags & 4) != 0) {
			savePages();
		}
		if ((pendingFlags & 8) != 0) {
			saveMacros();
		}
		if ((pendingFlags & 0x10) != 0) {
			saveMacroTasks();
		}
		pendingFlags = 0;
	}

    /**
     * Writes the device files of changed (dirty), command-capable devices and then the Devices.xml
     * index. Queued devices are handled later on the thread pool, so the caller returns before any
     * bridge request finishes.
     */
    public void saveDevices() {
    	for (Device2 device : devices) {
    		if (device.isDirty() && device.isCommandCapable()) {
            	writeDeviceFile(device);
    		}
    	}
    	writeDevicesFile();
    	ThreadPool.execute(new NoOpTask() {
			
			@Override
			public void run() {
		    	// Hue groups and lights are first deleted on their bridge; only when the request
		    	// reports no error are they removed from DeviceStore and the bridge rescanned.
		    	// Every queued device, Hue or not, is then removed from DeviceStore whatever the
		    	// bridge result was.
		    	for (Device2 device : devicesToDelete) {
		    		if (device instanceof HueGroup) {
		        		HueGateway gateway = (HueGateway) findGateway(device.getGateway());
		    			if (gateway != null) {
		    				HueBridgeRequest request = new GroupDeleteRequest(gateway, (HueGroup) device);
		    				gateway.processOperation(request);
		    				if (StringUtils.isEmpty(request.getError())) {
			    				DeviceStore.getInstance().removeControl(device);
				    			DeviceStore.getInstance().getGateway(device.getGateway(), HueGateway.class).rescanDevices();
		    				}
		    			}
		    		} else if (device instanceof HueLight) {
		        		HueGateway gateway = (HueGateway) findGateway(device.getGateway());
		    			if (gateway != null) {
		    				HueBridgeRequest request = new LightDeleteRequest(gateway, (HueLight) device);
		    				gateway.processOperation(request);
		    				if (StringUtils.isEmpty(request.getError())) {
			    				DeviceStore.getInstance().removeControl(device);
				    			DeviceStore.getInstance().getGateway(device.getGateway(), HueGateway.class).rescanDevices();
		    				}
		    			}
		    		}
	    			if (device != null) {
	    				DeviceStore.getInstance().removeControl(device);
	    			}
		    	}
		    	devicesToDelete.clear();
			}
		}, "Delete Hue Devices Process");
    }

    /**
     * Writes every edited gateway plus the TuyaCloud account held in DeviceStore, which is not in
     * the gateways list. After a successful write, gateways with a pending refresh replace their
     * DeviceStore copies; queued removals reach DeviceStore even if the write failed.
     */
    public void saveGateways() {
    	loadData();
    	updateGatewayUuids();

		ArrayList<BaseGateway2> gateways2 = new ArrayList<BaseGateway2>();
		gateways2.addAll(gateways);
		
		// Add the TuyaCloud account
		TuyaCloud tuyaCloud = DeviceStore.getInstance().getGateway("TuyaCloud", TuyaCloud.class);
		if (tuyaCloud != null) {
			gateways2.add(tuyaCloud);
		}
    	
		String content = gatewaysToXml(gateways2.toArray(new BaseGateway2[gateways2.size()]));
		try {
			String fileName = IRControlApplication.getFilesDirPath() + "device/Gateways.xml";
			File file = new File(fileName);
			file.createNewFile();
			FileOutputStream fOut;
			fOut = new FileOutputStream(file);
	        fOut.write(content.getBytes());
	        fOut.flush();
	        fOut.close();
	        
	        for (BaseGateway2 gateway : gateways) {
	        	if (gateway.isRefreshPending()) {
		        	DeviceStore.getInstance().replaceGateway(gateway);
		        	gateway.clearRefreshPending();
	        	}
	        }
		} catch (Exception e) {
			Log.logThrowable("Error while writing " + "device/Gateways.xml", LogCategory.FILESYSTEM, e);
		}
		for (BaseGateway2 gateway : removedGateways) {
			if (gateway != null) {
				DeviceStore.getInstance().removeGateway(gateway);
			}
		}
   		removedGateways.clear();
    }

    /**
     * Rewrites MacroTasks.xml, rebuilds the DeviceStore task entries from the current list, then
     * schedules the alarm again through ScheduleManager.
     */
    public void saveMacroTasks() {
    	String content = macroTasksToXml(macroTasks.toArray(new MacroTask[macroTasks.size()]));
		try {
			String fileName = IRControlApplication.getFilesDirPath() + "MacroTasks.xml";
			File file = new File(fileName);
			file.createNewFile();
			FileOutputStream fOut;
			fOut = new FileOutputStream(file);
	        fOut.write(content.getBytes());
	        fOut.flush();
	        fOut.close();
		} catch (Exception e) {
			Log.logThrowable("Error while writing " + "MacroTasks.xml", LogCategory.FILESYSTEM, e);
		}
		DeviceStore.getInstance().clearMacroEntries();
		for (MacroTask macroTask : macroTasks) {
			DeviceStore.getInstance().addMacroTask(macroTask);
		}
    	ScheduleManager.scheduleAlarm(IRControlApplication.getInstance().getApplicationContext(), 0L);
    }

    /**
     * Pushes every current macro to DeviceStore and removes each queued one from it.
     */
    public void saveMacros() {
    	String content = macrosToXml(macros.values().toArray(new Macro[macros.size()]));
		try {
			String fileName = IRControlApplication.getFilesDirPath() + "Macros.xml";
			File file = new File(fileName);
			file.createNewFile();
			FileOutputStream fOut;
			fOut = new FileOutputStream(file);
	        fOut.write(content.getBytes());
	        fOut.flush();
	        fOut.close();
		} catch (Exception e) {
			Log.logThrowable("Error while writing " + "Macros.xml", LogCategory.FILESYSTEM, e);
		}
		
		for (Macro macro : macros.values()) {
			DeviceStore.getInstance().addMacro(macro);
		}
		for (Macro macro : removedMacros) {
			DeviceStore.getInstance().removeMacro(macro);
		}
    }

    /**
     * For each ready page, a flagged page has its flag cleared instead of being written, and every
     * ready page is then sent to DeviceStore and marked as pending. After Pages.xml is written,
     * pending Widget and Notification pages fire a change event and leave the pending list. Only
     * bit 4 of pendingFlags is cleared.
     */
    public void savePages() {
    	for (SetupPage2 page : pages) {
    		if (page.isReady()) {
    			if (page.isFlagged()) {
    				page.clearFlag();
    			} else {
        			savePageTree(page);
    			}
    			DeviceStore.getInstance().addPage(page);
    			pendingPageNames.add(page.getFileName());
    			pagesChanged = true;
    		}
    	}
    	for (SetupPage2 page : removedPages) {
    		DeviceStore.getInstance().removeSetup(page);
    	}
		removedPages.clear();

    	String content = pagesToXml(pages.toArray(new SetupPage2[pages.size()]));
		try {
			String fileName = IRControlApplication.getFilesDirPath() + "Pages.xml";
			File file = new File(fileName);
			file.createNewFile();
			FileOutputStream fOut;
			fOut = new FileOutputStream(file);
	        fOut.write(content.getBytes());
	        fOut.flush();
	        fOut.close();
		} catch (Exception e) {
			Log.logThrowable("Error while writing Page file", LogCategory.FILESYSTEM, e);
		}
		for (String pageName : pendingPageNames.toArray(new String[pendingPageNames.size()])) {
			// Loops over a copy of the names so that they can be removed during the loop.
			SetupPage2 page = getSetup(pageName);
			if ((page != null) && (PageType2.Widget.name().equals(page.getPageType()) || (PageType2.Notification.name().equals(page.getPageType())))) {
				firePageChange(page);
				pendingPageNames.remove(pageName);
			}
		}
		pendingFlags = pendingFlags & ~4;
    }

    /**
     * Only writes the file; unlike the other saves it has no DeviceStore step.
     */
    public void savePictureCategories() {
    	String content = pictureCategoriesToXml(pictureCategories.toArray(new FileEntry[pictureCategories.size()]));
		try {
			String fileName = IRControlApplication.getFilesDirPath() + "PictureCategory.xml";
			File file = new File(fileName);
			file.createNewFile();
			FileOutputStream fOut;
			fOut = new FileOutputStream(file);
	        fOut.write(content.getBytes());
	        fOut.flush();
	        fOut.close();
		} catch (Exception e) {
			Log.logThrowable("Error while writing " + "PictureCategory.xml", LogCategory.FILESYSTEM, e);
		}
    }

    public void saveInstallationTime() {
    	// Overwrites the stored installation time with the current time in milliseconds.
    	SharedPreferences preferences = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("InstallationTime", new Date().getTime());
        editor.commit();
    }

	/**
	 * Reads the devices from the running FritzBox gateway in DeviceStore rather than from the
	 * edited instance; a gateway not yet in DeviceStore contributes nothing.
	 */
	public void addNestedDevices() {
    	for (BaseGateway2 gateway : gateways) {
    		if (gateway instanceof FritzBoxGateway) {
    			FritzBoxGateway fritzBoxGateway = DeviceStore.getInstance().getGateway(gateway.getId(), FritzBoxGateway.class);
    			if (fritzBoxGateway != null) {
    				for (BaseDevice nestedDevice : fritzBoxGateway.getDevices()) {
    					if (!devices.contains(nestedDevice) && !devicesToDelete.contains(nestedDevice)) {
        					addControl(nestedDevice);
    					}
    				}
    			}
        	}
    	}
	}

	/**
	 * Same pattern for the lights of running Hue gateways, skipping devices already listed or
	 * queued for deletion.
	 */
	public void addSubDevices() {
    	for (BaseGateway2 gateway : gateways) {
    		if (gateway instanceof HueGateway) {
    			HueGateway hueGateway = DeviceStore.getInstance().getGateway(gateway.getId(), HueGateway.class);
    			if (hueGateway != null) {
    				for (HueResource device : hueGateway.getLights()) {
    					if (!devices.contains(device) && !devicesToDelete.contains(device)) {
        					addControl(device);
    					}
    				}
    			}
        	}
    	}
	}
}
