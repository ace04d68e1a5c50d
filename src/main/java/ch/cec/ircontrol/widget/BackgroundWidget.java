/*
 * Holds the background settings of a page fragment (solid color or gradient, an optional picture,
 * and for pages the setup button, menu button, page indicator and navigation settings), reads them
 * one XML child at a time in parseNode and writes them back in toXml. applyLayout paints these
 * settings onto a RelativeLayout and keeps that layout, so attribute events can later update
 * fields and post a redraw to the UI thread, guarded by the configChanged flag. Header and context
 * types report fixed colors and orientation while isDefaultStyle holds. startFragment and
 * stopFragment run the onstart and onend actions on the thread pool.
 */
package ch.cec.ircontrol.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.TabControlpageActivity;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.OnEvent;
import ch.cec.ircontrol.event.OnEvent.EventAttribute;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.SetupContainer;
import ch.cec.ircontrol.setup.controls.AppearanceControl.GradientAngle;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.WidgetProperty.PropertyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

/**
 * This widget initializes the layouts background
 */
public class BackgroundWidget extends Widget implements EventListener {

	/**
	 * Picture file name, resolved through IRControlApplication.getFilePath when applied; blank
	 * means applyLayout only removes any old picture view and adds none.
	 */
	private String bgPicture;
	/**
	 * Null means a solid bgcolor; non-null makes applyLayout build a GradientDrawable, though
	 * getGradientOrientation may replace it with a fixed orientation for default header and
	 * context styles.
	 */
	private GradientDrawable.Orientation gradientOrientation;
	/**
	 * When true the picture fills the layout and is set as the view background, and toXml writes
	 * the flag instead of a width and height.
	 */
	private boolean stretched;
	/**
	 * The button, page indicator, navigation and status bar values are not painted by applyLayout;
	 * they are only read, exposed and written to XML for PAGE types, and live changes go to
	 * TabControlpageActivity.applySetting.
	 */
	private String setupButton;
	private String menuButton;
	private String pageIndicatorOnColor;
	private String pageIndicatorOffColor;
	private String navigationColor;
	private String statusBarColor;
	/**
	 * Last non-null layout passed to applyLayout; redraws posted by attribute events reuse it, and
	 * destroy clears it.
	 */
	private RelativeLayout layout;
	
	/**
	 * These flags start true, and parseNode only makes one false for the exact text "false".
	 */
	private boolean setupButtonVisible = true;
	private boolean menuButtonVisible = true;
	private boolean pageIndicatorVisible = true;
	private boolean navigationVisible = true;

	/**
	 * Set by onAttributeChanged, which posts one redraw when it sets it; the redraw clears it and
	 * re-applies the layout once, so several attribute changes in one event cause a single redraw.
	 */
	private boolean configChanged = false;
	private boolean screenDistortion = false;
	/**
	 * Selects the trigger names, the page settings in XML, the default styles and whether
	 * applyLayout requests an update; it stays null if the container passed in is null.
	 */
	private PageType type;
	private String centerColor;
	private String endColor;
	/**
	 * Set only by the SetupContainer constructor; getAttributeSpecs reads its type.
	 */
	private SetupContainer source;

	/**
	 * Marker type for the background picture view, so it can be found and replaced
	 */
	private class BackgroundImageView extends ImageView {

		public BackgroundImageView(Context context) {
			super(context);
		}
	}
	
	/**
	 * Constructor
	 */
	public BackgroundWidget(PageType type){
		super();
		this.type = type;
	}

	
	/**
	 * With a null source both source and type stay null, so only the two basic triggers are
	 * offered and no default style applies.
	 */
	public BackgroundWidget(SetupContainer source){
		super();
		this.source = source;
		if (source != null){
			this.type = source.getType();
		}
	}	

	@Override
	public void buildLayout(){
	}

	public boolean isSetupButtonVisible() {
		return setupButtonVisible;
	}

	public boolean isStretched(){
		return stretched;
	}

	public void startFragment() {
		// The actions run on a pool thread, so the caller does not wait for them.
		ThreadPool.execute(new NoOpTask(){
			@Override
			public void run(){
				runActions("onstart");
			}
		}, "Fragment Start");
	}

