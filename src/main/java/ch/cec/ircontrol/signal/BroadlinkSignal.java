/*
 * Decodes a Broadlink byte packet into timings for a fixed 38000 frequency, parsing once in the
 * constructor and handing the result to the parent's setTimings.
 */
package ch.cec.ircontrol.signal;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

import java.util.ArrayList;
import java.util.List;

public class BroadlinkSignal extends IrProtocolMatcher { 
		
	private byte[] data;
	
	public BroadlinkSignal(String dev,String code,byte[] data) {
		super(dev,code);
		this.data=data;
		parseBroadlink();
	}
		
	@Override
	public int getFrequency() {
		return 38000;
	}
	
		
	public void parseBroadlink() {		
		try {
					
		// Bytes 2 and 3 hold the little endian payload length, and the payload is counted from
		// index 4.
		int len=(data[2]&255)+((data[3]&255)<<8);
		List<Integer> out=new ArrayList<Integer>();
		for(int i=4;i<len+4;i++) {		
			int val=data[i]&255;
			// A zero byte introduces a two byte big endian value
			if(val==0) {	
				val=((data[i+1]&255)<<8)+(data[i+2]&255);
				i+=2;
			}						
			// For example, a byte of 100 gives 100*8182/269 = 3041.
			out.add(val*8182/269);
		}
		int[] times=new int[out.size()];
		for(int i=0;i<out.size();i++) times[i]=out.get(i);
		
		
		setTimings(times);
		} catch (Exception e) {
			Log.logThrowable("Error while analzysing Broadlink sequence", LogCategory.OTHER, e);
		}
	}
}
