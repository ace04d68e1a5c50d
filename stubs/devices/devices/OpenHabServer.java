/*
 * Keeps items by name in insertion order and things in a list, and answers the REST paths from
 * them under one lock that addItem, addThing and getState share.
 */
package devices;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in (test code) for an openHAB server's REST API on loopback, under /rest: GET /rest
 * (version), /rest/uuid, /rest/items (list), GET /rest/items/NAME (item with its state), POST
 * /rest/items/NAME with a plain-text command (ON, OFF, a number, "h,s,b" ...), which becomes the
 * item's state, and GET /rest/things. Items and things are kept in memory.
 */
public class OpenHabServer extends LoopbackHttpDevice {

    private final String uuid = UUID.randomUUID().toString();
    private final Map<String, JSONObject> items = new LinkedHashMap<>();
    private final JSONArray things = new JSONArray();

    public OpenHabServer() throws IOException {
        super();
    }

    public String getUuid() {
        return uuid;
    }

    /** Adds an item of the given openHAB type (Switch, Dimmer, Color, String ...). */
    public synchronized void addItem(String name, String type, String label, String state) {
        JSONObject item = new JSONObject(true);
        item.put("link", "http://127.0.0.1:" + getPort() + "/rest/items/" + name);
        item.put("state", state);
        item.put("type", type);
        item.put("name", name);
        item.put("label", label);
        JSONObject desc = new JSONObject(true);
        desc.put("readOnly", false);
        desc.put("options", new JSONArray());
        item.put("stateDescription", desc);
        items.put(name, item);
    }

    /** Adds an ONLINE thing with one channel linked to the item. */
    public synchronized void addThing(String uid, String label, String itemType, String linkedItem) {
        JSONObject thing = new JSONObject(true);
        thing.put("UID", uid);
        thing.put("label", label);
        JSONObject status = new JSONObject(true);
        status.put("status", "ONLINE");
        status.put("statusDetail", "NONE");
        thing.put("statusInfo", status);
        JSONObject channel = new JSONObject(true);
        channel.put("uid", uid + ":power");
        channel.put("id", "power");
        channel.put("channelTypeUID", "binding:power");
        channel.put("itemType", itemType);
        channel.put("kind", "STATE");
        JSONArray linked = new JSONArray();
        linked.add(linkedItem);
        channel.put("linkedItems", linked);
        JSONArray channels = new JSONArray();
        channels.add(channel);
        thing.put("channels", channels);
        things.add(thing);
    }

    public synchronized String getState(String item) {
        return items.get(item).getString("state");
    }

    private static Reply json(String s) {
        return new Reply(200, "application/json", s);
    }

    @Override
    protected synchronized Reply answer(String method, String path, String query, String body, HttpExchange ex) {
        String p = path.replaceAll("/+$", "");
        if ("/rest".equals(p)) {
            JSONObject root = new JSONObject(true);
            root.put("version", "4");
            root.put("locale", "en_US");
            root.put("runtimeInfo", new JSONObject());
            return json(root.toJSONString());
        }
        if ("/rest/uuid".equals(p)) {
            return new Reply(200, "text/plain", uuid);
        }
        if ("/rest/things".equals(p)) {
            return json(things.toJSONString());
        }
        if ("/rest/items".equals(p)) {
            return json(new JSONArray(new java.util.ArrayList<Object>(items.values())).toJSONString());
        }
        if (p.startsWith("/rest/items/")) {
            String name = p.substring("/rest/items/".length());
            JSONObject item = items.get(name);
            if (item == null) {
                return new Reply(404, "application/json", "{\"error\":{\"message\":\"Item " + name + " does not exist!\",\"http-code\":404}}");
            }
            if ("GET".equals(method)) {
                return json(item.toJSONString());
            }
            if ("POST".equals(method)) {
                String command = body.trim();
                if (command.isEmpty()) {
                    return new Reply(400, "application/json", "{\"error\":{\"message\":\"no command\"}}");
                }
                // The command becomes the item's state at once, and only an empty command is
                // refused, whereas openHAB passes a command on to the item's bindings, so there
                // the state need not change.
                item.put("state", command);
                return new Reply(200, "text/plain", "");
            }
        }
        return new Reply(404, "text/plain", "not found");
    }
}
