/*
 * Converts a space-separated hex CCF string into the IrDroid byte signal: the carrier frequency
 * comes from the second word, each word after the four-word header becomes a two-byte big-endian
 * value, and 0xFF 0xFF ends the array.
 */
package ch.cec.ircontrol.irdroid;

import java.util.ArrayList;

public class IrSignalEncoder
{
    protected static byte[] encodeSignal(String ccfString)
    {
        ArrayList lirc = new ArrayList();
        byte[] byte_array_seq;
        int seq;
        int x;
        int seq_length;

        seq = 0;
        String tmpString = null;
        String[] ccf = ccfString.split(" ");

        int freq = Integer.parseInt(ccf[1], 16);
        freq = (int)(1000000 / (0.241246 * freq));

        for (int i = 4; i < ccf.length; i++)
        {
            tmpString = ccf[i];
            x = Integer.parseInt(tmpString, 16);
            // Example: frequency word 0x006D gives freq 38028, and word 0x0010 gives 16 * 1000000
            // / 38028 = 420, then 420 * 396 / 8192 = 20, stored as bytes 0x00 0x14.
            seq = (int)((long)x * 1000000 / freq) * 396 / 8192;

            seq_length = seq >> 8; // msb
            lirc.add((byte)seq_length);
            seq_length = seq & 255; // lsb
            lirc.add((byte)seq_length);
        }

        lirc.add((byte)0xFF);
        lirc.add((byte)0xFF);

        int len = lirc.size();
        byte_array_seq = new byte[lirc.size()];
        for (int i = 0; i < lirc.size(); i++)
        {
            byte_array_seq[i] = (Byte)lirc.get(i);
        }
        return byte_array_seq;
    }

}
