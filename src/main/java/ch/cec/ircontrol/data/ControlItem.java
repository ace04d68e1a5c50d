/*
 * Presents one widget as a node in a tree of transferable setup items. getChildren builds fresh
 * child items on each call from the widget's current state: its actions, pictures, dynamic
 * properties, linked pages, device, gateway, nested widgets and event handlers. renameReferences
 * writes a renamed item's new name into the widget and forwards the rename to some of those
 * children. refreshState judges whether a composite widget can be imported, and onDialogDismissed
 * opens the control editor on a screen control rebuilt from the widget. The wrapped widget is the
 * only state, and every method reads or changes it directly.
 */
package ch.cec.ircontrol.data;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.OnEvent;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupPage;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.activity.ControlEditorActivity;
import ch.cec.ircontrol.setup.controls.ScreenControl;
import ch.cec.ircontrol.setup.layouttemplate.BluesoundPage;
import ch.cec.ircontrol.setup.layouttemplate.PageContent;
import ch.cec.ircontrol.setup.layouttemplate.StaticPage;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.ImageWidget;
import ch.cec.ircontrol.widget.Labeled;
import ch.cec.ircontrol.widget.PowerSwitch;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.TabControl;
import ch.cec.ircontrol.widget.Tagged;
import ch.cec.ircontrol.widget.TextButtonWidget;
import ch.cec.ircontrol.widget.TextLabelWidget;
import ch.cec.ircontrol.widget.ViewLinkWidget;
import ch.cec.ircontrol.widget.WebViewWidget;
import ch.cec.ircontrol.widget.Widget;

import java.util.ArrayList;

public class ControlItem extends TransferItem {
	
	/**
	 * Set once by the constructor and never reassigned. Every method dereferences it, so it must
	 * not be null.
	 */
	private Widget widget;

	public ControlItem(TransferItem parentParam, Widget widgetParam) {
		super(parentParam);
		widget = widgetParam;
	}

	/**
	 * Orders controls by type name, ignoring case, then by suffix, ignoring case. A control with a
	 * suffix sorts before one without, e.g. "TextButton"/"x" comes before "TextButton"/empty (-1),
	 * and "b" after "A".
	 */
	@Override
	public int compareTo(TransferItem p)
	{
		if (p instanceof ControlItem)
		{
			ControlItem cp = (ControlItem) p;
			if (!this.getSortKey().equals(p.getSortKey()))
				return this.getSortKey().compareToIgnoreCase(p.getSortKey());
			
			if (!StringUtils.isEmpty(widget.getSuffix()) && !StringUtils.isEmpty(cp.widget.getSuffix()))
				return widget.getSuffix().compareToIgnoreCase(cp.widget.getSuffix());
			
			// Both suffixes empty counts as equal. Together with the next two checks this covers
			// every mix of empty and non-empty suffixes.
			if (StringUtils.isEmpty(widget.getSuffix()) && StringUtils.isEmpty(cp.widget.getSuffix()))
				return 0;
			if (StringUtils.isEmpty(widget.getSuffix()))
				return 1;
			if (StringUtils.isEmpty(cp.widget.getSuffix()))
				return -1;
				
			return 0;
		}
		// Against any other kind of item, the base class ordering decides.
		return super.compareTo(p);
	}

	@Override
	public void addContent(RelativeLayout layout) {

		// interpreted content
		addLabel(layout, widget.getTypeName(), 6);
		// Shows the type name and the suffix as two labels, then lets the base class add its
		// controls.
		addLabel(layout, widget.getSuffix(), 300);
		addControls((ViewGroup)layout);
	}
	
	@Override
	public void onDialogDismissed(DialogActivity.ResultCallback callback)
	{
		// Needs a current activity; the application context is used so the built view is not tied
		// to that activity.
		Activity activity = IRControlApplication.getCurrentActivity();
		Context context = activity.getApplicationContext();
		
		// A zero-sized layout and a MAIN-mode loader are enough to build and bind a screen control
		// for editing. The control is not placed on a real screen.
		ScreenLayout screenLayout = new ScreenLayout(0, 0, 0);
		Loader loader = new Loader(Loader.Mode.MAIN);
		final ScreenControl screen = SetupPage.createWidgetView(widget, screenLayout, loader, context);
		screen.bindWidget(screenLayout, loader, widget);
		// Runs the base editor steps first. setEditedControl then destroys the widget of the
		// control it was given, and onOk hands the edited screen to the caller, if a callback was
		// supplied.
		ControlEditorActivity dlg = new ControlEditorActivity() {

			@Override
			public void setEditedControl(ScreenControl control) {
				super.setEditedControl(control);
				control.getWidget().destroy();
			}

			@Override
			public void onOk() {
				super.onOk();
				if (callback != null)
					callback.onResult(screen);
			}
			
		};
		
		dlg.setEditedControl(screen);
		// The editor resolves names against both the archive and the current setup data. Deleting
		// is disabled because the control belongs to the transfer list, not to a page being
		// edited.
		dlg.setModel(new CompositeRepository(ArchiveManager.getInstance(),
				SetupDataManager.getInstance()));
		dlg.disableDelete();
		dlg.openDataPage();
	}
	
