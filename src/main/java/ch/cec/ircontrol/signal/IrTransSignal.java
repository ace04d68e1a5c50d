/*
 * Decodes an IrTrans byte record into timings: the constructor expands two eight entry tables of
 * lengths and a run of symbol characters from byte 45, counted by byte 7. When byte 43 is -126,
 * applyDefinition handles RC5 and RC6 itself, reading the record's '0' and '1' characters into
 * params and setting dataBits, startBits and footerBits from them, and findProtocol tries RC6
 * before RC5. Other records and definitions go to the parent's matching.
 */
package ch.cec.ircontrol.signal;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.ProtocolDefinition;

import java.util.ArrayList;
import java.util.List;

public class IrTransSignal extends IrProtocolMatcher { 
		
	private byte[] data;
	
	public IrTransSignal(String dev,String code,byte[] data) {
		super(dev,code);
		this.data=data;
		parseIrTrans();
	}
	
	/**
	 * Walks the comma separated layout from byte 43, or 45 for RC5: a segment without ':' skips
	 * one byte, or one per symbol for '*' and ';*', and a 'name:bits' segment reads that many
	 * bytes, most significant first, into params. Returns false when the record ends early or
	 * holds a byte other than '0' or '1'.
	 */
	private boolean checkDefinition(ProtocolDefinition def) {		
		int i=43;
		if("RC5".equals(def.getName())) i=45;
		String[] segs = def.getLayout().split(",");
		for(String seg: segs) {
			String[] parts=seg.split(":");			
			if(parts==null || parts.length<2) {				
				if(seg.equals("*") || seg.equals(";*")) {
					i+=def.getSymbols().split(",").length;
				} else {
					i++;
				}
			} else {				
				boolean[] bits=new boolean[Integer.parseInt(parts[1])];
				for(int j=0;j<Integer.parseInt(parts[1]);j++) {
					if(i>=data.length) return false;
					if(data[i]=='0') bits[j]=false;
					else if(data[i]=='1') bits[j]=true;
					else return false;
					i++;
				}	
				int res=0;
				for(int j=0;j<bits.length;j++) {					
					// Bits '1','0','1' give res = 5.
					res|=(bits[bits.length-j-1]?1:0)<<j;					
				}						
				params.put(parts[0], res);
				
				if(parts.length==3) {
					// Shifted value is stored under the name without its first character plus "+"
					// A one bit value whose name starts with "~" is inverted first
					if(parts[0].startsWith("~") && parts[1].equals("1")) res=res^1;
					res=res<<Integer.parseInt(parts[2]);
					params.put(parts[0].substring(1)+"+", res);
				}
			}
		}
		return true;
	}
	
	@Override
	public boolean applyDefinition(ProtocolDefinition def) {		
		// Any other record or definition falls back to the parent's generic matching.
		if(data[43]==-126 && ("RC5".equals(def.getName()) || "RC6".equals(def.getName()))) {
			if(!checkDefinition(def)) return false;
			footerBits=0;
			String snip="";			
			for(String key:params.keySet()) {
				if(snip.length()>0) snip+=", ";
				snip+=key+": "+params.get(key);
			}		
			Log.logVerbose("Protocol: "+def.getName()+" " + snip,LogCategory.OTHER);
			
			footerBits=0;
			// Fields missing from params keep their previous values.
			if(params.get("D")!=null) {				
				dataBits=params.get("D");				
			}
			if(params.get("S")!=null) {
				startBits=params.get("S");
			}
			if(params.get("F")!=null) {
				footerBits+=params.get("F");

			}
			if(params.get("F+")!=null) {
				footerBits+=params.get("F+");
			}
			return true;
		} else {
			return super.applyDefinition(def);
		}
	}
	
	@Override
	public int getFrequency() {
		return data[8]*1000;
	}
	
	@Override
	public ProtocolDefinition findProtocol() {
		if(data[43]==-126) {
			ProtocolDefinition rc5=DeviceStore.getInstance().getModule("RC5");
			ProtocolDefinition rc6=DeviceStore.getInstance().getModule("RC6");
			// RC6 is tried first and applied, setting the bit fields from params.
			if(applyDefinition(rc6)) return rc6;
			if(applyDefinition(rc5)) return rc5;			
		}
		return super.findProtocol();
	}
	
	public void parseIrTrans() {		
		List<Integer> out=new ArrayList<Integer>();
		
		byte m=data[43];
		int[] posList=new int[8];
		int[] negList=new int[8];
		boolean change=false;
		for(int i=0;i<8;i++) {
			// Each entry is a little endian 16 bit value times 8; bytes 26 to 41 fill one table
			// and bytes 10 to 25 the other.
			posList[i]=(((data[i*2+26]&255))|((data[i*2+27]&255)<<8))*8;
			negList[i]=(((data[i*2+10]&255))|((data[i*2+11]&255)<<8))*8;			
		}		
		byte c=data[7];
		for(int i=0;i<c;i++) {
			int val=data[i+45];			
			// 'S' emits entry 0 of both tables, and unknown characters are logged and skipped.
			if(val=='S') {
				out.add(posList[0]);
				out.add(negList[0]);
				change=true;
			} else if(val>'8' || val<'0') {
				Log.logWithoutThrowable("Unknown character in IRTrans IR sequence "+val, LogCategory.GATEWAYCOMM);
			} else {
				val-='0';
				// After a start symbol the indices are shifted by one
				if(change) val++;									
				out.add(posList[val]);
				out.add(negList[val]);
			}
		}
		
		int[] times=new int[out.size()];
		for(int i=0;i<out.size();i++) times[i]=out.get(i);		
		setTimings(times);		
	}
}
