/*
 * Decodes an IrDroid byte array as consecutive two byte big endian values, scales each one, and
 * passes the timings to the parent matcher at a fixed 38000 frequency.
 */
package ch.cec.ircontrol.signal;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

import java.util.ArrayList;
import java.util.List;

public class IrDroidSignal extends IrProtocolMatcher { 
		
	private byte[] data;
	
	public IrDroidSignal(String dev,String code,byte[] data) {
		super(dev,code);
		this.data=data;
		parseIrDroid();
	}
		
	@Override
	public int getFrequency() {
		return 38000;
	}
	
		
	public void parseIrDroid() {		
		try {
					
			
		int len=data.length;
		List<Integer> out=new ArrayList<Integer>();
		// An odd length throws, and the exception is only logged.
		for(int i=0;i<len;i+=2) {		
			int val=((data[i]&255)<<8)+(data[i+1]&255);				
			// For example, bytes 0x01 0x8C give 396, which is scaled to 8182.
			out.add(val*8182/396);
		}
		int[] times=new int[out.size()];
		for(int i=0;i<out.size();i++) times[i]=out.get(i);
		
		
		setTimings(times);
		} catch (Exception e) {
			Log.logThrowable("Error while analzysing IrDroid sequence", LogCategory.OTHER, e);
		}
	}
}