	@Override
	public boolean renameReferences(TransferItem item, String previousName, String name) {
		
		boolean modified = false;

		// the widget may be an image
		if (item instanceof PictureItem && widget instanceof ImageWidget) {
			ImageWidget imageWidget= (ImageWidget) widget;
			if (imageWidget.getBitmapPath() != null && 
					imageWidget.getBitmapPath().equals(previousName)) {
				imageWidget.setBitmapPath(name);
				modified = true;
			}
		}

		// the image path may start with the renamed prefix
		if (item instanceof SetupItem && widget instanceof ImageWidget) {
			ImageWidget page = (ImageWidget) widget;
			// Prefix rename without a separator check, so with previousName "old" and name "new",
			// the path "old/img.png" becomes "new/img.png" and "older/x" becomes "newer/x".
			if (page.getBitmapPath() != null && page.getBitmapPath().startsWith(previousName)) {
				page.setBitmapPath(name + page.getBitmapPath().substring(previousName.length()));
				modified = true;
			}
		}


		// the widget may be a device that has been renamed
		if (item instanceof DeviceItem && widget instanceof Labeled) {
			Labeled labeled = (Labeled) widget;
			if (labeled.getLabel() != null && labeled.getLabel().equals(previousName)) {
				labeled.setLabel(name);
				modified = true;
			}
		}

		// the widget may refer to a gateway that has been renamed
		if (item instanceof GatewayItem) {
			if (widget instanceof Tagged) {
				Tagged tagged = (Tagged)widget;
				if (tagged.getTag() != null && tagged.getTag().equals(previousName)) {
					tagged.setTag(name);
					modified = true;
				}
			}
			if (widget instanceof Labeled) {
				Labeled labeled = (Labeled)widget;
				// Only labels that start with "HUE-" and the old gateway name match. replace then
				// swaps every occurrence, e.g. "HUE-bridge1" renamed to "hub" becomes "HUE-hub".
				if (labeled.getLabel() != null && labeled.getLabel().startsWith("HUE-" + previousName)) {
					labeled.setLabel(labeled.getLabel().replace(previousName, name));
					modified = true;
				}
			}
			if (widget instanceof StaticPage)
			{
				StaticPage staticPage = (StaticPage) widget;
				if (staticPage.getContent() instanceof BluesoundPage)
				{
					BluesoundPage bluesoundPage = (BluesoundPage)staticPage.getContent();
					// A Bluesound page rename is applied and sets modified, so the caller is told
					// of the change.
					if (previousName.equals(bluesoundPage.getSystemName())) {
						bluesoundPage.setSystemName(name);
						modified = true;
					}
				}
			}
		}

		// the widget may be a page that has been renamed
		if (item instanceof PageItem && widget instanceof ViewLinkWidget) {
			ViewLinkWidget viewLink = (ViewLinkWidget) widget;
			String pageName = viewLink.getViewName();
			// A page is renamed by its base name, while the view link holds the file name.
			if (pageName != null && pageName.equals(previousName + ".xml")) {
				((ViewLinkWidget) widget).setView(name + ".xml");
				modified = true;
			}
		}

		// Only action, picture, dynamic property and event handler children get the rename. Page,
		// device, gateway and nested control children built by getChildren are skipped here.
		for (TransferItem child : getChildren())
		{
			if (child instanceof ActionItem)
			{
				if (child.renameReferences(item, previousName, name))
					modified = true;
			}
			else if (child instanceof PictureItem) {
				if (child.renameReferences(item, previousName, name))
					modified = true;
			}
			else if (child instanceof DynamicPropertyItem) {
				if (child.renameReferences(item, previousName, name))
					modified = true;
			}
			else if (child instanceof EventHandlerItem)
			{
				if (child.renameReferences(item, previousName, name))
					modified = true;
			}
		}

		return modified;
	}
	
