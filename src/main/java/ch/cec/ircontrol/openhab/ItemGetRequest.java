/*
 * Plain GET of one openHAB item at the gateway's REST path plus "/items/" and the item name,
 * sending no request body.
 */
package ch.cec.ircontrol.openhab;

import ch.cec.ircontrol.gateway.HttpMethods;

public class ItemGetRequest extends OpenHabRequest {

  private String itemName;

  
	public ItemGetRequest( OpenHabGateway gateway, OpenHabThing device, String item ) {
		super( gateway, device );
		this.itemName = item;
	}


  @Override
  public HttpMethods.Method getMethod() {
    return HttpMethods.Method.GET;
  }


  @Override
  public String getPath() {
    return getGateway().getRestPath() + "/items/" + itemName;
  }


  @Override
  public String getBody() {
    return null;
  }

}
