/*
 * Adds an IR protocol combo box to the device form and keeps it in step with a BroadlinkIrTarget.
 * The box is filled with the templates from SetupDataManager. protocolSelector stays null until
 * attach runs, so reset, commit, setProtocolItem and getSelectedProtocol need attach first;
 * createTarget checks for null. reset selects the template whose id matches the stored protocol.
 * commit writes back the selected template's id. createTarget builds a new target from the form's
 * id, its gateway and the selected protocol.
 */
package ch.cec.ircontrol.broadlink;

import ch.cec.ircontrol.device.DeviceDescriptorFactory;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.setup.SetupDataManager;

/**
 * Editor for a Broadlink IR target with a selection of the IR protocol.
 */
public class IrTargetEditor extends DeviceDescriptorFactory
{
  private ComboBox protocolSelector;
  public IrTargetEditor(BroadlinkIrTarget target)
  {
	super(target);
  }

  @Override
  public void attach(FormBuilder builder)
  {
	super.attach(builder);
	builder.addSimpleLabel("IR Protocol");
	protocolSelector = builder.addComboBoxInline();
	protocolSelector.setInput(SetupDataManager.getInstance().getTemplates());
	builder.nextRow();
  }
  public void setProtocolItem(ProtocolDefinition protocolItem)
  {
	protocolSelector.setSelectedItem(protocolItem);
  }
  @Override
  public void reset()
  {
	super.reset();
	// With an empty or unknown protocol, the combo box keeps whatever selection it had.
	if (getModel().getProtocol() != null && getModel().getProtocol().length() != 0)
	{
	  ProtocolDefinition selectedProtocol = SetupDataManager.getInstance()
		  .getTemplate(getModel().getProtocol());
	  if (selectedProtocol != null)
	  {
		protocolSelector.setSelectedItem(selectedProtocol);
	  }
	}
  }

  @Override
  public void commit()
  {
	super.commit();
	ProtocolDefinition protocol = (ProtocolDefinition) protocolSelector.getSelectedItem();
	if (protocol != null)
	{
	  getModel().setProtocol(protocol.getId());
	}
	else
	{
	  // An empty string rather than null; the target's identityToXml skips the element in either
	  // case.
	  getModel().setProtocol("");
	}
  }

  @Override
  public BroadlinkIrTarget getModel()
  {
	return (BroadlinkIrTarget) super.getModel();
  }

  public String getSelectedProtocol()
  {
	Object selectedItem = protocolSelector.getSelectedItem();
	if (selectedItem != null)
	{
	  // Returns the item's toString, not the id that commit stores.
	  return selectedItem.toString();
	}
	else
	{
	  return null;
	}
  }

  @Override
  public UdpDevice createTarget()
  {
	BroadlinkIrTarget broadlink = new BroadlinkIrTarget();
	if (protocolSelector != null && protocolSelector.getSelectedItem() != null)
	{
	  broadlink.setProtocol(((ProtocolDefinition) protocolSelector.getSelectedItem()).getId());
	}
	broadlink.setId(getIdText());
	// getGateway() must return a gateway here, or this call throws NullPointerException.
	broadlink.setGateway(getGateway().getId());
	broadlink.reset();
	return broadlink;
  }
}
