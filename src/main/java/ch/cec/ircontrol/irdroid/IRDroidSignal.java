/*
 * IR command type whose edit item is the IrDroid learn page; it can also build its raw byte
 * sequence from a list of timings.
 */
package ch.cec.ircontrol.irdroid;

import java.util.ArrayList;

import org.w3c.dom.Node;

import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;

public class IRDroidSignal extends IrCommand {

	public IRDroidSignal(int device, int subdevice, int function, boolean repeatEncoding) {
		super(device, subdevice, function, repeatEncoding);
	}

	public IRDroidSignal(Device2 device) {
		super(device);
	}

	public IRDroidSignal(Device2 device, Node node) {
		super(device, node);
	}

	@Override
	public EditItem getEditItem() {
		return new IRDroidLearnEditor(this);
	}

	@Override
	public void setFromTimings(ArrayList<Long> signal) {
		// Each timing becomes two big-endian bytes holding timing / 23.11, truncated. For 9000
		// that is 389, stored as 0x01, 0x85. Bits above 16 are dropped.
		byte[] value = new byte[signal.size() * 2];
		for (int i = 0; i < signal.size(); i++) {
			int dur = (int)(((double)signal.get(i)) / 23.11);
			byte msb = (byte) ((0xFF00 & dur) >> 8);
			byte lsb = (byte) (0x00FF & dur);
			value[2*i] = msb;
			value[2*i+1] = lsb;
		}
		
		setIrSequence(value);
	}
	
	@Override
	public IRDroidSignal clone() {
		IRDroidSignal newCmd = new IRDroidSignal(getRemote());
		copyTo(newCmd);
		return newCmd;
	}
}
