/*
 * Builds the text of a sendir request for a target's module and port from an IR sequence command.
 * serialize first runs prepareCode, which takes the code from a stored raw sequence, a CCF string,
 * or a protocol encoding of device, subdevice and function. It then prefixes the code with the
 * address and a sequence number.
 */
package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.util.StringUtils;

public class IrSendCommand extends GcCommand {

	private String code;
	private IrSequenceCommand irCommand;
	private GcItachTarget target;
	private boolean toggle = false;
	private int repeat;

	public IrSendCommand(GcItachTarget target, IrSequenceCommand irCommand) {
		this(target, irCommand, 1);
	}

	public IrSendCommand(GcItachTarget target, IrSequenceCommand irCommand, int repeat) {
		this.irCommand = irCommand;
		this.target = target;
		this.repeat = repeat;
	}

	/**
	 * Shared by all instances and incremented only for single sends; sends with any other repeat
	 * count go out with 0.
	 */
	private static int sequence = 0;

	private String withRepeatCount(String code, int repeatCount) {
		// replace the field between the first and the second "," with the repeat count
		int idcx1 = code.indexOf(",");
		// Needs a non-empty first field and a second comma, otherwise the code is returned
		// unchanged. Example: "38000,1,1,342" with a count of 3 gives "38000,3,1,342".
		if (idcx1 >= 1) {
			int idcx2 = code.indexOf(",", idcx1 + 1);
			if (idcx2 > idcx1) {
				code = code.substring(0, idcx1) + "," + Integer.toString(repeatCount) + code.substring(idcx2);
			}

		}
		return code;
	}

	private String buildIrCode(String scode, int repeatCount, int emitter) {
		StringBuffer sb = new StringBuffer();
		// second hex word holds the carrier period, the timings start at the fifth word
		String[] parts = scode.split(" ");
		// Example: a second word of "006D" is 109, and 1000000 / (109 * 0.241246) truncates to
		// 38028.
		int frequency = (int) (1000000 / (Integer.parseInt(parts[1], 16) * 0.241246));
		sb.append(frequency);
		String emit = "1";
		// The emitter index is shifted to start at one: 0 becomes "1" and 2 becomes "3", and a
		// negative index falls back to "1".
		if(emitter >= 0) {
			emit = Integer.toString(emitter + 1);
		}
		sb.append("," + Integer.toString(repeatCount) + "," + emit);
		int c;
		for (int i = 4; i < parts.length; i++) {
			c = Integer.parseInt(parts[i], 16);
			sb.append(",");
			sb.append(c);
		}
		return sb.toString();
	}

	private void prepareCode() {
		if (!StringUtils.isEmpty(irCommand.getSequence()) && irCommand.getDevice() == null) {
			code = irCommand.getSequence();
			// A raw sequence is sent as stored unless more than one repetition is requested.
			if (repeat <= 1) {
				return;
			}
			code = withRepeatCount(code, repeat);
			return;
		}
		if (!StringUtils.isEmpty(irCommand.getCcf())) {
			code = buildIrCode(irCommand.getCcf(), repeat, 0);
			return;
		}
		// Without both a device and a function, the method returns without setting code.
		if (irCommand.getDevice() == null || irCommand.getFunction() == null) {
			return;
		}
		String module = target.getProtocol();
		ProtocolDefinition emiDef = DeviceStore.getInstance().getModule(module);
		if (emiDef == null) {
			Log.logWithoutThrowable("IR Protocol not fount " + target.getProtocol(), LogCategory.CONFIGURATION);
			return;
		}
		emiDef.prepare();
		int emitter = emiDef.getEmitter();

		Integer deviceId = irCommand.getDevice();
		Integer reference = irCommand.getSubdevice();
		// The toggle flag is passed to the encoder as 1 or 0.
		String scode = emiDef.encode(deviceId, reference, irCommand.getFunction(), irCommand.getExtras(), toggle ? 1 : 0);
		if(irCommand.isToggle()) {
			Log.log("Send IR Code to " + target.getId() + ": " + target.getProtocol() + " / " + irCommand.getDevice() + " / " + irCommand.getSubdevice() + " / " + irCommand.getFunction() + " / toggle: " + toggle, LogCategory.GATEWAYCOMM);
		} else {
			Log.log("Send IR Code to " + target.getId() + ": " + target.getProtocol() + " / " + irCommand.getDevice() + " / " + irCommand.getSubdevice() + " / " + irCommand.getFunction(), LogCategory.GATEWAYCOMM);
		}
		code = buildIrCode(scode, repeat, emitter);
	}

	@Override
	public String serialize() {
		prepareCode();
		int seq = 0;
		if (repeat == 1) {
			seq = ++sequence;
		}
		return "sendir," + target.getModule() + ":" + target.getPort() + "," + Integer.toString(seq) + "," + code
				+ "\r\n";
	}

	@Override
	public void handleReply(String reply) {
	}

	public void setToggle(boolean toggle) {
		this.toggle = toggle;
	}

}
