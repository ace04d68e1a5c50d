/*
 * Edit panel for an Intertechno gateway whose port field shows the shared static UDP port rather
 * than a per-gateway value.
 */
package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.editor.FormBuilder;

public class IntertechnoGatewayView extends GatewayPanelBase {

  private IntertechnoGateway gateway;

  public IntertechnoGatewayView(IntertechnoGateway device) {
    super(device);
    gateway = device;
  }

  @Override
  public void attach(FormBuilder form) {
    super.attach(form);
    getPortField().setText(Integer.toString(IntertechnoGateway.getPort2()));
  }

}
