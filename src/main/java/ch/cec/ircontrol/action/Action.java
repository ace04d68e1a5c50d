/*
 * Base for actions. It holds the trigger, delay, enabled flag, context, widget state and group
 * that all kinds share, reads some of them from an XML node, and writes them back through toXml,
 * which calls the overridable contentXml for the element body. Running goes through perform, which
 * fixes the order: prepare, macro recording, delay, then the subclass's doExecute. Subclasses
 * supply the editor, clone, type name and display name, and extend copyTo and contentXml by
 * calling the base version first.
 */
package ch.cec.ircontrol.action;

import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.editor.EditItemProvider;
import ch.cec.ircontrol.setup.MacroRecorder;
import ch.cec.ircontrol.util.Marker;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

public abstract class Action implements EditItemProvider, Marker {

	private String trigger;
	private int delay;
	private boolean enabled = true;
	private String context = null;
	private String widgetState = null;
	private String group;
	private boolean registered = false;

	/**
	 * Copies the shared fields but not registered, so a copy made through clone starts
	 * unregistered and is recorded again on its first perform. Subclasses call this first and then
	 * copy their own fields.
	 */
	public void copyTo(Action newAction) {
		newAction.enabled = enabled;
		newAction.delay = delay;
		newAction.trigger = trigger;
		newAction.context = context;
		newAction.group = group;
		newAction.widgetState = widgetState;
	}

	public Action() {

	}

	/**
	 * A missing delay attribute gives 0. Enabled stays true and group stays null because neither
	 * is read here.
	 */
	public Action(Node node) {
		trigger = XmlUtils.getAttribute(node, "trigger");
		delay = XmlUtils.getIntAttribute(node, "delay", 0);

		if (XmlUtils.isParsableAs(node, "context", String.class)) {
			context = XmlUtils.getChildText(node, "context");
		}

		if (XmlUtils.isParsableAs(node, "widgetstate", String.class)) {
			widgetState = XmlUtils.getChildText(node, "widgetstate");
		}

	}

	public Action(String trigger) {
		this.trigger = trigger;
	}

	public abstract ActionEditor createEditor();

	@Override
	public ActionEditor getEditItem() {
		return createEditor();
	}

    public void setDelay(int delay) {
		this.delay = delay;
	}

    public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The intent argument is the indentation prefix. An empty one gives the tags with no tab
	 * nesting, while for example a one-tab prefix puts the tags at one tab and the child elements
	 * at two, with each tag line ending in CRLF. Trigger and delay attributes are left out when
	 * empty or zero.
	 */
	public String toXml(String intent) {
		String nl = "";
		String ti = "";
		if (intent.length() > 0) {
			nl = "\r\n";
			ti = "\t";
		}

		String xml = intent + "<Action type=\"" + getTypeName() + "\"";
		if (trigger != null && trigger.length() > 0) {
			xml += " trigger=\"" + trigger + "\"";
		}
		if (delay > 0) {
			xml += " delay=\"" + delay + "\"";
		}
		xml += ">" + nl;
		xml += contentXml(intent + ti);
		xml += intent + "</Action>" + nl;
		return xml;
	}

	public void init() {

	}

	public String contentXml(String intent) {
		String xml = "";
		if (!StringUtils.isEmpty(widgetState)) {
			xml += intent + "<widgetstate>" + widgetState + "</widgetstate>\r\n";
		}

		if (!StringUtils.isEmpty(context)) {
			xml += intent + "<context>" + context + "</context>\r\n";
		}
		return xml;
	}

	// The delay is not applied for the "timing" trigger
	private void waitDelay() {
		if (delay > 0 && !"timing".equals(trigger)) {
			try {
				Thread.sleep(delay);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Any exception from prepare, recording or doExecute is logged under ACTION and never reaches
	 * the caller.
	 */
	public final void perform() {
		try {
			prepare();
			if (!registered) {
				MacroRecorder.getInstance().addAction(this);
			}
			waitDelay();
			doExecute();
		} catch (Exception ex) {
		    Log.logThrowable("Error while executing " + getDisplayName(), LogCategory.ACTION, ex);
		}
		
	}

	public abstract Action clone();

	public void setGroup(String group) {
		this.group = group;
	}

	public void setContext(String context) {
		this.context = context;
	}

	protected abstract void doExecute();

	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}

	public String getGroup() {
		return group;
	}

	public void setWidgetState(String widget) {
		this.widgetState = widget;
	}

	public String getContext() {
		return context;
	}

	public int getDelay() {
		return delay;
	}

	
	public String getTrigger() {
		return trigger==null? "": trigger;
	}

	public abstract String getTypeName();
	public abstract String getDisplayName();

	public String getWidgetState() {
		return widgetState;
	}

	public boolean isBlocking() {
		return true;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void prepare() {
		
	}

	public void markRegistered() {
		registered = true;
	}

}
