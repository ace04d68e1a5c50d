/*
 * Shows a piece of text, either as a TextView in a live layout or as a RemoteViews for a
 * home-screen widget. The text is static raw text, which may hold one HTML-style anchor that
 * becomes a clickable link, or comes from a DynamicProperty. That property is resolved on a
 * ThreadPool worker, and the result is applied on the UI thread. When there is no TextView, the
 * resolved text is kept in cachedText and requestUpdate is called so the next buildRemoteViews
 * shows it. Events and attribute changes can reload the text or change colour, visibility,
 * geometry and text. toXml writes the same elements the XML constructor reads.
 */
package ch.cec.ircontrol.widget;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.OnEvent;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.homewidget.WidgetRemoteView;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.WidgetProperty.PropertyType;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Text label widget displays text on the layout. The text can be static,
 * contain a link, or come from a dynamic property and be reloaded on refresh events.
 * @see Widget
 * @see DynamicProperty
 *
 */
public class TextLabelWidget extends Widget implements EventListener {

	/**
	 * Static text as configured; it also serves as the template for [#TEXT] and is what toXml
	 * writes as <text>.
	 */
	private String rawText;
	
	/**
	 * Dynamic source expression, e.g. '[service:...]' markup
	 */
	private String dynamicSource;
	
	/**
	 * Parsed form of dynamicSource; the code keeps it non-null whenever dynamicSource is
	 * non-empty, and toXml relies on that.
	 */
	private DynamicProperty dynamicExpression;
	private TextView label;	
	private int maxLines;	
	private int textSize;	
	private String textAlign;
	
	/**
	 * Last text resolved while no TextView was attached, or last value read for the remote view;
	 * buildRemoteViews shows it and getDefaultSize measures it.
	 */
	private String cachedText = "";
	
	public TextLabelWidget(){		
	}

	public TextLabelWidget(Widget parent, Node node) {
		super(parent, node);
		
		// Size, max lines and alignment are read only when a <text> child exists; without one they
		// stay at 0 or null and the widget is made unfocusable.
		if(XmlUtils.isParsableAs(node,"text", String.class)){
			try {
				this.rawText = URLDecoder.decode(XmlUtils.getChildText(node, "text"), "UTF-8");
				// Text that is itself service markup turns the widget dynamic, and rawText is
				// emptied so the markup is not shown as literal text.
				if (rawText != null && (rawText.startsWith("service:") || rawText.contains("[service:"))) {
					dynamicExpression = new DynamicProperty(rawText);
					this.dynamicSource = dynamicExpression.getExpression();
					this.rawText = "";
				}

				// An explicit <dynamictext> child replaces any expression found in <text>; in that
				// case rawText is kept and can act as a [#TEXT] template.
				if(XmlUtils.isParsableAs(node,"dynamictext", String.class)){
					this.dynamicSource = XmlUtils.getChildText(node, "dynamictext");
					dynamicExpression = new DynamicProperty(this.dynamicSource);
				}
			} catch (Exception e) {
				Log.logThrowable("Error while decoding text", LogCategory.UI, e);
			}
			
			// Defaults are a size of 16 and maxlines 0, where 0 means no line limit.
			this.textSize = XmlUtils.getIntChild(node, "size", Integer.valueOf(16));
			this.maxLines = XmlUtils.getIntChild(node, "maxlines", Integer.valueOf(0));
			if(XmlUtils.isParsableAs(node,"textalign", String.class)){
				this.textAlign = XmlUtils.getChildText(node, "textalign");
			}
		}
		else {
			this.setFocusable(false);			
		}
	}

