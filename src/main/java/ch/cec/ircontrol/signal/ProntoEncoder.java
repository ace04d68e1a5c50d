/*
 * Builds a Pronto hex string: a header with the frequency code and the pair count, followed by
 * each time converted to carrier cycles.
 */
package ch.cec.ircontrol.signal;

public class ProntoEncoder {
	public static String encodePronto(int freq, int[] times) {
		StringBuffer out=new StringBuffer();
		int prontoFreq=(int)(1000000/(freq*0.241246));
		
		int c=times.length/2;
		if(times.length%2==1) c++;
		
		out.append(String.format("0000 %04X %04X %04X",prontoFreq,0,c));
		int mn=9999;
		for(int t:times) {
			int val=(int)((float)t*freq/1000000f);
			if(val<mn) mn=val;
			out.append(String.format(" %04X", val));
		}
		// An odd count is padded with the smallest cycle value.
		if(times.length%2==1) out.append(String.format(" %04X",  mn));
		return out.toString();
	}
	
}