	@Override
	public void refreshState() {

		// An ignored item keeps its state, and even the base refresh is skipped.
		if (ConflictAction.IGNORE.equals(this.getImportMode()))
			return;
		
		if (widget instanceof CompositeWidget)
		{
			// A conflict only proposes the default conflict action, and only when no import mode
			// was chosen yet.
			if (isDependenciesEnabled() && isConflicting())
				setImportModeIfUnset(defaultConflictAction());
			
			ArrayList<ControlBinding> references = new ArrayList<ControlBinding> ();
			// Only the widget's own action array is scanned here, unlike getReferences, which
			// collects from the whole widget.
			for (Action action : widget.getActionArray()) {
				collectDependencies(references, action);
			}
	
			// look for risk of misconfiguration
			for (ControlBinding ref : references) {
				if (ref.isMissingPicture()) {
					setError(true);
					return;
				}
				else if (!ref.isResolvable()) {
					setEnabled(false);
					return;
				}
			}
		}
		
		// Reached by non-composite widgets and by composites whose bindings all passed.
		super.refreshState();
	}
	
	@Override
	public String getDefaultName() {
		return widget.getWidgetId();
	}
	
	@Override
	public ControlBinding[] getReferences() {
		ArrayList<ControlBinding> references = new ArrayList<ControlBinding> ();
		collectDependencies(references, widget);
		return references.toArray(new ControlBinding[references.size()]);
	}
	
	@Override
	public String getSortKey() {
		// Also the first key compared in compareTo.
		return widget.getTypeName();
	}

