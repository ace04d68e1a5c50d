/*
 * Parses a space separated Pronto hex string: the second word gives the frequency through the same
 * factor the encoder uses, and words from the fifth on become timings.
 */
package ch.cec.ircontrol.signal;

public class ProntoSignal extends IrProtocolMatcher {
	private String hexText;
	private int frequency;
	
	public ProntoSignal(String dev,String code,String hexText) {
		super(dev,code);
		this.hexText=hexText;
		parseProntoHex();
	}
	
	@Override
	public int getFrequency() {
		return frequency;
	}
	
	public void parseProntoHex() {
		String[] parts=hexText.split(" ");
		frequency=Integer.parseInt(parts[1],16);
		frequency=(int)(1000000/(frequency*0.241246));
		int[] times=new int[parts.length-4];
		for(int i=4;i<parts.length;i++) times[i-4]=(int)(Integer.parseInt(parts[i],16)*1000000L/frequency);		
		setTimings(times);		
	}	
}
