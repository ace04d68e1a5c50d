/*
 * Parses a page's layout XML for setup, turning each node into a widget or a side effect: Device
 * nodes are registered with the owning SetupDataManager under the current file name, Include nodes
 * start a nested parser for the named file except Macros.xml, and a NoEdit node with text "true"
 * marks the page as not editable. buildWidgets installs a fresh BackgroundWidget before handing
 * off to the inherited traversal, and createWidget passes each node it reaches to that object, so
 * createWidget expects buildWidgets to have run first. An optional SetupPage listener receives the
 * background widget and each widget created. Refresh scheduling and page proxies are switched off,
 * and nextNotificationId derives a new notification id from the owner's setups.
 */
package ch.cec.ircontrol.setup;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.setup.layouttemplate.StaticPage;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.AlbumListWidget;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.DeviceListWidget;
import ch.cec.ircontrol.widget.DividerItem;
import ch.cec.ircontrol.widget.EditTextWidget;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.ImageWidget;
import ch.cec.ircontrol.widget.NavigatorPad;
import ch.cec.ircontrol.widget.PageMenuWidget;
import ch.cec.ircontrol.widget.PowerSwitch;
import ch.cec.ircontrol.widget.ProgressBarWidget;
import ch.cec.ircontrol.widget.RotaryWheel;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.TabControl;
import ch.cec.ircontrol.widget.TextButtonWidget;
import ch.cec.ircontrol.widget.TextLabelWidget;
import ch.cec.ircontrol.widget.TvList;
import ch.cec.ircontrol.widget.VideoWidget;
import ch.cec.ircontrol.widget.VolumeSliderWidget;
import ch.cec.ircontrol.widget.VolumeWheel;
import ch.cec.ircontrol.widget.WasteBin;
import ch.cec.ircontrol.widget.WebViewWidget;
import ch.cec.ircontrol.widget.ViewLinkWidget;
import ch.cec.ircontrol.widget.Widget;

import org.w3c.dom.Node;

public class PageLayoutParser extends PageBuilder {

	/**
	 * Receives parsed devices and is also returned by getManager as the repository for the
	 * inherited builder.
	 */
	private SetupDataManager owner;
	
	/**
	 * Starts true and only ever goes to false, when a NoEdit node with text "true" is parsed;
	 * nothing here sets it back.
	 */
	private boolean editable = true;
	
	/**
	 * Replaced on every buildWidgets call; createWidget feeds it each node, matched or not.
	 */
	private BackgroundWidget widgetGroup;
	
	/**
	 * Optional; while null, created widgets and the background widget are not reported anywhere.
	 */
	private SetupPage listener;

	public PageLayoutParser(SetupDataManager owner, String pageId) {
		super(pageId);
		setRenderer(new Loader(Loader.Mode.MAIN));
		this.owner = owner;
	}