	@Override
	public TransferItem[] getChildren() {
		
		ArrayList<TransferItem> children = new ArrayList<TransferItem> ();
		
		for (Action action : widget.getActionArray()) {
			ActionItem actionItem = new ActionItem(this, action);
			children.add(actionItem);
		}
		
		// pictures, dynamic properties and linked pages used by the widget
		if (widget instanceof ImageWidget)
		{
			// "NONE" and empty paths mean no picture, so no PictureItem is made for them.
			if (!"NONE".equals(((ImageWidget) widget).getBitmapPath()) && 
					!StringUtils.isEmpty(((ImageWidget) widget).getBitmapPath()))
			{
				PictureItem pictureItem = new PictureItem(this, ((ImageWidget)widget).getBitmapPath());
				pictureItem.setParent(this);
				children.add(pictureItem);
			}
			
			DynamicProperty imageProperty = ((ImageWidget)widget).getDynamicBitmapSource();
			if (imageProperty != null) {
				DynamicPropertyItem controlItem = new DynamicPropertyItem(this, imageProperty);
				controlItem.setParent(this);
				children.add(controlItem);
			}
		}
		else if (widget instanceof ImageButtonWidget)
		{
			if (!"NONE".equals(((ImageButtonWidget) widget).getBitmapPath()) && 
					!StringUtils.isEmpty(((ImageButtonWidget) widget).getBitmapPath()))
			{
				PictureItem pictureItem = new PictureItem(this, ((ImageButtonWidget)widget).getBitmapPath());
				pictureItem.setParent(this);
				children.add(pictureItem);
			}
			
			DynamicProperty imageProperty = ((ImageButtonWidget)widget).getDynamicBitmapSource();
			if (imageProperty != null) {
				DynamicPropertyItem controlItem = new DynamicPropertyItem(this, imageProperty);
				controlItem.setParent(this);
				children.add(controlItem);
			}
			
			DynamicProperty textProperty = ((ImageButtonWidget)widget).getDynamicText();
			if (textProperty != null) {
				DynamicPropertyItem controlItem = new DynamicPropertyItem(this, textProperty);
				controlItem.setParent(this);
				children.add(controlItem);
			}
		}
		else if (widget instanceof TextButtonWidget)
		{
			DynamicProperty textProperty = ((TextButtonWidget)widget).getDynamicTextRef();
			if (textProperty != null) {
				DynamicPropertyItem controlItem = new DynamicPropertyItem(this, textProperty);
				controlItem.setParent(this);
				children.add(controlItem);
			}
		}
		else if (widget instanceof TextLabelWidget)
		{
			DynamicProperty textProperty = ((TextLabelWidget)widget).getDynamicExpression();
			if (textProperty != null) {
				DynamicPropertyItem controlItem = new DynamicPropertyItem(this, textProperty);
				controlItem.setParent(this);
				children.add(controlItem);
			}
		}
		else if (widget instanceof PowerSwitch)
		{
			PowerSwitch power = (PowerSwitch) widget;
			// Each of the three state bitmaps is listed on its own when set. Unlike the image
			// widgets, "NONE" is not filtered here.
			if (!StringUtils.isEmpty(power.getBitmapOn()))
			{
				PictureItem pictureItem = new PictureItem(this, power.getBitmapOn());
				pictureItem.setParent(this);
				children.add(pictureItem);
			}
			if (!StringUtils.isEmpty(power.getBitmapOff()))
			{
				PictureItem pictureItem = new PictureItem(this, power.getBitmapOff());
				pictureItem.setParent(this);
				children.add(pictureItem);
			}
			if (!StringUtils.isEmpty(power.getBitmapOut()))
			{
				PictureItem pictureItem = new PictureItem(this, power.getBitmapOut());
				pictureItem.setParent(this);
				children.add(pictureItem);
			}
		}
		else if (widget instanceof ViewLinkWidget)
		{
			String view = ((ViewLinkWidget)widget).getViewName();
			// Linked pages are looked up only in the archive; a view with no archived page adds no
			// child.
			SetupPage2 page = ArchiveManager.getInstance().getSetup(view);
			if (page != null)
			{
				PageItem pageItem = new PageItem(this, page);
				pageItem.setParent(this);
				children.add(pageItem);
			}
		}
		else if (widget instanceof TabControl)
		{
			TabControl tabs = (TabControl) widget;
			for (TabControl.Tab tab : tabs.getTabs())
			{
				SetupPage2 page = ArchiveManager.getInstance().getSetup(tab.getViewName());
				if (page != null)
				{
					PageItem pageItem = new PageItem(this, page);
					pageItem.setParent(this);
					children.add(pageItem);
				}
			}
		}
		
		// if physical control
		if (widget instanceof Labeled)
		{
			String deviceName = ((Labeled)widget).getLabel();
			if (!StringUtils.isEmpty(deviceName))
			{
				ArchiveManager dataManager;
				dataManager = ArchiveManager.getInstance();
				// The device is looked up in the archive first, then in the setup data.
				Device2 device = dataManager.getControlById(deviceName);
				if (device == null)
					device = SetupDataManager.getInstance().getControlById(deviceName);
				if (device != null)
				{
					DeviceItem deviceItem = new DeviceItem(this, device);
					deviceItem.setParent(this);
					children.add(deviceItem);
				}
				else
				{
					// An unknown device is still listed by name, so a missing dependency stays
					// visible.
					DeviceItem deviceItem = new DeviceItem(this, deviceName);
					deviceItem.setParent(this);
					children.add(deviceItem);
				}
			}
		}
		
		if (widget instanceof Tagged)
		{
			String gatewayName = ((Tagged)widget).getTag();
			if (!StringUtils.isEmpty(gatewayName))
			{
				ArchiveManager dataManager;
				dataManager = ArchiveManager.getInstance();
				// The gateway may still be null after both lookups; the item is then built from
				// the name alone.
				BaseGateway2 controller = dataManager.findGateway(gatewayName);
				if (controller == null)
					controller = SetupDataManager.getInstance().findGateway(gatewayName);
				
				GatewayItem controllerItem = new GatewayItem(this, controller, gatewayName);
				children.add(controllerItem);
			}
		}
		
		if (widget instanceof StaticPage)
		{
			PageContent content = ((StaticPage) widget).getContent();
			if (content instanceof BluesoundPage)
			{
				// The system name is not checked for empty before the lookup, unlike the tag
				// above.
				String systemName = ((BluesoundPage)content).getSystemName();
				ArchiveManager dataManager;
				dataManager = ArchiveManager.getInstance();
				BaseGateway2 controller = dataManager.findGateway(systemName);
				if (controller == null)
					controller = SetupDataManager.getInstance().findGateway(systemName);
				
				GatewayItem controllerItem = new GatewayItem(this, controller, systemName);
				children.add(controllerItem);
			}
		}
		
		if (widget instanceof CompositeWidget)
		{
			CompositeWidget composite = (CompositeWidget) widget;
			for (Widget child : composite.getChildren())
			{
				// Nested widgets become ControlItems with this item as parent, so their own
				// children are built when they are asked in turn.
				ControlItem controlItem = new ControlItem(this, child);
				children.add(controlItem);
			}
		}
		
		if (widget instanceof WebViewWidget)
		{
			WebViewWidget composite = (WebViewWidget) widget;
			for (Action action : composite.getActions())
			{
				ActionItem actionItem = new ActionItem(this, action);
				children.add(actionItem);
			}
		}
		
		// Event handlers are listed for every widget type, after all other children.
		for (OnEvent event : widget.getEvents())
		{
			EventHandlerItem actionItem = new EventHandlerItem(this, event);
			children.add(actionItem);
		}
		
		return children.toArray(new TransferItem[children.size()]);
	}

	@Override
	protected int getKind() {
		return 4;
	}

	@Override
	public String getDescription() {
		return "Control";
	}

}