	public void stopFragment() {
		ThreadPool.execute(new NoOpTask(){
			@Override
			public void run(){
				runActions("onend");
			}
		}, "Fragment Stop");
	}
	
	@Override
	public String[] getTriggerNames() {
		// Only PAGE fragments add the volume triggers, for example a HEADER gets just onstart and
		// onend.
		if (PageType.PAGE.equals(type)){
			return new String[]{ "onstart", "onend", "volume_down", "volume_up" };
		} else {
			return new String[]{ "onstart", "onend" };
		}
	}

	/**
	 * Sets the gradient orientation
	 * @param source
	 */
	public void setGradientOrientation(GradientDrawable.Orientation source){
		gradientOrientation = source;
	}
	
	@Override
	public void onEvent(Event event) {
		super.onEvent(event);
		// The flag is cleared before the task is queued so a later event during the redraw can
		// schedule another one. applyLayout runs on the UI thread with the last layout it was
		// given, and returns false if that is still null.
		if (configChanged){
			configChanged= false;
			ThreadPool.postToUiThread(new NoOpTask(){ @Override public void run() { applyLayout(layout); }});
		}
	}
	
	@Override
	protected void onAttributeChanged(EventAttribute attribute){
		super.onAttributeChanged(attribute);
		// Captures whether a redraw was already posted before this attribute, so only the change
		// that moves the flag from false to true posts one.
		boolean redrawPending = configChanged;
		if ("bgcolor".equals(attribute.getId())){
			setBgColor(attribute.getValue());
			configChanged= true;
		} else if ("centercolor".equals(attribute.getId())){
			centerColor = attribute.getValue();
			configChanged= true;			
		} else if ("endcolor".equals(attribute.getId())){
			endColor = attribute.getValue();
			configChanged= true;			
		} else if ("gradient".equals(attribute.getId())){
			// Turning the gradient on keeps an orientation already set and otherwise starts from
			// GradientAngle.O0; values other than "true" and "false" change nothing.
			if ("true".equals(attribute.getValue()) && gradientOrientation == null){
				GradientAngle angle = GradientAngle.O0;
				if (angle != null){
					gradientOrientation = angle.getOrientation();
					configChanged = true;
				}
			} else if ("false".equals(attribute.getValue())){
				gradientOrientation = null;
				configChanged= true;
			}
		} else if ("orientation".equals(attribute.getId())){
			// The value is looked up through GradientAngle.findByValue; an unknown value leaves
			// the orientation and the flag unchanged.
			GradientAngle angle = GradientAngle.findByValue(attribute.getValue());
			if (angle != null){
				gradientOrientation = angle.getOrientation();
				configChanged = true;
			}
		} else if ("bgpicture".equals(attribute.getId())){
			bgPicture = attribute.getValue();
			configChanged= true;			
		} else if ("stretch".equals(attribute.getId())){
			this.stretched = "true".endsWith(attribute.getValue());
			configChanged= true;
		} else if ("width".equals(attribute.getId())){
			// A non-numeric width or height is ignored and causes no redraw.
			if (StringUtils.isNumeric(attribute.getValue())){
				setWidth(Integer.parseInt(attribute.getValue()));
				configChanged= true;
			}
		} else if ("height".equals(attribute.getId())){
			if (StringUtils.isNumeric(attribute.getValue())){
				setHeight(Integer.parseInt(attribute.getValue()));
				configChanged= true;
			}
		}
		// The attributes are handled after onEvent has returned, so the first change posts the
		// redraw; later ones find it pending.
		if (configChanged && !redrawPending){
			// The posted task clears the flag before painting, so for example bgcolor and endcolor
			// changed together give one redraw showing both, while a change after the clear posts
			// a new one.
			ThreadPool.postToUiThread(new NoOpTask(){ @Override public void run() { configChanged= false; applyLayout(layout); }});
		}
		// This runs for every attribute, including those handled above; an id not in the list
		// returns early, and nothing is forwarded unless the current activity is a
		// TabControlpageActivity.
		if (PageType.PAGE.equals(type)){
			Activity tabPager = IRControlApplication.getCurrentActivity();
			if (tabPager instanceof TabControlpageActivity) {
				String settingName;
				if ("setupbutton.bitmap".equals(attribute.getId())){
					settingName = "setupbutton.bitmap";
				} else if ("setupbutton.visible".equals(attribute.getId())){
					settingName = "setupbutton.visible";
				} else if ("menubutton.bitmap".equals(attribute.getId())){
					settingName = "menubutton.bitmap";
				} else if ("menubutton.visible".equals(attribute.getId())){
					settingName = "menubutton.visible";
				} else if ("pageindicator.on.color".equals(attribute.getId())){
					settingName = "pageindicator.on.color";
				} else if ("pageindicator.off.color".equals(attribute.getId())){
					settingName = "pageindicator.off.color";
				} else if ("pageindicator.visible".equals(attribute.getId())){
					settingName = "pageindicator.visible";
				} else if ("navigation.color".equals(attribute.getId())){
					settingName = "navigation.color";
				} else if ("navigation.visible".equals(attribute.getId())){
					settingName = "navigation.visible";
				} else if ("screenndistortion".equals(attribute.getId())){
					settingName = "screenndistortion";
				} else {
					return;
				}
				// The id and its raw text are handed to the activity on the UI thread, since it
				// changes views.
				ThreadPool.postToUiThread(new NoOpTask(){ @Override public void run() { ((TabControlpageActivity) tabPager).applySetting(settingName, attribute.getValue()); }});
			}
		}
				
	}

