/*
 * Converts a space-separated hex timing string into a Broadlink IR payload: token 1 sets the
 * frequency, and each token from index 4 on becomes one scaled pulse length.
 */
package ch.cec.ircontrol.broadlink;

import java.util.ArrayList;

public class IrTimingEncoder {

	protected static byte[] toPayload(String source) {
		ArrayList<Byte> bytes=new ArrayList<Byte>();
		int frequency;
		String[] sc = source.split(" ");

		frequency=Integer.parseInt(sc[1],16);

		int r=(int) (1000000/(frequency*0.241246));

		int cp;
		for (int i=4;i<sc.length;i++) {
			cp = ((int) (Integer.parseInt(sc[i],16) * 1000000l/ r));

			int code=cp*269/8192;

			// Values above 255 take three bytes (0, high byte, low byte), so 300 becomes 0, 1, 44.
			if (code>255) {
				bytes.add((byte) 0);
				bytes.add((byte) (code>>8)); code=code&0xff;
			}
			bytes.add((byte) code);
		}

		int l=bytes.size();
		bytes.add((byte) 0x05);
		byte[] op=new byte[bytes.size()+4];
		for (int i=0;i<bytes.size();i++) op[i+4]=bytes.get(i);

		op[0]=0x26;
		op[1]=0x00;
		op[2]=(byte)(l&0xff);
		op[3]=(byte)(l>>8);

		return op;
	}
}
