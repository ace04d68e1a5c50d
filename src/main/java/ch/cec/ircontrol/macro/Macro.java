/*
 * Represents a macro as an id plus an ordered list of actions, which can be read from an XML node,
 * written back as XML and run. Running never touches the stored actions: each one is cloned,
 * optionally moved to the caller's group, then performed in list order. clone and copyTo copy the
 * id and append clones of every action, and equals compares macros by id alone.
 */
package ch.cec.ircontrol.macro;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.editor.EditItemProvider;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.util.Marker;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class Macro implements EditItemProvider, Marker {
    private EditMode editMode;

    private String id;

    private ArrayList<Action> actions = new ArrayList<Action>();

    public Macro() {
    }

    /**
     * Reads the id from the "id" child and turns each "Action" child into an action, skipping any
     * the builder returns as null; an exception ends parsing silently, keeping the id and whatever
     * actions were added before it.
     */
    public Macro(Node shortcutNode) {
	try {
	    this.id = XmlUtils.getChildText(shortcutNode, "id");
	    for (Node child : XmlUtils.getChildNodesByName(shortcutNode, "Action")) {
		if (child != null) {
		    Action action = PageBuilder.createAction(child);
		    if (action != null) {
			actions.add(action);
		    }
		}
	    }
	} catch (Exception exc) {
	}
    }

    public MacroCallEditor createEditor() {
	return new MacroCallEditor(this);
    }

    @Override
    public MacroCallEditor getEditItem() {
	return createEditor();
    }

    public Macro(String macroId) {
	this.id = macroId;
    }

    public void addAction(Action action) {
	if (action != null) {
	    actions.add(action);
	}
    }

    /**
     * Appends clones to the target's existing actions rather than replacing them, so the target
     * should be empty (as in clone) to get an exact copy; its id is overwritten.
     */
    public void copyTo(Macro target) {
	if (target instanceof Macro) {
	    target.id = this.id;
	    for (Action act : actions) {
		target.addAction(act.clone());
	    }
	}
    }

    public void setEditMode(EditMode editMode) {
	this.editMode = editMode;
    }

    /**
     * A null or empty group leaves each clone's own group in place; because the group is set on a
     * clone, a call with a group never alters the stored actions for later runs.
     */
    public void execute(String calledFormGroup) {
	Log.log("Processing Macro " + getId(), LogCategory.CORE);
	for (Action action : actions) {
	    Action cloneAction = action.clone();
	    if (!StringUtils.isEmpty(calledFormGroup)) {
		cloneAction.setGroup(calledFormGroup);
	    }
	    cloneAction.perform();
	}
    }

    /**
     * The id line is indented one tab deeper than the Macro tags and each action two tabs deeper,
     * with CRLF line endings.
     */
    public String toXml(String tab) {
	String xml = tab + "<Macro>\r\n";
	xml += tab + "\t" + "<id>" + this.id + "</id>" + "\r\n";
	for (Action action : actions) {
	    xml += action.toXml(tab + "\t\t");
	}
	xml += tab + "</Macro>\r\n";
	return xml;
    }

    public void run() {
	execute(null);

    }

    public void setId(String id) {
	this.id = id;
    }

    /**
     * Returns a new array, so changing the array does not change the macro's list, though the
     * action objects are shared.
     */
    public Action[] getActions() {
	return actions.toArray(new Action[actions.size()]);
    }

    @Override
    public Macro clone() {
	Macro clone = new Macro();
	copyTo(clone);
	return clone;
    }

    public String getId() {
	return id;
    }

    public EditMode getEditMode() {
	return editMode;
    }

    @Override
    public String toString() {
	return id;
    }

    /**
     * Two macros with the same id are equal whatever their actions; anything else falls back to
     * identity.
     */
    @Override
    public boolean equals(Object other) {
	if (other instanceof Macro) {
	    return ((Macro) other).getId().equals(this.getId());
	}
	return super.equals(other);
    }

    public String getDisplayName() {
	return "Macro Action";
    }

    public void clearActions() {
	this.actions.clear();

    }

}
