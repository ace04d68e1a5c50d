/*
 * Models an IR command in one of three forms: a raw byte sequence, CCF text, or generic device,
 * subdevice and function numbers plus extras and a toggle flag. The XML constructor reads
 * whichever forms are present. idXml writes back only the first present form, in that order.
 * equals compares by the same forms. The complex, timed, repeating and trigger queries delegate to
 * an IrAction supplied later through setIrAction.
 */
package ch.cec.ircontrol.command;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.api.CodeEntry;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrTarget;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

public class IrCommand extends Command {

	// properties
	private byte[] irSequence;
	private String ccfData;
	private Integer device;
	private Integer subdevice;
	private Integer function;
	private String extras;
	private boolean toggle =false;
	

	// the IrAction being performed
	private IrAction irAction;
	
	
	/**
	 * Generic constructor with no remote; the test dialog passes -1 for fields left empty.
	 */
	public IrCommand(int i, int j, int k, boolean b) {
		super(null);
		device=i; subdevice=j; function=k; toggle=b;
	}

	public IrCommand(Device2 remote) {
		super(remote);
	}

	public IrCommand(Device2 remote, Node cmdNode) {
		super(remote, cmdNode);
		if (XmlUtils.isParsableAs(cmdNode, "irsequence", String.class)) {
			// The irsequence child holds the byte sequence in Base64 text.
			irSequence = Base64.decode(XmlUtils.getChildText(cmdNode, "irsequence"), Base64.DEFAULT);
		   } 
		if (XmlUtils.isParsableAs(cmdNode, "ccf", String.class)) {
			ccfData = XmlUtils.getChildText(cmdNode, "ccf");
		   } 
		// decode generic
		if (XmlUtils.isParsableAs(cmdNode, "function", Integer.class)) {
			if (XmlUtils.isParsableAs(cmdNode, "device", Integer.class))
				device=XmlUtils.getIntChildOrNull(cmdNode, "device");
			if (XmlUtils.isParsableAs(cmdNode, "subdevice", Integer.class))
				subdevice=XmlUtils.getIntChildOrNull(cmdNode, "subdevice");
			function=XmlUtils.getIntChildOrNull(cmdNode, "function");
			if (XmlUtils.isParsableAs(cmdNode, "extras", String.class))
				extras=XmlUtils.getChildText(cmdNode, "extras");
			// Only the exact text "true" sets toggle; any other value leaves it false.
			if (XmlUtils.isParsableAs(cmdNode, "toggle", String.class))
			   if ("true".equals(XmlUtils.getChildText(cmdNode, "toggle")))
			        toggle=true;
		}
		else if (remote instanceof IrTarget) {
			IrTarget irRemote = (IrTarget) remote;
			if (irRemote.getDevice()!=null) device=irRemote.getDevice();
			if (irRemote.getSubdevice()!=null) subdevice=irRemote.getSubdevice();
		}
	}

	@Override
	public EditItem getEditItem() {
		EditItem page = new LearnPage(this);
		return page;
	}

	@Override
	public String idXml(String prefix) {
		String out = super.idXml(prefix);
		// Priority goes to a non-empty sequence, then non-empty CCF, then the generic form when
		// both device and function are set; only one form is written.
		if( irSequence!=null && irSequence.length>0 )
		{
			out += prefix+"<irsequence>"+ Base64.encodeToString(irSequence, Base64.DEFAULT) + "</irsequence>\r\n";
		}
		else if( getCcf()!=null && getCcf().length() > 0 )
		{
			out += prefix+"<ccf>"+ getCcf()+"</ccf>\r\n";
		}
		else if (getDevice()!=null && getFunction()!=null)
		{
			//generic
			out += prefix+"<device>"+getDevice()+"</device>\r\n";
			out += prefix+"<subdevice>"+getSubdevice()+"</subdevice>\r\n";
			out += prefix+"<function>"+getFunction()+"</function>\r\n";
			if (extras!=null && extras.length()>0)
				out += prefix+"<extras>"+getExtras()+"</extras>\r\n";
			// The toggle element is written only when true, which matches the constructor treating
			// absence as false.
			if (toggle)
				out += prefix+"<toggle>true</toggle>\r\n";
		}
		return out;
	}