	public void setType(PageType type) {
		this.type = type;
	}
	
	/**
	 * Reads one child element per call; unknown names are ignored, and element names differ from
	 * the attribute ids, for example strechpicture and bgpicturewidth against stretch and width.
	 * Width and height text is parsed with no catch here, so a non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	public void parseNode(Node node) {
		if ("bgcolor".equals(node.getNodeName())) {
			setBgColor(XmlUtils.getNodeText(node));
		} else if ("centercolor".equals(node.getNodeName())) {
			centerColor = XmlUtils.getNodeText(node);
		} else if ("endcolor".equals(node.getNodeName())) {
			endColor = XmlUtils.getNodeText(node);
		} else if ("orientation".equals(node.getNodeName())) {
			try {
				// valueOf needs the enum constant name such as RIGHT_LEFT, which is what toXml
				// writes through name(); bad text is logged and the old orientation kept.
				gradientOrientation = GradientDrawable.Orientation.valueOf(XmlUtils.getNodeText(node));
			} catch (Exception ex) {
				Log.logThrowable("Error while set Gradient Orientation", LogCategory.CONFIGURATION, ex);
			}
		} else if ("bgpicture".equals(node.getNodeName())) {
			bgPicture = XmlUtils.getNodeText(node);
		} else if ("strechpicture".equals(node.getNodeName())) {
			stretched = "true".equals(XmlUtils.getNodeText(node));
		} else if ("bgpicturewidth".equals(node.getNodeName())) {
			setWidth(Integer.parseInt(XmlUtils.getNodeText(node)));
		} else if ("bgpictureheight".equals(node.getNodeName())) {
			setHeight(Integer.parseInt(XmlUtils.getNodeText(node)));
		} else if ("setupbutton".equals(node.getNodeName())) {
			setupButton= XmlUtils.getNodeText(node);
		} else if ("setupbuttonvisible".equals(node.getNodeName())) {
			// Any text other than "false", including an empty one, leaves the button visible.
			setupButtonVisible = !"false".equals(XmlUtils.getNodeText(node));
		} else if ("menubutton".equals(node.getNodeName())) {
			menuButton= XmlUtils.getNodeText(node);
		} else if ("menubuttonvisible".equals(node.getNodeName())) {
			menuButtonVisible = !"false".equals(XmlUtils.getNodeText(node));
		} else if ("pageindicatorvisible".equals(node.getNodeName())) {
			pageIndicatorVisible = !"false".equals(XmlUtils.getNodeText(node));
		}else if ("pageindicatorcolornon".equals(node.getNodeName())) {
			pageIndicatorOnColor = XmlUtils.getNodeText(node);
		}else if ("pageindicatorcolornoff".equals(node.getNodeName())) {
			pageIndicatorOffColor = XmlUtils.getNodeText(node);
		} else if ("navigation".equals(node.getNodeName())) {
			navigationVisible = !"false".equals(XmlUtils.getNodeText(node));
		}else if ("navigationcolor".equals(node.getNodeName())) {
			navigationColor = XmlUtils.getNodeText(node);
		}else if ("statusbarcolor".equals(node.getNodeName())) {
			statusBarColor = XmlUtils.getNodeText(node);
		} else if ("Action".equals(node.getNodeName())) {
			// Action and OnEvent children become actions and event handlers, with this widget
			// passed as the handler's listener.
			addAction(PageBuilder.createAction(node));
		} else if ("OnEvent".equals(node.getNodeName())) {
			addEventHandler(new OnEvent(node, this));
		} else if ("screendistortion".equals(node.getNodeName())) {
			screenDistortion = "true".equals(XmlUtils.getNodeText(node));
		}
		
	}

	/**
	 * Returns false for a null layout or for any exception, which is logged, and true otherwise; a
	 * failure can leave the background painted but the picture not yet replaced.
	 */
	public boolean applyLayout(RelativeLayout layout){
		// The update request comes before the null check, so WIDGET and NOTIFICATION types request
		// it even when there is no layout, as after destroy.
		if (PageType.WIDGET.equals(type) || PageType.NOTIFICATION.equals(type) || PageType.BIGNOTIFICATION.equals(type)){
			requestUpdate();
		}
		if (layout == null){
			return false;
		}
		this.layout  = layout;
		try {
			// A blank color leaves the layout's current background as it was.
			if (getGradientOrientation() == null){
				if (!StringUtils.isBlank(getBgColor())){
					layout.setBackgroundColor(parseColor(getBgColor()));
					if (type != null){
						Log.log("Set background color for fragment " + type.getLabel() + ": " + getBgColor(), LogCategory.RENDERING);
					}
				}
			} else if (!StringUtils.isBlank(getBgColor()) && !StringUtils.isBlank(getEndColor())){
                int startColor = parseColor(getBgColor());	
                // This local shadows the field; its 0 is never used, because with a blank center
                // color the array has only two stops.
                int centerColor = 0;
                if (!StringUtils.isBlank(getCenterColor())) {
                	centerColor = parseColor(getCenterColor());
                }
                int end = parseColor(getEndColor());	
                // For a default header the stops are #202050, #3f51b5 and #3f51b5 drawn
                // RIGHT_LEFT.
                int[] colors = StringUtils.isBlank(getCenterColor()) ? new int[]{ startColor, end } :
                	new int[]{ startColor, centerColor, end };

                GradientDrawable gradientDrawable = new GradientDrawable(getGradientOrientation(), colors);
				layout.setBackground(gradientDrawable);
			}
						

			// Removes the first old picture view so repeated calls replace the picture instead of
			// stacking copies.
			for (int i = 0; i < layout.getChildCount(); i++){
				View view = layout.getChildAt(i);
				if (view instanceof BackgroundImageView){
					layout.removeView(view);
					break;
				}
			}

			if (!StringUtils.isBlank(bgPicture)){
				String pictureFile = IRControlApplication.getFilePath(bgPicture);
				ImageView backImageView = new BackgroundImageView(layout.getContext());
				BitmapDrawable drawable = (BitmapDrawable) BitmapDrawable.createFromPath(pictureFile);
				RelativeLayout.LayoutParams layoutParams;
				if (stretched){
					layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				} else if (getHeight() == 0 || getWidth() == 0){
					layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				} else {
					// The width goes through scaleSize while the height goes through scale.
					layoutParams = new RelativeLayout.LayoutParams(scaleSize(getWidth()) , scale(getHeight()));
				}
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				backImageView.setLayoutParams(layoutParams);
				// As a background the drawable stretches to the view's bounds; otherwise the
				// bitmap is shown as the view's image.
				if (stretched){
					backImageView.setBackground(drawable);
				} else {
					backImageView.setImageBitmap(drawable.getBitmap());
				}
				// Index 0 puts the picture behind every other child of the layout.
				layout.addView(backImageView, 0);
			}
			
		} catch (Exception e){
			Log.logThrowable("Error while setting fragment configuration", LogCategory.CONFIGURATION, e);
			return false;
		}
		return true;
	}

