/*
 * Shows another page, named by "view", inside this widget's bounds. The page definition is looked
 * up by name, either when constructed from XML or through setView. init registers the widget with
 * the loader, creates a ShiftLayout positioned by applyLayout, and has a PageBuilder render the
 * page into it through ScaledLayout. ScaledLayout maps the page's base size onto this widget's
 * scaled size. Events are passed on to the embedded page, and attribute changes move, resize, hide
 * or swap it on the UI thread. A size or name change rebuilds the page with a fresh PageBuilder.
 */
package ch.cec.ircontrol.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.OnEvent.EventAttribute;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.WidgetProperty.PropertyType;
import ch.cec.ircontrol.widget.shift.ShiftLayout;

public class ViewLinkWidget extends Widget implements EventListener
{
	/**
	 * May stay null when the XML has no view; init still passes it to PageBuilder.
	 */
	private String viewName;
	private PageBuilder viewRenderer;
	private ShiftLayout viewLayout;
	/**
	 * Supplies the base page size for ScaledLayout; null when the name did not resolve, and then
	 * ScaledLayout leaves sizes unscaled.
	 */
	private SetupPage2 viewDefinition;
	
	public ViewLinkWidget()
	{
		super();
	}
	
	public ViewLinkWidget(Widget parent, Node xmlNode)
	{
		super(parent, xmlNode);
		if (XmlUtils.isParsableAs(xmlNode, "view", String.class)) {
			viewName = XmlUtils.getChildText(xmlNode, "view");
			viewDefinition = DeviceStore.getInstance().getSetup(viewName);
		}
		// Only a widget whose view resolved can take focus.
		setFocusable(viewDefinition != null);
	}

	@Override
	public String[] getTriggerNames() {
		return new String[] {"onstart", "onstatechange", "onrefresh"};
	}
	
	@Override
	public String getTypeName() {
		return "ViewLink";
	}
	
    @Override
    public void onEvent(Event trigger)
    {
    	super.onEvent(trigger);
    	// Events reach the embedded page only between init, which creates the renderer, and
    	// destroy, which clears it.
    	if (viewRenderer != null) {
    		viewRenderer.onEvent(trigger);
    	}
    }

	@Override
	protected synchronized void onAttributeChanged(final EventAttribute attribute)
	{
	    final String id = attribute.getId();
	    final String value = attribute.getValue();
	    // The layout work is posted to the UI thread, and the base handler below is called right
	    // away without waiting for it.
	    ThreadPool.postToUiThread(new NoOpTask() {@Override public void run() {
	    	// Locks the same monitor as onAttributeChanged, so queued layout work does not
	    	// interleave with it. The destroyed check is needed because the task can run after
	    	// destroy.
	    	synchronized (ViewLinkWidget.this) {
	    		if (isDestroyed()) {
	    			return;
	    		}
   	    		// Numeric attributes act only when they differ from the current value, so a
   	    		// repeated "width" of 200 does nothing; Integer.parseInt throws on a non-numeric
   	    		// value. All but an x move also request a full update.
   	    		boolean updateAll = false;
	    		if ("visible".equals(id)) {
	    			if ("true".equals(value) && !isVisible()) {
	    				updateAll = true;
	    				setVisible(true);
	    			}
	    			if ("false".equals(value) && isVisible()) {
	    				updateAll = true;
	    				setVisible(false);
	    			}
	    		} else if ("x".equals(id) && (getX() != Integer.parseInt(value))) {
	    			((RelativeLayout.LayoutParams) viewLayout.getLayoutParams()).leftMargin = scaleSize(Integer.parseInt(value));
	    			setX(Integer.parseInt(value));
	    			viewLayout.requestLayout();
	    		} else if ("y".equals(id) && (getY() != Integer.parseInt(value))) {
	    			((RelativeLayout.LayoutParams) viewLayout.getLayoutParams()).topMargin = scale(Integer.parseInt(value));
	    			setY(Integer.parseInt(value));
	    			updateAll = true;
	    			viewLayout.requestLayout();
	    		} else if ("width".equals(id) && (getWidth() != Integer.parseInt(value))) {
	    			((RelativeLayout.LayoutParams) viewLayout.getLayoutParams()).width = scaleSize(Integer.parseInt(value));
	    			setWidth(Integer.parseInt(value));
	    			updateAll = true;
	    			// A new width or height changes the ScaledLayout ratios, so the page is
	    			// rebuilt rather than only laid out again.
	    			rebuildView();
	    		} else if ("height".equals(id) && (getHeight() != Integer.parseInt(value))) {
	    			((RelativeLayout.LayoutParams) viewLayout.getLayoutParams()).height = scale(Integer.parseInt(value));
	    			setHeight(Integer.parseInt(value));
	    			updateAll = true;
	    			rebuildView();
	    		} else if ("view".equals(id)) {
	    			updateAll = true;
	    			setView(value);
	    			rebuildView();
	    		} else if ("process".equals(id) && ("reload()".equals(value))) {
	    			rebuildView();
	    		}
	    		if (updateAll) {
	    			requestUpdate();
	    		}
	    	}
	   }});
	   super.onAttributeChanged(attribute);
	}
	