	public void setIrAction(IrAction item) {
		irAction=item;
	}
	@Override
	public void copyTo(Command copy) {
		super.copyTo(copy);
		if (copy instanceof IrCommand) {
			IrCommand icc=(IrCommand)copy;
			// The sequence array is shared, not copied; irAction is not copied.
			icc.irSequence=this.irSequence;
			icc.ccfData=this.ccfData;
			icc.device=device;
			icc.subdevice=subdevice;
			icc.function=function;
			icc.toggle=toggle;
			icc.extras=extras;
		}
	}

	@Override
	public Action toModel() {
			// Needs a non-null remote; the numeric constructor leaves it null.
			Device2 des=getRemote();
			return new IrAction(des.getId(),this.getKey());
	}

	@Override
	public IrCommand clone() {
		IrCommand nb=new IrCommand(getRemote());
		copyTo(nb);
		return nb;
	}

	public void setCcf(String ccf) {
		ccfData=ccf;	
	}
	
	public void setExtras(String extra) {
		extras=extra;	
	}
	public void setCcfFrom(CodeEntry irCode) {
		setCcf(irCode.getHexCode());
	}

	public void setDevice(Integer device) {
		this.device=device;
	}

	public void setFromTimings(ArrayList<Long> timeArray) {
		StringBuffer b = new StringBuffer();
		// Builds CCF text: header words 0000, 006D and 0000, then the timing count halved. For 5
		// timings, the integer division gives 0002.
		b.append(String.format("0000 %04X %04X %04X", 109, 0, (timeArray.size() )/2));   
		for (int index = 0; index < timeArray.size(); index++) {
	    	// Each timing is converted as microseconds at a 38000 Hz carrier, e.g. 9000 becomes
	    	// 9000*38000/1000000 = 342, written 0156. Values of 65536 cycles or more produce more
	    	// than four hex digits.
	    	b.append(String.format(" %04X", timeArray.get(index)*38000L/1000000L ));   
		}
		setCcf(b.toString());
	}

	public void setToggle(boolean toggle) {
		this.toggle=toggle;
		
	}

	public void setIrSequence(byte[] iR_SEQ) {
		irSequence=iR_SEQ;
	}

	public void setFunction(Integer function) {
		this.function=function;
	}

	public void setSubdevice(Integer subdevice) {
		this.subdevice=subdevice;
	}

	public String getCcf() {
		return ccfData;
	}

	public int getDelay() {
		// Returns the action's delay; throws if no action has been set.
		return irAction.getDelay();
	}

	public Integer getDevice() {
		return device;
	}

	public String getExtras() {
		return extras;
	}

	public Integer getFunction() {
		return function;
	}

	public byte[] getIrSequence() {
		return irSequence;
	}
	
	public Integer getSubdevice() {
		return subdevice;
	}

	public boolean isToggle() {
		return toggle;
	}

	public boolean isComplex() {
		if (irAction!=null) return irAction.isComplex();
		return false;
	}

	public boolean isRepeating() {
		// Needs setIrAction first; with no action set, this throws NullPointerException.
		return irAction.isRepeating();
	}

	public boolean isTimed() {
		if (irAction!=null) return irAction.isTimed();
		return false;
	}

	public boolean consumeTrigger() {
		if (irAction!=null) return irAction.consumeTrigger();
		return false;
	}

	
	@Override
	public boolean equals(Object object) {
		if (object instanceof IrCommand) { 
			IrCommand compareObj=(IrCommand)object;
			// Without CCF or sequence, generic matching needs a non-null, equal device and equal
			// functions (both null allowed). Subdevices must both be null or equal, e.g. 1/null/5
			// versus 1/null/5 matches but 1/2/5 versus 1/null/5 does not. A null device falls
			// through to false.
			if (StringUtils.isEmpty(ccfData)&&irSequence==null) {
					if (device!=null) {
					if (device.equals(compareObj.device)
							&& (function==null ? compareObj.function==null : function.equals(compareObj.function))) {
								if (subdevice==null&&compareObj.subdevice==null)
									return true;
								else if (subdevice!=null)
									return subdevice.equals(compareObj.subdevice); 
							}
						return false;
					}
			}
			else {
				// CCF text takes precedence; the sequences are compared by content only when
				// ccfData is null.
				if (ccfData!=null)
					return ccfData.equals(compareObj.ccfData);
					if (irSequence!=null)
					return Arrays.equals(irSequence, compareObj.irSequence);
			}
			return false;
		}
		// Objects that are not IrCommands go to the base equals.
		return super.equals(object);
	}
}
