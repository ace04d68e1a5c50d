/*
 * Shows a ProgressBar inside the widget's layout and writes itself as a WaitState XML element.
 * init creates the bar, applies the widget layout to it and adds it to the parent; setVisible and
 * the visible attribute act on that bar, so they need init to have run, and destroy drops it.
 */
package ch.cec.ircontrol.widget;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.OnEvent.EventAttribute;
import ch.cec.ircontrol.util.HoldingTask;
import ch.cec.ircontrol.util.ThreadPool;

import org.w3c.dom.Node;

/**
 * This widget shows a progress bar
 */
public class ProgressWidget extends Widget implements EventListener {

	/**
	 * Null until init and again after destroy.
	 */
	private ProgressBar progressBar;

	/**
	 * Constructor
	 */
	public ProgressWidget(){
		super();
	}
	
	/**
	 * Constructor
	 */
	public ProgressWidget(Widget parent, Node node){
		super(parent, node);
	}

	/**
	 * @see ch.cec.ircontrol.widget.Widget#onEvent(ch.cec.ircontrol.event.Event)
	 */
	@Override
	public void onEvent(Event event) {
		super.onEvent(event);
	}

	/**
	 * Attribute handling is posted to the UI thread; the attribute is passed in through the task
	 * rather than captured.
	 */
	@Override
	protected void onAttributeChanged(final EventAttribute attribute) {
		// Runs on the UI thread because it changes a view; only the visible attribute with "true"
		// or "false" has any effect.
		ThreadPool.postToUiThread(new HoldingTask<EventAttribute>(attribute){

			@Override
			public void run() {
				EventAttribute attr = getValue();
				if ("visible".equals(attr.getId())){
					if ("true".equals(attr.getValue())) setVisible(true);
					if ("false".equals(attr.getValue())) setVisible(false);
				}
			}
		});
	}
	
	
	@Override
	public void buildLayout(){
	}

	/**
	 * @see ch.cec.ircontrol.widget.Widget#init(ch.cec.ircontrol.widget.ScreenLayout, ch.cec.ircontrol.browse.Loader, android.widget.RelativeLayout)
	 */
	@Override
	public void init(ScreenLayout screenLayout, Loader loader, RelativeLayout layout) {
		super.init(screenLayout, loader, layout);
		// The widget's layout is applied to the bar before it is added to the parent layout.
		progressBar = new ProgressBar(layout.getContext());
		applyLayout(progressBar);
		layout.addView(progressBar);
	}
	
	@Override
	public ProgressWidget clone() {
		// The copy has no bar until init is called on it.
		ProgressWidget result = new ProgressWidget();
		result.copyFrom(this);
		return result;
	}

	/**
	 * @see ch.cec.ircontrol.widget.Widget#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean isVisible) {
		// INVISIBLE rather than GONE, so the bar keeps its space in the layout.
		progressBar.setVisibility(isVisible? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public String toXml(String padding) {
		String r = "";
		r += super.toXml(padding);
		return r;
	}

	@Override
	public String toXmlElement(String indention) {
		String resultString = "";
		// Writes the optional style and id attributes, then the properties, actions and events one
		// tab deeper.
		resultString +=  indention + "<WaitState";
		if (getStyle() != null && getStyle().length() > 0)
			resultString += " style=\"" + getStyle() + "\"";
		if (getWidgetId() != null && getWidgetId().length() > 0)
			resultString += " id=\"" + getWidgetId() + "\"";
		resultString += ">\r\n";
		resultString += toXml(indention + "\t");
		resultString += getActionValues(indention + "\t");
		resultString += getEventValue(indention + "\t");
		resultString +=  indention + "</WaitState>\r\n";
		return resultString;
	}

	/**
	 * @see ch.cec.ircontrol.widget.Widget#destroy()
	 */
	@Override
	public void destroy() {
		super.destroy();
		progressBar = null;
	}
	
}
