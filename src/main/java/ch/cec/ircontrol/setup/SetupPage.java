/*
 * Holds one section of a setup page: a list of widgets as data and, once laid out, a parallel list
 * of editor controls built from them, plus a lazily created background widget. layoutWidgets turns
 * widgets into controls through createWidgetView on its first call and reattaches the same
 * controls on later calls. insertView, appendView and removeView edit both lists at once and then
 * call the host's finishLoad. Sizes come from the host's base page dimensions adjusted by page
 * type, describe writes the section as XML text, and collectAllCommands walks widgets, actions,
 * macros, composites and linked views to gather Property entries.
 */
package ch.cec.ircontrol.setup;

import android.content.Context;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.action.MacroAction;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.setup.controls.AlbumListControl;
import ch.cec.ircontrol.setup.controls.CompositeControl;
import ch.cec.ircontrol.setup.controls.DeviceListSetupControl;
import ch.cec.ircontrol.setup.controls.DimmerSetupControl;
import ch.cec.ircontrol.setup.controls.ImageButtonEditor;
import ch.cec.ircontrol.setup.controls.ImageViewEditor;
import ch.cec.ircontrol.setup.controls.NavigatorPadControl;
import ch.cec.ircontrol.setup.controls.PowerSwitchEditor;
import ch.cec.ircontrol.setup.controls.ProgressBarControl;
import ch.cec.ircontrol.setup.controls.RotaryWheelControl;
import ch.cec.ircontrol.setup.controls.ScreenControl;
import ch.cec.ircontrol.setup.controls.TabControlEditor;
import ch.cec.ircontrol.setup.controls.TextButtonEditor;
import ch.cec.ircontrol.setup.controls.TextEditSetupControl;
import ch.cec.ircontrol.setup.controls.TextLabelControl;
import ch.cec.ircontrol.setup.controls.TrackListControl;
import ch.cec.ircontrol.setup.controls.TvChannelListControl;
import ch.cec.ircontrol.setup.controls.TvZapControl;
import ch.cec.ircontrol.setup.controls.VideoControl;
import ch.cec.ircontrol.setup.controls.ViewLinkControl;
import ch.cec.ircontrol.setup.controls.WebViewControl;
import ch.cec.ircontrol.setup.controls.WheelSetupControl;
import ch.cec.ircontrol.setup.layouttemplate.PageProxy;
import ch.cec.ircontrol.setup.layouttemplate.StaticPage;
import ch.cec.ircontrol.util.Marker;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ViewUtils;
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
import ch.cec.ircontrol.widget.TrackListWidget;
import ch.cec.ircontrol.widget.TvList;
import ch.cec.ircontrol.widget.VideoWidget;
import ch.cec.ircontrol.widget.ViewLinkWidget;
import ch.cec.ircontrol.widget.VolumeSliderWidget;
import ch.cec.ircontrol.widget.VolumeWheel;
import ch.cec.ircontrol.widget.WebViewWidget;
import ch.cec.ircontrol.widget.Widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class SetupPage implements SetupContainer, Marker {

    private PageType type;
    private String name;
    /**
     * Background settings for the section; null until getWidgetInfo creates one, and reset sets it
     * back to null.
     */
    private BackgroundWidget widgetInfo;

    /**
     * Starts true; only disable changes it, and isEnabled reports it.
     */
    private boolean enabled = true;

    /**
     * Picks the editor control class by testing the widget's type in a fixed order, and the first
     * instanceof that matches wins, so a listed type that extends another listed type must be
     * tested before it. Every match receives the same context, layout and loader. An unhandled
     * type is logged and null is returned, so callers must check for null before binding.
     */
    public static ScreenControl createWidgetView(Widget widget, ScreenLayout l, Loader loader, Context context) {
        ScreenControl result = null;
        if (widget instanceof ImageButtonWidget) {
            result = new ImageButtonEditor(context, l, loader);
        } else if (widget instanceof ImageWidget) {
            result = new ImageViewEditor(context, l, loader);
        } else if (widget instanceof VideoWidget) {
            result = new VideoControl(context, l, loader);
        } else if (widget instanceof TextLabelWidget) {
            result = new TextLabelControl(context, l, loader);
        } else if (widget instanceof TextButtonWidget) {
            result = new TextButtonEditor(context, l, loader);
        } else if (widget instanceof EditTextWidget) {
            result = new TextEditSetupControl(context, l, loader);
        } else if (widget instanceof PowerSwitch) {
            result = new PowerSwitchEditor(context, l, loader);
        } else if (widget instanceof VolumeWheel) {
            result = new WheelSetupControl(context, l, loader);
        } else if (widget instanceof VolumeSliderWidget) {
            result = new DimmerSetupControl(context, l, loader);
        } else if (widget instanceof TvList) {
            result = new TvChannelListControl(context, l, loader);
        } else if (widget instanceof DividerItem) {
            result = new TvZapControl(context, l, loader);
        } else if (widget instanceof StaticPage) {
            result = new PageProxy(context, l, loader);
        } else if (widget instanceof ProgressBarWidget) {
            result = new ProgressBarControl(context, l, loader);
        } else if (widget instanceof AlbumListWidget) {
            result = new AlbumListControl(context, l, loader);
        } else if (widget instanceof TrackListWidget) {
            result = new TrackListControl(context, l, loader);
        } else if (widget instanceof CompositeWidget) {
            result = new CompositeControl(context, l, loader);
        } else if (widget instanceof DeviceListWidget) {
            result = new DeviceListSetupControl(context, l, loader);
        } else if (widget instanceof ViewLinkWidget) {
            result = new ViewLinkControl(context, l, loader);
        } else if (widget instanceof NavigatorPad) {
            result = new NavigatorPadControl(context, l, loader);
        } else if (widget instanceof TabControl) {
            result = new TabControlEditor(context, l, loader);
        } else if (widget instanceof PageMenuWidget) {
            result = new PageMenuControl(context, l, loader);
        } else if (widget instanceof WebViewWidget) {
            result = new WebViewControl(context, l, loader);
        } else if (widget instanceof RotaryWheel) {
            result = new RotaryWheelControl(context, l, loader);
        } else {
            Log.logWithoutThrowable("Could not handle Widget " + widget.getClass(), LogCategory.CORE);
        }
        return result;
    }

    /**
     * Widget data of the section in display order; written out by describe and scanned by
     * collectAllCommands.
     */
    private ArrayList<Widget> widgets = new ArrayList<Widget>();
    /**
     * Controls built from the widgets. insertView, appendView and removeView keep this list
     * index-aligned with widgets, while addWidget and addWidgets grow only the widget list.
     */
    private ArrayList<ScreenControl> setupViews = new ArrayList<ScreenControl>();
    private SetupPage2 host;

    public SetupPage(SetupPage2 host, PageType type) {
        this.host = host;
        this.type = type;
    }

    /**
     * Concatenates the background widget's XML, action values and event value (only when a
     * background is set) with each widget's XML element followed by CRLF, all indented one tab
     * deeper than prefix. An empty section without a background gives an empty string.
     */
    public String describe(String prefix) {
        String result = "";
        if (widgetInfo != null) {
            result += widgetInfo.toXml(prefix + "\t");
            result += widgetInfo.getActionValues(prefix + "\t");
            result += widgetInfo.getEventValue(prefix + "\t");
        }
        for (Widget wdg : this.widgets.toArray(new Widget[this.widgets.size()])) {
            result += wdg.toXmlElement(prefix + "\t") + "\r\n";
        }
        return result;
    }

    /**
     * Removes the control and its bound widget from both lists, then notifies the host through
     * finishLoad.
     */
    @Override
    public void removeView(ScreenControl screenControl) {
        setupViews.remove(screenControl);
        Widget widget = screenControl.getWidget();
        widgets.remove(widget);
        host.finishLoad();
    }

    /**
     * index must lie between 0 and the list size inclusive for both lists, or ArrayList throws
     * IndexOutOfBoundsException. Adding at the same index in both lists keeps them aligned; for
     * example, index 0 puts the control and its widget first.
     */
    @Override
    public void insertView(ScreenControl screenControl, int index) {
        setupViews.add(index, screenControl);
        widgets.add(index, screenControl.getWidget());
        host.finishLoad();
    }

    @Override
    public void layoutWidgets(ScreenLayout l, Loader loader, RelativeLayout container) {
        // Controls already exist from an earlier call, so they are reattached as they are rather
        // than rebuilt from the widgets. A control still attached to another parent makes addView
        // throw IllegalStateException.
        if (setupViews.size() > 0) {
            for (ScreenControl ctrl : setupViews) {
                container.addView(ctrl);
            }
            return;
        }
        for (Widget widget : this.widgets) {
            ScreenControl widgetView = SetupPage.createWidgetView(widget, l, loader, container.getContext());
            // A StaticPage takes over the whole section: controls collected so far are dropped
            // from setupViews, only its PageProxy is kept, and the widgets after it are not laid
            // out. createWidgetView always maps StaticPage to a PageProxy, so widgetView is
            // non-null here.
            if (widget instanceof StaticPage) {
                setupViews.clear();
                widgetView.bindWidget(l, loader, widget);
                container.addView(widgetView);
                setupViews.add(widgetView);
                return;
            }
            // Widgets of unhandled types get no control and are skipped. A composite is attached
            // first, and its children are then built recursively.
            if (widgetView != null) {
                widgetView.bindWidget(l, loader, widget);
                container.addView(widgetView);
                setupViews.add(widgetView);
                if (widgetView instanceof CompositeControl) {
                    populateViews(l, loader, (CompositeControl) widgetView);
                }
            }
        }
    }

    /**
     * Builds, binds and attaches a control for every child of the composite, recursing into nested
     * composites. A child widget of an unhandled type is skipped.
     */
    public static void populateViews(ScreenLayout l, Loader loader, CompositeControl parent) {
        for (Widget widget : parent.getWidget().getChildren()) {
            ScreenControl widgetView = SetupPage.createWidgetView(widget, l, loader, parent.getContext());
            if (widgetView == null) {
                continue;
            }
            widgetView.bindWidget(l, loader, widget);
            // Each child is attached to the composite's view hierarchy and also registered with
            // addChild.
            parent.addView(widgetView);
            parent.addChild(widgetView);
            if (widgetView instanceof CompositeControl) {
                populateViews(l, loader, (CompositeControl) widgetView);
            }
        }
    }

    /**
     * Adds data only; no control is built until layoutWidgets runs while setupViews is empty.
     */
    public void addWidget(Widget w) {
        this.widgets.add(w);
    }

    @Override
    public void addWidgets(Widget[] ws) {
        ArrayList<Widget> aw = new ArrayList<Widget>();
        Collections.addAll(aw, ws);
        this.widgets.addAll(aw);
    }

    @Override
    public boolean isReady() {
        return this.host.isReady();
    }

    @Override
    public void refresh() {

    }

    @Override
    public void appendView(ScreenControl ctrl) {
        setupViews.add(ctrl);
        widgets.add(ctrl.getWidget());
        host.finishLoad();
    }

    @Override
    public void setWidgetInfo(BackgroundWidget bg) {
        this.widgetInfo = bg;
    }

    /**
     * Same assignment as setWidgetInfo, but not part of SetupContainer.
     */
    public void assignWidgetInfo(BackgroundWidget bg) {
        this.widgetInfo = bg;
    }

    /**
     * Removes only the widget; a control bound to it stays in setupViews.
     */
    public void removeWidget(Widget item) {
        this.widgets.remove(item);
    }

    /**
     * A header uses ScreenLayout.pickColumnWidth of the host's base height and width, a
     * notification uses the platform's large notification icon height, and a big notification uses
     * 256 dp converted to pixels. Widgets and views take the full base height.
     */
    @Override
    public int getHeight() {
        if (this.getType().equals(PageType.HEADER)) {
            return ScreenLayout.pickColumnWidth(host.getBasePageHeight(), host.getBasePageWidth());
        } else if (this.getType().equals(PageType.NOTIFICATION)) {
            return (int) IRControlApplication.getInstance().getResources().getDimension(android.R.dimen.notification_large_icon_height);
        } else if (this.getType().equals(PageType.BIGNOTIFICATION)) {
            return ViewUtils.dpToPx(256);
        } else if (this.getType().equals(PageType.WIDGET)) {
            return host.getBasePageHeight();
        } else if (this.getType().equals(PageType.VIEW)) {
            return host.getBasePageHeight();
        } else {
            // Every other type loses 94 scaled units, and integer arithmetic multiplies before
            // dividing. For example, a base height of 1200 with computeScale 150 gives 1200 -
            // 14100/100 = 1200 - 141 = 1059.
            return host.getBasePageHeight() - 94 * host.computeScale() / 100;
        }
    }

    @Override
    public int getWidth() {
        // All four context slider types take a width derived from the base page width by
        // ScreenLayout.pickSizeForWidth; every other type spans the full base width.
        if (this.getType().equals(PageType.CONTEXT) || this.getType().equals(PageType.CONTEXT1)
                || this.getType().equals(PageType.CONTEXT2) || this.getType().equals(PageType.CONTEXT3)) {
            return ScreenLayout.pickSizeForWidth(host.getBasePageWidth());
        } else {
            return host.getBasePageWidth();
        }
    }

    @Override
    public ScreenControl[] getViews() {
        // Returns a new array, so callers cannot change the section's list through it.
        return this.setupViews.toArray(new ScreenControl[this.setupViews.size()]);
    }

    /**
     * Two sections are equal when their hosts report the same file name and they have the same
     * page type; widgets and controls are not compared. The other page's host file name must be
     * non-null, because equals is called on it.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SetupPage) {
            SetupPage other = (SetupPage) obj;
            if (other.host.getFileName().equals(this.host.getFileName())
                    && other.type.equals(this.type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public BackgroundWidget getWidgetInfo() {
        // Created on first access and bound to this section, so callers never get null;
        // peekWidgetInfo reads the field without creating one.
        if (this.widgetInfo == null) {
            this.widgetInfo = new BackgroundWidget(this);
        }
        return widgetInfo;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public PageType getType() {
        return this.type;
    }

    public void reset() {
        // Controls are released before the widgets they show are destroyed. Both lists are then
        // emptied and the background cleared, so the next getWidgetInfo creates a fresh
        // BackgroundWidget and the next layoutWidgets rebuilds controls from any widgets added
        // afterwards.
        for (ScreenControl ctrl : this.setupViews) {
            ctrl.release();
        }
        this.setupViews.clear();
        for (Widget widgetBase : this.widgets) {
            widgetBase.destroy();
        }
        this.widgets.clear();
        this.widgetInfo = null;
    }

    /**
     * Unlike getWidgetInfo, this may return null.
     */
    public BackgroundWidget peekWidgetInfo() {
        return this.widgetInfo;
    }

    /**
     * Starts from an array copy of the top-level widgets; nested widgets are reached inside
     * collectCommandsFor.
     */
    public Property[] collectAllCommands() {
        return collectCommandsFor(this.widgets.toArray(new Widget[this.widgets.size()]));
    }

    /**
     * For each widget, gathers its own properties and the commands of its actions, then adds
     * type-specific extras.
     */
    private Property[] collectCommandsFor(Widget[] widgets) {
        ArrayList<Property> props = new ArrayList<Property>();
        for (Widget wdg : widgets) {
            props.addAll(Arrays.asList(wdg.getProperties()));
            for (Action act : wdg.getActionArray()) {
                Property[] commands = collectCommands(act, wdg);
                props.addAll(Arrays.asList(commands));
            }
            if (wdg instanceof CompositeWidget) {
                // Composite children are scanned recursively.
                props.addAll(Arrays.asList(collectCommandsFor(((CompositeWidget) wdg).getChildren())));
            } else if (wdg instanceof ViewLinkWidget) {
                // A view link looks up the setup by view name, calls initialize(2), scans the
                // widgets of its VIEW section and then releases it. A name with no setup adds
                // nothing.
                String linkedView = ((ViewLinkWidget) wdg).getViewName();
                SetupPage2 subPage = SetupDataManager.getInstance().getSetup(linkedView);
                if (subPage != null) {
                    subPage.initialize(2);
                    props.addAll(Arrays.asList(collectCommandsFor(subPage.getSection(PageType.VIEW).getWidgets())));
                    subPage.release();
                }
            } else if (wdg instanceof WebViewWidget) {
                // A web view also contributes the commands of its own action list, on top of its
                // widget actions.
                for (Action act : ((WebViewWidget) wdg).getActions()) {
                    Property[] commands = collectCommands(act, wdg);
                    props.addAll(Arrays.asList(commands));
                }
            }

        }
        return props.toArray(new Property[props.size()]);
    }

    /**
     * Turns one action into Property entries owned by the control, using the widget's type name.
     */
    private Property[] collectCommands(Action act, Widget wdg) {
        ArrayList<Property> result = new ArrayList<Property>();
        if (act instanceof CommandAction) {
            CommandAction commandAction = (CommandAction) act;
            // For SendEvent, the target is the widget id, or "#null" when that id is empty. The
            // action parameter names the entry, and the action value becomes its allowed value.
            if (CommandAction.CommandType.SendEvent.getCommand().equals(commandAction.getName())) {
                String targetDevice = wdg.getWidgetId();
                if (StringUtils.isEmpty(targetDevice)) {
                    targetDevice = "#null";
                }
                Property prop = new Property(Property.PropertyOwner.Control, wdg.getTypeName(), targetDevice, Property.PropertyType.String, commandAction.getParam());
                prop.addAllowedValue(commandAction.getValue());
                result.add(prop);
            } else if (CommandAction.CommandType.fireDynamicProperty.getCommand().equals(commandAction.getName())){
                DynamicProperty prop = new DynamicProperty(commandAction.getParam());
                Property p = new Property(Property.PropertyOwner.Control, wdg.getTypeName(), prop.getTarget(), Property.PropertyType.String, prop.getPath());
                result.add(p);
            }
            // Checked separately from the chain above; builds the same kind of entry as SendEvent.
            if (CommandAction.CommandType.FireGlobalVar.getCommand().equals(commandAction.getName())) {
                String targetDevice = wdg.getWidgetId();
                if (StringUtils.isEmpty(targetDevice)) {
                    targetDevice = "#null";
                }
                Property prop = new Property(Property.PropertyOwner.Control, wdg.getTypeName(), targetDevice, Property.PropertyType.String, commandAction.getParam());
                prop.addAllowedValue(commandAction.getValue());
                result.add(prop);
            }
        }
        // A macro is looked up by id, and each of its actions is expanded recursively with the
        // same widget as owner. An unknown macro, or one whose action list is null, yields
        // nothing.
        if (act instanceof MacroAction) {
            MacroAction macroAction = (MacroAction) act;
            String macroId = macroAction.getId();
            SetupDataManager manager = SetupDataManager.getInstance();
            Macro macro = manager.getMacro(macroId);
            if (macro != null && macro.getActions() != null) {
                for (Action action : macro.getActions()) {
                    result.addAll(Arrays.asList(collectCommands(action, wdg)));
                }
            }
        }
        return result.toArray(new Property[result.size()]);
    }

    /**
     * Matches the PageType labels except for HEADER, which reads "Page Header"; COMPOSITE and
     * ELEMENT have no branch and return null.
     */
    public String getTitle() {
        if (type.equals(PageType.PAGE)) {
            return "Main Fragment";
        } else if (type.equals(PageType.HEADER)) {
            return "Page Header";
        } else if (type.equals(PageType.CONTEXT)) {
            return "Context Slider";
        } else if (type.equals(PageType.SUBPAGE1)) {
            return "Subpage 1";
        } else if (type.equals(PageType.SUBPAGE2)) {
            return "Subpage 2";
        } else if (type.equals(PageType.SUBPAGE3)) {
            return "Subpage 3";
        } else if (type.equals(PageType.CONTEXT1)) {
            return "Context Slider 1";
        } else if (type.equals(PageType.CONTEXT2)) {
            return "Context Slider 2";
        } else if (type.equals(PageType.CONTEXT3)) {
            return "Context Slider 3";
        } else if (type.equals(PageType.WIDGET)) {
            return "Widget";
        } else if (type.equals(PageType.NOTIFICATION)) {
            return "Notification";
        } else if (type.equals(PageType.BIGNOTIFICATION)) {
            return "Big Notification";
        } else if (type.equals(PageType.VIEW)) {
            return "View";
        }
        return null;
    }

    /**
     * Returns a copy; use addWidget or removeWidget to change the list.
     */
    public Widget[] getWidgets() {
        return this.widgets.toArray(new Widget[this.widgets.size()]);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void markDirty() {
        this.host.finishLoad();
    }

    /**
     * True when the section starts with a StaticPage, the case that layoutWidgets handles by
     * showing only that page; false for an empty section.
     */
    public boolean isFirstSpecial() {
        return (widgets.size() > 0 && widgets.get(0) instanceof StaticPage);
    }

    public void disable() {
        this.enabled = false;
    }
}
