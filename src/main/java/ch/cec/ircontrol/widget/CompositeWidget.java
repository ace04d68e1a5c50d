/*
 * Groups child widgets that are built from one XML node by a PageBuilder, and shows them either in
 * a ShiftLayout on screen (init) or as RemoteViews inside a home screen widget (buildRemoteViews).
 * The items, node and layout fields are shared by both paths. The constructor that takes a node
 * keeps that node, and the children are built from it lazily on first init or buildRemoteViews.
 * Events go to the children on the thread pool, and attribute changes are applied to the layout on
 * the main thread. copyFrom merges children by unique id, and toXmlElement runs init first when
 * needed so that the children exist before they are written out.
 */
package ch.cec.ircontrol.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.OnEvent.EventAttribute;
import ch.cec.ircontrol.homewidget.RemoteViewService;
import ch.cec.ircontrol.homewidget.UpdateWidgetAction;
import ch.cec.ircontrol.homewidget.WidgetProvider;
import ch.cec.ircontrol.homewidget.WidgetRemoteView;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.controls.ControlRepository;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.HoldingTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.shift.ShiftLayout;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

public class CompositeWidget extends Widget implements EventListener, Dismissible {

    /**
     * True only when the node's "context" child text is exactly "composite"; init passes it to
     * items.onAppStateChanged before the children are built.
     */
    private boolean composite = false;
    /**
     * Set when init starts building the children and reset by clearWidgets and rebuild, so that a
     * second init does not build into a builder that is still empty.
     */
    private boolean building = false;
    /**
     * Chooses PageType.COMPOSITE (true) or PageType.ELEMENT (false) for the build in init;
     * setElementMode and rebuild clear it.
     */
    private boolean useComposite = true;
    /**
     * Null after the node constructor until init, buildRemoteViews or copyFrom creates it; destroy
     * and rebuild set it back to null. addChild, addChildAt, getChildren and toXml use it without
     * a null check, so they need it to exist.
     */
    private PageBuilder items;
    /**
     * XML source of the children; only the node constructor and copyFrom set it, so a composite
     * made with the default constructor has no node until copyFrom runs.
     */
    private Node node;
    /**
     * On-screen container; init replaces it with a new ShiftLayout on each call, and it stays null
     * before the first init, where most view updates below return early.
     */
    private ShiftLayout layout;

    /**
     * Creates the builder at once, so that clone and copyFrom have an empty child list to merge
     * into.
     */
    public CompositeWidget() {
        super();
        items = new PageBuilder(getScaler(), getEnvironment());
    }

    /**
     * The builder is not created here; the children are built later from the stored node.
     */
    public CompositeWidget(Widget parent, Node node) {
        super(parent, node);
        this.node = node;
        if (XmlUtils.isParsableAs(node, "context", String.class)) {
            composite = "composite".equals(XmlUtils.getChildText(node, "context"));
        }
    }

    @Override
    public String[] getTriggerNames() {
        return new String[] {"click", "longclick", "timing", "onstart", "onstatechange",
        "onrefresh"};
    }

    @Override
    public String getTypeName() {
        return "Composite";
    }

    /**
     * With no builder, only the superclass decides; otherwise every child must report initialized
     * as well.
     */
    @Override
    public boolean isInitialized() {
        if (items != null) {
            for (Widget widget : items.getWidgets()) {
                if (!widget.isInitialized()) {
                    return false;
                }
            }
        }
        return super.isInitialized();
    }