	@Override
	public void init(ScreenLayout scaler, Loader loader, final RelativeLayout contextLayout)
	{
		super.init(scaler, loader, contextLayout);
		// The widget is registered with the loader before its page is built.
		loader.add(this);
		viewLayout = new ShiftLayout(this, contextLayout.getContext());		
		viewLayout.setTouchblock(false);
		applyLayout(viewLayout);
		// Takes the parent scaler's size and global scale; this widget's own bounds enter only
		// through scaleWidth and scaleHeight.
		ScaledLayout pageScaler = new ScaledLayout(scaler.getWidth(), scaler.getHeight(), ScreenLayout.getScale());
		viewRenderer = new PageBuilder(viewName, pageScaler, loader);
		viewRenderer.buildPage(pageScaler, viewLayout, PageType.VIEW);
		contextLayout.addView(viewLayout);
		// onStart runs only if loading was not cancelled while the page was built.
		if (!loader.isCancelled()) {
			onStart();
		}
	}
	
	@Override
	public void copyFrom(Widget original)
	{
		super.copyFrom(original);
		if (original instanceof ViewLinkWidget) {
			ViewLinkWidget source = (ViewLinkWidget) original;
			viewName = source.viewName;
			viewDefinition = source.viewDefinition;
		}
	}
	
	/**
	 * Reserves the widget's area with an empty layout, without a renderer or loader registration
	 * as in init.
	 */
	public void createPlaceholder(ScreenLayout scaler, Loader loader, final RelativeLayout contextLayout)
	{
		viewLayout = new ShiftLayout(this, contextLayout.getContext());		
		applyLayout(viewLayout);	
		contextLayout.addView(viewLayout);	
	}
	
	@Override
	public ViewLinkWidget clone()
	{
		ViewLinkWidget result = new ViewLinkWidget();
		result.copyFrom(this);
		return result;
	}
	
	@Override
	public void buildLayout()
	{
		// The page is rebuilt first, and then the widget's bounds are applied again to the layout.
		rebuildView();
		applyLayout(viewLayout);
	}
	
	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		// INVISIBLE rather than GONE keeps the area reserved in the parent layout.
		viewLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
    @Override
    public String toXml(String offset)
    {
    	String result = super.toXml(offset);
    	if (viewName != null) {
    	    result += offset + "<view>" + viewName + "</view>\r\n";
    	}
    	return result;
    }
    
	@Override
	public String toXmlElement(String offset)
	{
		String result = offset + "<ViewLink";
		// style and id are written as attributes only when set and non-empty.
		if (getStyle() != null && getStyle().length() > 0) {
			result += " style=\"" + getStyle() + "\"";
		}
		if (getWidgetId() != null && getWidgetId().length() > 0) {
			result += " id=\"" + getWidgetId() + "\"";
		}
		result += ">\r\n";
		result += toXml(offset + "\t");
	    result += getActionValues(offset + "\t");
		result += getEventValue(offset + "\t");
		result += offset + "</ViewLink>\r\n";
		return result;
	}
	
	public String getViewName()
	{
		return viewName;
	}
	
	public void rebuildView()
	{
		// Returns silently until a scaler and layout exist, so an early reload request does
		// nothing.
		if (getScaler() == null || viewLayout == null) {
			return;
		}
		viewLayout.removeAllViews();
		if (viewRenderer != null) {
			// The old renderer is destroyed before it is replaced and its views have already been
			// removed.
			viewRenderer.destroy();
		}
		ScreenLayout shiftScaler = getScaler();
		ScaledLayout pageScaler = new ScaledLayout(shiftScaler.getWidth(), shiftScaler.getHeight(), ScreenLayout.getScale());
		// A fresh Loader is used here instead of the one passed to init, so the rebuilt page is
		// not tied to the initial load. It builds on the calling UI thread, as the shown layout
		// takes views from that thread only.
		viewRenderer = new PageBuilder(viewName, pageScaler, new Loader(Loader.Mode.MAIN));
		viewRenderer.buildPage(pageScaler, viewLayout, PageType.VIEW);
	}
	
	@Override
	public void destroy()
	{
		if (viewRenderer != null) {
			viewRenderer.destroy();
			viewRenderer = null;
		}
		viewDefinition = null;
		super.destroy();
	}
	