	@Override
	public Widget clone() {
		// Not implemented
		return null;
	}

	@Override
	public String toXml(String padding) {
		String r = "";
		// Colors are left out while the style is default, so a default header or context is
		// written with no colors and reads back to the same defaults; center and end colors are
		// written only with a gradient.
		if (!StringUtils.isBlank(getBgColor()) && !isDefaultStyle()){
			r += padding + "<bgcolor>" + getBgColor() + "</bgcolor>\r\n";
			if (gradientOrientation != null){
				r +=  padding + "<orientation>" + gradientOrientation.name() + "</orientation>\r\n";
				if (!StringUtils.isBlank(centerColor))  r +=  padding + "<centercolor>" + centerColor + "</centercolor>\r\n";
				if (!StringUtils.isBlank(endColor))  r +=  padding + "<endcolor>" + endColor + "</endcolor>\r\n";
			}
		}
		if (!StringUtils.isBlank(bgPicture)){
			r += padding + "<bgpicture>" + bgPicture + "</bgpicture>\r\n";
			if (stretched){
				r +=  padding + "<strechpicture>true</strechpicture>\r\n";
			} else {
				r += padding + "<bgpicturewidth>" + getWidth() + "</bgpicturewidth>\r\n";
				r +=  padding + "<bgpictureheight>" + getHeight() + "</bgpictureheight>\r\n";
			}
		}
		// Page settings: the visibility flags are always written, the colors and bitmaps only when
		// not blank.
		if (PageType.PAGE.equals(type)){
			if (!StringUtils.isBlank(setupButton)){
				r += padding + "<setupbutton>" + setupButton + "</setupbutton>\r\n";
			}
			r += padding + "<setupbuttonvisible>" + (setupButtonVisible? "true" : "false") + "</setupbuttonvisible>\r\n";
			if (!StringUtils.isBlank(menuButton)){
				r += padding + "<menubutton>" + menuButton + "</menubutton>\r\n";
			}
			r += padding + "<menubuttonvisible>" + (menuButtonVisible? "true" : "false") + "</menubuttonvisible>\r\n";
			if (!StringUtils.isBlank(pageIndicatorOnColor)){
				r += padding + "<pageindicatorcolornon>" + pageIndicatorOnColor + "</pageindicatorcolornon>\r\n";
			}
			if (!StringUtils.isBlank(pageIndicatorOffColor)){
				r += padding + "<pageindicatorcolornoff>" + pageIndicatorOffColor + "</pageindicatorcolornoff>\r\n";
			}
			r += padding + "<pageindicatorvisible>" + (pageIndicatorVisible? "true" : "false") + "</pageindicatorvisible>\r\n";
			if (!StringUtils.isBlank(navigationColor)){
				r += padding + "<navigationcolor>" + navigationColor + "</navigationcolor>\r\n";
			}
			if (!StringUtils.isBlank(statusBarColor)){
				r += padding + "<statusbarcolor>" + statusBarColor + "</statusbarcolor>\r\n";
			}
			r += padding + "<navigation>" + (navigationVisible? "true" : "false") + "</navigation>\r\n";
			r += padding + "<screendistortion>" + (screenDistortion? "true" : "false") + "</screendistortion>\r\n";
		}
		return r;
	}
	