	@Override
	protected Widget createWidget(Widget parentWidget, RelativeLayout parentLayout, Node node) {

		// include section
		if (node.getNodeName().equals("Include")) {
			// An Include is consumed here and returns null, so it never reaches the widget chain
			// or the base class.
			String file = XmlUtils.getChildText(node, "file");
			if ("Macros.xml".equals(file))
				return null;

			// The nested parser shares the owner, so devices in the included file land in the same
			// manager, but it has no listener and its widgets are not reported.
			PageLayoutParser subPage = new PageLayoutParser(owner, file);
			subPage.build(null, null);
			return null;
		}

		// add devices
		else if (node.getNodeName().equals("Device")) {
			// Devices are mapped to the file currently being parsed, so a device from an included
			// file is recorded under that file's name.
			Device2 device = createDevice(node);
			if (device != null && owner != null) {
				owner.addControl(device);
				owner.setDeviceFileName(device, getFileName());
			}
			return null;

		} else if (node.getNodeName().equals("NoEdit")) {
			// No return in this branch: the NoEdit node falls through, matches no widget name, and
			// still goes to widgetGroup and the base class.
			String status = XmlUtils.getNodeText(node);
			if (status.equals("true")) {
				editable = false;
			}
		}

		// add controls and basic tags
		Widget widget = null;
		// Several tag names share a class: ImageButton and Button both give ImageButtonWidget,
		// DeviceList and BluesoundDeviceList both give DeviceListWidget, ZapControl gives
		// DividerItem and PageProxy gives StaticPage.
		if (node.getNodeName().equals("ImageButton")) {
			widget = new ImageButtonWidget(parentWidget, node);
		} else if (node.getNodeName().equals("Text")) {
			widget = new TextLabelWidget(parentWidget, node);
		} else if (node.getNodeName().equals("EditText")) {
			widget = new EditTextWidget(parentWidget, node);
		} else if (node.getNodeName().equals("TextButton")) {
			widget = new TextButtonWidget(parentWidget, node);
		} else if (node.getNodeName().equals("Button")) {
			widget = new ImageButtonWidget(parentWidget, node);
		} else if (node.getNodeName().equals("ImageView")) {
			widget = new ImageWidget(parentWidget, node);
		} else if (node.getNodeName().equals("VideoView")) {
			widget = new VideoWidget(parentWidget, node);
		} else if (node.getNodeName().equals("Wheel")) {
			widget = new VolumeWheel(parentWidget, node);
		} else if (node.getNodeName().equals("Slider")) {
			widget = new VolumeSliderWidget(parentWidget, node);
		} else if (node.getNodeName().equals("PowerSwitchMyStrom")) {
			widget = new PowerSwitch(parentWidget, node);
		} else if (node.getNodeName().equals("ProgressBar")) {
			widget = new ProgressBarWidget(parentWidget, node);
		} else if (node.getNodeName().equals("TVList")) {
			widget = new TvList(parentWidget, node);
		} else if (node.getNodeName().equals("DeviceList")) {
			widget = new DeviceListWidget(parentWidget, node);
		} else if (node.getNodeName().equals("BluesoundDeviceList")) {
			widget = new DeviceListWidget(parentWidget, node);
		} else if (node.getNodeName().equals("AlbumList")) {
			widget = new AlbumListWidget(parentWidget, node);
		} else if (node.getNodeName().equals("ZapControl")) {
			widget = new DividerItem(parentWidget, node);
		} else if (node.getNodeName().equals("Composite")) {
			widget = new CompositeWidget(parentWidget, node);
		} else if (node.getNodeName().equals("WasteBin")) {
			widget = new WasteBin(parentWidget, node);
		} else if (node.getNodeName().equals("PageProxy")) {
			widget = new StaticPage(parentWidget, node);
		} else if (node.getNodeName().equals("ViewLink")) {
			widget = new ViewLinkWidget(parentWidget, node);
		} else if (node.getNodeName().equals("TabControl")) {
			widget = new TabControl(parentWidget, node);
		} else if (node.getNodeName().equals("PageMenu")) {
			widget = new PageMenuWidget(parentWidget, node);

		} else if (node.getNodeName().equals("WebView")) {
			widget = new WebViewWidget(parentWidget, node);
		} else if (node.getNodeName().equals("NavigatorPad")) {
			widget = new NavigatorPad(parentWidget, node);
		} else if (node.getNodeName().equals("RotaryWheel")) {
			widget = new RotaryWheel(parentWidget, node);
		}

		// Runs for every node that got this far, including ones that produced no widget.
		widgetGroup.parseNode(node);

		if (widget != null) {
			
			if (listener != null)
				listener.addWidget(widget);

			if (widget instanceof CompositeWidget) {
				// A composite is initialised right away only when the renderer's progress is above
				// 1; otherwise it is returned uninitialised.
				if (getRenderer().getProgress() > 1) {
					widget.init(getScreenMetrics(), getRenderer(), parentLayout);
				}
			}
			
			if (widget instanceof TvList) {
				((TvList) widget).buildContent(getScreenMetrics(), getRenderer(), parentLayout);
			}

			return widget;
		} else {
			// Names not matched above are left to the inherited handling.
			return super.createWidget(parentWidget, parentLayout, node);
		}
	}

	@Override
	public void scheduleRefresh(long seconds) {
		// no refresh
	}

	@Override
	protected void buildPageProxy(RelativeLayout parentLayout, StaticPage proxy) {
		// proxies are ignored here
	}
	
	public void setListener(SetupPage listener) {
		this.listener = listener;
	}

	@Override
	public  void build(ScreenLayout parentLayout, RelativeLayout baseLayout) {
		// Always builds as PageType.ELEMENT; null layouts are accepted, as the Include branch
		// passes them.
		super.buildPage(parentLayout, baseLayout, PageType.ELEMENT);
	}
	
	@Override
	protected void buildWidgets(Widget parentWidget, RelativeLayout parentLayout, PageType parentType, Node node) {
		
		// A new background widget per call, so state from an earlier build does not carry over.
		widgetGroup = new BackgroundWidget(listener);
		
		if (listener != null)
			listener.assignWidgetInfo(widgetGroup);
		
		super.buildWidgets(parentWidget, parentLayout, parentType, node);
	}

	/*
	 * @see ch.cec.ircontrol.browse.PageBuilder#getManager()
	 */
	@Override
	protected Repository getManager() {
		return owner;
	}
	
	public int nextNotificationId() {
		
		// Result is one below the lowest notification id, or -1 when none is negative; ids of
		// other page types are skipped.
		int id = -1;
		
		SetupPage2[] setups = owner.getSetups();
		
		// next free notification id: one below the lowest one in use
		for(SetupPage2 setup : setups) {
			if (PageType2.Notification.name().equals(setup.getPageType())) {
				// Example: ids -1 then -3 give -2 after the first and -4 after the second; ids 5
				// or 0 never pass this test, leaving -1.
				if (setup.getNotificationId() <= id) {
					id = setup.getNotificationId() -1;
				}
			}
		}

		return id;
	}

	public boolean isEditable() {
		return editable;
	}

}
