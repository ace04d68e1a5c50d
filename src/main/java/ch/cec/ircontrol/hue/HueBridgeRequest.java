/*
 * Base for HTTP requests sent to a Hue bridge, holding the gateway that runs the request and the
 * resource it concerns. getError reads the bridge's reply from the parsed response: it looks for
 * an "error" object two levels down and returns that object's "description". resolveText and
 * getState return null here, so subclasses that report state must override them.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.HttpMethods;
import ch.cec.ircontrol.gateway.StatusSource;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;

public abstract class HueBridgeRequest extends HttpMethods implements StatusSource {
  private HueResource listener;
  private HueGateway bridge;

  public HueBridgeRequest(HueGateway bridge, HueResource resource) {
    this.bridge = bridge;
    this.listener = resource;
  }

  /**
   * Only the direct children of node are scanned, not deeper levels. The first JsonObject whose
   * name equals name wins; a null node or no match gives null.
   */
  public JsonObject findNode(JsonNode node, String name) {
    if (node != null) {
      JsonNode[] children = node.getChildren();
      for (JsonNode child : children) {
        if (child instanceof JsonObject) {
          JsonObject json = (JsonObject) child;
          if (json.getName() != null && json.getName().equals(name))
            return json;
        }
      }
    }
    return null;
  }

  @Override
  public String resolveText(String key) {
    return null;
  }

  public HueResource getListener() {
    return listener;
  }

  @Override
  public String getError() {
    // A missing response counts as a failure, so callers that test getError() == null never treat
    // "no reply" as success.
    if (getResponse() == null)
      return "Unknown Error";
    // Descends first child, then that node's first child. A null at either level makes findNode
    // return null, which ends up reported as no error.
    JsonNode node = getResponse().getChild(0);
    if (node != null) {
      node = node.getChild(0);
    }
    JsonObject error = findNode(node, "error");
    if (error != null) {
      return error.getProperty("description");
    }
    // Null is the success signal for callers.
    return null;
  }

  @Override
  public Object getState() {
    return null;
  }

  public HueGateway getBridge() {
    return bridge;
  }
}