	@Override
	public WidgetProperty[] getAttributeSpecs()
	{
		List<WidgetProperty> result = new ArrayList<WidgetProperty>();
		result.addAll(Arrays.asList(super.getAttributeSpecs()));
		// Offers the file names of all setups whose page type is View, sorted alphabetically.
		result.add(new WidgetProperty("view", PropertyType.Individual) {
			@Override
			public String[] getAliases() {
				List<String> list = new ArrayList<String>();
				for (SetupPage2 setup : SetupDataManager.getInstance().getSetups()) {
					if (PageType2.View.name().equals(setup.getPageType())) {
						list.add(setup.getFileName());
					}
				}
				Collections.sort(list);
				return list.toArray(new String[list.size()]); 
			}
		});
		result.add(new WidgetProperty("visible", PropertyType.Boolean));
		result.add(new WidgetProperty("x", PropertyType.Int));
		result.add(new WidgetProperty("y", PropertyType.Int));
		result.add(new WidgetProperty("width", PropertyType.Int));
		result.add(new WidgetProperty("height", PropertyType.Int));
		// The only choice, reload(), maps to rebuildView in onAttributeChanged.
		result.add(new WidgetProperty("process", PropertyType.Individual) {
			@Override
			public String[] getAliases() {
				List<String> list = new ArrayList<String>();
				list.add("reload()");
				return list.toArray(new String[list.size()]);
			}
		});
		return result.toArray(new WidgetProperty[result.size()]);
	}
	
	@Override
	public void setState(String name)
	{
		String previous = getState();
		super.setState(name);
		// onstatechange runs only when the state changes to a different non-null name; setting the
		// same state twice runs it once.
		if (name != null && !name.equals(previous)) {
			runActions("onstatechange");
		}
	}
	
	public void setView(String value)
	{
		viewName = value;
		// An unknown name is logged and leaves the definition null, so scaling falls back to
		// unscaled values while the name is still kept.
		viewDefinition = SetupDataManager.getInstance().getSetup(value);
		if (viewDefinition == null) {
			Log.logWithoutThrowable("View " + value + " not found", LogCategory.CONFIGURATION);
		}
	}
	
	@Override
	public String getSuffix()
	{
		return viewName;
	}
	
    // Scales the linked view's page into the bounds of this widget
    private class ScaledLayout extends ScreenLayout
    {
    	public ScaledLayout(int screenWidth, int screenHeight, int scaleFactor) {
    		super(screenWidth, screenHeight, scaleFactor);
    	}
    	
    	/**
    	 * Multiplies before dividing to limit truncation: with a scaled widget width of 400 and a
    	 * base page width of 800, 100 becomes 100 * 400 / 800 = 50.
    	 */
    	private int scaleWidth(int width)
    	{
    		if (viewDefinition == null) {
    			return width;
    		}
    		return width * ViewLinkWidget.this.scaleSize(ViewLinkWidget.this.getWidth()) / viewDefinition.getBasePageWidth();
    	}
    
    	/**
    	 * Same as scaleWidth, but uses scale on the widget height against the base page height.
    	 */
    	private int scaleHeight(int height)
    	{
    		if (viewDefinition == null) {
    			return height;
    		}
    		return height * ViewLinkWidget.this.scale(ViewLinkWidget.this.getHeight()) / viewDefinition.getBasePageHeight();
    	}
    	
    	@Override
    	public float scaleFloat(int pixelSize)
    	{
    		// As in scaleWidth and scaleHeight, an unresolved view adds no factor of its own.
    		if (viewDefinition == null) {
    			return super.scaleFloat(pixelSize);
    		}
    		int actualHeight = ViewLinkWidget.this.scale(ViewLinkWidget.this.getHeight());
    		int baseHeight = viewDefinition.getBasePageHeight();
    	    int actualWidth = ViewLinkWidget.this.scaleSize(ViewLinkWidget.this.getWidth());
    		int baseWidth = viewDefinition.getBasePageWidth();
			// Integer percentages, evaluated left to right with truncation at each step. For a
			// height of 300 over a base of 600 with equal scaler and screen widths, 100 * 300 /
			// 600 = 50. If the width ratio gives 60, the smaller value, 50, halves the text.
			int heightScale = 100 * actualHeight / baseHeight * ViewLinkWidget.this.getScaler().getWidth() / ScreenLayout.getScreenWidth();
			int widthScale = 100 * actualWidth / baseWidth * ViewLinkWidget.this.getScaler().getWidth() / ScreenLayout.getScreenWidth();
			int scaleValue = Math.min(heightScale, widthScale);
    		return super.scaleFloat(pixelSize) * scaleValue / 100;
    	}
    	
		@Override
		public int scaleSize(int original)
		{
			// MATCH_PARENT and WRAP_CONTENT are flags, not sizes, so they pass through unchanged.
			// Other sizes take the smaller of the width and height ratios, which keeps the aspect
			// ratio and fits the page inside both bounds.
			return original == ViewGroup.LayoutParams.MATCH_PARENT || original == ViewGroup.LayoutParams.WRAP_CONTENT ? original : Math.min(scaleWidth(original), scaleHeight(original));
		}
    	
		@Override
		public int scalePercent(int original)
		{
			// Uses the same rule as scaleSize, so percentages scale exactly like sizes.
			return original == ViewGroup.LayoutParams.MATCH_PARENT || original == ViewGroup.LayoutParams.WRAP_CONTENT ? original : Math.min(scaleWidth(original), scaleHeight(original));
		}
    }
}