	/**
	 * Loads text from resource service or another dynamic source
	 */
	private void loadTextFromService() {
		
	    // do not load text if not visible -saves resources
		if (!isVisible()) return;
		
		// Resolution runs on a worker thread; a bound expression gives a value that must be a
		// String or Integer, and anything else is logged and ignored.
		ThreadPool.execute(new NoOpTask(){
			@Override
			public void run() {
				if(dynamicExpression != null && ! dynamicExpression.isUnbound()) {
					final Object value = ImageCache.resolveRequest(dynamicExpression);
					if(value instanceof String || value instanceof Integer) {
						ThreadPool.postToUiThread(new NoOpTask() {
							@Override
							public void run() {
								applyTextTemplate(value.toString());
							}
						});

					}
					else if(value != null){
						Log.logWithoutThrowable("Wrong data type in dynamic property " + value.getClass().getSimpleName(), LogCategory.CONFIGURATION);
					}
				}
				else {
					// Without a bound expression the raw text's service calls are resolved
					// instead, shown through the label if one exists, or cached to trigger a
					// remote update when the text has changed.
					final String text = ImageCache.resolveServiceCalls(rawText);
					if (label != null) {
						label.post(new Runnable() {
							@Override
							public void run() {
								displayText(text);
							}
						});
					}
					else if (text != null && !text.equals(cachedText)) {
						cachedText = text;
						requestUpdate();
					}
				}
			}
		}, "Load text from resource service");
		
	}

	/**
	 * Applies text to the textview, dealing with [#TEXT] markers
	 * @param text fetched text
	 */
	private void applyTextTemplate(String text) {
		// With rawText "Temp: [#TEXT] C" and a value of "21", the label shows "Temp: 21 C";
		// without the marker the value is shown alone.
		if(rawText != null && rawText.contains("[#TEXT]")) {
			text = rawText.replace("[#TEXT]", text);
		}
		displayText(text);
	}

	@Override
	public String[] getTriggerNames() {
		return new String[]{"onstart", "onstatechange", "onrefresh" };
	}

	@Override
	public String getTypeName() {
		return "Text Label";
	}
	
	/**
	 * Keeps the cached text value and shows it again in a later call to buildRemoteViews method. 
	 */
	@Override
	public RemoteViews buildRemoteViews(WidgetRemoteView remoteView, Point size) {
		super.buildRemoteViews(remoteView, size);
		// Builds the home-screen view each time it is called, from the text_layout resource.
		RemoteViews result = new RemoteViews(remoteView.getComponent().getPackageName(), R.xml.text_layout);
		if(this.dynamicExpression != null && !this.dynamicExpression.isUnbound()) {
			// Fresh cached text is used directly; otherwise a worker resolves the value again
			// while the old cached text is shown, and requestUpdate runs only if a new String
			// arrived, else markUpdated clears the stale state.
			if(!isStale() && cachedText != null){
				result.setTextViewText(R.id.text, cachedText);
			}
			else {
				ThreadPool.execute(new NoOpTask(){
					@Override
					public void run() {
						final Object value = ImageCache.resolveRequest(dynamicExpression);
						if(value instanceof String && ! value.equals(cachedText)) {
							cachedText = (String)value;
							requestUpdate();
						}
						else {
							markUpdated();
						}
					}
				}, "Load text from resource service");
				if(cachedText != null){
					result.setTextViewText(R.id.text, cachedText);
				}
			}			
		}
		else {
			result.setTextViewText(R.id.text, rawText);
		}
		
		int tcolor = this.getTextColorInt();
		// A text colour of 0 counts as unset and becomes opaque black.
		result.setInt(R.id.text, "setTextColor", tcolor==0 ? 0xff000000 : tcolor);
		
		if("center".equals(this.getTextAlign())){
			// Alignment is imitated with left padding: with size.x 300 and a measured width of
			// 100, centre gives a padding of 100 and right gives 200.
			int padding = (size.x - this.getDefaultSize().x)/2;
			result.setViewPadding(R.id.text, padding, 0, 0, 0);
		}
		else if("right".equals(this.getTextAlign())){
			int padding = size.x - this.getDefaultSize().x;
			result.setViewPadding(R.id.text, padding, 0, 0, 0);
		}
		
		// The remote size is textSize * 1.5 in pixels, so 16 becomes 24 px, unscaled by
		// ScreenLayout.
		result.setTextViewTextSize(R.id.text, TypedValue.COMPLEX_UNIT_PX, textSize*1.5f);
		
		if(this.maxLines>0){
			result.setInt(R.id.text, "setMaxLines", this.maxLines);
		}
		
		if(this.getBgColor() != null) {
			result.setInt(R.id.text, "setBackgroundColor", parseColor(this.getBgColor()));
		}
		
		applyRemoteLayout(result, R.id.text, size);		
		// onStart runs on every remote build, not only the first.
		this.onStart();
		
		return result;
	}

