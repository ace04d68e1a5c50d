/*
 * Turns XML page configuration into a live page: widget elements become Widget objects shown in an
 * Android layout, while configuration elements (devices, gateways, protocols, pages, macros,
 * picture categories) are registered with the shared repository. A page document is loaded once
 * into mainDocument, either lazily from fileName, from a stream, or from a string, and
 * buildWidgets then walks the children of its Items element through createWidget. Widgets are
 * collected in a locked list and initialized on the main thread or on pool threads, depending on
 * the Loader mode. Header, Context and BigNotification nodes are kept aside for renderFragment,
 * and a BackgroundWidget per fragment type holds fragment settings. Events, pause/resume and
 * destroy fan out from a page to its widgets, registered sub pages and fragment configs.
 */
package ch.cec.ircontrol.browse;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.action.ContextMenuAction;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.action.PageAction;
import ch.cec.ircontrol.action.RadioControlAction;
import ch.cec.ircontrol.action.ReflectionAction;
import ch.cec.ircontrol.action.MacroAction;
import ch.cec.ircontrol.action.MyStromAction2;
import ch.cec.ircontrol.appletv.AppleTvGateway;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.broadlink.BroadlinkGateway;
import ch.cec.ircontrol.broadlink.BroadlinkIrTarget;
import ch.cec.ircontrol.broadlink.BroadlinkRcTarget;
import ch.cec.ircontrol.chromecast.ChromecastAction;
import ch.cec.ircontrol.chromecast.ChromecastGateway;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.HttpTarget;
import ch.cec.ircontrol.device.IrTarget;
import ch.cec.ircontrol.device.ItPowerTarget;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.device.SonyTarget;
import ch.cec.ircontrol.device.TcpDevice;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.event.PropertyProvider;
import ch.cec.ircontrol.fritzbox.CommandRequest;
import ch.cec.ircontrol.fritzbox.FritzBoxGateway;
import ch.cec.ircontrol.gateway.BaseGateway;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.gateway.CommonNetworkDevice;
import ch.cec.ircontrol.gateway.HttpGateway;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.gateway.IntertechnoGateway;
import ch.cec.ircontrol.gateway.MyStromGateway;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.gateway.TcpGateway;
import ch.cec.ircontrol.gateway.UdpGateway;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.hue.HueLightAction;
import ch.cec.ircontrol.irblaster.IRBlasterDevice;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.irdroid.IrDroidTarget;
import ch.cec.ircontrol.irdroid.IrDroidUsbGateway;
import ch.cec.ircontrol.itach.GcItachTarget;
import ch.cec.ircontrol.itach.GcRelayTarget;
import ch.cec.ircontrol.itach.GcSensorTarget;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.itach.SerialTarget;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.MacroTask;
import ch.cec.ircontrol.mystrom.Bulb;
import ch.cec.ircontrol.mystrom.MyStromBulbGroup;
import ch.cec.ircontrol.mystrom.MyStromButton;
import ch.cec.ircontrol.mystrom.MyStromSwitch;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.openhab.OpenHabThing;
import ch.cec.ircontrol.openhab.OpenhabAction;
import ch.cec.ircontrol.setup.FileEntry;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.layouttemplate.StaticPage;
import ch.cec.ircontrol.tuya.EachenDevice;
import ch.cec.ircontrol.tuya.EachenIrTransmitter;
import ch.cec.ircontrol.tuya.PearlDevice;
import ch.cec.ircontrol.tuya.PearlIrTransmitter;
import ch.cec.ircontrol.tuya.SmartLifeIrDevice;
import ch.cec.ircontrol.tuya.SmartLifeIrTransmitter;
import ch.cec.ircontrol.tuya.TuyaCloud;
import ch.cec.ircontrol.util.HoldingTask;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.AlbumListWidget;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.BrowserViewer;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.DeviceListWidget;
import ch.cec.ircontrol.widget.EditTextWidget;
import ch.cec.ircontrol.widget.ErrorIndicatorWidget;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.ImageWidget;
import ch.cec.ircontrol.widget.NavigatorPad;
import ch.cec.ircontrol.widget.PageMenuWidget;
import ch.cec.ircontrol.widget.PowerSwitch;
import ch.cec.ircontrol.widget.PowerSwitchMyStrom;
import ch.cec.ircontrol.widget.ProgressBarWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.TabControl;
import ch.cec.ircontrol.widget.TextButtonWidget;
import ch.cec.ircontrol.widget.TextLabelWidget;
import ch.cec.ircontrol.widget.TrackListWidget;
import ch.cec.ircontrol.widget.TvList;
import ch.cec.ircontrol.widget.VideoWidget;
import ch.cec.ircontrol.widget.ViewLinkWidget;
import ch.cec.ircontrol.widget.VolumeSliderWidget;
import ch.cec.ircontrol.widget.ProgressWidget;
import ch.cec.ircontrol.widget.VolumeWheel;
import ch.cec.ircontrol.widget.WasteBin;
import ch.cec.ircontrol.widget.WebViewWidget;
import ch.cec.ircontrol.widget.Widget;
import ch.cec.ircontrol.widget.DividerItem;
import ch.cec.ircontrol.widget.RotaryWheel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as an event listener for its widgets and as a property provider that reports the properties
 * produced by every action of every widget, composite and sub page.
 */