    @Override
    public RemoteViews buildRemoteViews(final WidgetRemoteView remoteView, Point point) {
        super.buildRemoteViews(remoteView, point);
        RemoteViews remote = new RemoteViews(remoteView.getComponent().getPackageName(),
                R.xml.composite_layout);
        applyRemoteLayout(remote, R.id.composite, point);
        if (items == null) {
            items = new PageBuilder(getScaler(), getEnvironment());
            items.buildPageNode(node, null, PageType.WIDGET);
        }
        // Children are sized against this composite's own width and height, not the point passed
        // in.
        Point size = new Point(getWidth(), getHeight());
        for (Widget widget : items.getWidgets()) {
            int id = remoteView.addItem(widget);
            Intent actionIntent = new Intent(MainActivity.getAppContext(), RemoteViewService.class);
            actionIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            actionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    remoteView.getWidgetId());
            widget.setUpdateAction(new UpdateWidgetAction(MainActivity.getAppContext(),
                    actionIntent));
            // Invisible children are still registered and given an update action, but no view is
            // built for them.
            if (widget.isVisible()) {
                RemoteViews childRemote = widget.buildRemoteViews(remoteView, size);
                if (childRemote != null) {
                    remote.addView(R.id.containerlayout, childRemote);
                    widget.notifyStart();
                    // The first action decides whether the child takes clicks; a child whose first
                    // action has another trigger gets no click intent, unless it is a clickable
                    // Dismissible.
                    if (widget.getActionArray().length > 0 && ("click".equals(widget.getActionArray()[0].getTrigger()) || "".equals(widget.getActionArray()[0].getTrigger()))
                    || (widget instanceof Dismissible && ((Dismissible) widget).isClickable())) {
                        // The click goes as a broadcast to WidgetProvider carrying the home widget
                        // id and the child id. The request code is ((widgetId & 65535) * 1000) +
                        // id; for widget 70000 and child 7 this gives 4464 * 1000 + 7 = 4464007,
                        // so each child id below 1000 gets its own code within one widget.
                        Intent intent = new Intent(MainActivity.getAppContext(), WidgetProvider.class);
                        intent.setAction("Click");
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                remoteView.getWidgetId());
                        intent.putExtra("ControlID", id);
                        PendingIntent pi = PendingIntent.getBroadcast(
                                MainActivity.getAppContext(),
                                ((remoteView.getWidgetId() & 65535) * 1000) + id,
                                intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // A Dismissible child names its own click view, and any other child uses
                        // btnWidget.
                        childRemote.setOnClickPendingIntent(
                                widget instanceof Dismissible
                                ? ((Dismissible) widget).getClickViewId() : R.id.btnWidget, pi);
                    }
                } else {
                    // A null RemoteViews means the child type cannot be shown on the home screen,
                    // so it is logged and skipped.
                    ch.cec.ircontrol.browse.Log.logWithoutThrowable(
                            "WidgetType " + widget.getTypeName()
                            + " could not been created for Android Home Widget due to limitations of Android OS.",
                            LogCategory.CONFIGURATION);
                }
            }
        }
        // Runs after all children are added and started.
        onStart();
        return remote;
    }

    /**
     * Runs the "" actions before the "click" actions, in the same order as the on-screen click
     * listener set up in init.
     */
    @Override
    public void onHomeScreenClick() {
        runActions("");
        runActions("click");
    }

    @Override
    public void onEvent(final Event event) {
        super.onEvent(event);
        // Events are dropped while the layout exists but is hidden. A null layout still passes,
        // and the task below then hands the event on without a visibility check.
        if (layout != null && layout.getVisibility() != View.VISIBLE) {
            return;
        }
        // Forwarding runs off the caller's thread; the task holds the event and reads it back with
        // getValue.
        ThreadPool.execute(new HoldingTask<Event>(event) {

            @Override
            public void run() {
                // Checked again inside the task because destroy can null the builder, or the
                // layout can be hidden, before the task runs.
                if (items != null && (layout == null || layout.getVisibility() == View.VISIBLE)) {
                    items.onEvent(getValue());
                }
            }

        }, "Start Event handling on Composite");
    }


    @Override
    protected void onAttributeChanged(EventAttribute eventAttribute) {
        final String id = eventAttribute.getId();
        final String value = eventAttribute.getValue();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean redraw = false;
                // With a layout, the style is applied again with the new color and the layout is
                // rebuilt; without one, the color is only stored through setBgColor.
                if ("bgcolor".equals(id) && StringUtils.isColor(value)) {
                    if (!value.equals(getBgColor())) {
                        if (CompositeWidget.this.layout != null) {
                            applyStyle(layout, getStyle(), value);
                            buildLayout();
                            redraw = true;
                        } else {
                            setBgColor(value);
                        }
                    }
                } else if ("visible".equals(id)) {
                    // Only the exact strings "true" and "false" are acted on; any other value is
                    // ignored.
                    if ("true".equals(value) && !isVisible()) {
                        setVisible(true);
                        redraw = true;
                    }
                    if ("false".equals(value) && isVisible()) {
                        setVisible(false);
                        redraw = true;
                    }
                } else if ("rotate".equals(id)) {
                    // Rotation is applied to the view only; it is not stored and does not request
                    // a redraw.
                    if (StringUtils.isInteger(value) && CompositeWidget.this.layout != null) {
                        CompositeWidget.this.layout.setRotation(Integer.parseInt(value));
                    }
                } else if ("x".equals(id)) {
                    // x and width use scaleSize, y and height use scale; the stored widget values
                    // keep the unconverted number.
                    if (StringUtils.isInteger(value) && getX() != Integer.parseInt(value)
                            && CompositeWidget.this.layout != null) {
                        ((RelativeLayout.LayoutParams) CompositeWidget.this.layout
                                .getLayoutParams()).leftMargin = scaleSize(
                                        Integer.parseInt(value));
                        setX(Integer.parseInt(value));
                        CompositeWidget.this.layout.requestLayout();
                        redraw = true;
                    }
                } else if ("y".equals(id)) {
                    if (StringUtils.isInteger(value) && getY() != Integer.parseInt(value)
                            && CompositeWidget.this.layout != null) {
                        ((RelativeLayout.LayoutParams) CompositeWidget.this.layout
                                .getLayoutParams()).topMargin = scale(
                                        Integer.parseInt(value));
                        setY(Integer.parseInt(value));
                        CompositeWidget.this.layout.requestLayout();
                        redraw = true;
                    }
                } else if ("width".equals(id)) {
                    if (StringUtils.isInteger(value) && getWidth() != Integer.parseInt(value)
                            && CompositeWidget.this.layout != null) {
                        ((RelativeLayout.LayoutParams) CompositeWidget.this.layout
                                .getLayoutParams()).width = scaleSize(
                                        Integer.parseInt(value));
                        setWidth(Integer.parseInt(value));
                        CompositeWidget.this.layout.requestLayout();
                        redraw = true;
                    }
                } else if ("height".equals(id)) {
                    if (StringUtils.isInteger(value) && getHeight() != Integer.parseInt(value)
                            && CompositeWidget.this.layout != null) {
                        ((RelativeLayout.LayoutParams) CompositeWidget.this.layout
                                .getLayoutParams()).height = scale(
                                        Integer.parseInt(value));
                        setHeight(Integer.parseInt(value));
                        CompositeWidget.this.layout.requestLayout();
                        redraw = true;
                    }
                }
                if (redraw) {
                    requestUpdate();
                }
            }
        });
    }

    @Override
    public void init(ScreenLayout layout, Loader loader, RelativeLayout container) {
        super.init(layout, loader, container);
        synchronized (CompositeWidget.this) {

            this.layout = new ShiftLayout(this, IRControlApplication.getInstance()
                    .getApplicationContext());
            if (loader.getProgress() < 2) {
                applyLayout(this.layout);
                container.addView(this.layout);
            }
            if (items == null) {
                items = new PageBuilder(getScaler(), getEnvironment());
            }
            // Children are built into the new layout only when none exist and no build is running;
            // otherwise the existing children are kept.
            if (items.getWidgets().length == 0 && !building) {
                building = true;
                items.onAppStateChanged(composite);
                if (useComposite) {
                    items.buildPageNode(node, this.layout, PageType.COMPOSITE);
                } else {
                    items.buildPageNode(node, this.layout, PageType.ELEMENT);
                }
            } else if (items.getWidgets().length == 0 && building && useComposite) {
                ch.cec.ircontrol.browse.Log.log(
                        "Potential composite thread issue during build", LogCategory.WIDGET);
            }
            if (loader.getProgress() <= 1) {
                // With click actions, every touchable child loses its click handling and the touch
                // block is lifted, so that taps reach the composite, which runs "" and then
                // "click" through a throttled listener.
                if (getActions("").length > 0 || getActions("click").length > 0) {
                    this.layout.setTouchblock(false);
                    for (View v : this.layout.getTouchables()) {
                        v.setOnClickListener(null);
                        v.setClickable(false);
                    }
                    this.layout.setClickable(true);
                    this.layout.setOnClickListener(
                            new ThrottledClickListener() {
                                @Override
                                public void onThrottledClick(View v) {
                                    runActions("");
                                    runActions("click");
                                }
                            });
                }
                if (getActions("longclick").length > 0) {
                    this.layout.setOnLongClickListener(
                            new View.OnLongClickListener() {

                                @Override
                                public boolean onLongClick(View arg0) {
                                    // Returning true consumes the long press, so no click follows
                                    // it.
                                    runActions("longclick");
                                    return true;
                                }
                            });
                }

                if (getActions("timing").length > 0) {
                    // Touch timing also strips click handling from the children so that the
                    // composite receives the touches.
                    for (View v : this.layout.getTouchables()) {
                        v.setOnClickListener(null);
                        v.setClickable(false);
                    }
                    this.layout.setClickable(true);
                    attachTouchTiming(this.layout);
                }
                // onStart is skipped when the load was cancelled.
                if (!loader.isCancelled()) {
                    onStart();
                }
            }
        }
    }

    /**
     * Margins are restored for every child, but non-visual children get no view. The others are
     * initialized into this composite's layout, so init must have created it first.
     */
    public void buildChild(ScreenLayout layout, Loader loader, Widget widget) {
        widget.restoreMargins();
        if (widget instanceof NonVisualWidget) {
            return;
        }
        widget.init(layout, loader, this.layout);
    }

    @Override
    public void copyFrom(Widget control) {
        super.copyFrom(control);
        if (control instanceof CompositeWidget) {
            CompositeWidget composite = (CompositeWidget) control;
            if (this.items == null) {
                this.items = new PageBuilder(getScaler(), getEnvironment());
            }
            for (Widget fromItem : composite.getChildren()) {
                boolean found = false;
                for (Widget toItem : items.getWidgets()) {
                    if (fromItem.getUniqueId().equals(toItem.getUniqueId())) {
                        toItem.copyFrom(fromItem);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    items.addWidget(fromItem);
                }
            }
            for (Widget toItem : items.getWidgets()) {
                boolean found = false;
                for (Widget fromItem : composite.getChildren()) {
                    if (fromItem.getUniqueId().equals(toItem.getUniqueId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    items.removeWidget(toItem);
                }
            }
            this.node = ((CompositeWidget) ControlRepository.getInstance().copyWidget(control))
                    .node;
        }
    }

    /**
     * Drops the children built so far, so the next init builds them again.
     */
    public void clearWidgets() {
        if (items != null) {
            items.clearWidgets();
        }
        building = false;
    }

    /**
     * The builder must exist; index is passed on to insertWidget unchanged.
     */
    public void addChildAt(Widget widget, int index) {
        items.insertWidget(widget, index);
    }

    /**
     * Switches to ELEMENT mode for good and drops the builder, so init creates a new one and
     * builds the children again from the node.
     */
    public void rebuild(ScreenLayout layout, Loader loader, RelativeLayout container) {
        this.useComposite = false;
        this.items = null;
        this.building = false;
        init(layout, loader, container);
    }

    @Override
    public void setTouched(boolean touched) {
        // Runs "ondown" on touch and "onup" on release, after the superclass has recorded the
        // state.
        super.setTouched(touched);
        runActions(touched ? "ondown" : "onup");
    }

    @Override
    public int getClickViewId() {
        return R.id.composite;
    }

    @Override
    public CompositeWidget clone() {
        CompositeWidget clone = new CompositeWidget();
        clone.copyFrom(this);
        return clone;
    }

    /**
     * Needs a prior init, because layout is null before then.
     */
    public void addView(View child) {
        layout.addView(child);
    }

    /**
     * Acts only when the composite has click actions; the child then stops taking clicks, and a
     * ShiftLayout child also drops its touch block, so that taps go to the composite.
     */
    public void clearTouch(View child) {
        if (getActions("").length > 0 || getActions("click").length > 0) {
            child.setOnClickListener(null);
            child.setClickable(false);
            if (child instanceof ShiftLayout) {
                ((ShiftLayout) child).setTouchblock(false);
            }
        }
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        super.onEnabledChanged(enabled);
        if (enabled) {
            if (layout == null) {
                return;
            }
            layout.setVisibility(RelativeLayout.VISIBLE);
        } else {
            if (layout == null) {
                return;
            }
            layout.setVisibility(RelativeLayout.INVISIBLE);
        }
    }

    public void addChild(Widget child) {
        items.addWidget(child);
    }

    /**
     * The composite is clickable when it has click actions; buildRemoteViews uses it to decide
     * whether to attach a click intent.
     */
    @Override
    public boolean isClickable() {
        return getActions("").length > 0 || getActions("click").length > 0;
    }

    /**
     * Applies layout parameters to this view and then to each child; when no layout exists yet,
     * nothing is done.
     */
    @Override
    public void buildLayout() {
        if (layout != null) {
            applyLayout(layout);
            for (Widget child : items.getWidgets()) {
                child.buildLayout();
            }
        }
    }

    /**
     * Duplicates are matched by unique id. Existing children with a null id never match, so such a
     * child is added again.
     */
    public void addChildIfAbsent(Widget child) {
        for (Widget widget : items.getWidgets()) {
            if (widget.getUniqueId() != null && widget.getUniqueId().equals(child.getUniqueId())) {
                return;
            }
        }
        items.addWidget(child);
    }

    /**
     * Unlike the removal in copyFrom, the child is destroyed as well.
     */
    public void removeChild(Widget widget) {
        items.removeWidget(widget);
        widget.destroy();
    }

    @Override
    public void setVisible(boolean visible) {
        // When noMargins is set, only the superclass state changes and the view keeps its
        // visibility; hidden views use INVISIBLE.
        super.setVisible(visible);
        if (!noMargins) {
            if (visible) {
                if (layout == null) {
                    return;
                }
                layout.setVisibility(RelativeLayout.VISIBLE);
            } else {
                if (layout == null) {
                    return;
                }
                layout.setVisibility(RelativeLayout.INVISIBLE);
            }
        }
    }

    @Override
    public String toXml(String ws) {
        String result = super.toXml(ws);
        result += ws + "\t<Items>\r\n";
        for (Widget widget : items.getWidgets()) {
            result += widget.toXmlElement(ws + "\t");
        }
        result += ws + "\t</Items>\r\n";
        return result;
    }

    @Override
    public String toXmlElement(String ws) {

        // Runs init against a zero-size ScreenLayout, a new Loader and a throwaway container, so
        // that the children exist before they are serialized.
        if (!isInitialized()) {
            init(new ScreenLayout(0, 0, 0), new Loader(), new RelativeLayout(
                    IRControlApplication.getInstance()));
        }

        // id and style attributes are written only when non-empty; the body follows in the order
        // children, actions, event value.
        String result = ws + "<Composite";
        if (getWidgetId() != null && getWidgetId().length() > 0) {
            result += " id=\"" + getWidgetId() + "\"";
        }
        if (getStyle() != null && getStyle().length() > 0) {
            result += " style=\"" + getStyle() + "\"";
        }
        result += ">\r\n";
        result += toXml(ws + "\t");
        result += getActionValues(ws + "\t");
        result += getEventValue(ws + "\t");
        result += ws + "</Composite>\r\n";
        return result;
    }

    @Override
    public void setBgColor(String bgColor) {
        if (bgColor != null && bgColor.length() != 0) {
            if (layout != null) {
                layout.setBackgroundColor(parseColor(bgColor));
            }
        } else {
            if (layout != null) {
                layout.setBackgroundColor(0);
            }
        }
        super.setBgColor(bgColor);

    }

    /**
     * Takes effect only for a build that has not happened yet; init reads the flag only when it
     * builds the children.
     */
    public void setElementMode() {
        useComposite = false;
    }

    public PageBuilder getItems() {
        return items;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (items != null) {
            items.destroy();
            items = null;
        }
        if (layout != null) {
            RelativeLayout parent = (RelativeLayout) layout.getParent();
            if (parent != null) {
                parent.removeView(layout);
            }
            layout.clear();
        }
        items = null;
    }

    protected RelativeLayout getLayout() {
        return layout;
    }

    /**
     * Needs the builder to exist; after destroy or before init on a node-built composite, items is
     * null.
     */
    public Widget[] getChildren() {
        return items.getWidgets();
    }

    @Override
    public WidgetProperty[] getAttributeSpecs() {
        ArrayList<WidgetProperty> list = new ArrayList<WidgetProperty>();
        list.addAll(Arrays.asList(super.getAttributeSpecs()));
        list.add(new WidgetProperty("visible", WidgetProperty.PropertyType.Boolean));
        list.add(new WidgetProperty("bgcolor", WidgetProperty.PropertyType.Color));
        list.add(new WidgetProperty("rotate", WidgetProperty.PropertyType.Int));
        list.add(new WidgetProperty("x", WidgetProperty.PropertyType.Int));
        list.add(new WidgetProperty("y", WidgetProperty.PropertyType.Int));
        list.add(new WidgetProperty("width", WidgetProperty.PropertyType.Int));
        list.add(new WidgetProperty("height", WidgetProperty.PropertyType.Int));
        return list.toArray(new WidgetProperty[list.size()]);
    }


    @Override
    public void setState(String state) {
        String prevState = getState();
        super.setState(state);
        if (state != null && !state.equals(prevState)) {
            runActions("onstatechange");
        }
    }

    public Widget findChild(String id) {
        // Returns null before init even if buildRemoteViews has already built the children.
        if (layout == null) {
            return null;
        }
        return items.findWidget(id);
    }

    @Override
    public RelativeLayout getView() {
        return layout;
    }


    @Override
    public String getSuffix() {
        if (getWidgetId() != null && getWidgetId().length() > 0) {
            return getWidgetId();
        }
        if (items == null) {
            return super.getSuffix();
        }
        Widget selected = null;
        int selectedPrio = 0;
        for (Widget widget : items.getWidgets()) {
            if (widget instanceof TextLabelWidget) {
                selectedPrio = 4;
                selected = widget;
            }
            if (selectedPrio < 4 && widget instanceof TextButtonWidget) {
                selectedPrio = 3;
                selected = widget;
            }
            if (selectedPrio < 4 && widget instanceof ImageButtonWidget) {
                selectedPrio = 2;
                selected = widget;
            }
            if (selectedPrio < 2 && widget instanceof ImageWidget) {
                selectedPrio = 1;
                selected = widget;
            }
        }
        if (selected != null) {
            return selected.getSuffix();
        }
        return super.getSuffix();
    }

}