	/**
	 * Returns the gradient orientation
	 * @return
	 */
	public GradientDrawable.Orientation getGradientOrientation() {
		// Returns the fixed default orientation only while isDefaultStyle holds, otherwise the
		// stored field.
		if (PageType.HEADER.equals(type) && isDefaultStyle()){
			return GradientDrawable.Orientation.RIGHT_LEFT;
		} else if ( (PageType.CONTEXT.equals(type)
				|| PageType.CONTEXT1.equals(type)
				|| PageType.CONTEXT2.equals(type)
				|| PageType.CONTEXT3.equals(type)) && isDefaultStyle()){
			return GradientDrawable.Orientation.BR_TL;
		}
		return gradientOrientation;
	}

	/**
	 * Returns the setup button image
	 * @return
	 */
	public String getSetupButton() {
		return setupButton;
	}
	
	/**
	 * Sets the setup button image
	 * @param setupButton
	 */
	public void setSetupButton(String setupButton) {
		this.setupButton = setupButton;
	}

	/**
	 * Returns <code>true</code> if the menu button is visible
	 * @return
	 */
	public boolean isMenuButtonVisible() {
		return menuButtonVisible;
	}

	/**
	 * Sets the visibility of the menu button
	 * @param menuButtonVisible
	 */
	public void setMenuButtonVisible(boolean menuButtonVisible) {
		this.menuButtonVisible = menuButtonVisible;
	}
	