	@Override
	public void onEvent(Event e) {
		super.onEvent(e);
		if(dynamicExpression != null) {
			// Only an event from the expression's target with a matching property path updates the
			// text, and it does so on the UI thread; values of other non-null types are logged.
			if(dynamicExpression.getTarget().equals(e.getSender())) {
				if(dynamicExpression.getPath().equals(e.getProperty()) && 
						(e.getValue() instanceof String || e.getValue() instanceof Integer)) {				
					ThreadPool.postToUiThread(new NoOpTask() {
						@Override
						public void run() {
							if(e.getValue() != null) {
								applyTextTemplate(e.getValue().toString());
							}
						}
					});
				}
				else if(dynamicExpression.getPath().equals(e.getProperty()) && e.getValue() != null){
					Log.logWithoutThrowable("Wrong data type in dynamic property " + e.getValue().getClass().getSimpleName(), LogCategory.CONFIGURATION);
				}
			}
			
			// "refresh" and "Refresh-30" reload from any sender, but only for widgets that have a
			// dynamic expression.
			if("refresh".equals(e.getProperty())) {
				loadTextFromService();
			}
			else if("Refresh-30".equals(e.getProperty())) {
				loadTextFromService();
			}
		}		
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.Widget#onAttributeChanged(ch.cec.ircontrol.event.OnEvent.EventAttribute)
	 */
	@Override
	protected synchronized void onAttributeChanged(final OnEvent.EventAttribute atr) {
		final String key = atr.getId();
		final String value = atr.getValue();
		// The changes run later on the UI thread under the widget's lock and are skipped if the
		// widget was destroyed by then; any change that set the update flag ends in one
		// requestUpdate.
		ThreadPool.postToUiThread(new NoOpTask() {
			@Override
			public void run() {
				synchronized(TextLabelWidget.this) {
					if(isDestroyed()) return;
					boolean update = false;
					if("bgcolor".equals(key) && value != null && ! value.equals(getBgColor())){
						applyStyle(label, getStyle(), value);
						update = true;
					}
					if("color".equals(key)) {
						if(value != null && ! value.equals(getTextColor())) {
							setTextColor(value);
							if(label != null) {
								label.setTextColor(getTextColorInt());								
							}
							update = true;
						}
					}
					else if("visible".equals(key)) {
						if("true".equals(value) && ! isVisible()){
							setVisible(true);
							update = true;
						}
						if("false".equals(value) && isVisible()) {
							setVisible(false);
							update = true;
						}
					}
					else if("rotate".equals(key)) {
						// Only rotate checks the value with isInteger; the x, y, width and height
						// branches call Integer.parseInt directly, so a non-numeric value throws
						// inside the posted task.
						if(StringUtils.isInteger(value) && label != null) {
							label.setRotation(Integer.parseInt(value));
						}
					}
					else if("x".equals(key) && getX() != Integer.parseInt(value) && label != null){						 
						((RelativeLayout.LayoutParams)label.getLayoutParams()).leftMargin = scaleSize(Integer.parseInt(value));
						setX(Integer.parseInt(value));
						label.requestLayout();
					}
					else if("y".equals(key) && getY() != Integer.parseInt(value) && label != null) {
						((RelativeLayout.LayoutParams)label.getLayoutParams()).topMargin = scale(Integer.parseInt(value));
						setY(Integer.parseInt(value));
						label.requestLayout();
						update = true;
					}
					else if("width".equals(key) && getWidth() != Integer.parseInt(value) && label != null) {
						((RelativeLayout.LayoutParams)label.getLayoutParams()).width = scaleSize(Integer.parseInt(value));
						setWidth(Integer.parseInt(value));
						label.requestLayout();
						update = true;
					}
					else if("height".equals(key) && getHeight() != Integer.parseInt(value) && label != null) {
						((RelativeLayout.LayoutParams)label.getLayoutParams()).height = scale(Integer.parseInt(value)); 
						setHeight(Integer.parseInt(value));
						label.requestLayout();
						update = true;
					}
					else if("text".equals(key) && rawText != null && !rawText.equals(value)){
						// setRawText also pushes the new text straight into the label; this branch
						// runs only when rawText was non-null.
						rawText = value;
						setRawText(rawText);
						update = true;
					}
					if(update) {
						requestUpdate();
					}
				}
			}
		});
		// Runs right away on the calling thread, so the base class handles the attribute before
		// the posted UI task does.
		super.onAttributeChanged(atr);
	}

	@Override
	public void init(ScreenLayout scaler, Loader loader, RelativeLayout parentView) {
		addToLayoutDetailed(scaler, loader, parentView, false);
	}

	@Override
	public void addToLayoutDetailed(ScreenLayout scaler, Loader loader, RelativeLayout parentView, boolean pinchable) {
		super.init(scaler, loader, parentView);
		// The label must exist before applyLayout, because applyLayout works on this field rather
		// than on its argument.
		label = new TextView (parentView.getContext());

		applyLayout(label);
		
		
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(textSize));
		
				
		// Static path: taken when there is no dynamic source, or when noMargins is set even if a
		// source exists.
		if(StringUtils.isEmpty(dynamicSource) || this.noMargins){
			if(rawText != null){
				int start = rawText.indexOf("<a");
				int end = rawText.indexOf("</a>");
				if(start >= 0 && end >= 0){
					String content = rawText.substring(start, end+4);
					int sep = rawText.indexOf(">", start+1);
					if (content.contains("http://")) {
						try {
							// Missing quotes make substring throw; the exception is caught and
							// logged, and the label is left without a link.
							int quoteStart = rawText.indexOf("\"", start);
							int quoteEnd = rawText.indexOf("\"", quoteStart+1);
							final String link = rawText.substring(quoteStart+1, quoteEnd);
							
							// manual links get a language dependent path
							String finalLink = !link.endsWith("docs.vendor-site.example") 
									? link 
									: "de".equals(IRControlApplication.getLanguageCode()) 
										? link + "/handbuch" 
										: link + "/manual";
							
							SpannableString prefix = new SpannableString(rawText.substring(0, start));
							SpannableString link_name = new SpannableString(rawText.substring(sep+1, end));
							link_name.setSpan(new ForegroundColorSpan(Color.parseColor("#5ba9f7")), 0, link_name.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							link_name.setSpan(new UnderlineSpan(), 0, link_name.length(), 0);
							SpannableString suffix = new SpannableString(rawText.substring(end+4));
							label.setText(prefix);
							label.append(link_name);
							label.append(suffix);
							// FLAG_ACTIVITY_NEW_TASK is needed because the browser is started from
							// the application context, not from an activity.
							label.setClickable(true);
							label.setOnClickListener(new ThrottledClickListener(){
								@Override
								public void onThrottledClick(View v) {
									// Start Browser
									Uri uri = Uri.parse(finalLink);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									IRControlApplication.getInstance().startActivity(intent);
								}
							});
						} catch (Exception e) {
							Log.logThrowable("Error in http: definition of text", LogCategory.CONFIGURATION, e);
						}
					}
				}
				else {
					// build label
					displayText(ImageCache.resolveServiceCalls(rawText));
				}
			}
		}
		else {
			// Dynamic path: a fresh DynamicProperty is resolved off the UI thread, and only while
			// the widget is visible.
			if(isVisible()) {
				ThreadPool.execute(new NoOpTask(){
					@Override
					public void run() {
						Object value =  ImageCache.resolveRequest(new DynamicProperty(dynamicSource));
						if(value instanceof String || value instanceof Integer) {
							ThreadPool.postToUiThread(new NoOpTask() {
								@Override
								public void run() {
									applyTextTemplate(value.toString());
									}
								});

						}
						else if(value != null){
							Log.logWithoutThrowable("Wrong data type in dynamic property " + value.getClass().getSimpleName(), LogCategory.CONFIGURATION);
						}
					}
				}, "Dynamic Property Resolver");
			}
		}
		// The label joins the parent before onStart, and onStart is skipped if the loader was
		// cancelled.
		parentView.addView(label);
		
		// start only if loading was not cancelled
		if(! loader.isCancelled()) this.onStart();
	}

	@Override
	public void copyFrom(Widget otherWidget) {
		super.copyFrom(otherWidget);
		if(otherWidget instanceof TextLabelWidget) {
			TextLabelWidget otherTextLabel = (TextLabelWidget)otherWidget;
			this.rawText = otherTextLabel.rawText;
			this.maxLines = otherTextLabel.maxLines;
			this.textSize = otherTextLabel.textSize;
			this.textAlign = otherTextLabel.textAlign;
			if(otherTextLabel.dynamicExpression != null) {
				// A new DynamicProperty is built from the expression string, so the copy never
				// shares the parsed object; the label and cachedText are not copied.
				this.dynamicExpression = new DynamicProperty(otherTextLabel.dynamicExpression.getExpression());
			}
			else {
				this.dynamicExpression = null;
			}
			this.dynamicSource = otherTextLabel.dynamicSource;
		}
	}

	@Override
	public void applyLayout(View view) {
		// Colour, line limit and alignment are set on the label field; 0 means no colour set and
		// gives black, and right alignment maps to VIEW_END.
		int color = getTextColorInt();
		if(color != 0){
			label.setTextColor(color);
		}
		else {
			label.setTextColor(0xff000000);
		}
		if(this.maxLines>0){
			label.setMaxLines(this.maxLines);
			label.setEllipsize(TextUtils.TruncateAt.END);
		}
		if("center".equals(this.getTextAlign())){
			label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		}
		else if("right".equals(this.getTextAlign())){
			label.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
		}
		else {
			label.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		}
		super.applyLayout(view);		
		label.refreshDrawableState();
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.Widget#clone()
	 */
	@Override
	public TextLabelWidget clone() {
		// clone goes through copyFrom, so it starts with no TextView until it is laid out.
		TextLabelWidget clone = new TextLabelWidget();
		clone.copyFrom(this);
		return clone;
	}
	
	@Override
	public void buildLayout() {
		// Shows rawText again and applies size and layout; this is safe before attachment because
		// each step checks the label for null.
		displayText(rawText);
		setTextSizeValue(this.textSize);
		if(label != null) {
			applyLayout(label);
		}
	}
	
	@Override
	public Point getDefaultSize() {
		// measure(0, 0) passes UNSPECIFIED for both sides, so the attached label reports its
		// natural size.
		if(label != null) {
			label.measure(0, 0);
			return new Point(label.getMeasuredWidth(), label.getMeasuredHeight());
		}
		// Without a label a throwaway TextView is measured at the remote size of textSize * 1.5,
		// showing cached text, else the source expression, else the raw text.
		TextView label = new TextView(IRControlApplication.getInstance().getApplicationContext());

		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize*1.5f);
		String text = "" ;
		if(!StringUtils.isEmpty(dynamicSource)){
			if (StringUtils.isEmpty(cachedText)){
				text = this.getDynamicSource();
			} else {
				text = cachedText;
			}
		} else {
			text = this.getRawText();
		}
		label.setText(text);
		label.measure(0, 0);
		// A single-line height is multiplied by maxLines when that is above 1: a 20 px line with
		// maxLines 3 gives 60.
		return new Point(label.getMeasuredWidth(), label.getMeasuredHeight() * (this.getMaxLines() > 1 ? this.getMaxLines() : 1));
	}
		
	/**
	 * Make visible or not visible
	 * @param visible
	 */
	@Override
	public void setVisible(boolean visible){
		super.setVisible(visible);
		// With noMargins the label's visibility is left unchanged and only the widget's state
		// flips.
		if(!noMargins) {
			if(label != null) {
				label.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
			}
		}
	}

	/**
	 * Serialize changable properties to xml string
	 * @param extraWhitespace extra whitespace (indentation)
	 * @return string of properties
	 */
	@Override
	public String toXml(String extraWhitespace) {
		StringBuilder builder = new StringBuilder();
		builder.append(super.toXml(extraWhitespace));
		try {
			// The text is URL-encoded to match the URLDecoder in the constructor; if encoding
			// fails (for example, a null rawText) the error is logged and <text> is left out.
			builder.append(extraWhitespace + "<text>" + URLEncoder.encode(rawText, "UTF-8") + "</text>\r\n");
		} catch (Exception e) {
			Log.logThrowable("Error while encoding text", LogCategory.UI, e);
		}
		builder.append(extraWhitespace + "<size>" + textSize + "</size>\r\n");
		// maxlines is written only when set and textalign only when non-empty, so the defaults
		// come back on reload.
		if(maxLines!=0)
			builder.append(extraWhitespace + "<maxlines>" + maxLines + "</maxlines>\r\n");
		if(textAlign != null && textAlign.length()>0)
			builder.append(extraWhitespace + "<textalign>" + textAlign + "</textalign>\r\n");
		
		if(!StringUtils.isEmpty(dynamicSource)) {
			// Writes the parsed expression's text rather than dynamicSource, so dynamicExpression
			// must be non-null whenever dynamicSource is non-empty.
			builder.append(extraWhitespace + "<dynamictext>" + dynamicExpression.getExpression() + "</dynamictext>\r\n");
		}
		return builder.toString();
	}
	
	/**
	 * Write text label xml representation as xml fragment
	 * @param extraWhitespace some white space included before its primitives
	 * @return xml fragment with all serialzable properties and values
	 */
	@Override
	public String toXmlElement(String extraWhitespace) {
		// style and id attributes are added only when non-empty, and the child elements go one tab
		// deeper than the <Text> tag.
		String result = extraWhitespace + "<Text";
		if(getStyle() != null && getStyle().length()>0) {
			result = result + " style=\"" + getStyle() + "\"";
		}
		if(getWidgetId() != null && getWidgetId().length()>0) {
			result = result + " id=\"" + getWidgetId() + "\"";
		}
		result = result + ">\r\n";
		
		result = result + toXml(extraWhitespace + "\t");
		
		result = result + getActionValues(extraWhitespace + "\t");
		result = result + getEventValue(extraWhitespace + "\t");
		result = result + extraWhitespace + "</Text>\r\n";
		return result;
	}

	public void setMaxLines(int maxLines){
		if(label!=null) {
			label.setMaxLines(maxLines);
			// A limit of 0 or less removes the end ellipsis together with the line cap.
			label.setEllipsize(maxLines > 0 ? TextUtils.TruncateAt.END : null);
		}
		this.maxLines = maxLines;
	}

	public int getMaxLines() {
		return maxLines;
	}

	public int getTextSize() {
		return textSize;
	}

	public String getRawText() {
		return rawText;
	}

	public String getTextAlign(){
		// Both null and "" mean left, which pairs with setTextAlign storing "left" as "".
		if(textAlign == null || textAlign.equals("")){
			return "left";
		}
		else {
			return textAlign;
		}
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.Widget#getAttributeSpecs()
	 */
	@Override
	public WidgetProperty[] getAttributeSpecs() {
		List<WidgetProperty> specs = new ArrayList<WidgetProperty>();
		specs.addAll(Arrays.asList(super.getAttributeSpecs()));
		// These names match the keys that onAttributeChanged handles.
		specs.add(new WidgetProperty("text", PropertyType.String));
		specs.add(new WidgetProperty("bgcolor", PropertyType.Color));
		specs.add(new WidgetProperty("color", PropertyType.Color));
		specs.add(new WidgetProperty("visible", PropertyType.Boolean));
		specs.add(new WidgetProperty("rotate", PropertyType.Int));		
		specs.add(new WidgetProperty("x", PropertyType.Int));
		specs.add(new WidgetProperty("y", PropertyType.Int));
		specs.add(new WidgetProperty("width", PropertyType.Int));
		specs.add(new WidgetProperty("height", PropertyType.Int));
		return specs.toArray(new WidgetProperty[specs.size()]);
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.Widget#setState(java.lang.String)
	 */
	@Override
	public void setState(String name) {
		String prevState = getState();
		super.setState(name);
		// onstatechange fires only for a non-null state that differs from the previous one.
		if(name != null && !name.equals(prevState)) {
			runActions("onstatechange");
		}
	}
	
	/**
	 * Assignes dynamic source, part as [service:...] markup
	 * @param dynamicSource
	 */
	public void setDynamicSource(String dynamicSource) {
		
		this.dynamicSource = dynamicSource;
		// An existing expression is re-parsed in place rather than replaced, so holders of
		// getDynamicExpression see the new source; an empty source clears it.
		if(! StringUtils.isEmpty(dynamicSource)){
			if(this.dynamicExpression == null) {
				this.dynamicExpression = new DynamicProperty(dynamicSource);
			}
			else {
				this.dynamicExpression.parse(dynamicSource);
			}
		}
		else {
			this.dynamicExpression = null;
		}
	}
	
	/**
	 * Sets the raw text and shows it on the label
	 * @param rawText text to set on a label
	 */
	public void setRawText(String rawText){
		this.rawText = rawText;
		// The replaceAll turns a literal backslash followed by n into a real line feed.
		if(label != null){
			String text = rawText;
			// render \n in XML values as line feeds
			text = text.replaceAll("\\\\n", "\n");
	        label.setText(text);
		}
	}
	
	/**
	 * Changes text in TextView
	 * @param text
	 */
	public void displayText(String text){
		if(label != null && text != null){
	        // render \n in XML values as line feeds
			text = text.replaceAll("\\\\n", "\n");
			label.setText(text);
	        // A width of -1 forces a new layout pass so the label can resize to the new text.
	        if(this.getWidth() == -1){
	        	label.forceLayout();
	        }
		}
		else if(text != null && ! text.equals(cachedText)) {
			// Without a label, changed text is only cached and a remote update is requested;
			// unchanged text does nothing.
			cachedText = text;
			requestUpdate();
		}
	}

	/**
	 * Set text alignment
	 * @param textAlign "right", "center", any other to left
	 */
	public void setTextAlign(String textAlign) {
		// "left" is stored as "" so toXml leaves textalign out.
		this.textAlign = "left".equals(textAlign) ? "" : textAlign;
	}
	
	/**
	 * Sets ellipsized text on the label, keeping only the last 15 characters of longer text
	 * @param text text to set on a label
	 */
	public void setEllipsizedText(String text){
		if(label != null){
			String shortText = text;
	        // Text longer than 15 characters keeps its tail: a 20-character string shows "..."
	        // plus its last 15 characters.
	        if(!StringUtils.isEmpty(text) && text.length()>15){
	        	shortText = "..." + text.substring(text.length()-15);
	        }
	        label.setText(shortText);
		}
	}
	
	/**
	 * Recalculates size of text
	 * @param textSize new text size
	 */
	public void setTextSizeValue(int textSize) {
		if(label != null){
			// The stored value stays unscaled; only the label receives the scaleFloat size.
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(textSize));
		}
		this.textSize = textSize;
	}

	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.Widget#getSuffix()
	 */
	@Override
	public String getSuffix() {
		String value = getRawText();
		// When the raw text is empty, for example when service markup cleared it, the dynamic
		// source is used instead.
		if(StringUtils.isEmpty(value)) {
			value = dynamicSource;
		}
		return value;
	}

	/**
	 * @return the dynamicSource
	 */
	public String getDynamicSource() {
		return dynamicSource;
	}
	
	public DynamicProperty getDynamicExpression() {
		return dynamicExpression;
	}
	
	/* (non-Javadoc)
	 * @see ch.cec.ircontrol.widget.Widget#destroy()
	 */
	@Override
	public synchronized void destroy() {
		super.destroy();
		// The label is removed from its parent and the field is set to null, so later displayText
		// calls fall through to the cache path.
		if(label != null) {
			RelativeLayout parent = (RelativeLayout) label.getParent();
			if(parent != null) {
				parent.removeView(label);
			}
		}
		label = null;		
	}
}
