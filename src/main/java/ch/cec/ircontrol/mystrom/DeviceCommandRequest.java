/*
 * Builds the JSON body for a POST to "/api/v1/device/" from the ColorAction that the wrapped
 * ReferenceCommand targets. The body holds an optional on/off "action", an optional hex "color",
 * and the "ramp" value, all nested under the object named by getKey(). The other overrides return
 * null, so this request sends no parameters and reports no state.
 */
package ch.cec.ircontrol.mystrom;

import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.command.ReferenceCommand;
import ch.cec.ircontrol.gateway.BaseGateway;
import ch.cec.ircontrol.gateway.HttpMethods;
import ch.cec.ircontrol.hue.PowerState;
import ch.cec.ircontrol.util.JsonObjectBuilder;

public class DeviceCommandRequest extends ApiRequest {

  private ReferenceCommand cmd;

  public DeviceCommandRequest(BaseGateway g, ReferenceCommand cmd) {
    super(g);
    this.cmd = cmd;
  }

  @Override
  public String getBody() {
    // With no target there is nothing to send, and getBody returns null instead of an empty
    // object.
    ColorAction c = cmd.getTarget();
    if (c != null) {
      JsonObjectBuilder post = new JsonObjectBuilder();
      JsonObjectBuilder content = new JsonObjectBuilder();
      // A state that is neither on nor off leaves out the "action" key, so only color and ramp are
      // sent.
      if (PowerState.on.equals(c.getState())) {
        content.putString("action", "on");
      }
      else if (PowerState.off.equals(c.getState())) {
        content.putString("action", "off");
      }
      String color = c.getColor();
      if (color != null) {
        String createCol = null;
        // A 7-character "#RRGGBB" value drops the '#' and gains the prefix "00", e.g. "#ff8800"
        // becomes "00FF8800".
        if (color.length() == 7) {
          createCol = "00"+color.substring(1).toUpperCase();
        }
        else {
          // A 9-character value only loses its first character and is upper-cased. Any other
          // length adds no "color" key.
          if (color.length() == 9) {
            createCol = color.substring(1).toUpperCase();
          }
        }
        if (createCol != null) {
          content.putString("color", createCol);
        }
      }
      // "ramp" is always written, even when neither action nor color is set.
      content.putInt("ramp", c.getRamp());
      post.putObject(getKey(), content);
      return post.toJson();
    }
    return null;
  }

  @Override
  public String getParameter(String parameter) {
    return null;
  }

  @Override
  public HttpMethods.Method getMethod() {
    return HttpMethods.Method.POST;
  }

  @Override
  public String getPath() {
   return "/api/v1/device/";
  }

  @Override
  public Object getState() {
    return null;
  }
}
