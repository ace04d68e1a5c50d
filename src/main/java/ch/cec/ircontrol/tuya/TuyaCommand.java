package ch.cec.ircontrol.tuya;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

/**
 * Represent a Tuya command
 */
public class TuyaCommand extends IrCommand {

    /**
     * Learned IR sequence as received from the device; null or empty means none is stored and
     * nothing is written to XML.
     */
    private String sequence;

    public TuyaCommand(Device2 remote) {
        super(remote);
    }

    public TuyaCommand(Device2 remote, Node node) {
        super(remote,node);
        // The sequence is read only when the child element parses as a string, so a missing
        // element leaves the field null.
        if (XmlUtils.isParsableAs(node, "tuyairsequence", String.class)) {
            sequence = XmlUtils.getChildText(node,"tuyairsequence");
        }
    }

    /**
     * Return the edit item of this command.
     * Used in the command setup page.
     *
     * @return the edit item
     */
    @Override
    public EditItem getEditItem() {
        return new TuyaCommandSetup(this);
    }

    /**
     * Generate XML which represents this command
     *
     * @param separator separator to use
     * @return XML string
     */
    @Override
    public String idXml(String separator) {
        String rc = super.idXml(separator);
        // Both null and empty sequences are skipped, so an empty value never produces an empty
        // tuyairsequence element.
        if (sequence != null && sequence.length() > 0) {
            rc += separator + "<tuyairsequence>"+sequence+"</tuyairsequence>\r\n";
        }
        return rc;
    }

    @Override
    public void copyTo(Command target) {
        super.copyTo(target);
        if (target instanceof TuyaCommand) {
            ((TuyaCommand) target).setSequence(getSequence());
        }
    }

    /**
     * Clone this command.
     *
     * @return a clone of this command
     */
    @Override
    public IrCommand clone() {
        // The clone starts from the same remote and copyTo then fills every field, including the
        // sequence.
        TuyaCommand rc = new TuyaCommand(getRemote());
        copyTo(rc);
        return rc;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public String getSequence() {
        return sequence;
    }
}