	@Override
	public String toXmlElement(String indention) {
		return null;
	}

	/**
	 * Returns the background color
	 * @see ch.cec.ircontrol.widget.Widget#getBgColor()
	 */
	@Override
	public String getBgColor() {
		// Same rule as getGradientOrientation: fixed colors for default header and context styles,
		// else the inherited value.
		if (PageType.HEADER.equals(type) && isDefaultStyle()){
			return "#202050";
		}
		if ( (PageType.CONTEXT.equals(type)
				|| PageType.CONTEXT1.equals(type)
				|| PageType.CONTEXT2.equals(type)
				|| PageType.CONTEXT3.equals(type)) && isDefaultStyle()){
			return "#ffffff";
		}

		return super.getBgColor();
	}
	
	public boolean isNavigationVisible() {
		return navigationVisible;
	}

	public void setNavigationVisible(boolean navigationVisible) {
		this.navigationVisible = navigationVisible;
	}

	public boolean isPageIndicatorVisible() {
		return pageIndicatorVisible;
	}

	public void setPageIndicatorVisible(boolean pageIndicatorVisible) {
		this.pageIndicatorVisible = pageIndicatorVisible;
	}

	public String getBgPicture() {
		return bgPicture;
	}

	public boolean isScreenDistortion() {
		return screenDistortion;
	}

	public void setScreenDistortion(boolean screenDistortion) {
		this.screenDistortion = screenDistortion;
	}

	public String getCenterColor() {
		if (PageType.HEADER.equals(type) && isDefaultStyle()){
			return "#3f51b5";
		}
		if ( (PageType.CONTEXT.equals(type)
				|| PageType.CONTEXT1.equals(type)
				|| PageType.CONTEXT2.equals(type)
				|| PageType.CONTEXT3.equals(type)) && isDefaultStyle()){
			return "#80A1C0";
		}

		return centerColor;
	}

	/**
	 * @see ch.cec.ircontrol.widget.Widget#destroy()
	 */
	@Override
	public void destroy() {
		// A redraw posted before destroy and run after it finds a null layout, so applyLayout
		// returns false.
		super.destroy();
		source = null;
		layout = null;
	}

	public void setSetupButtonVisible(boolean setupButtonVisible) {
		this.setupButtonVisible = setupButtonVisible;
	}

	public String getEndColor() {
		if (PageType.HEADER.equals(type) && isDefaultStyle()){
			return "#3f51b5";
		}
		if ( (PageType.CONTEXT.equals(type)
				|| PageType.CONTEXT1.equals(type)
				|| PageType.CONTEXT2.equals(type)
				|| PageType.CONTEXT3.equals(type)) && isDefaultStyle()){
			return "#3f51b5";
		}
		return endColor;
	}

	public void setStretched(boolean stretched) {
		this.stretched = stretched;
	}

	public String getMenuButton() {
		return menuButton;
	}

	public String getNavigationColor() {
		return navigationColor;
	}

