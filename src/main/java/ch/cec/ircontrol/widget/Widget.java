/*
 * Holds the shared settings of a control read from a page XML node: position, size, alignment,
 * padding, colours, style and visibility, together with its actions and event handlers. It applies
 * these either to an Android View, through RelativeLayout parameters and styled backgrounds, or to
 * a home-screen RemoteViews layout. The XML constructor parses everything, applyLayout or
 * applyRemoteLayout place the control, and toXml writes the same settings back while leaving out
 * most defaults. Incoming events are matched on a ThreadPool thread, and matching handlers push
 * attribute changes, page colours and a widget state; that state decides which actions findActions
 * returns for a trigger. Touch timing, bitmap retention and destroy share per-instance fields, and
 * destroy ends pending presses, recycles bitmaps and drops its references.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionRepeater;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.OnEvent;
import ch.cec.ircontrol.event.OnEvent.EventAttribute;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.event.PropertyProvider;
import ch.cec.ircontrol.homewidget.WidgetRemoteView;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.HoldingTask;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ReflectionUtils;
import ch.cec.ircontrol.util.Resolvable;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.shift.Shiftable;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Node;

public abstract class Widget implements PropertyProvider, Resolvable {

	/**
	 * Static counter shared by all instances; assignId pre-increments it, so the first id handed
	 * out is 1.
	 */
	private static long idCounter = 0;
	/**
	 * -1, the XML default for height and width, means no size was given: applyRemoteLayout then
	 * uses getDefaultSize, and applyLayout turns it into wrap content.
	 */
	private int height;
	private int width;
	private int x;
	private int y;
	/**
	 * right and bottom are distances from the parent's right and bottom edges: margins in
	 * applyLayout, and the offset for right or bottom alignment in applyRemoteLayout.
	 */
	private int right;
	private int bottom;
	private String hAlign;
	private String vAlign;
	private String widgetId;
	private String textColor;
	private String style;
	private String bgColor;
	/**
	 * Three-valued: TRUE forces zero padding, while FALSE or null leave padding to the padding
	 * rectangle; only TRUE is written back by toXml.
	 */
	private Boolean noPadding;
	private boolean visible;
	private int rotation;
	/**
	 * Applied unscaled to views and remote views; null leaves the view's own padding untouched.
	 */
	private Rect padding;
	private boolean enabled;
	private Long uniqueId;
	private ScreenLayout scaler;
	private Node xmlNode;
	/**
	 * Set by buildRemoteViews; when present, page colour changes go to its controller and
	 * runActions tags each action's context with its widget id.
	 */
	private WidgetRemoteView homeWidget;
	protected boolean initialized = false;
	private ViewListener viewListener;
	/**
	 * While set, applyLayout uses zero margins and skips rotation and hiding.
	 */
	protected boolean noMargins = false;
	private boolean focusable;
	private boolean fixPosition = false;
	private boolean shift;
	private ArrayList<Action> actions = new ArrayList<Action>();
	private ArrayList<OnEvent> events = new ArrayList<OnEvent>();
	private Loader environment;
	/**
	 * Bitmaps registered through retainBitmap and recycled together by recycleBitmaps; the list
	 * itself serves as the lock for both.
	 */
	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private Action updateAction;
	/**
	 * Epoch milliseconds of the last update; starting at 0 makes isStale true until markUpdated or
	 * requestUpdate runs.
	 */
	private long lastUpdateTime;
	/**
	 * Non-null only between touch down and release of a single timed IR press, so a second down
	 * cannot start another transmission.
	 */
	private IrAction pressedTimingAction = null;
	private ActionRepeater pressedActionRunner = null;
	private boolean destroyed = false;
	/**
	 * Set from a "state" event attribute or by copyFrom; actions bound to a widget state run only
	 * while it matches this value.
	 */
	private String currentState;

	public interface ViewListener {
		void onViewCreated(View view);
	}

	public Widget() {
		focusable = true;
		visible = true;
		destroyed = false;
		enabled = true;
	}

	public Widget(Widget parent, Node xmlNode) {
		this.focusable = true;
		this.visible = true;
		this.destroyed = false;
		this.enabled = true;
		this.xmlNode = xmlNode;

		// Gives the widget its unique id before any XML is read.
		refreshId();
		height = XmlUtils.getIntChild(xmlNode, "height", -1);
		width = XmlUtils.getIntChild(xmlNode, "width", -1);
		x = XmlUtils.getIntChild(xmlNode, "x", 0);
		y = XmlUtils.getIntChild(xmlNode, "y", 0);
		right = XmlUtils.getIntChild(xmlNode, "right", 0);
		bottom = XmlUtils.getIntChild(xmlNode, "bottom", 0);
		// nopadding takes precedence: when it exists, a padding element is not read at all. Any
		// text other than "false" counts as true, so an empty element also sets it.
		if (XmlUtils.isParsableAs(xmlNode, "nopadding", String.class)) {
			noPadding = !"false".equals(XmlUtils.getChildText(xmlNode, "nopadding"));
		} else if (XmlUtils.isParsableAs(xmlNode, "padding", String.class)) {
			Node pad = XmlUtils.findChild(xmlNode, "padding");
			padding = new Rect(0, 0, 0, 0);
			padding.left = XmlUtils.getIntChild(pad, "left", 0);
			padding.top = XmlUtils.getIntChild(pad, "top", 0);
			padding.right = XmlUtils.getIntChild(pad, "right", 0);
			padding.bottom = XmlUtils.getIntChild(pad, "bottom", 0);
			noPadding = false;
		}
		// Read before the Action children, so each action's group is this id; without an id
		// attribute the group is null.
		if (XmlUtils.getAttribute(xmlNode, "id").length() > 0)
			widgetId = XmlUtils.getAttribute(xmlNode, "id");
		if (XmlUtils.isParsableAs(xmlNode, "halign", String.class))
			hAlign = XmlUtils.getChildText(xmlNode, "halign");
		if (XmlUtils.isParsableAs(xmlNode, "valign", String.class))
			vAlign = XmlUtils.getChildText(xmlNode, "valign");
		if (XmlUtils.isParsableAs(xmlNode, "bgcolor", String.class))
			bgColor = XmlUtils.getChildText(xmlNode, "bgcolor");
		if (XmlUtils.isParsableAs(xmlNode, "color", String.class))
			textColor = XmlUtils.getChildText(xmlNode, "color");
		style = XmlUtils.getAttribute(xmlNode, "style");
		// visible and enabled default to true and are cleared only by the exact text "false",
		// whereas fixpos and shift below are set only by the exact text "true".
		if (XmlUtils.isParsableAs(xmlNode, "visible", String.class))
			visible = !"false".equals(XmlUtils.getChildText(xmlNode, "visible"));
		if (XmlUtils.isParsableAs(xmlNode, "enabled", String.class))
			enabled = !"false".equals(XmlUtils.getChildText(xmlNode, "enabled"));

		rotation = XmlUtils.getIntChild(xmlNode, "rotate", 0);
		if (XmlUtils.isParsableAs(xmlNode, "fixpos", String.class))
			fixPosition = "true".equals(XmlUtils.getChildText(xmlNode, "fixpos"));
		if (XmlUtils.isParsableAs(xmlNode, "shift", String.class))
			shift = "true".equals(XmlUtils.getChildText(xmlNode, "shift"));
		// Null entries are skipped, and each OnEvent is built with this widget as its owner.
		for (Node eventNode : XmlUtils.getChildNodesByName(xmlNode, "OnEvent")) {
			if (eventNode != null)
				events.add(new OnEvent(eventNode, this));
		}
		for (Node actionNode : XmlUtils.getChildNodesByName(xmlNode, "Action")) {
			if (actionNode != null) {
				// Actions that PageBuilder cannot create come back null and are dropped.
				Action a = PageBuilder.createAction(actionNode);
				if (a != null) {
					a.setGroup(widgetId);
					addAction(a);
				}
			}
		}
	}

	protected String getTextColor() {
		return textColor;
	}

	public ScreenLayout getScaler() {
		return scaler;
	}

	public String getHAlign() {
		return hAlign;
	}

	public int getHeight() {
		return height;
	}

	public String getWidgetId() {
		return widgetId;
	}

	public Boolean getNoPadding() {
		return noPadding;
	}

	protected Node getXmlNode() {
		return xmlNode;
	}

	public Rect getPadding() {
		return padding;
	}

	public WidgetRemoteView getHomeWidget() {
		return homeWidget;
	}

	public int getRight() {
		return right;
	}

	public int getRotation() {
		return rotation;
	}

	public String getStyle() {
		return style;
	}

	public String getColor() {
		return textColor;
	}

	public String[] getTriggerNames() {
		return new String[0];
	}

	public String getTypeName() {
		return "Widget";
	}

	public boolean isFocusable() {
		return focusable;
	}

	public String getVAlign() {
		return vAlign;
	}

	public String getState() {
		return currentState;
	}

	/**
	 * Calls refreshId first, so an id is assigned on demand and the result is never null.
	 */
	public Long getUniqueId() {
		refreshId();
		return uniqueId;
	}

	public int getWidth() {
		return width;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/**
	 * Runs the same "onstart" actions as notifyStart.
	 */
	protected void onStart() {
		runActions("onstart");
	}

	public void notifyStart() {
		runActions("onstart");
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	/**
	 * Without a scaler the value passes through unchanged, as in scaleSize and scale.
	 */
	public float scaleFloat(int value) {
		if (scaler != null)
			return scaler.scaleFloat(value);
		else
			return value;
	}

	/**
	 * The base version only remembers the home widget, builds no views and returns null.
	 */
	public RemoteViews buildRemoteViews(WidgetRemoteView view, Point size) {
		this.homeWidget = view;
		return null;
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Null bitmaps are ignored.
	 */
	protected void retainBitmap(Bitmap b) {
		if (b == null)
			return;
		synchronized (bitmaps) {
			bitmaps.add(b);
		}
	}

	protected void notifyViewCreated(View view) {
		if (viewListener != null) {
			viewListener.onViewCreated(view);
		}
	}

	/**
	 * Also records bg as the widget's colour. The named styles replace the background with a
	 * drawable resource and tint it, while null or "#null" means no colour, which leaves the
	 * drawable as designed.
	 */
	protected void applyStyle(final View view, final String st, String bg) {

		this.bgColor = bg;
		if ("3D".equals(st)) {
			view.setBackgroundResource(R.drawable.button3d);
			if (bg != null && !"#null".equals(bg)) {
				applyBackgroundTint(view, parseColor(bg));
			}
		} else if ("silver".equals(st)) {
			view.setBackgroundResource(R.drawable.setupbutton);
			if (bg != null && !"#null".equals(bg)) {
				applyBackgroundTint(view, parseColor(bg));
			}
		} else if ("border".equals(st)) {
			view.setBackgroundResource(R.drawable.borderbutton);
			if (bg != null && !"#null".equals(bg)) {
				applyBackgroundTint(view, parseColor(bg));
			}
		} else if ("shadow".equals(st)) {
			view.setBackgroundResource(R.drawable.shadowbutton);
			if (bg != null && !"#null".equals(bg)) {
				applyBackgroundTint(view, parseColor(bg));
			}
		} else if ("round".equals(st)) {
			// The round style colours its GradientDrawable directly and falls back to opaque light
			// grey 0xFFCCCCCC when no colour is given.
			view.setBackgroundResource(R.drawable.roundborder);
			final Drawable d = view.getBackground();
			if (d instanceof GradientDrawable) {
				if (bg != null && !"#null".equals(bg))
					((GradientDrawable) d).setColor(parseColor(bg));
				else
					((GradientDrawable) d).setColor(0xFFCCCCCC);
			}

		} else {
			// An empty or unknown style only sets a plain background colour.
			if (bg != null && !"#null".equals(bg)) {
				view.setBackgroundColor(parseColor(bg));
			}
		}
		// A fixed 10-pixel padding is added only when a style is set, no explicit padding exists,
		// and the view is a Shiftable with shift on.
		if (!StringUtils.isEmpty(st) && padding == null && view instanceof Shiftable && shift) {
			view.setPadding(10, 10, 10, 10);
		}
		// setFullShift receives false only for the shadow style; every other style, including
		// none, gets true.
		if (view instanceof Shiftable) {
			((Shiftable) view).setPressShift(shift);
			((Shiftable) view).setFullShift(!"shadow".equals(st));
		}
	}

	/**
	 * Returns 0, fully transparent in ARGB, for "transparent" and for any text StringUtils does
	 * not accept as a colour, so only accepted strings reach Color.parseColor.
	 */
	protected int parseColor(String bg) {
		if ("transparent".equals(bg))
			return 0;
		else if (StringUtils.isColor(bg))
			return Color.parseColor(bg);
		else
			return 0;
	}

	/**
	 * Calls the StateListDrawable methods getStateCount and getStateDrawable by reflection. Across
	 * the states that are LayerDrawables, it keeps the last layers found with the ids pressed and
	 * normal, and nothing changes unless both are found.
	 */
	@SuppressWarnings("unchecked")
	private void applyBackgroundTint(View view, int color) {
		final Drawable d = view.getBackground();
		// mutate gives this view its own drawable state, so the tint does not spread to other
		// views loaded from the same resource.
		d.mutate();
		GradientDrawable gradient = null, normal = null;
		if (d instanceof StateListDrawable) {
			Integer cnt = ReflectionUtils.invokeMethod((StateListDrawable) d, "getStateCount", new Class[0], new Object[0],
					Integer.class);
			if (cnt != null) {
				for (int i = 0; i < cnt; i++) {
					Drawable s = ReflectionUtils.invokeMethod((StateListDrawable) d, "getStateDrawable", new Class[] { int.class },
							new Object[] { i }, Drawable.class);
					if (s instanceof LayerDrawable) {
						LayerDrawable layer = (LayerDrawable) s;
						GradientDrawable pressed = (GradientDrawable) layer.findDrawableByLayerId(R.id.pressed);
						if (pressed != null)
							gradient = pressed;
						GradientDrawable shadow = (GradientDrawable) layer.findDrawableByLayerId(R.id.normal);
						if (shadow != null)
							normal = shadow;
					}
				}
			}
		}

		// Example for colour (200, 100, 50): the normal gradient runs from (140, 70, 35) to the
		// colour itself, and the pressed layer becomes (255, 140, 70) because 200 times 1.4 is
		// capped at 255.
		if (normal != null && gradient != null) {
			int g = Color.green(color);
			int b = Color.blue(color);
			int r = Color.red(color);

			int shallowColor = Color.argb(255, (int) (r * 0.7f), (int) (g * 0.7f), (int) (b * 0.7f));
			gradient.setColor(Color.argb(255, Math.min((int) (r * 1.4f), 255), Math.min((int) (g * 1.4f), 255),
					Math.min((int) (b * 1.4f), 255)));
			gradient.mutate();

			normal.setColors(new int[] { shallowColor, color });
			normal.mutate();
		}

	}

	/**
	 * The int widgetId parameter is the view id being styled and hides the String field of the
	 * same name; placement is done by padding the R.id.widgetwrapper view around it.
	 */
	public void applyRemoteLayout(RemoteViews layout, int widgetId, Point size) {
		int w = width, h = height;
		// If either dimension is -1, both are taken from getDefaultSize.
		if (width == -1 || height == -1) {
			Point sz = getDefaultSize();
			w = sz.x;
			h = sz.y;
		}
		int top = 0, bottom = 0, left = 0, right = 0;

		// Example with size.x 300 and w 100: left alignment with x 20 gives left 20 and right 180,
		// and center gives 100 on each side. Right alignment with right 10 gives left 190 and
		// right 10. Only the left case clamps a negative remainder to 0, and vertical values are
		// never clamped.
		if ("left".equals(hAlign) || hAlign == null) {
			left = getX();
			right = size.x - w - getX();
			if (right < 0)
				right = 0;
		} else if ("center".equals(hAlign)) {
			left = (size.x - w) / 2;
			right = left;
		} else if ("right".equals(hAlign)) {
			left = size.x - w - this.right;
			right = this.right;
		}
		if ("top".equals(vAlign) || vAlign == null) {
			top = getY();
			bottom = size.y - h - getY();
		} else if ("center".equals(vAlign)) {
			top = (size.y - h) / 2;
			bottom = top;
		} else if ("bottom".equals(vAlign)) {
			top = size.y - h - getBottom();
			bottom = getBottom();
		}

		layout.setViewPadding(R.id.widgetwrapper, left, top, right, bottom);
		if (Boolean.TRUE.equals(noPadding)) {
			layout.setViewPadding(widgetId, 0, 0, 0, 0);
		} else if (padding != null) {
			layout.setViewPadding(widgetId, padding.left, padding.top, padding.right, padding.bottom);
		}

		// Style resources are set before the colour, so a background colour, when present,
		// replaces the style drawable in the remote view.
		if ("3D".equals(style))
			layout.setInt(widgetId, "setBackgroundResource", R.drawable.button3d);
		else if ("silver".equals(style))
			layout.setInt(widgetId, "setBackgroundResource", R.drawable.setupbutton);
		else if ("border".equals(style))
			layout.setInt(widgetId, "setBackgroundResource", R.drawable.borderbutton);
		else if ("shadow".equals(style))
			layout.setInt(widgetId, "setBackgroundResource", R.drawable.shadowbutton);
		else if ("round".equals(style))
			layout.setInt(widgetId, "setBackgroundResource", R.drawable.roundborder);
		if (bgColor != null) {
			layout.setInt(widgetId, "setBackgroundColor", parseColor(bgColor));
		}
		// Only hides; a visible widget leaves the view's visibility as it is.
		if (!visible) {
			layout.setViewVisibility(widgetId, View.INVISIBLE);
		}
	}

	public void addAction(Action action) {
		actions.add(action);
	}

	/**
	 * Without handlers, only "Refresh-30" and "refresh" events go on, since they still trigger the
	 * onrefresh actions.
	 */
	public void onEvent(Event event) {
		
		if(events.size()==0 && !"Refresh-30".equals(event.getProperty()) && !"refresh".equals(event.getProperty()))
			return;
		// Matching and attribute updates run on a pool thread rather than the caller's, over an
		// array copy of the handler list.
		ThreadPool.execute(new HoldingTask<Event>(event) {
			@Override
			public void run() {
				for (OnEvent event : events.toArray(new OnEvent[events.size()])) {
					// matchEvent returns null for no match; otherwise its result replaces any
					// attribute value of "#value".
					Object ret = event.matchEvent(getValue(), "");
					if (ret != null) {
						EventAttribute[] attr = event.getAttributes();
						for (EventAttribute orig : attr) {
							// The attribute is cloned so that the "#value" substitution does not
							// overwrite the handler's stored template for later events.
							EventAttribute a = orig.clone();
							if ("#value".equals(a.getValue()))
								a.setValue(ret.toString());
							onAttributeChanged(a);
							// Every attribute whose id starts with "page" is forwarded, but
							// handlePageBgColor acts only on "page.bgcolor".
							if (a.getId().startsWith("page"))
								handlePageBgColor(a);
							// A state change here alters which actions getActions returns from
							// then on.
							if ("state".equals(a.getId())) {
								setState(a.getValue());
								Log.log("Widget State change (" + getSuffix() + ") " + a.getValue(), LogCategory.WIDGET);
							}
						}

					}
				}
				// onrefresh actions run after all attribute updates, so they see any state the
				// handlers just set.
				if ("Refresh-30".equals(getValue().getProperty()) || "refresh".equals(getValue().getProperty())) {
					runActions("onrefresh");
				}
			}
		}, "Process Widget Attributes");
	}

	protected void onAttributeChanged(EventAttribute attr) {
	}

	/**
	 * Posted to the UI thread. A colour that StringUtils does not accept is ignored. With a
	 * home widget, the controller's background changes and an update is requested; otherwise the
	 * current main activity's root view is recoloured.
	 */
	private void handlePageBgColor(final EventAttribute attr) {
		ThreadPool.postToUiThread(new NoOpTask() {
			@Override
			public void run() {
				if ("page.bgcolor".equals(attr.getId())) {
					if (StringUtils.isColor(attr.getValue())) {
						if (homeWidget != null) {
							// requestUpdate performs nothing unless an update action has been set
							// with setUpdateAction.
							homeWidget.getController(PageType.WIDGET).getFragmentConfig(PageType.WIDGET).setBgColor(attr.getValue());
							requestUpdate();
						} else
							IRControlApplication.getCurrentMainActivity().getRootView()
									.setBackgroundColor(Color.parseColor(attr.getValue()));
					}
				}
			}
		});

	}

	public void addEventHandler(OnEvent event) {
		events.add(event);
	}

	public void setScaler(ScreenLayout scaler) {
		this.scaler = scaler;
	}

	/**
	 * Marks the widget initialized; it stores the scaler and loader but builds no views.
	 */
	public void init(ScreenLayout scaler, Loader env, RelativeLayout layout) {
		this.scaler = scaler;
		this.environment = env;
		initialized = true;
	}

	/**
	 * Delegates to init.
	 */
	@Deprecated
	public void addToLayoutDetailed(ScreenLayout scaler, Loader env, RelativeLayout layout, boolean localWidget) {
		init(scaler, env, layout);
	}

	public abstract void buildLayout();

	public void setViewListener(ViewListener viewListener) {
		this.viewListener = viewListener;
	}

	/**
	 * Actions and event handlers are cloned one by one, while the padding Rect and xmlNode are
	 * shared with org. The id comes from org.getUniqueId, which first gives org an id if it had
	 * none, so both widgets end up with the same uniqueId.
	 */
	public void copyFrom(Widget org) {
		this.uniqueId = org.getUniqueId();
		this.height = org.height;
		this.width = org.width;
		this.x = org.x;
		this.y = org.y;
		this.right = org.right;
		this.bottom = org.bottom;
		this.hAlign = org.hAlign;
		this.vAlign = org.vAlign;
		this.widgetId = org.widgetId;
		this.bgColor = org.bgColor;
		this.textColor = org.textColor;
		this.style = org.style;
		this.noPadding = org.noPadding;
		this.padding = org.padding;
		this.enabled = org.enabled;
		this.visible = org.visible;
		this.rotation = org.rotation;
		this.currentState = org.currentState;
		this.fixPosition = org.fixPosition;
		this.shift = org.shift;
		actions.clear();
		for (Action a : org.actions) {
			Action cl = a.clone();
			actions.add(cl);
		}
		// Existing handlers are cleared before being dropped, as clearEvents and destroy also do.
		for (OnEvent a : events) {
			a.clear();
		}
		events.clear();
		for (OnEvent a : org.getEvents()) {
			OnEvent cl = a.clone();
			events.add(cl);
		}
		this.xmlNode = org.xmlNode;
	}

	public void setEnvironment(Loader environment) {
		this.environment = environment;
	}

	public void setNoPadding(Boolean noPadding) {
		this.noPadding = noPadding;
	}

	/**
	 * Assigns a new id when none exists or override is true; with override, an existing id is
	 * replaced by the next counter value.
	 */
	synchronized public void assignId(boolean override) {
		if (uniqueId == null || override)
			uniqueId = new Long(++idCounter);
	}

	/**
	 * Performs the given actions in array order on a single pool thread, regardless of trigger or
	 * state.
	 */
	public void executeActions(final Action[] actions) {
		ThreadPool.execute(new HoldingTask<Action[]>(actions) {
			@Override
			public void run() {
				Action[] acts = getValue();
				for (Action a : acts)
					a.perform();
			}
		}, "Execute Actions");
	}

	/**
	 * Selects actions whose trigger equals the argument exactly and whose widget state is empty,
	 * equals currentState, or is ignored because allStates is true. Example: with currentState
	 * "on", an action bound to "off" is returned only when allStates is true.
	 */
	protected Action[] findActions(String trigger, boolean allStates) {
		ArrayList<Action> res = new ArrayList<Action>();
		for (Action action : actions.toArray(new Action[actions.size()])) {
			if (trigger.equals(action.getTrigger()))
				if (StringUtils.isEmpty(action.getWidgetState()) || action.getWidgetState().equals(currentState) || allStates)
					res.add(action);
		}
		return res.toArray(new Action[res.size()]);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int scaleSize(int value) {
		if (scaler != null)
			return scaler.scaleSize(value);
		else
			return value;
	}

	/**
	 * Values are pixels and are not scaled; noPadding TRUE still takes precedence in applyLayout
	 * and applyRemoteLayout.
	 */
	public void setPadding(int left, int top, int right, int bottom) {
		padding = new Rect(0, 0, 0, 0);
		padding.left = left;
		padding.top = top;
		padding.right = right;
		padding.bottom = bottom;
	}

	/**
	 * Sets RelativeLayout parameters from the stored geometry, then padding, background, style,
	 * rotation and visibility, and calls the view listener last.
	 */
	public void applyLayout(View vw) {
		int width = getWidth();
		int height = getHeight();

		// The stored size codes swap on the way to Android: -1 (unset) becomes -2, which is
		// WRAP_CONTENT, and -2 becomes -1, which is MATCH_PARENT; other values are sizes.
		if (width == -1)
			width = -2;
		else if (width == -2)
			width = -1;

		if (height == -1)
			height = -2;
		else if (height == -2)
			height = -1;

		// Width and the horizontal margins go through scaleSize; height and the vertical
		// margins go through scale (scalePercent).
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaleSize(width), scale(height));
		if (noMargins) {
			params.setMargins(0, 0, 0, 0);
		} else {
			params.setMargins(scaleSize(getX()), scale(getY()), scaleSize(getRight()), scale(getBottom()));
		}
		if (Boolean.TRUE.equals(noPadding)) {
			vw.setPadding(0, 0, 0, 0);
		} else if (padding != null) {
			vw.setPadding(padding.left, padding.top, padding.right, padding.bottom);
		}

		// "left" and "top" add no rule because RelativeLayout already anchors children to the top
		// left, and null alignment behaves the same.
		if ("center".equals(hAlign)) {
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		} else if ("left".equals(hAlign)) {

		} else if ("right".equals(hAlign)) {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		if ("top".equals(vAlign)) {

		} else if ("center".equals(vAlign)) {
			params.addRule(RelativeLayout.CENTER_VERTICAL);

		} else if ("bottom".equals(vAlign)) {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}

		vw.setLayoutParams(params);

		// The plain colour is set first; applyStyle then replaces it with the style drawable and
		// tints that, or sets the colour again when no style is given.
		if (bgColor != null) {
			vw.setBackgroundColor(parseColor(bgColor));
		}

		applyStyle(vw, style, bgColor);
		// Rotation is in degrees, as View.setRotation expects.
		if (rotation != 0 && !noMargins)
			vw.setRotation(rotation);
		if (!visible && !noMargins)
			vw.setVisibility(View.INVISIBLE);

		notifyViewCreated(vw);
	}

	/**
	 * A null action is ignored; otherwise perform runs on a pool thread named after the action's
	 * class.
	 */
	protected void runAction(final Action a) {
		HoldingTask<Action> r = new HoldingTask<Action>(a) {

			@Override
			public void run() {
				getValue().perform();
			}

		};

		if (a != null) {
			ThreadPool.execute(r, "Process Action " + a.getClass().getSimpleName());
		}

	}

	@Override
	public abstract Widget clone();

	public void setTouched(boolean touched) {
	}

	@Override
	public Property[] getProperties() {
		return new Property[0];
	}

	public boolean isFixPosition() {
		return fixPosition;
	}

	public void setFixPosition(boolean fixPosition) {
		this.fixPosition = fixPosition;
	}

	/**
	 * Unlike scaleSize, this goes through the scaler's scalePercent; getScaledWidth and
	 * getScaledHeight use it as well.
	 */
	public int scale(int value) {
		if (scaler != null)
			return scaler.scalePercent(value);
		else
			return value;
	}

	public int getScaledWidth() {
		return scale(getWidth());
	}

	public int getScaledHeight() {
		return scale(getHeight());
	}

	/**
	 * A single IrAction on "timing" is sent as one timed transmission that lasts for the duration
	 * of the press. Any other set of timing actions is run repeatedly by an ActionRepeater until
	 * release or cancel. With no timing actions, no listener is attached.
	 */
	protected void attachTouchTiming(final View view) {

		View.OnTouchListener listener = null;
		// Only actions on the "timing" trigger that fit the current state are considered.
		final Action[] actions = getActions("timing");
		if (actions != null && actions.length == 1 && actions[0] instanceof IrAction) {

			listener = new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// A second down while a press is active returns false and starts nothing.
						// The action is cloned, so makeTimed does not change the stored action.
						if (pressedTimingAction == null && view != null) {
							pressedTimingAction = (IrAction) actions[0].clone();
							pressedTimingAction.makeTimed();
							runAction(pressedTimingAction);
							view.setPressed(true);
							view.playSoundEffect(SoundEffectConstants.CLICK);
							// Returning true consumes the down, so this listener also receives the
							// following up or cancel.
							return true;
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						if (pressedTimingAction != null && view != null) {
							// On release or cancel, setRepeating ends the timed press.
							pressedTimingAction.setRepeating();
							pressedTimingAction = null;
							view.setPressed(false);
							return true;
						}
					}
					return false;
				}
			};
		} else if (actions != null && actions.length > 0) {
			listener = new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// At most one repeater runs per widget; it is stopped and discarded on up
						// or cancel, or by destroy.
						if (pressedActionRunner == null) {
							pressedActionRunner = new ActionRepeater(actions);
							pressedActionRunner.start();
							return true;
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						if (pressedActionRunner != null) {
							pressedActionRunner.stop();
							pressedActionRunner = null;
							return true;
						}
					}
					return false;
				}
			};
		}
		if (listener != null)
			view.setOnTouchListener(listener);
	}

	public void setUpdateAction(Action a) {
		this.updateAction = a;
	}

	/**
	 * Returns at once when the trigger has no actions for the current state. The list is fetched
	 * again inside the task, so a state change between this call and the task's run changes what
	 * runs.
	 */
	public void runActions(String trigger) {
		if (getActions(trigger).length == 0)
			return;
		if("onstart".equals(trigger)) {
			// Run preparation actions, not within own thread (ensures this execution will happen first) 
			for (Action a : getActions(trigger)) {
				if (a instanceof CommandAction && "setpageparameter".equals(((CommandAction) a).getName())) 
					a.perform();
			}
		}
		ThreadPool.execute(new HoldingTask<String>(trigger) {
			@Override
			public void run() {
				for (Action a : getActions(getValue())) {
					
					// Skips exactly the onstart setpageparameter actions already performed above,
					// so they do not run twice.
					if(!"onstart".equals(getValue()) || !(a instanceof CommandAction) || !"setpageparameter".equals(((CommandAction) a).getName())) {
						if (homeWidget != null)
							a.setContext("RV" + homeWidget.getWidgetId());					
						a.perform();
					}
				}
			}
		}, "Execute Actions " + getTypeName() + " " + trigger);

	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isShift() {
		return shift;
	}

	public void setBottom(int bottom) {
		this.bottom = bottom;
	}

	/**
	 * Filters by the current widget state; see findActions.
	 */
	protected Action[] getActions(String trigger) {
		return findActions(trigger, false);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void onEnabledChanged(boolean enabled) {
	}

	public void onClose() {
	}

	/**
	 * Unlike getActions, returns every action on the trigger regardless of widget state.
	 */
	public Action[] getActionsByName(String trigger) {
		ArrayList<Action> res = new ArrayList<Action>();
		for (Action a : actions) {
			if (trigger.equals(a.getTrigger()))
				res.add(a);
		}
		return res.toArray(new Action[res.size()]);
	}

	/**
	 * Recycled bitmaps must not be drawn again; the list is emptied so a later call does not
	 * recycle them twice.
	 */
	public void recycleBitmaps() {
		synchronized (bitmaps) {
			for (Bitmap b : bitmaps)
				b.recycle();
			bitmaps.clear();
		}
	}

	public void setRight(int right) {
		this.right = right;
	}

	public void setShift(boolean shift) {
		this.shift = shift;
	}

	/**
	 * Concatenates each action's XML for the given group in list order; with no actions the result
	 * is an empty string.
	 */
	public String getActionValues(String actionGroup) {
		String res = "";
		for (Action a : actions)
			res += a.toXml(actionGroup);
		return res;
	}

	public synchronized void refreshId() {
		assignId(false);
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setFocusable(boolean focus /* default=true */) {
		this.focusable = focus;
	}

	public void clearActions() {
		actions.clear();
	}

	public Point getDefaultSize() {
		return new Point();
	}

	public String getEventValue(String eventGroup) {
		String res = "";
		for (OnEvent e : events)
			res += e.toXml(eventGroup);
		return res;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void clearEvents() {
		for (OnEvent e : events)
			e.clear();
		events.clear();
	}

	/**
	 * Stamps lastUpdateTime, which keeps isStale false for the next 10 seconds, and performs the
	 * update action on the caller's thread.
	 */
	protected void requestUpdate() {
		if (updateAction != null) {
			lastUpdateTime = new Date().getTime();
			Log.log("Update Widget request from " + getTypeName(), LogCategory.REMOTEVIEW);
			updateAction.perform();
		}

	}

	/**
	 * Each element is prefixed with p and ends with CRLF. x, y, width and height are always
	 * written; right, bottom, rotation and the flags only when they differ from the constructor's
	 * defaults. halign and valign are written only when non-null and different from
	 * getDefaultHAlign and getDefaultVAlign. Style, actions and events are not written here.
	 */
	public String toXml(String p) {
		String xml = p + "<x>" + x + "</x>\r\n";
		xml += p + "<y>" + y + "</y>\r\n";
		if (right != 0)
			xml += p + "<right>" + right + "</right>\r\n";
		if (bottom != 0)
			xml += p + "<bottom>" + bottom + "</bottom>\r\n";
		xml += p + "<width>" + width + "</width>\r\n";
		xml += p + "<height>" + height + "</height>\r\n";
		if (widgetId != null && widgetId.length() > 0) {
			xml += p + "<id>" + widgetId + "</id>\r\n";
		}
		// nopadding true takes the place of the padding block, matching the constructor's
		// precedence.
		if (Boolean.TRUE.equals(noPadding)) {
			xml += p + "<nopadding>true</nopadding>\r\n";
		} else if (padding != null) {
			xml += p + "<padding>\r\n";
			xml += p + "\t<left>" + padding.left + "</left>\r\n";
			xml += p + "\t<right>" + padding.right + "</right>\r\n";
			xml += p + "\t<top>" + padding.top + "</top>\r\n";
			xml += p + "\t<bottom>" + padding.bottom + "</bottom>\r\n";
			xml += p + "</padding>\r\n";
		}
		if (shift) {
			xml += p + "<shift>true</shift>\r\n";
		}

		if (!getDefaultHAlign().equals(getHAlign()) && getHAlign() != null)
			xml += p + "<halign>" + hAlign + "</halign>\r\n";
		if (!getDefaultVAlign().equals(getVAlign()) && getVAlign() != null)
			xml += p + "<valign>" + vAlign + "</valign>\r\n";
		if (bgColor != null && bgColor.length() > 0)
			xml += p + "<bgcolor>" + bgColor + "</bgcolor>\r\n";
		if (textColor != null && textColor.length() > 0)
			xml += p + "<color>" + textColor + "</color>\r\n";

		if (!visible)
			xml += p + "<visible>false</visible>\r\n";
		if (!enabled)
			xml += p + "<enabled>false</enabled>\r\n";
		if (rotation != 0)
			xml += p + "<rotate>" + rotation + "</rotate>\r\n";
		if (fixPosition)
			xml += p + "<fixpos>true</fixpos>\r\n";
		return xml;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void suppressMargins() {
		this.noMargins = true;
	}

	public abstract String toXmlElement(String prefix);

	public void setY(int y) {
		this.y = y;
	}

	public boolean isReady() {
		return true;
	}

	public boolean isValid() {
		return true;
	}

	protected View getView() {
		return null;
	}

	public String getDefaultHAlign() {
		return "left";
	}

	public OnEvent[] getEvents() {
		return events.toArray(new OnEvent[events.size()]);
	}

	public String getDefaultTrigger() {
		return null;
	}

	public String getDefaultVAlign() {
		return "top";
	}

	public void markUpdated() {
		lastUpdateTime = new Date().getTime();
	}

	/**
	 * An empty string is stored as null, so toXml and the layout methods treat it as no colour.
	 */
	public void setBgColor(String bgColor) {
		this.bgColor = "".equals(bgColor) ? null : bgColor;
	}

	public String getSuffix() {
		return "";
	}

	/**
	 * True when more than 10000 ms have passed since the last update; before any update,
	 * lastUpdateTime is 0 and this is true.
	 */
	public boolean isStale() {
		return (new Date().getTime() - lastUpdateTime) > 10000L;
	}

	public void restoreMargins() {
		this.noMargins = false;
	}

	public void setHAlign(String hAlign) {
		this.hAlign = hAlign;
	}

	/**
	 * A timed IR press still sending is ended with setRepeating, as on release, and a running
	 * repeater is stopped. Once scaler is dropped, scale, scaleSize and scaleFloat return their
	 * input unchanged.
	 */
	public void destroy() {
		destroyed = true;
		
		if (pressedTimingAction != null) {
			if (pressedTimingAction.isTimed() && !pressedTimingAction.isRepeating()) {
				pressedTimingAction.setRepeating();
			}

			pressedTimingAction = null;
		}
		if (pressedActionRunner != null) {
			pressedActionRunner.stop();
			pressedActionRunner = null;
		}
		recycleBitmaps();
		actions.clear();
		for (OnEvent e : events)
			e.clear();
		events.clear();

		homeWidget = null;
		updateAction = null;
		environment = null;
		scaler = null;
		xmlNode = null;
	}

	public void setWidgetId(String widgetId) {
		this.widgetId = widgetId;
	}

	/**
	 * The first action with the empty trigger that fits the current state, or null when there is
	 * none.
	 */
	protected Action getFirstAction() {
		Action[] actions = getActions("");
		if (actions.length > 0)
			return actions[0];
		return null;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public void setTextColor(String textColor) {
		this.textColor = "".equals(textColor) ? null : textColor;
	}

	public Action[] getActionArray() {
		return actions.toArray(new Action[actions.size()]);
	}

	public void setVAlign(String vAlign) {
		this.vAlign = vAlign;
	}

	/**
	 * The base widget exposes only the "state" attribute, which onEvent applies through setState.
	 */
	public WidgetProperty[] getAttributeSpecs() {
		return new WidgetProperty[] { new WidgetProperty("state", WidgetProperty.PropertyType.String) };
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setState(String value) {
		this.currentState = value;
	}

	public int getBottom() {
		return bottom;
	}

	/**
	 * Returns 0, which is transparent, when no text colour is set or the text is not a recognised
	 * colour.
	 */
	protected int getTextColorInt() {
		if (textColor == null || textColor.length() == 0)
			return 0;
		else {
			return parseColor(textColor);
		}
	}

	public Loader getEnvironment() {
		return environment;
	}

}