public class PageBuilder implements EventListener, PropertyProvider {
	private String fileName;
	/**
	 * Set once a PageProxy element has been rendered; after that, Header elements met by
	 * createWidget are ignored because the proxy supplies its own header.
	 */
	private boolean pageProxyLoaded = false;
	/**
	 * Parsed page document, loaded at most once by buildPage, loadHeader, loadContext or loadTabs,
	 * or replaced by parseStream; getFragmentConfig reads fragment settings from it.
	 */
	private Document mainDocument;
	/**
	 * Shared by scheduleRefresh, scheduleTask and cancelTask; destroy cancels it and sets it to
	 * null, so nothing may be scheduled after destroy.
	 */
	private Timer refreshTimer = new Timer();
	/**
	 * Guarded by its own monitor because widgets are added from pool threads while events are
	 * dispatched and widgets are looked up from other threads.
	 */
	private final ArrayList<Widget> widgets = new ArrayList<Widget>();
	/**
	 * Filled only by loadTabs; its size is used as the number of sub pages when properties are
	 * collected.
	 */
	private final ArrayList<String> tabFiles = new ArrayList<String>();
	private Loader renderer;
	/**
	 * At most one BackgroundWidget per fragment type, written under a lock on this map by
	 * buildItems and getFragmentConfig.
	 */
	private final HashMap<PageType, BackgroundWidget> fragmentConfigs = new HashMap<PageType, BackgroundWidget>();
	private boolean appExitLocked = false;
	private View rootView;
	/**
	 * Copied from the boolean ipacpage value of the Items node, when it parses as a boolean.
	 */
	private boolean ipacPage = false;
	/**
	 * Fragment nodes found while building or loading, rendered later on demand by
	 * renderFragmentAs.
	 */
	private HashMap<PageType, Node> fragmentNodes = new HashMap<PageType, Node>();
	/**
	 * Sub pages keyed by pager index; they receive the same events, pause/resume and destroy calls
	 * as this page and are searched by findWidget.
	 */
	private HashMap<Integer, PageBuilder> subPages = new HashMap<Integer, PageBuilder>();
	private HashMap<Integer, RelativeLayout> pageLayouts = new HashMap<Integer, RelativeLayout>();
	/**
	 * Scaling used for every widget init and for fragment layout; buildPageProxy may replace it
	 * with the proxy's own base size.
	 */
	private ScreenLayout screenMetrics;

	/**
	 * Without a file name, loadDocument returns null, so content must come from buildFromString,
	 * parseStream or buildPageNode.
	 */
	public PageBuilder(ScreenLayout screenMetrics, Loader renderer) {
		this.screenMetrics = screenMetrics;
		this.renderer = renderer;
	}

	/**
	 * Takes the base page size and scale from the setup registered for this file; with a null name
	 * or no setup, a ScreenLayout of 0, 0, 0 is used. No Loader is set here, so buildPage creates
	 * a MAIN mode one later and building is synchronous.
	 */
	public PageBuilder(String fileName) {
		this.fileName = fileName;
		if (fileName != null) {
			SetupPage2 page = DeviceStore.getInstance().getSetup(fileName);
			if (page != null) {
				screenMetrics = new ScreenLayout(page.getBasePageWidth(), page.getBasePageHeight(), page.computeScale());
			}
		}
		if (screenMetrics == null) {
			screenMetrics = new ScreenLayout(0, 0, 0);
		}
	}

	public PageBuilder(String fileName, ScreenLayout screenMetrics, Loader renderer) {
		this.fileName = fileName;
		this.screenMetrics = screenMetrics;
		this.renderer = renderer;
	}

