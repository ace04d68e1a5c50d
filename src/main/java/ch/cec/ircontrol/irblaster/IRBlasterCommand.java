/*
 * Adapts the shared infrared command model to IR blaster targets: each constructor passes straight
 * to the parent, cloning rebuilds the copy on the same remote, and editing opens the
 * blaster-specific command form.
 */
package ch.cec.ircontrol.irblaster;

import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;

import org.w3c.dom.Node;

public class IRBlasterCommand extends IrCommand {

    public IRBlasterCommand(int deviceNo, int subDevice, int function, boolean toggle) {
        super(deviceNo, subDevice, function, toggle);
    }

    public IRBlasterCommand(Device2 device) {
        super(device);
    }

    public IRBlasterCommand(Device2 device, Node node) {
        super(device, node);
    }

    @Override
    public IRBlasterCommand clone() {
        // The copy is built on the same remote so it stays bound to it, and the inherited copyTo
        // carries over the other command values.
        IRBlasterCommand clone = new IRBlasterCommand(getRemote());
        copyTo(clone);
        return clone;
    }

    @Override
    public EditItem getEditItem() {
        return new IRBlasterCommandEditor(this);
    }
}
