/*
 * Command wrapper for a Hue light target. toModel builds a new HueLightAction that carries only
 * the target's id and the command key, and clone copies this wrapper onto a new one for the same
 * target. The getters read from the action given through setAction, so setAction must be called
 * before any of them.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;

public class HueLightActionWrapper extends Command {
    private HueLightAction action;

    public HueLightActionWrapper(Device2 target) {
        super(target);
    }

    @Override
    public EditItem getEditItem() {
        return null;
    }

    public void setAction(HueLightAction action) {
        this.action = action;
    }

    @Override
    public Action toModel() {
        HueLightAction action = new HueLightAction();
        // Color, hue, saturation, brightness and state of the action given to setAction are not
        // carried into the model.
        action.setDevice(getRemote().getId());
        action.setCommand(getKey());
        return action;
    }

    @Override
    public HueLightActionWrapper clone() {
        HueLightActionWrapper dest = new HueLightActionWrapper(getRemote());
        copyTo(dest);
        return dest;
    }

    public Integer getBrightness() {
        return action.getBrightness();
    }

    public String getColor() {
        return action.getColor();
    }

    public Integer getHue() {
        return action.getHue();
    }

    public String getCommand() {
        return action.getCommand();
    }

    public Integer getSaturation() {
        return action.getSaturation();
    }

    public PowerState getState() {
        return action.getState();
    }
}