	/**
	 * Builds the children of the node's Items element: each child is offered to the fragment
	 * config, then turned into a widget or a registration by createWidget. Valid widgets are added
	 * to the list and initialized, and the fragment config is stored and laid out afterwards. A
	 * PageProxy child stops the loop and builds the proxy page in its place. clearWidgets is true
	 * on the synchronous path and false when called from the threaded builder.
	 */
	private void buildItems(final Widget parent, RelativeLayout rootLayout, PageType fragmentType, Node itemNode, boolean clearWidgets) {
		boolean decrement = false;
		// On the threaded path the loader count is raised by 100 for the whole build and lowered
		// again in the finally block, so the count stays raised until the loop has ended, even if
		// an exception escapes.
		if (renderer != null && Loader.Mode.THREAD.equals(renderer.getMode()) && !clearWidgets) {
			renderer.increment(100);
			decrement = true;
		}
		try {
			if (itemNode != null) {
				// The incoming node is a document or fragment element; without an Items child
				// nothing is built and only the ipacpage check is skipped.
				itemNode = XmlUtils.findChild(itemNode, "Items");
				if (itemNode != null) {
					Node[] childNodes = XmlUtils.getChildNodesByName(itemNode, null);
					// One BackgroundWidget sees every child through parseNode, including children
					// that produce no widget, so it collects all fragment settings of this Items
					// list.
					final BackgroundWidget fragmentRenderer = new BackgroundWidget(fragmentType);

					for (Node itemNodeChild : childNodes) {
						fragmentRenderer.parseNode(itemNodeChild);

						final Widget widget = createWidget(parent, rootLayout, itemNodeChild);
						if (widget instanceof StaticPage) {
							// a page proxy ends the item list, its rendered page is built instead
							buildPageProxy(rootLayout, (StaticPage) widget);
							// Recorded so that a later Header element in the same document is not
							// stored over the header the proxy registered.
							pageProxyLoaded = true;
							break;
						}
						// Composites built synchronously start with an empty child list, so
						// rebuilding a composite does not keep children from an earlier build.
						if (widget instanceof CompositeWidget && clearWidgets) {
							CompositeWidget composite = (CompositeWidget) widget;
							composite.clearWidgets();
						}
						// Configuration elements such as Device, Gateway or Macro yield null here
						// and are skipped; their effect already happened inside createWidget.
						if (widget != null) {
							if (widget.isValid()) {
								addWidget(widget);
								// Widgets are initialized only when there is a layout to attach to
								// and the loader's progress is at most 1, or the widget is a
								// composite; a null rootLayout, as used for includes, only
								// registers the widget.
								if (rootLayout != null && (renderer.getProgress() <= 1 || widget instanceof CompositeWidget)) {
									// Main thread callers initialize inline; any other thread
									// hands init to the pool and keeps the loader count raised by
									// one until that task finishes.
									if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
										if (!widget.isInitialized()) {
											widget.init(screenMetrics, renderer, rootLayout);
										}
									} else {
										if (renderer != null && Loader.Mode.THREAD.equals(renderer.getMode())) {
											renderer.increment(1);
										}
										// Widget and layout are passed through the task's held
										// value; isInitialized is checked again inside the task,
										// so a widget already initialized elsewhere is not
										// initialized twice.
										final Object[] value = { widget, rootLayout };
										ThreadPool.execute(new HoldingTask<Object[]>(value) {
											@Override
											public void run() {
												try {
													if (!((Widget) getValue()[0]).isInitialized()) {
														((Widget) getValue()[0]).init(screenMetrics, renderer, (RelativeLayout) getValue()[1]);
													}
												} catch (Exception e) {
													// Failures of one widget are logged and do not stop
													// the other widgets or the count decrement in the
													// finally block.
													Log.logThrowable("Error while building widget " + widget, LogCategory.RENDERING, e);
												} finally {
													if (renderer != null && Loader.Mode.THREAD.equals(renderer.getMode())) {
														renderer.decrement(1);
													}
												}
											}

										});
									}
								}
							} else {
								Log.logWithoutThrowable("Invalid widget " + itemNodeChild.getBaseURI(), LogCategory.WIDGET);
							}
						}
						// Only the first config built for a fragment type is kept, and ELEMENT and
						// COMPOSITE configs are never stored, so nested composites cannot replace
						// the page's fragment settings. The same object keeps parsing later
						// children after being stored.
						if (!PageType.ELEMENT.equals(fragmentType) && !PageType.COMPOSITE.equals(fragmentType)) {
							synchronized (fragmentConfigs) {
								if (fragmentConfigs.get(fragmentType) == null) {
									fragmentConfigs.put(fragmentType, fragmentRenderer);
								}
							}
						}
					}
					
					// Scaling and layout of the fragment config run on a pool thread after all
					// children were handled; PAGE and COMPOSITE configs get the scaler but no
					// layout call.
					Object[] value = { fragmentRenderer, fragmentType, rootLayout };
					ThreadPool.execute(new HoldingTask<Object[]>(value) {

						@Override
						public void run() {
							Object[] value = getValue();
							BackgroundWidget fragment = (BackgroundWidget) value[0];
							PageType fragmentType = (PageType) value[1];
							fragment.setScaler(screenMetrics);
							if (fragmentType != PageType.PAGE && fragmentType != PageType.COMPOSITE) {
								fragment.applyLayout((RelativeLayout) value[2]);
							}
						}
					});

				}
				if (itemNode != null && XmlUtils.isParsableAs(itemNode, "ipacpage", Boolean.class)) {
					Boolean ipacPageProperty = XmlUtils.getBoolean(itemNode, "ipacpage");
					ipacPage = ipacPageProperty.booleanValue();
				}
			}
		} finally {
			if (decrement) {
				renderer.decrement(100);
			}
		}
	}

	/**
	 * Derives the properties one action can publish for its owning widget: a SendEvent command
	 * yields a String property named by the widget type and id, with the command value as its only
	 * allowed value. A fireDynamicProperty command yields one built from the parsed target and
	 * path. Macros are expanded recursively, so a macro holding two SendEvent commands gives two
	 * properties. Any other action gives none.
	 */
	private Property[] collectActionProperties(Action action, Widget owner) {
		ArrayList<Property> actionProperties = new ArrayList<Property>();
		if (action instanceof CommandAction) {
			CommandAction commandAction = (CommandAction) action;
			if (CommandAction.CommandType.SendEvent.getCommand().equals(commandAction.getName())) {
				String id = owner.getWidgetId();
				if (StringUtils.isEmpty(id)) {
					// Widgets without an id still publish a property, under the fixed id "#null".
					id = "#null";
				}
				Property newProperty = new Property(Property.PropertyOwner.Control, owner.getTypeName(), id, Property.PropertyType.String,
						commandAction.getParam());
				newProperty.addAllowedValue(commandAction.getValue());
				actionProperties.add(newProperty);
			} else if (CommandAction.CommandType.fireDynamicProperty.getCommand().equals(commandAction.getName())) {
				final DynamicProperty property = new DynamicProperty(commandAction.getParam());
				actionProperties.add(new Property(Property.PropertyOwner.Control, owner.getTypeName(), property.getTarget(),
						Property.PropertyType.String, property.getPath()));
			}
		}
		if (action instanceof MacroAction) {
			MacroAction macro = (MacroAction) action;
			Action[] childActions = macro.getMacro().getActions();
			for (Action childAction : childActions) {
				actionProperties.addAll(Arrays.asList(collectActionProperties(childAction, owner)));
			}

		}
		return actionProperties.toArray(new Property[actionProperties.size()]);
	}

	/**
	 * Maps the node's type attribute to an Action class; UDP, HTTP and Generic all map to
	 * GenericDeviceAction, and an unknown or missing type returns null. A disabled action is
	 * logged but still returned, so callers must check isEnabled themselves.
	 */
	public static Action createAction(Node node) {
		Action action = null;
		String actionType = XmlUtils.getAttribute(node, "type");
		if ("Page".equals(actionType)) {
			action = new PageAction(node);
		} else if ("UDP".equals(actionType)) {
			action = new GenericDeviceAction(node);
		} else if ("IR".equals(actionType)) {
			action = new IrAction(node);
		} else if ("RC".equals(actionType)) {
			action = new RadioControlAction(node);
		} else if ("COMMAND".equals(actionType)) {
			action = new CommandAction(node);
		} else if ("CONTEXTMENU".equals(actionType)) {
			action = new ContextMenuAction(node);
		} else if ("Macro".equals(actionType)) {
			action = new MacroAction(node);
		} else if ("MyStrom".equals(actionType)) {
			action = new MyStromAction2(node);
		} else if ("Bluesound".equals(actionType)) {
			action = new BluesoundAction(node);
		} else if ("HueLight".equals(actionType)) {
			action = new HueLightAction(node);
		} else if ("OpenHAB".equals(actionType)) {
			action = new OpenhabAction(node);
		} else if ("ChromeCast".equals(actionType)) {
			action = new ChromecastAction(node);
		} else if ("Fritz".equals(actionType)) {
			action = new CommandRequest(node);
		} else if ("Color".equals(actionType)) {
			action = new ColorAction(node);
		} else if ("HTTP".equals(actionType)) {
			action = new GenericDeviceAction(node);
		} else if ("Generic".equals(actionType)) {
			action = new GenericDeviceAction(node);
		} else if ("Reflection".equals(actionType)) {
			action = new ReflectionAction(node);
		}

		if (action != null && !action.isEnabled()) {
			Log.logWithoutThrowable("Invalid action in " + node.getBaseURI(), LogCategory.ACTION);
		}
		return action;
	}

	/**
	 * Gathers action properties over a whole page tree: every widget's actions, the items of each
	 * composite, and, when the page has a PAGE fragment and tab files, each sub page at index 0 up
	 * to the tab count minus one.
	 */
	private Property[] collectAllActionProperties(PageBuilder xmlWrapper) {
		ArrayList<Property> actionProperties = new ArrayList<Property>();

		Widget[] widgets = xmlWrapper.getWidgets();
		for (final Widget widget : widgets) {
			Action[] actions = widget.getActionArray();
			for (Action action : actions) {
				actionProperties.addAll(Arrays.asList(collectActionProperties(action, widget)));
			}
			if (widget instanceof CompositeWidget) {
				CompositeWidget composite = (CompositeWidget) widget;
				actionProperties.addAll(Arrays.asList(collectAllActionProperties(composite.getItems())));
			} else if (widget instanceof ViewLinkWidget) {
			}
		}
		if (xmlWrapper.hasFragment(PageType.PAGE) && xmlWrapper.getTabFiles().length > 0) {
			for (int i = 0; i < xmlWrapper.getTabFiles().length; i++) {
				PageBuilder loader = xmlWrapper.getSubPage(i);
				actionProperties.addAll(Arrays.asList(collectAllActionProperties(loader)));
			}
		}
		return actionProperties.toArray(new Property[actionProperties.size()]);

	}

	/**
	 * Converts the string with the platform default charset before parsing; on any parse error the
	 * error is logged and null is returned.
	 */
	private Document parseXml(String xmlDocument) {
		Document document = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(new ByteArrayInputStream(xmlDocument.getBytes()));
		} catch (Exception e) {
			Log.logThrowable("Error while parsing Main XML File: " + fileName, LogCategory.CONFIGURATION, e);
			e.printStackTrace();

		}
		return document;
	}

	/**
	 * Returns null for an empty file name, a missing file or any parse error; the file path is
	 * resolved through the application's file directory.
	 */
	private Document loadDocument() {
		if (StringUtils.isEmpty(fileName)) {
			return null;
		}
		Document document = null;
		try {
			Log.log("Parse XML file " + fileName, LogCategory.RENDERING);
			String filePath = IRControlApplication.getFilePath(fileName);
			File file = new File(filePath);
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				document = builder.parse(fis);
				fis.close();
			} else {
				Log.logThrowable("File " + fileName + " does not exists", LogCategory.CONFIGURATION, null);
			}
		} catch (Exception e) {
			Log.logThrowable("Error while parsing Main XML File: " + fileName, LogCategory.CONFIGURATION, e);
			e.printStackTrace();

		}
		return document;
	}

	public RelativeLayout getLayout(Integer tabIndex) {
		return pageLayouts.get(tabIndex);
	}

	/**
	 * Chooses the device class from the type attribute. An unknown type, or a device that reports
	 * itself disabled, is logged and gives null, so callers only ever register enabled devices.
	 */
	public Device2 createDevice(Node node) {
		Device2 device = null;
		if (XmlUtils.getAttribute(node, "type").equals("IRTrans")) {
			device = new IrTarget(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("UDP")) {
			device = new UdpDevice(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("MyStrom")) {
			device = new MyStromSwitch(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("MyStromBulbGroup")) {
			device = new MyStromBulbGroup(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("SonyInfrared")) {
			device = new SonyTarget(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("Harmony")) {
			device = new HarmonyDevice(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("Intertechno")) {
			device = new ItPowerTarget(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("Broadlink")) {
			device = new BroadlinkIrTarget(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("IRDroid")) {
			device = new IrDroidTarget(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("IRBlaster")) {
			device = new IRBlasterDevice(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("BroadlinkRC")) {
			device = new BroadlinkRcTarget(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("OpenHabDevice")) {
			device = new OpenHabThing(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("HTTPDevice")) {
			device = new HttpTarget(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("GCItach")) {
			device = new GcItachTarget(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("GCItachRelay")) {
			device = new GcRelayTarget(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("GCItachSensor")) {
			device = new GcSensorTarget(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("GCItachSerial")) {
			device = new SerialTarget(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("TCPDevice")) {
			device = new TcpDevice(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("PearlDevice")) {
			device = new PearlDevice(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("EachenDevice")) {
			device = new EachenDevice(node);
		} else if (XmlUtils.getAttribute(node, "type").equals("SmartLifeDevice")) {
			device = new SmartLifeIrDevice(node);
		}
		if (device == null || (!device.isEnabled())) {
			Log.logWithoutThrowable("Error while creating Device " + node.getNodeName(), LogCategory.CORE);
			return null;
		}
		return device;
	}

	/**
	 * Returns the cached config for the fragment type, or builds one by feeding every child of the
	 * document's Items element to a new BackgroundWidget. The new config is cached even when the
	 * document is absent, so a later call for that type returns that empty config instead of
	 * rebuilding it. The whole lookup and build run under the map's lock, matching the writes in
	 * buildItems.
	 */
	public BackgroundWidget getFragmentConfig(PageType pageType) {
		synchronized (fragmentConfigs) {
			BackgroundWidget backgroundWidget = fragmentConfigs.get(pageType);
			if (backgroundWidget == null) {
				Log.log("Load FragmentConfiguration for fragment " + pageType.getLabel(), LogCategory.RENDERING);
				backgroundWidget = new BackgroundWidget(pageType);
				if (mainDocument != null) {
					Node rootNode = XmlUtils.findChild(mainDocument, "Items");
					if (rootNode != null) {
						NodeList childNodes = rootNode.getChildNodes();
						for (int i = 0; i < childNodes.getLength(); i++) {
							backgroundWidget.parseNode(childNodes.item(i));
						}
					}
				} else {
					Log.logWithoutThrowable("FragmentConfiguration could not been loaded, Document not available", LogCategory.RENDERING);
				}
				fragmentConfigs.put(pageType, backgroundWidget);
			}
			return backgroundWidget;
		}

	}

	/**
	 * Dispatches on the element name. View elements return a new Widget owned by owner.
	 * Configuration elements return null and instead register a device, gateway, protocol, page,
	 * macro, macro task or picture category with the repository, store a fragment node, start a
	 * refresh timer or build an included file.
	 */
	protected Widget createWidget(Widget owner, RelativeLayout parent, Node node) {
		Widget widget = null;
		if (node.getNodeName().equals("PowerSwitchMyStrom")) {
			widget = new PowerSwitch(owner, node);
		} else if (node.getNodeName().equals("ImageButton")) {
			widget = new ImageButtonWidget(owner, node);
		} else if (node.getNodeName().equals("Text")) {
			widget = new TextLabelWidget(owner, node);
		} else if (node.getNodeName().equals("TextButton")) {
			widget = new TextButtonWidget(owner, node);
		} else if (node.getNodeName().equals("Button")) {
			widget = new ImageButtonWidget(owner, node);
		} else if (node.getNodeName().equals("ImageView")) {
			widget = new ImageWidget(owner, node);
		} else if (node.getNodeName().equals("VideoView")) {
			widget = new VideoWidget(owner, node);
		} else if (node.getNodeName().equals("Wheel")) {
			widget = new VolumeWheel(owner, node);
		} else if (node.getNodeName().equals("Slider")) {
			widget = new VolumeSliderWidget(owner, node);
		} else if (node.getNodeName().equals("StateButton")) {
			widget = new ErrorIndicatorWidget(owner, node);
		} else if (node.getNodeName().equals("AlbumList")) {
			widget = new AlbumListWidget(owner, node);
		} else if (node.getNodeName().equals("TrackList")) {
			widget = new TrackListWidget(owner, node);
		} else if (node.getNodeName().equals("ProgressBar")) {
			widget = new ProgressBarWidget(owner, node);
		} else if (node.getNodeName().equals("TVList")) {
			widget = new TvList(owner, node);
		} else if (node.getNodeName().equals("ScrollView")) {
			widget = new PowerSwitchMyStrom(owner, node);
		} else if (node.getNodeName().equals("Composite")) {
			widget = new CompositeWidget(owner, node);
		} else if (node.getNodeName().equals("ZapControl")) {
			widget = new DividerItem(owner, node);
		} else if (node.getNodeName().equals("WasteBin")) {
			widget = new WasteBin(owner, node);
		} else if (node.getNodeName().equals("BrowserViewer")) {
			widget = new BrowserViewer(owner, node);
		} else if (node.getNodeName().equals("WaitState")) {
			widget = new ProgressWidget(owner, node);
		} else if (node.getNodeName().equals("EditText")) {
			widget = new EditTextWidget(owner, node);
		} else if (node.getNodeName().equals("BluesoundDeviceList")) {
			widget = new DeviceListWidget(owner, node);
		} else if (node.getNodeName().equals("DeviceList")) {
			widget = new DeviceListWidget(owner, node);
		} else if (node.getNodeName().equals("ViewLink")) {
			widget = new ViewLinkWidget(owner, node);
		} else if (node.getNodeName().equals("TabControl")) {
			widget = new TabControl(owner, node);
		} else if (node.getNodeName().equals("PageMenu")) {
			widget = new PageMenuWidget(owner, node);
		} else if (node.getNodeName().equals("NavigatorPad")) {
			widget = new NavigatorPad(owner, node);
		} else if (node.getNodeName().equals("RotaryWheel")) {
			widget = new RotaryWheel(owner, node);
		} else if (node.getNodeName().equals("PageProxy")) {
			widget = new StaticPage(owner, node);
		} else if (node.getNodeName().equals("WebView")) {
			widget = new WebViewWidget(owner, node);
		} else if (node.getNodeName().equals("Device")) {
			Device2 device = createDevice(node);
			if (device != null) {
				getManager().addControl(device);
			}
		} else if (node.getNodeName().equals("Gateway")) {
			BaseGateway2 gateway = createGateway(node);
			if (gateway != null) {
				getManager().addGateway(gateway);
			}
		} else if (node.getNodeName().equals("IRProtocol")) {
			ProtocolDefinition protocol = new ProtocolDefinition(node);
			getManager().addProtocol(protocol);
		} else if (node.getNodeName().equals("Page")) {
			SetupPage2 page = new SetupPage2(node);
			getManager().addPage(page);
		} else if (node.getNodeName().equals("Macro")) {
			Macro macro = new Macro(node);
			getManager().addMacro(macro);
		} else if (node.getNodeName().equals("MacroTask")) {
			MacroTask macroTask = new MacroTask(node);
			getManager().addMacroTask(macroTask);
		} else if (node.getNodeName().equals("Include")) {
			String include = XmlUtils.getChildText(node, "file");
			PageBuilder includepage = new PageBuilder(include);
			// The included file is built with no layout and a new MAIN mode loader, so its content
			// is built synchronously; its definitions reach the repository, but its widgets are
			// never initialized on screen.
			includepage.build(null, null);
		} else if (node.getNodeName().equals("Header")) {
			// Once a page proxy has been rendered, its header wins and the document's own Header
			// element is dropped.
			if (pageProxyLoaded) {
				return widget;
			}
			// Fragment elements are not built here; they are kept for renderFragmentAs, which
			// builds them into their own layout.
			fragmentNodes.put(PageType.HEADER, node);
		} else if (node.getNodeName().equals("Context")) {
			fragmentNodes.put(PageType.CONTEXT, node);
		} else if (node.getNodeName().equals("BigNotification")) {
			fragmentNodes.put(PageType.BIGNOTIFICATION, node);
		} else if (node.getNodeName().equals("Tab")) {
			XmlUtils.getChildText(node, "file");
		} else if (node.getNodeName().equals("reload")) {
			String refreshTime = XmlUtils.getAttribute(node, "time");
			// The time attribute is parsed as milliseconds for scheduleRefresh; a value that is
			// not a number throws NumberFormatException out of this method.
			long refresh = new Long(refreshTime).longValue();
			scheduleRefresh(refresh);
		} else if (node.getNodeName().equals("PictureCategory")) {
			FileEntry fileEntry = new FileEntry(node);
			getManager().addPictureCategory(fileEntry);
		}

		return widget;
	}

	/**
	 * Asks the proxy to render a complete page document from this builder, parses it, and builds
	 * its Items as this page's content. Missing size values default to a 1200 by 800 base page
	 * with factor 100. Context and Header of the proxy are registered as fragments. A null
	 * rendered page leaves everything unchanged, and build errors are logged with the proxy's page
	 * id.
	 */
	protected void buildPageProxy(RelativeLayout rootLayout, StaticPage pageProxy) {
		String staticPage = pageProxy.renderPage(this);
		if (staticPage != null) {
			Document document = parseXml(staticPage);
			Node itemNodes = XmlUtils.findChild(document, "Items");
			if (itemNodes != null) {
				int basePageHeight = XmlUtils.getIntChild(itemNodes, "BasePageHeight", Integer.valueOf(800));
				int basePageWidth = XmlUtils.getIntChild(itemNodes, "BasePageWidth", Integer.valueOf(1200));
				int pixelFactor = XmlUtils.getIntChild(itemNodes, "PixelFactor", Integer.valueOf(100));
				// The proxy's base size replaces the current metrics except when the loader's
				// progress is exactly 1.
				if (renderer.getProgress() != 1) {
					screenMetrics = new ScreenLayout(basePageWidth, basePageHeight, pixelFactor);
				}
				Node context = XmlUtils.findChild(itemNodes, "Context");
				if (context != null) {
					fragmentNodes.put(PageType.CONTEXT, context);
				}
				Node header = XmlUtils.findChild(itemNodes, "Header");
				if (header != null) {
					fragmentNodes.put(PageType.HEADER, header);
				}
			}
			try {
				buildWidgets(null, rootLayout, null, document);
			} catch (Exception e) {
				if (pageProxy != null) {
					Log.logThrowable("Error while building Page Proxy " + pageProxy.getPageId() + " " + e.toString(), LogCategory.RENDERING, e);
				} else {
					Log.logThrowable("Error while building Page Proxy ", LogCategory.RENDERING, e);
				}
			}
		}
	}

	/**
	 * Events are ignored while the loader exists but is not running. The widget list is copied
	 * under its lock and dispatched outside it, so a widget may add or remove widgets while
	 * handling the event. Only widgets implementing EventListener receive it, then sub pages and
	 * fragment configs.
	 */
	@Override
	public void onEvent(Event event) {
		if (renderer != null && !renderer.isRunning()) {
			return;
		}
		Widget[] widgetList = null;
		synchronized (widgets) {
			widgetList = widgets.toArray(new Widget[widgets.size()]);
		}
		for (Widget widget : widgetList) {
			if (widget instanceof EventListener) {
				widget.onEvent(event);
			}
		}
		for (PageBuilder page : subPages.values()) {
			page.onEvent(event);
		}
		for (BackgroundWidget fragment : fragmentConfigs.values()) {
			fragment.onEvent(event);
		}

	}

	/**
	 * Builds the whole document with no fragment type, which takes the threaded path when the
	 * loader is in THREAD mode.
	 */
	public void build(ScreenLayout screenMetrics, RelativeLayout rootView) {
		buildPage(screenMetrics, rootView, null);
	}

	/**
	 * For a PAGE fragment, scaling on the given metrics is switched off unless the page config
	 * allows distortion; widgets themselves are laid out with the screenMetrics field. The
	 * document is loaded on first use and kept, and build errors are logged instead of thrown.
	 */
	public void buildPage(ScreenLayout screenMetrics, RelativeLayout rootView, PageType fragmentType) {
		if (fragmentType == PageType.PAGE) {
			BackgroundWidget pageFragment = getFragmentConfig(fragmentType);
			if (pageFragment != null && !pageFragment.isScreenDistortion()) {
				screenMetrics.disableScaling();
			}
		}
		// Without a supplied loader, a MAIN mode one is created, which makes buildWidgets run
		// synchronously.
		if (renderer == null) {
			renderer = new Loader(Loader.Mode.MAIN);
		}

		this.rootView = rootView;
		if (mainDocument == null) {
			mainDocument = loadDocument();
		}
		try {
			buildWidgets(null, rootView, fragmentType, mainDocument);
		} catch (Exception e) {
			Log.logThrowable("Error while building Page " + fileName + " " + e.toString(), LogCategory.RENDERING, e);
		}
	}

	/**
	 * The parsed string is built but not stored in mainDocument, so getFragmentConfig, loadHeader
	 * and loadTabs still read the previous document.
	 */
	public void buildFromString(ScreenLayout screenMetrics, RelativeLayout rootView, String xml) {
		if (renderer == null) {
			renderer = new Loader(Loader.Mode.MAIN);
		}
		this.rootView = rootView;
		Document document = parseXml(xml);
		try {
			buildWidgets(null, rootView, null, document);
		} catch (Exception e) {
			Log.logThrowable("Error while building widget tree from input Stream", LogCategory.RENDERING, e);
		}
	}

	public void addWidget(Widget widget) {
		synchronized (widgets) {
			widgets.add(widget);
		}
	}

	/**
	 * Moves the widget to the index in the list after its removal; for a list A, B, C, inserting A
	 * at 2 gives B, C, A. An index larger than the remaining size throws
	 * IndexOutOfBoundsException.
	 */
	public void insertWidget(Widget widget, int position) {
		synchronized (widgets) {
			widgets.remove(widget);
			widgets.add(position, widget);
		}
	}

	/**
	 * HEADER, ELEMENT, WIDGET and NOTIFICATION fragments, and pages without a loader, are always
	 * built synchronously with clearWidgets true. Other types in THREAD mode go to a named pool
	 * task that calls buildItems with clearWidgets false and returns at once; in MAIN mode they
	 * are built inline.
	 */
	protected void buildWidgets(final Widget owner, final RelativeLayout parent, final PageType fragmentType, final Node node) {
		if (PageType.HEADER.equals(fragmentType) || PageType.ELEMENT.equals(fragmentType) || PageType.WIDGET.equals(fragmentType) || PageType.NOTIFICATION.equals(fragmentType)) {
			buildItems(owner, parent, fragmentType, node, true);
			return;
		} // only build headers, widgets or elements directly
		if (renderer == null) {
			buildItems(owner, parent, fragmentType, node, true);
			return;

		}
		if (Loader.Mode.THREAD.equals(renderer.getMode())) {
			Object[] param = {owner, parent, fragmentType, node};
			ThreadPool.executeNamed(new HoldingTask<Object[]>(param) {

				@Override
				public void run() {
					Widget owner = (Widget) getValue()[0];
					RelativeLayout parent = (RelativeLayout) getValue()[1];
					PageType fragmentType = (PageType) getValue()[2];
					Node node = (Node) getValue()[3];
					buildItems(owner, parent, fragmentType, node, false);
				}
			}, "Build Items");
		} else {
			buildItems(owner, parent, fragmentType, node, true);
		}
	}

	public void setRenderer(Loader renderer) {
		this.renderer = renderer;
	}

	public void putSubPage(int pagerIndex, PageBuilder loader) {
		subPages.put(pagerIndex, loader);
	}

	public void setLayout(Integer i, RelativeLayout relativeLayout) {
		pageLayouts.put(i, relativeLayout);
	}

	public PageBuilder getSubPage(int index) {
		return subPages.get(index);
	}

	/**
	 * Purging after cancel removes the cancelled task from the timer queue at once.
	 */
	public void cancelTask(TimerTask live) {
		live.cancel();
		refreshTimer.purge();
	}

	/**
	 * Runs the task once after the delay in milliseconds.
	 */
	public void scheduleTask(TimerTask live, long delay) {
		refreshTimer.schedule(live, delay);
	}

	/**
	 * Fires a refresh event every time milliseconds after an initial delay of the same length, for
	 * example every 30 seconds for 30000, with fixed delay between runs. Runs while the
	 * application is in the background are skipped. The event is fired from a pool task, so
	 * listeners never run on the timer's thread.
	 */
	public void scheduleRefresh(long time) {
		TimerTask replaceTask = new TimerTask() {

			@Override
			public void run() {
				if (!IRControlApplication.getInstance().isInBackground()) {
					Log.log("Start Refresh Event from Timer", LogCategory.CORE);
					NoOpTask pushEvent = new NoOpTask() {

						@Override
						public void run() {
							EventBus.fire(new Event(null, "refresh", null));

						}
					};
					ThreadPool.executeNamed(pushEvent, "Timed Refresh Event");
				}

			}
		};
		refreshTimer.schedule(replaceTask, time, time);
	}

	/**
	 * Builds an arbitrary page node as the given fragment type; errors are logged instead of
	 * thrown.
	 */
	public void buildPageNode(Node pageNode, RelativeLayout rootLayout, PageType pageType) {
		try {
			buildWidgets(null, rootLayout, pageType, pageNode);
		} catch (Exception e) {
			Log.logThrowable("Error while building Page Node " + e.toString(), LogCategory.RENDERING, e);
		}
	}

	public void setAppExit(boolean appExit) {
		Log.log("App Exit state: " + (appExit ? "locked" : "normal"), LogCategory.CORE);
		appExitLocked = appExit;
	}

	/**
	 * Builds a stored fragment as its own type.
	 */
	public boolean renderFragment(PageType fragmentType, RelativeLayout rootLayout) {
		return renderFragmentAs(fragmentType, rootLayout, fragmentType);
	}

	/**
	 * Returns false without building when no node was stored for the fragment type. Otherwise the
	 * stored node is built into rootLayout, typed as renderAs, except that headers always keep the
	 * HEADER type.
	 */
	public boolean renderFragmentAs(PageType fragmentType, RelativeLayout rootLayout, PageType renderAs) {
		if (fragmentNodes.get(fragmentType) == null) {
			return false;
		}
		if (PageType.HEADER.equals(fragmentType)) {
			// Percent mode is active only while the header is built; since HEADER fragments are
			// always built synchronously, no header widget is laid out after the mode is reset.
			screenMetrics.setPercentMode(true);
			buildWidgets(null, rootLayout, fragmentType, fragmentNodes.get(fragmentType));
			screenMetrics.setPercentMode(false);
		} else {
			buildWidgets(null, rootLayout, renderAs, fragmentNodes.get(fragmentType));
		}
		return true;
	}

	/**
	 * Chooses the gateway class from the type attribute; TCP and TCPGateway share a class, as do
	 * MyStromBulb and MyStromBulbGroup. A TuyaCloud element configures the shared cloud instance
	 * and returns null. Unknown types and gateways that report themselves invalid are logged and
	 * give null, so callers only register valid gateways.
	 */
	public BaseGateway2 createGateway(Node creationNode) {
		BaseGateway2 gateway = null;
		if (XmlUtils.getAttribute(creationNode, "type").equals("IRTrans")) {
			gateway = new IRTransGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("UDP")) {
			gateway = new UdpGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("TCP")) {
			gateway = new TcpGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("Harmony")) {
			gateway = new HarmonyGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("Rest")) {
			gateway = new BaseGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("MyStrom")) {
			gateway = new MyStromGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("MyStromBulb")) {
			gateway = new Bulb(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("MyStromBulbGroup")) {
			gateway = new Bulb(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("MyStromButton")) {
			gateway = new MyStromButton(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("Hue")) {
			gateway = new HueGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("BluesoundDevice")) {
			gateway = new BluesoundDevice(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("BluesoundSystem")) {
			gateway = new BluesoundSystem(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("CommonNetwork")) {
			gateway = new CommonNetworkDevice(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("SonyInfrared")) {
			gateway = new SonyIrGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("Intertechno")) {
			gateway = new IntertechnoGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("Broadlink")) {
			gateway = new BroadlinkGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("openHAB")) {
			gateway = new OpenHabGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("ChromeCast")) {
			gateway = new ChromecastGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("IRDroidUSB")) {
			gateway = new IrDroidUsbGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("IRBlaster")) {
			gateway = new IRBlasterGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("HTTPGateway")) {
			gateway = new HttpGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("GCItach")) {
			gateway = new ItachGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("AppleTV")) {
			gateway = new AppleTvGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("TCPGateway")) {
			gateway = new TcpGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("FritzBox")) {
			gateway = new FritzBoxGateway(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("PearlIRT")) {
			gateway = new PearlIrTransmitter(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("Eachen")) {
			gateway = new EachenIrTransmitter(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("SmartLife")) {
			gateway = new SmartLifeIrTransmitter(creationNode);
		} else if (XmlUtils.getAttribute(creationNode, "type").equals("TuyaCloud")) {
			TuyaCloud.getInstance().configure(creationNode);
			return null;

		} else {
			Log.logWithoutThrowable("Unknown Gateway configuration", LogCategory.CONFIGURATION);
			return null;
		}
		if (gateway.isValid()) {
			return gateway;
		} else
			Log.logWithoutThrowable("Error while creating Gateway " + XmlUtils.getAttribute(creationNode, "type"), LogCategory.GATEWAYCOMM);
		return null;
	}

	/**
	 * Removes the widget by equality if it is in the list; otherwise removes the first entry with
	 * the same non-null unique id. If neither matches, the list is left unchanged.
	 */
	public void removeWidget(Widget widget) {
		synchronized (widgets) {
			if (!widgets.contains(widget)) {
				Widget foundWidget = null;
				for (Widget inListWidget : widgets) {
					if (inListWidget.getUniqueId() != null) {
						if (inListWidget.getUniqueId().equals(widget.getUniqueId())) {
							foundWidget = inListWidget;
							break;
						}
					}

				}
				if (foundWidget != null) {
					widgets.remove(foundWidget);
				}
			} else {
				widgets.remove(widget);
			}
		}

	}

	public void removeLayout(Integer i) {
	}

	public void onAppStateChanged(boolean paused) {
	}

	public boolean hasFragment(PageType pageFragment) {
		return fragmentNodes.get(pageFragment) != null;
	}

	@Override
	public Property[] getProperties() {
		return collectAllActionProperties(this);
	}

	public void clearFragment(PageType fragment) {
		fragmentNodes.remove(fragment);
	}

	/**
	 * Tears down sub pages first, then this page's widgets, which are taken out of the list before
	 * their destroy runs, then fragment configs. The timer is cancelled and set to null, so
	 * scheduling after destroy is not possible and a second destroy skips the timer.
	 */
	public void destroy() {
		for (PageBuilder subPage : subPages.values()) {
			subPage.destroy();
		}
		Widget[] toDestroy = widgets.toArray(new Widget[widgets.size()]);
		widgets.clear();
		for (Widget widget : toDestroy) {
			widget.destroy();
		}
		for (BackgroundWidget bgrndRenderer : fragmentConfigs.values()) {
			bgrndRenderer.destroy();
		}
		fragmentConfigs.clear();
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		rootView = null;
	}

	/**
	 * Searches depth first: each top-level widget by id, then the children of each composite, and
	 * only after the lock is released the sub pages. The first match wins, and widgetId must not
	 * be null.
	 */
	public Widget findWidget(String widgetId) {
		synchronized (widgets) {
			for (Widget widgetBase : widgets) {
				if (widgetId.equals(widgetBase.getWidgetId())) {
					return widgetBase;
				}
				if (widgetBase instanceof CompositeWidget) {
					CompositeWidget compositeWidget = (CompositeWidget) widgetBase;
					Widget childWidget = compositeWidget.findChild(widgetId);
					if (childWidget != null) {
						return childWidget;
					}
				}
			}
		}
		for (PageBuilder page : subPages.values()) {
			Widget pageWidgetCandidate = page.findWidget(widgetId);
			if (pageWidgetCandidate != null) {
				return pageWidgetCandidate;
			}
		}
		return null;
	}

	/**
	 * Loads the header first, which may render a page proxy, then stores the Context element of
	 * the document's Items if present.
	 */
	public void loadContext() {
		if (mainDocument == null) {
			mainDocument = loadDocument();
		}
		loadHeader();
		Node itemNodes = XmlUtils.findChild(mainDocument, "Items");
		if (itemNodes != null) {
			Node context = XmlUtils.findChild(itemNodes, "Context");
			if (context != null) {
				fragmentNodes.put(PageType.CONTEXT, context);
			}
		}

	}

	/**
	 * A PageProxy element takes precedence over a Header: the proxy is built with no layout, which
	 * registers its Header and Context fragments without putting widgets on screen. Only when
	 * there is no proxy is the document's Header stored.
	 */
	public void loadHeader() {
		if (mainDocument == null) {
			mainDocument = loadDocument();
		}
		if (mainDocument != null) {
			Node itemNodes = XmlUtils.findChild(mainDocument, "Items");
			if (itemNodes != null) {
				Node pageProxy = XmlUtils.findChild(itemNodes, "PageProxy");
				if (pageProxy != null) {
					buildPageProxy(null, new StaticPage(null, pageProxy));
				} else {
					Node header = XmlUtils.findChild(itemNodes, "Header");
					if (header != null) {
						fragmentNodes.put(PageType.HEADER, header);
					}

				}
			}
		}
	}

	/**
	 * Appends the file of every Tab element; each call appends again, so calling it twice lists
	 * every tab twice.
	 */
	public void loadTabs() {
		if (mainDocument == null) {
			mainDocument = loadDocument();
		}
		if (mainDocument != null) {
			Node itemNodes = XmlUtils.findChild(mainDocument, "Items");
			if (itemNodes != null) {
				Node[] tabs = XmlUtils.getChildNodesByName(itemNodes, "Tab");
				for (Node tab : tabs) {
					String file = XmlUtils.getChildText(tab, "file");
					tabFiles.add(file);
				}
			}
		}
	}

	public Loader getRenderer() {
		return renderer;
	}

	/**
	 * The repository that receives devices, gateways, protocols, pages, macros and picture
	 * categories; subclasses may return another one.
	 */
	protected Repository getManager() {
		return DeviceStore.getInstance();
	}

	public Document getDocument() {
		return mainDocument;
	}

	public ScreenLayout getScreenMetrics() {
		return screenMetrics;
	}

	public boolean isAppExitLocked() {
		return appExitLocked;
	}

	public View getRootView() {
		return rootView;
	}

	/**
	 * Returns a copy, so callers may iterate it while tabs are added.
	 */
	public String[] getTabFiles() {
		return tabFiles.toArray(new String[tabFiles.size()]);
	}

	public Widget[] getWidgets() {
		return widgets.toArray(new Widget[widgets.size()]);
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Replaces mainDocument with the parsed stream; if parsing fails the error is logged and the
	 * previous document is returned unchanged. The stream is not closed here.
	 */
	public Document parseStream(InputStream inputStream) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			mainDocument = builder.parse(inputStream);
		} catch (Exception e) {
			Log.logThrowable("Error while parsing Inputstream", LogCategory.CONFIGURATION, e);
			e.printStackTrace();

		}
		return mainDocument;
	}

	public boolean isIpacPage() {
		return ipacPage;
	}

	/**
	 * Unlike destroy, widgets are destroyed while the list lock is held, and sub pages and
	 * fragment configs are left untouched.
	 */
	public void clearWidgets() {
		synchronized (widgets) {
			for (Widget widget : widgets) {
				widget.destroy();
			}
			widgets.clear();
		}

	}

	/**
	 * Starts fragment configs in the declaration order of PageType, then resumes sub pages
	 * recursively.
	 */
	public void resumeFragments() {
		for (PageType fragmentType : PageType.values()) {
			BackgroundWidget fragment = fragmentConfigs.get(fragmentType);
			if (fragment != null) {
				fragment.startFragment();
			}
		}
		for (PageBuilder subPage : subPages.values()) {
			subPage.resumeFragments();
		}
	}

	/**
	 * Stops fragment configs in PageType order and then pauses every sub page recursively,
	 * mirroring resumeFragments.
	 */
	public void pauseFragments() {
		for (PageType fragmentType : PageType.values()) {
			BackgroundWidget fragment = fragmentConfigs.get(fragmentType);
			if (fragment != null) {
				fragment.stopFragment();
			}
		}
		for (PageBuilder subPage : subPages.values()) {
			subPage.pauseFragments();
		}

	}

}
