/*
 * Holds one Bluesound operation as a system id, an operation name and an ordered list of
 * name-value attribute pairs, all read from and written to the action's XML. Running it looks up
 * the system in DeviceStore and enqueues a BluesoundPlayer that wraps this action. update is the
 * callback that logs the outcome, including the text left there by setResult. Attributes are
 * stored as two-element arrays in insertion order, so duplicate names are allowed, and the lookups
 * return either the first match or every match.
 */
package ch.cec.ircontrol.action;

import java.util.ArrayList;

import org.w3c.dom.Node;

import ch.cec.ircontrol.bluesound.BluesoundPlayer;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * Bluesound action, type "Bluesound": an operation of a Bluesound system with named attributes
 * (a name may stand several times, e.g. "slave"). It runs as a command queued on the system.
 */
public class BluesoundAction extends Action {
	private String system;
	private String operation;
	/**
	 * Each entry is {name, value}, in the order of the XML or of the addAttribute calls.
	 */
	private final ArrayList<String[]> attributes = new ArrayList<String[]>();
	/**
	 * Set by setResult and read only by the log line in update; while it is null the result is
	 * left out of that line.
	 */
	private String result;
	private boolean dynamic;

	public BluesoundAction() {
	}

	public BluesoundAction(String system, String operation) {
		super("");
		this.system = system;
		this.operation = operation;
	}

	/**
	 * A failure while reading the node leaves the action disabled instead of throwing; fields read
	 * before the failure keep their values.
	 */
	public BluesoundAction(Node node) {
		super(node);
		try {
			system = XmlUtils.getChildText(node, "system");
			operation = XmlUtils.getChildText(node, "operation");
			for (Node a : XmlUtils.getChildNodesByName(node, "attribute")) {
				addAttribute(XmlUtils.getAttribute(a, "name"), XmlUtils.getNodeText(a));
			}
		} catch (Exception e) {
			setEnabled(false);
		}
	}

	@Override
	public ActionEditor createEditor() {
		return new ActionEditor(this) {
			@Override
			public int getIconResource() {
				return R.drawable.media_optical_audio;
			}
		};
	}

	@Override
	public void copyTo(Action action) {
		super.copyTo(action);
		if (action instanceof BluesoundAction) {
			BluesoundAction target = (BluesoundAction) action;
			target.system = system;
			target.operation = operation;
			target.attributes.clear();
			for (String[] a : attributes) {
				// Each pair is cloned, so editing a pair in the copy does not change this action's
				// pair.
				target.attributes.add(a.clone());
			}
			target.dynamic = dynamic;
		}
	}

	@Override
	public BluesoundAction clone() {
		BluesoundAction action = new BluesoundAction();
		copyTo(action);
		return action;
	}

	@Override
	public String contentXml(String lead) {
		// With an empty lead everything stays on one line; with indentation, each element ends
		// with CRLF.
		String cr = lead.length() > 0 ? "\r\n" : "";
		String xml = super.contentXml(lead);
		xml += lead + "<system>" + XmlUtils.escapeXml(system) + "</system>" + cr;
		xml += lead + "<operation>" + XmlUtils.escapeXml(operation) + "</operation>" + cr;
		for (String[] a : attributes) {
			// The name sits inside a double-quoted attribute, so quote characters are replaced by
			// &quot; after escaping.
			xml += lead + "<attribute name=\"" + XmlUtils.escapeXml(a[0]).replace("\"", "&quot;") + "\">" + XmlUtils.escapeXml(a[1]) + "</attribute>" + cr;
		}
		return xml;
	}

	/** Queues the action as a command on its Bluesound system. */
	@Override
	protected void doExecute() {
		// The system id must name a gateway of type BluesoundSystem; otherwise getGateway gives
		// null, a configuration error is logged and nothing is sent.
		BluesoundSystem gateway = DeviceStore.getInstance().getGateway(system, BluesoundSystem.class);
		if (gateway != null) {
			gateway.enqueueCommand(null, new BluesoundPlayer(null, this));
		} else {
			Log.logWithoutThrowable("Invalid system configuration in BluesoundAction " + system + "/" + operation, LogCategory.CONFIGURATION);
		}
	}

	public void execute() {
		doExecute();
	}

	/** Called when the command of this action has been processed. */
	public void update() {
		Log.log("Bluesound operation " + operation + " done" + (result != null ? ": " + result : ""), LogCategory.ACTION);
	}

	public void addAttribute(String name, String value) {
		attributes.add(new String[] { name, value });
	}

	/** The first value of the attribute, or null. */
	public String getAttribute(String name) {
		for (String[] a : attributes) {
			if (a[0].equals(name)) {
				return a[1];
			}
		}
		return null;
	}

	public void removeAttribute(String name) {
		// Walks backwards so that removing an entry does not shift the entries still to be
		// checked; with pairs slave=a, x=1, slave=b, both slave entries go and x=1 stays.
		for (int i = attributes.size() - 1; i >= 0; i--) {
			if (attributes.get(i)[0].equals(name)) {
				attributes.remove(i);
			}
		}
	}

	/** Every value of the attribute, in order. */
	public String[] getValues(String name) {
		// Example: the pairs slave=a, x=1, slave=b give {"a", "b"} for slave, and a name that is
		// not present gives an empty array.
		ArrayList<String> values = new ArrayList<String>();
		for (String[] a : attributes) {
			if (a[0].equals(name)) {
				values.add(a[1]);
			}
		}
		return values.toArray(new String[values.size()]);
	}

	public String getOperation() {
		return operation;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	/** The id of the Bluesound system. */
	public String getSystem() {
		return system;
	}

	public String getSystemId() {
		return getSystem();
	}

	public void setResult(String result) {
		this.result = result;
	}

	/** Marks a value sent while it still changes (a volume slider being dragged). */
	public void setDynamic() {
		this.dynamic = true;
	}

	@Override
	public String getTypeName() {
		return "Bluesound";
	}

	@Override
	public String getDisplayName() {
		return "Bluesound Action";
	}
}
