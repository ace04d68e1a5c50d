/*
 * UDP-controlled power target whose command texts are generated by an IrCommand model. The model
 * is chosen by a model type string. The XML constructor picks the IrCommand subclass from the
 * model element's type attribute and then builds on, off and optional reset UdpCommands from the
 * model's buildCommand output. setModel rebuilds those commands, and identityToXml writes the type
 * and the model back out. Commands are looked up by the fixed ids on, off and reset.
 */
package ch.cec.ircontrol.device;

import org.w3c.dom.Node;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.UdpCommand;
import ch.cec.ircontrol.ircommand.CodeCommand;
import ch.cec.ircontrol.ircommand.CodeCommandAlt;
import ch.cec.ircontrol.ircommand.IrCommand;
import ch.cec.ircontrol.ircommand.SelectorCommand;
import ch.cec.ircontrol.ircommand.SelectorCommandAlt;
import ch.cec.ircontrol.ircommand.SelectorCommandVariant;
import ch.cec.ircontrol.util.XmlUtils;

public class ItPowerTarget extends UdpDevice {
	private UdpCommand onCommand;
	private UdpCommand offCommand;
	private UdpCommand resetCommand;
	private IrCommand model;
	/**
	 * Written to the XML type attribute. It is stored apart from model, so setModel and
	 * setModelType both have to be called to keep them matching, as the editor's commit does.
	 */
	private String modelType;
	
	
	public ItPowerTarget(Node node) {
		super(node);
		
		// An unknown or missing model type leaves model null; the target is then disabled, as a
		// target whose data does not parse, and is not loaded.
		Node modelnode = XmlUtils.findChild(node, "model");
		if (modelnode != null) {
			modelType = XmlUtils.getAttribute(modelnode, "type");

			if ("CMR-1000".equals(modelType)) {
				model = new CodeCommand(modelnode);
			} else if ("ITL-500".equals(modelType)) {
				model = new SelectorCommandAlt(modelnode);
			} else if ("ITLR-7000".equals(modelType) || "ITR-7000".equals(modelType)) {
				// accepts both names used for the 7000 model
				model = new SelectorCommandVariant(modelnode);
			} else if ("ITR-3500".equals(modelType)) {
				model = new CodeCommandAlt(modelnode);
			} else if ("ITLR-3500".equals(modelType)) {
				model = new SelectorCommand(modelnode);
			}
		}
		
		if (model != null) {
			initCommands();
		} else {
			setEnabled(false);
		}
	}
	
	/**
	 * Needs a non-null model. On and off commands are always created; reset exists only when the
	 * model's buildCommand("reset") returns text, otherwise resetCommand stays as it was.
	 */
	private void initCommands() {
		onCommand = new UdpCommand(this);
		onCommand.setId("on");
		onCommand.setUdpText(model.buildCommand("on"));
		
		offCommand = new UdpCommand(this);
		offCommand.setId("off");
		offCommand.setUdpText(model.buildCommand("off"));

		String s = model.buildCommand("reset");
		if (s != null) {
			resetCommand = new UdpCommand(this);
			resetCommand.setId("reset");
			resetCommand.setUdpText(s);
		}
	}
	
	public ItPowerTarget() {
	}
	
	/**
	 * Any other id returns null. So does "reset" when the model gave no reset text.
	 */
	@Override
	public Command getCommand(String id) {
		if ("on".equals(id)) {
			return onCommand;
		} else if ("off".equals(id)) {
			return offCommand;
		} else if ("reset".equals(id)) {
			return resetCommand;
		}
		
		return null;
	}
	
	public IrCommand getModel() {
		return model;
	}
	
	@Override
	public boolean isSupported() {
		return false;
	}
	
	@Override
	public ItPowerTarget clone() {
		// The no-arg constructor leaves every field null; copyTo fills them.
		ItPowerTarget t = new ItPowerTarget();
		copyTo(t);
		return t;
	}
	
	@Override
	public void copyTo(Device2 ndevice) {
		super.copyTo(ndevice);
		ItPowerTarget it = (ItPowerTarget)ndevice;
		it.modelType = modelType;
		// The model object is passed by reference, so both targets hold the same model, while the
		// commands are cloned.
		it.model = model;
		if (onCommand != null) {
			it.onCommand = onCommand.clone();
		}
		if (offCommand != null) {
			it.offCommand = offCommand.clone();
		}
		if (resetCommand != null) {
			it.resetCommand = resetCommand.clone();
		}
	}
	
	public void setModel(IrCommand model) {
		this.model = model;
		// The model must not be null, because initCommands calls it straight away; each call
		// replaces the on and off commands.
		initCommands();
	}
	
	public void setModelType(String modelType) {
		this.modelType = modelType;
	}
	
	@Override
	public String getTypeName() {
		return "Intertechno Power Target";
	}

	@Override
	public TargetEditor createEditor() {
		return new ItPowerTargetEditor(this);
	}

	@Override
	public boolean isInitialized() {
		return true;
	}
	
	@Override
	public boolean isGatewayLinked() {
		return false;
	}
	
	@Override
	public String identityToXml(String prefix) {
		String xml = super.identityToXml(prefix);
		// The model's own XML is nested inside the model element with one more tab, matching what
		// the Node constructor reads back.
		xml += prefix + "<model type=\"" + modelType + "\">";
		xml += model.toXml(prefix + "\t");
		xml += prefix + "</model>";
		return xml;
	}

	@Override
	public boolean isCommandCapable() {
		return true;
	}
	
	@Override
	public Command[] getCommands() {
		// Commands are returned in the order on, off, reset; reset appears only if the model
		// supplied it.
		if (resetCommand != null) {
			return new Command[] {onCommand, offCommand, resetCommand};
		} else {
			return new Command[] {onCommand, offCommand};
		}
	}

	@Override
	public String getDisplayType() {
		return "IT Power Target";
	}

	@Override
	public boolean isSendable() {
		return false;
	}

	@Override
	public String getType() {
		return "Intertechno";
	}

	@Override
	public boolean supportsLearning() {
		return true;
	}
	
}
