/*
 * Runs a macro identified by id. The id is read from the node's id child and written back by
 * contentXml. Execution fetches the macro from DeviceStore and runs a clone of it in the action's
 * group, without blocking.
 */
package ch.cec.ircontrol.action;

import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.util.XmlUtils;

public class MacroAction extends Action {

	private String id;
	private Macro macro = null;

	public MacroAction() {
		super("");
	}

	/**
	 * This constructor sets no id, so contentXml writes the text null into the id element unless
	 * setId is called.
	 */
	public MacroAction(Macro macro) {
		super("");
		this.macro = macro;
		setEnabled(true);
	}

	public MacroAction(Node node) {
		super(node);
		try {
			this.id = XmlUtils.getChildText(node, "id");
		} catch (Exception e) {
			setEnabled(false);
		}
	}

	@Override
	public MacroRepositoryItem createEditor() {
		return new MacroRepositoryItem(this);
	}

	@Override
	public void copyTo(Action action) {
		super.copyTo(action);
		if (action instanceof MacroAction) {
			MacroAction target = (MacroAction) action;
			target.id = this.id;
			target.macro = this.macro;
		}
	}

	@Override
	public String contentXml(String lead) {
		String cr = lead.length() > 0 ? "\r\n" : "";
		String xml = super.contentXml(lead);
		xml += lead + "<id>" + id + "</id>" + cr;
		return xml;
	}

	@Override
	public Action clone() {
		Action action = new MacroAction();
		copyTo(action);
		return action;
	}

	@Override
	public void doExecute() {
		// A macro found in the store replaces the held one; if the lookup fails, the macro from
		// the constructor or an earlier run is used.
		Macro macroWrapper = DeviceStore.getInstance().getMacro(id);
		if (macroWrapper != null) {
			this.macro = macroWrapper;
		}
		if (this.macro != null) {
			// The executed clone is kept, so the next run without a store hit clones that copy.
			this.macro = this.macro.clone();
			this.macro.execute(getGroup());
		}
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getTypeName() {
		return "Macro";
	}

	@Override
	public String getDisplayName() {
		return "Macro Action";
	}

	@Override
	public boolean isBlocking() {
		return false;
	}

	public String getId() {
		return id;
	}

	/** The id of the macro. */
	public String getMacroId() {
		return getId();
	}

	public Macro getMacro() {
		return macro;
	}
}
