/*
 * Turns a hex pulse string into matcher timings: the last four hex digits are dropped, and each
 * remaining four-digit group becomes one little-endian 16-bit value.
 */
package ch.cec.ircontrol.tuya;

import ch.cec.ircontrol.signal.IrProtocolMatcher;

public class IrPulseCode extends IrProtocolMatcher
{
	private String hexCode;
	
	public IrPulseCode(String name,String code,String hexCode)
	{
		super(name,code);
		this.hexCode=hexCode.substring(0,hexCode.length()-4);
		parseHexCode();
	}
	
	@Override
	public int getFrequency()
	{
		return 38000;
	}

	public void parseHexCode()
	{
		int[] result=new int[hexCode.length()/4];
		int bufferpos=0;
		do
		{
		String t=hexCode.substring(0,2);
		String s=hexCode.substring(2,4);
		hexCode=hexCode.substring(4);
		// Low byte first: "3402" gives 0x34 + 0x02*256 = 564.
		int value=Integer.parseInt(t, 16)+Integer.parseInt(s, 16)*256;
		result[bufferpos++]=value;
		
		} while (hexCode.length()!=0);
		
		
		
		super.setTimings(result);
	}
	

}
