/*
 * Shows a configurable text button in two forms: a live ShiftButton placed in a RelativeLayout
 * frame by init, and a RemoteViews built by buildRemoteViews for a home-screen widget. The label
 * is either the static text or a DynamicProperty expression resolved on a ThreadPool background
 * thread through ImageCache.resolveRequest, with the result posted back to the UI. Matching events
 * and attribute changes update the button, and for the remote view they store the value in
 * resolvedText and call requestUpdate. Settings are read from XML child nodes in the constructor
 * and written back by toXml and toXmlElement. The button field is null before init and after
 * destroy or buildLayout, so most view updates check it first.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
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
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ResultRunnable;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.shift.ShiftButton;

public class TextButtonWidget extends Widget implements EventListener {

    /**
     * Live view, created in init and set back to null by destroy and buildLayout; text, colour,
     * layout and listener changes are all applied to it.
     */
    private ShiftButton	button;
    /**
     * Static label, shown when there is no dynamic reference or the reference is unbound.
     */
    private String		text;
    /**
     * Unscaled text size: 16 when the XML has text but no size child, 12 from the no-arg
     * constructor; init scales it with scaleFloat, while the remote view uses 1.5 times it in
     * pixels.
     */
    private Integer		textSize;
    private String		textAlign;
    /**
     * Raw dynamic-text expression as configured; dynamicTextRef is its parsed form, and
     * setDynamicText keeps the two in step.
     */
    private String		dynamicText;
    private DynamicProperty dynamicTextRef;
    /**
     * Last dynamic value used for the remote view, compared with each new value so requestUpdate
     * runs only when the text really changed.
     */
    private String		resolvedText;

    /**
     * Text settings are read only when a "text" child parses as a string; without it the widget is
     * made non-focusable and textSize stays unset. For example, a node with text "Play" and no
     * size child gets textSize 16.
     */
    public TextButtonWidget(Widget parent, Node node) {
        super(parent, node);
        if(XmlUtils.isParsableAs(node, "text", String.class)) {
            text = XmlUtils.getChildText(node, "text");
            textSize = XmlUtils.getIntChild(node, "size", 16);

            if(XmlUtils.isParsableAs(node, "textalign", String.class))
                textAlign = XmlUtils.getChildText(node, "textalign");

            if(XmlUtils.isParsableAs(node, "dynamictext", String.class)) {
                dynamicText = XmlUtils.getChildText(node, "dynamictext");
                dynamicTextRef = new DynamicProperty(dynamicText);
            }
        } else
            setFocusable(false);
    }

    /**
     * Used by clone, whose copyFrom call then overwrites these defaults.
     */
    public TextButtonWidget() {
        textSize = 12;
    }

    public String getDynamicText() {
        return dynamicText;
    }

    /**
     * An empty or null expression drops the reference; a non-empty one reuses an existing
     * DynamicProperty by re-parsing it instead of allocating a new one.
     */
    public void setDynamicText(String dynamicText) {
        this.dynamicText = dynamicText;

        if (!StringUtils.isEmpty(dynamicText)) {
            if (dynamicTextRef == null) {
                dynamicTextRef = new DynamicProperty(dynamicText);
            } else {
                dynamicTextRef.parse(dynamicText);
            }
        } else {
            dynamicTextRef = null;
        }
    }

    public DynamicProperty getDynamicTextRef() {
        return dynamicTextRef;
    }

    @Override
    public void destroy() {
        super.destroy();

        if (button != null) {
            // The button is detached from its parent and its listeners cleared so the view and its
            // widget are not kept alive after destroy.
            RelativeLayout parent = (RelativeLayout)button.getParent();
            if (parent != null) {
                parent.removeView(button);
            }

            button.clear();
            button = null;
        }
    }

    /**
     * Resolution runs off the UI thread and the result is posted back before touching the button;
     * a String or Integer is accepted, so an Integer 42 is shown as "42", and any other result
     * type is only logged.
     */
    private void loadDynamicText() {
        ThreadPool.execute(new NoOpTask() {
            @Override
            public void run() {
                final Object resolved = ImageCache.resolveRequest(dynamicTextRef);
                if (resolved instanceof String || resolved instanceof Integer) {
                    ThreadPool.post(new NoOpTask() {
                        @Override
                        public void run() {
                            setButtonText(resolved.toString());
                        }
                    });
                } else {
                    Log.log("Wrong response type while calculating property " + dynamicText, LogCategory.CONFIGURATION);
                }
            }
        }, "Load Servicetext");
    }

    /**
     * Null is ignored, and the shown text is not stored in the text field, so a dynamic value
     * never replaces the configured label.
     */
    private void setButtonText(String servicetext) {
        if (servicetext != null) {
            //	Replace escaped \n with newlines
            servicetext = servicetext.replaceAll("\\\\n", "\n");

            if (button != null) {
                button.setText(servicetext);
            }
        }
    }

    @Override
    public String[] getTriggerNames() {
        // Trigger names this widget offers for actions; init, setTouched and setState run the
        // click, longclick, ondown, onup and onstatechange entries.
        return new String[] {"click", "longclick", "timing", "onrefresh", "onstart", "ondown", "onup", "onstatechange"};
    }

    @Override
    public String getTypeName() {
        return "Text Button";
    }

    public String getText() {
        return text;
    }

    public int getTextSize() {
        return textSize;
    }

    public String getTextAlign() {
        // Null and empty both read as "center", which is why setTextAlign stores "center" as an
        // empty string.
        return textAlign == null || textAlign.equals("") ? "center" : textAlign;
    }

    @Override
    public WidgetProperty[] getAttributeSpecs() {
        // Parent specs come first, followed by the ten properties that onAttributeChanged handles.
        List<WidgetProperty> list = new ArrayList<WidgetProperty>();
        list.addAll(Arrays.asList(super.getAttributeSpecs()));
        list.add(new WidgetProperty("text", WidgetProperty.PropertyType.String));
        list.add(new WidgetProperty("visible", WidgetProperty.PropertyType.Boolean));
        list.add(new WidgetProperty("enabled", WidgetProperty.PropertyType.Boolean));
        list.add(new WidgetProperty("bgcolor", WidgetProperty.PropertyType.Color));
        list.add(new WidgetProperty("color", WidgetProperty.PropertyType.Color));
        list.add(new WidgetProperty("rotate", WidgetProperty.PropertyType.Int));
        list.add(new WidgetProperty("x", WidgetProperty.PropertyType.Int));
        list.add(new WidgetProperty("y", WidgetProperty.PropertyType.Int));
        list.add(new WidgetProperty("width", WidgetProperty.PropertyType.Int));
        list.add(new WidgetProperty("height", WidgetProperty.PropertyType.Int));
        return list.toArray(new WidgetProperty[list.size()]);
    }

    @Override
    public RemoteViews buildRemoteViews(WidgetRemoteView remoteView, Point size) {
        super.buildRemoteViews(remoteView, size);

        final RemoteViews remoteViews = new RemoteViews(remoteView.getComponent().getPackageName(), ch.cec.ircontrol.trial.R.xml.button_layout);
        // The remote layout is sized and placed from the shared widget geometry before any text or
        // colour is set on it.
        applyRemoteLayout(remoteViews, ch.cec.ircontrol.trial.R.id.btnWidget, size);

        // Three cases: no or unbound reference shows the static text; a stale or never-resolved
        // value starts a background resolve; otherwise the cached resolvedText is shown.
        if (dynamicTextRef == null || dynamicTextRef.isUnbound()) {
            remoteViews.setTextViewText(ch.cec.ircontrol.trial.R.id.btnWidget, text);
        } else if (isStale() || resolvedText == null) {
            // On a new string the task stores it and calls requestUpdate, so this method runs
            // again and takes the cached branch; an unchanged or non-string result only marks the
            // widget as updated.
            ThreadPool.execute(new NoOpTask() {
                @Override
                public void run() {
                    Object dynamicText = ImageCache.resolveRequest(dynamicTextRef);
                    if (dynamicText instanceof String && !dynamicText.equals(resolvedText)) {
                        resolvedText = (String)dynamicText;
                        requestUpdate();
                    } else {
                        markUpdated();
                    }
                }
            }, "Load text from resource service");

            // Until the background task finishes, the previously resolved value, if any, is shown.
            if (resolvedText != null) {
                remoteViews.setTextViewText(ch.cec.ircontrol.trial.R.id.text, resolvedText);
            }
        } else {
            remoteViews.setTextViewText(ch.cec.ircontrol.trial.R.id.btnWidget, resolvedText);
        }

        int textColor = getTextColorInt();
        // A colour value of 0 counts as unset and becomes black, so a fully transparent black text
        // colour cannot be chosen.
        if (textColor == 0) {
            textColor = Color.BLACK;
        }

        remoteViews.setInt(ch.cec.ircontrol.trial.R.id.btnWidget, "setTextColor", textColor);
        // Remote text uses a fixed 1.5 factor in pixels, for example size 16 gives 24 px.
        remoteViews.setTextViewTextSize(ch.cec.ircontrol.trial.R.id.btnWidget, TypedValue.COMPLEX_UNIT_PX, 1.5f * textSize);

        if (getBgColor() != null) {
            remoteViews.setInt(ch.cec.ircontrol.trial.R.id.btnWidget, "setBackgroundColor", parseColor(getBgColor()));
        }

        return remoteViews;
    }

    @Override
    public void onEvent(final Event event) {
        super.onEvent(event);

        // Only string values whose sender equals the reference target and whose property equals
        // its path are taken; other events are handled only by the parent.
        if (dynamicTextRef != null && dynamicTextRef.getTarget().equals(event.getSender()) && dynamicTextRef.getPath().equals(event.getProperty()) && event.getValue() instanceof String) {
            final Event theEvent = event;
            ThreadPool.post(new NoOpTask() {
                @Override
                public void run() {
                    // With a live button the text is set directly; without one, as when only a
                    // remote view exists, a changed value is cached and a rebuild is requested.
                    if (button != null) {
                        setButtonText((String)theEvent.getValue());
                    } else if (!theEvent.getValue().equals(resolvedText)) {
                        resolvedText = (String)theEvent.getValue();
                        requestUpdate();
                    }
                }
            });
        }
    }

    @Override
    protected void onAttributeChanged(OnEvent.EventAttribute attribute) {
        // The change is posted to the main looper because it touches views and may arrive from
        // another thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new ResultRunnable<OnEvent.EventAttribute>(attribute) {
            @Override
            public void run() {
                boolean redraw = false;
                OnEvent.EventAttribute attr = getValue();

                String attrName = attr.getId();
                String attrValue = attr.getValue();

                // Any value other than "true" hides the widget, and a redraw is requested only
                // when visibility really changes.
                if ("visible".equals(attr.getId())) {
                    if ("true".equals(attr.getValue())) {
                        if (!isVisible()) {
                            setVisible(true);
                            redraw = true;
                        }
                    } else {
                        if (isVisible()) {
                            setVisible(false);
                            redraw = true;
                        }
                    }
                } else if ("enabled".equals(attr.getId())) {
                    // Unlike visibility, enabled always requests a redraw, even when the state is
                    // unchanged.
                    if ("true".equals(attr.getValue())) {
                        setEnabled(true);
                    } else {
                        setEnabled(false);
                    }
                    redraw = true;
                } else if ("text".equals(attr.getId())) {
                    setText(attr.getValue());
                    redraw = true;
                } else if ("bgcolor".equals(attr.getId())) {
                    // The background is restyled only for a new non-null colour and only when the
                    // button exists.
                    if (attr.getValue() != null && !attr.getValue().equals(getBgColor()) && button != null) {
                        applyStyle(button, getStyle(), attr.getValue());
                        redraw = true;
                    }
                }

                // This second chain tests different ids, so at most one branch across both chains
                // runs for a given attribute.
                if ("color".equals(attr.getId())) {
                    if (attr.getValue() != null && !attr.getValue().equals(getColor())) {
                        setTextColor(attr.getValue());
                        redraw = true;
                        if (button != null) {
                            button.setTextColor(getTextColorInt());
                        }
                    }
                } else if ("rotate".equals(attr.getId())) {
                    // Non-numeric rotation values are ignored.
                    if (StringUtils.isNumeric(attr.getValue())) {
                        if (button != null) {
                            button.setRotation(Integer.parseInt(attr.getValue()));
                        }
                    }
                } else if ("x".equals(attrName) && getX() != Integer.parseInt(attrValue)) {
                    if (button != null) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
                        // x and width convert with scaleSize while y and height use scale.
                        layoutParams.leftMargin = scaleSize(Integer.parseInt(attrValue));
                        setX(Integer.parseInt(attrValue));
                        button.requestLayout();
                    }
                } else if ("y".equals(attrName) && getY() != Integer.parseInt(attrValue)) {
                    if (button != null) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
                        layoutParams.topMargin = scale(Integer.parseInt(attrValue));
                        setY(Integer.parseInt(attrValue));
                        button.requestLayout();
                        redraw = true;
                    }
                } else if ("width".equals(attrName) && getWidth() != Integer.parseInt(attrValue)) {
                    if (button != null) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
                        layoutParams.width = scaleSize(Integer.parseInt(attrValue));
                        setWidth(Integer.parseInt(attrValue));
                        button.requestLayout();
                        redraw = true;
                    }
                } else if ("height".equals(attrName) && getHeight() != Integer.parseInt(attrValue)) {
                    if (button != null) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
                        layoutParams.height = scale(Integer.parseInt(attrValue));
                        setHeight(Integer.parseInt(attrValue));
                        button.requestLayout();
                        redraw = true;
                    }
                }

                // requestUpdate refreshes the widget outside the live view, for example a remote
                // view.
                if (redraw) {
                    requestUpdate();
                }
            }
        });
    }

    @Override
    public void init(ScreenLayout domain, Loader environment, RelativeLayout frame) {
        super.init(domain, environment, frame);

        // applyLayout dereferences the button field, so the button must be assigned before that
        // call.
        button = new ShiftButton(this, frame.getContext());
        applyLayout(button);

        if (dynamicTextRef == null || dynamicTextRef.isUnbound()) {
            setButtonText(text);
        } else {
            loadDynamicText();
        }

        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(textSize));
        // Clearing the transformation method shows the text exactly as given, without a transform
        // such as all caps.
        button.setTransformationMethod(null);

        frame.addView(button);

        // A click listener is attached only when findActions returns actions for the empty trigger
        // name; ThrottledClickListener routes clicks to onThrottledClick.
        if (findActions("", true).length > 0) {
            button.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    runActions("");
                }
            });
        }

        Action[] longClickActions = getActions("longclick");
        if (longClickActions != null && longClickActions.length > 0) {
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    runActions("longclick");
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }

        // Without any actions the button does not react to clicks at all.
        if(getActionArray().length == 0)
            button.setClickable(false);

        attachTouchTiming(button);

        // Re-applying the disabled state also gives the text its dimmed colour.
        if (!isEnabled()) {
            setEnabled(false);
        }

        //	Killed while loading?
        if (!environment.isCancelled()) {
            onStart();
        }
    }

    @Override
    public void copyFrom(Widget source) {
        super.copyFrom(source);

        // A new DynamicProperty is built from the expression so the copy does not share the
        // source's parsed reference; a null reference stays null.
        if(source instanceof TextButtonWidget) {
            TextButtonWidget concrete = (TextButtonWidget)source;
            text = concrete.text;
            textSize = concrete.textSize;
            textAlign = concrete.textAlign;
            dynamicText = concrete.dynamicText;
            if (concrete.dynamicTextRef != null) {
                dynamicTextRef = new DynamicProperty(concrete.dynamicTextRef.getExpression());
            } else {
                dynamicTextRef = concrete.dynamicTextRef;
            }
        }
    }

    @Override
    public void applyLayout(View view) {
        // Left and right map to view start and end; any other value, including the "center"
        // default, centres the text.
        if("left".equals(getTextAlign()))
            button.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        else if("right".equals(getTextAlign()))
            button.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        else
            button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        int textColor = getTextColorInt();
        if (textColor == 0) {
            textColor = Color.BLACK;
        }

        button.setTextColor(textColor);

        // Parent layout runs after alignment and colour and before the grey fallback background
        // and padding.
        super.applyLayout(view);

        if (StringUtils.isEmpty(getBgColor()) && StringUtils.isEmpty(getStyle())) {
            // Light grey is used only when neither a background colour nor a style is set.
            view.setBackgroundColor(Color.LTGRAY);
        }

        // No-padding wins over any configured padding rect; with neither, the view's own padding
        // is kept.
        if (Boolean.TRUE.equals(getNoPadding())) {
            button.setPadding(0, 0, 0, 0);
        } else {
            Rect padding = getPadding();
            if (padding != null) {
                button.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            }
        }
    }

    @Override
    public void setTouched(final boolean touched) {
        super.setTouched(touched);

        // Press and release are mapped onto the ondown and onup action names.
        runActions(touched ? "ondown" : "onup");
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);

        // The view change is posted through ThreadPool, and the button is checked again when the
        // task runs, because it may be gone by then.
        ThreadPool.post(new NoOpTask() {
            @Override
            public void run() {
                if (button != null) {
                    button.setEnabled(enabled);
                    int textColor;

                    // Enabled with an unset colour (0) means black text, and the method returns
                    // early.
                    if (enabled) {
                        textColor = getTextColorInt();
                        if (textColor == 0) {
                            button.setTextColor(Color.BLACK);
                            return;
                        }
                    } else {
                        // Disabled colour is derived from the configured one: if any channel
                        // exceeds 100 all are halved, (200,50,80) becoming (100,25,40); pure black
                        // becomes grey (160,160,160); otherwise each channel is multiplied by 2.2
                        // and capped at 255, (40,90,10) becoming (88,198,22).
                        textColor = parseColor(getColor());
                        int green = Color.green(textColor);
                        int blue = Color.blue(textColor);
                        int red = Color.red(textColor);

                        if (green > 100 || red > 100 || blue > 100) {
                            textColor = Color.argb(255, (int)(0.5f * red), (int)(0.5f * green), (int)(0.5f * blue));
                        } else if (green == 0 && red == 0 && blue == 0) {
                            textColor = Color.argb(255, 160, 160, 160);
                        } else {
                            textColor = Color.argb(255, Math.min((int)(2.2f * red), 255), Math.min((int)(2.2f * green), 255), Math.min((int)(2.2f * blue), 255));
                        }
                    }

                    button.setTextColor(textColor);
                }
            }
        });
    }

    @Override
    public TextButtonWidget clone() {
        // Copies through the no-arg constructor and copyFrom; the copy has no button until it is
        // initialised.
        TextButtonWidget result = new TextButtonWidget();
        result.copyFrom(this);
        return result;
    }

    @Override
    public void buildLayout() {
        // The old button is removed and init rebuilds the view in the same parent, so new settings
        // such as alignment and text size take effect.
        if(button != null) {
            RelativeLayout currentLayout = (RelativeLayout)button.getParent();
            currentLayout.removeView(button);
            button = null;
            init(getScaler(), getEnvironment(), currentLayout);
        }
    }

    @Override
    public Point getDefaultSize() {
        if(button != null) {
            // Measuring with 0 specs means unspecified with no limit, so the result is the
            // button's natural size for its current text.
            button.measure(0, 0);
            return new Point(button.getMeasuredWidth(), button.getMeasuredHeight());
        } else
            return super.getDefaultSize();
    }

    @Override
    public void setVisible(boolean isVisible) {
        super.setVisible(isVisible);

        // When noMargins is set, the view's visibility is left as it is; INVISIBLE keeps the
        // button's space in the layout.
        if(button != null && !noMargins)
            button.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Stores the label and shows it on the button at once, still with newline unescaping.
     */
    public void setText(String text) {
        this.text = text;
        setButtonText(text);
    }

    @Override
    public String toXml(String indent) {
        String result = super.toXml(indent);
        // Only the text is XML-escaped; the align value and the dynamic expression are written as
        // they are.
        result += indent + "<text>" + XmlUtils.escapeXml(text) + "</text>\r\n";
        result += indent + "<size>" + textSize + "</size>\r\n";
        if(textAlign != null && textAlign.length() > 0)
            result += indent + "<textalign>" + textAlign + "</textalign>\r\n";
        // The expression is written from the parsed reference, so a non-empty dynamicText relies
        // on dynamicTextRef being set.
        if (!StringUtils.isEmpty(dynamicText))
            result += indent + "<dynamictext>" + dynamicTextRef.getExpression() + "</dynamictext>\r\n";
        return result;
    }

    @Override
    public String toXmlElement(String indent) {
        // Style and id attributes are written only when non-empty, followed by the body, actions
        // and event values, each indented one tab deeper.
        String result = indent + "<TextButton";
        if (getStyle() != null && getStyle().length() > 0) {
            result += " style=\"" + getStyle() + "\"";
        }

        if(getWidgetId() != null && getWidgetId().length() > 0)
            result += " id=\"" + getWidgetId() + "\"";

        result += ">\r\n";
        result += toXml(indent + "\t");
        result += getActionValues(indent + "\t");
        result += getEventValue(indent + "\t");
        result += indent + "</TextButton>\r\n";
        return result;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        // A live button is resized immediately with the same scaling init uses.
        if(button != null)
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(textSize));
    }

    public void setTextAlign(String textAlign) {
        // "center" is stored as empty so toXml omits the default alignment.
        this.textAlign = "center".equals(textAlign) ? "" : textAlign;
    }

    @Override
    public String getDefaultTrigger() {
        return "click";
    }

    @Override
    public String getSuffix() {
        // Falls back from the static text to the dynamic expression to the widget id; for example,
        // with no text and no expression the id is returned.
        String result = getText();
        if (StringUtils.isEmpty(result)) {
            result = getDynamicText();
        }
        return StringUtils.isEmpty(result) ? getWidgetId() : result;
    }

    @Override
    public void setState(String state) {
        String oldState = getState();
        super.setState(state);

        // onstatechange actions run only for a non-null state that differs from the previous one,
        // so setting the same state twice runs them once.
        if (state != null && !state.equals(oldState)) {
            runActions("onstatechange");
        }
    }
}
