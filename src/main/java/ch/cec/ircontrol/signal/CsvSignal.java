/*
 * Parses a comma separated signal: the first field is the frequency, and fields from the fourth on
 * become timings.
 */
package ch.cec.ircontrol.signal;

public class CsvSignal extends IrProtocolMatcher {	
	private String csv;
	private int frequency;
	
	public CsvSignal(String dev, String code, String csv) {
		super(dev,code);
		this.csv=csv;
		parseCsv();
	}
	
	@Override
	public int getFrequency() {
		return frequency;
	}
	
	public void parseCsv() {
		String[] parts=csv.split(",");
		frequency=Integer.parseInt(parts[0]);
		int[] times=new int[parts.length-3];
		// At 40000, a count of 20 gives 20*1000000/40000 = 500.
		for(int i=3;i<parts.length;i++) times[i-3]=(int)(Integer.parseInt(parts[i])*1000000L/frequency);		
		setTimings(times);		
	}
	
}