	@Override
	public WidgetProperty[] getAttributeSpecs() {
		List<WidgetProperty> result = new ArrayList<>();
		result.addAll(Arrays.asList(super.getAttributeSpecs()));
		result.add(new WidgetProperty("bgcolor", PropertyType.Color));
		result.add(new WidgetProperty("centercolor", PropertyType.Color));
		result.add(new WidgetProperty("endcolor", PropertyType.Color));
		result.add(new WidgetProperty("gradient", PropertyType.Boolean));
		result.add(new WidgetProperty("orientation", PropertyType.Int));
		result.add(new WidgetProperty("bgpicture", PropertyType.Picture));
		result.add(new WidgetProperty("stretch", PropertyType.Boolean));
		result.add(new WidgetProperty("width", PropertyType.Int));
		result.add(new WidgetProperty("height", PropertyType.Int));
		if (PageType.PAGE.equals(source.getType())){
			result.add(new WidgetProperty("setupbutton.bitmap", PropertyType.Picture));
			result.add(new WidgetProperty("setupbutton.visible", PropertyType.Boolean));
			result.add(new WidgetProperty("menubutton.bitmap", PropertyType.Picture));
			result.add(new WidgetProperty("menubutton.visible", PropertyType.Boolean));
			result.add(new WidgetProperty("pageindicator.visible", PropertyType.Boolean));
			result.add(new WidgetProperty("pageindicator.on.color", PropertyType.Color));
			result.add(new WidgetProperty("pageindicator.off.color", PropertyType.Color));
			result.add(new WidgetProperty("navigation.color", PropertyType.Color));
			result.add(new WidgetProperty("navigation.visible", PropertyType.Boolean));
		}
		return result.toArray(new WidgetProperty[result.size()]);
	}

	/**
	 * Reads super.getBgColor and the fields directly, because the overridden getters call this
	 * method. A header is default when its color is blank with RIGHT_LEFT or no orientation, or
	 * when it holds exactly the header defaults; the context types follow the same pattern with
	 * BR_TL and their own colors. Every other type returns false.
	 */
	public boolean isDefaultStyle(){
		if (PageType.HEADER.equals(type)){
			if ((StringUtils.isBlank(super.getBgColor())
					&& (GradientDrawable.Orientation.RIGHT_LEFT.equals(this.gradientOrientation) 
						|| this.gradientOrientation == null) 
					)
				|| 
				   ("#202050".equals(super.getBgColor())
					&& "#3f51b5".equals(this.centerColor) 
					&& "#3f51b5".equals(this.endColor) 
					&& GradientDrawable.Orientation.RIGHT_LEFT.equals(this.gradientOrientation)
			        )
			   ) {
				return true;
			}
		}
		if (PageType.CONTEXT.equals(type)
				|| PageType.CONTEXT1.equals(type)
				|| PageType.CONTEXT2.equals(type)
				|| PageType.CONTEXT3.equals(type)       
				){
			if ((StringUtils.isBlank(super.getBgColor())
					&& (GradientDrawable.Orientation.BR_TL.equals(this.gradientOrientation) 
							|| this.gradientOrientation == null) 
					)
			|| 
				("#ffffff".equals(super.getBgColor())
				&& "#80A1C0".equals(this.centerColor) 
				&& "#3f51b5".equals(this.endColor) 
				&& GradientDrawable.Orientation.RIGHT_LEFT.equals(this.gradientOrientation)
		        )
			   ) {
				return true;
			}
		}
		
		return false;
	}

	public String getPageIndicatorOnColor() {
		return pageIndicatorOnColor;
	}

	public void setPageIndicatorOnColor(String pageIndicatorOnColor) {
		this.pageIndicatorOnColor = pageIndicatorOnColor;
	}

	public String getPageIndicatorOffColor() {
		return pageIndicatorOffColor;
	}

	public void setPageIndicatorOffColor(String pageIndicatorOffColor) {
		this.pageIndicatorOffColor = pageIndicatorOffColor;
	}

	public void setBgPicture(String bgPicture) {
		this.bgPicture = bgPicture;
	}

	public void setCenterColor(String centerColor) {
		this.centerColor = centerColor;
	}

	public void setEndColor(String endColor) {
		this.endColor = endColor;
	}

	public void setMenuButton(String menuButton) {
		this.menuButton = menuButton;
	}

	public void setNavigationColor(String navigationColor) {
		this.navigationColor = navigationColor;
	}

	public PageType getType() {
		return type;
	}

	public void setStatusBarColor(String statusBarColor) {
		this.statusBarColor = statusBarColor;
	}

	public String getStatusBarColor() {
		return statusBarColor;
	}
	
}
