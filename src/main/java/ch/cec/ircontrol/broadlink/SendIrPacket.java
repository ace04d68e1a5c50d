/*
 * IR command for Broadlink targets whose edit item is a LearnEditor. setFromTimings builds the raw
 * sequence from a list of timings. The bytes are a 4-byte header, then the scaled pulses and a
 * 0x05 end flag.
 */
package ch.cec.ircontrol.broadlink;

import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class SendIrPacket extends IrCommand {

  public SendIrPacket(int device, int subdevice, int function, boolean toggle) {
    super(device, subdevice, function, toggle);
  }

  public SendIrPacket(Device2 target) {
    super(target);
  }

  public SendIrPacket(Device2 target, Node xml) {
    super(target, xml);
  }

  @Override
  public EditItem getEditItem() {
    return new LearnEditor(this);
  }

  @Override
  public void setFromTimings(ArrayList<Long> timings) {
    ArrayList<Byte> ls = new ArrayList<Byte>();
    for (int i = 0; i < timings.size(); i++) {
      long t = timings.get(i);
      // Multiplies before dividing to keep precision: 1000 gives 269000/8192 = 32, one byte; 9000
      // gives 295, which is above 255 and so is written as 0, 1, 39.
      t = t * 269;
      t = t / 8192;
      if (t > 255) {
        ls.add((byte) 0);
        ls.add((byte) (t >> 8));
        ls.add((byte) (t & 0xffL));
      } else {
        ls.add((byte) t);
      }
    }
    // The length excludes the end flag and the header.
    int tl = ls.size();
    ls.add((byte) 0x5); // End flag
    byte[] out = new byte[ls.size() + 4];
    for (int i = 0; i < ls.size(); i++) {
      out[i + 4] = ls.get(i);
    }
    out[0] = 0x26; // Signal Type
    out[1] = 0;
    out[2] = (byte) (tl & 0xff);
    // The pulse length is stored low byte first in bytes 2 and 3.
    out[3] = (byte) (tl >> 8);
    setIrSequence(out);
  }

  @Override
  public SendIrPacket clone() {
    // The clone keeps the same remote; copyTo fills in the rest.
    SendIrPacket c = new SendIrPacket(getRemote());
    copyTo(c);
    return c;
  }

}
