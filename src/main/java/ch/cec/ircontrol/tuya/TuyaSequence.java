/*
 * Converts a space-separated hex IR code into a Tuya hex string. The first four words are dropped.
 * Each remaining word, counted in 38 kHz cycles, becomes a little-endian 16-bit microsecond value,
 * and an extra word is added when the count is even. A trailer chosen by remote type is appended
 * last.
 */
package ch.cec.ircontrol.tuya;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

public class TuyaSequence
{
	// build a Hex string describing the signal
	public static String buildSequence(String originalCode,String remoteType)
	{
		List<String> codes=new ArrayList<String>(Arrays.asList(originalCode.split(" ")));
		codes.remove(0);
		Integer.parseInt(codes.remove(0),16);
		codes.remove(0);
		codes.remove(0);

		int min=0;

		String result="";
		
		for (int i=0;i<codes.size();i++)
		{
			// convert the pulse length from carrier cycles (38 kHz) to microseconds
			int value=(int)(Integer.parseInt(codes.get(i),16)*1000000L/38000);
			if ((value==0)||(value<min))
				min=value;
			String value16=Integer.toHexString(value);
			// This keeps exactly the last four hex digits, zero-filled: 0x242 becomes "0242", and
			// a value above 0xFFFF keeps only its low 16 bits.
			value16=("0000"+value16).substring(value16.length());
			if (value16.length()==4)
				result+=value16.substring(2)+""+value16.substring(0, 2);
			else
				Log.logWithoutThrowable("Error while generating Tuya sequence", LogCategory.GATEWAYCOMM);
		}

		// Pads an even number of words so that the sequence always ends with an odd count.
		if ((result.length()/4)%2==0)
		{
			String value16=Integer.toHexString(min);
			value16=("0000"+value16).substring(value16.length());
			if (value16.length()==4)
			{
				result+=value16.substring(2)+""+value16.substring(0, 2);
			}
			else
				Log.logWithoutThrowable("Error while generating Tuya sequence", LogCategory.GATEWAYCOMM);
		}
		
		// Only these three remote types get a trailer; any other type returns the pulses alone.
		if ("SmartLife".equals(remoteType))
			result+="52bf";
		if ("Eachen".equals(remoteType))
			result+="52bf";
		if ("PearlIRT".equals(remoteType))
			result+="2aa1";
		
		return result;
	}
	

}
