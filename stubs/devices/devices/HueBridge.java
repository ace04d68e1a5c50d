package devices;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in (test code) for a Philips Hue bridge: its REST API under /api on loopback. Keeps users,
 * lights and groups; registering a user works only after pressLinkButton(). State changes are
 * applied and read back; errors come as [{"error":{"type","address","description"}}]. A search
 * for new lights (POST /lights) is "active" for the scan time; then the lights placed in range
 * join, /lights/new lists them and lastscan is the time the scan ended.
 */
public class HueBridge extends LoopbackHttpDevice {

    private boolean linkButton;
    private final Map<String, Boolean> users = new LinkedHashMap<>();
    private final JSONObject lights = new JSONObject(true);
    private final JSONObject groups = new JSONObject(true);
    private final JSONObject newLights = new JSONObject(true);
    private final JSONObject inRange = new JSONObject(true);
    private long scanMillis = 40000; // a real bridge searches for about 40 s
    private long scanEnd;
    private int nextGroup = 1;

    public HueBridge() throws IOException {
        super();
    }

    public synchronized void pressLinkButton() {
        linkButton = true;
    }

    public synchronized void addUser(String name) {
        users.put(name, Boolean.TRUE);
    }

    /** Adds a colour light with the given bridge id, off. */
    public synchronized void addLight(String id, String name) {
        lights.put(id, light(name));
    }

    /** Places a new light in range, off; the next search for new lights finds it. */
    public synchronized void placeLight(String id, String name) {
        inRange.put(id, light(name));
    }

    public synchronized void setScanMillis(long millis) {
        scanMillis = millis;
    }

    private static JSONObject light(String name) {
        JSONObject state = new JSONObject(true);
        state.put("on", false);
        state.put("bri", 254);
        state.put("hue", 0);
        state.put("sat", 0);
        state.put("reachable", true);
        JSONObject light = new JSONObject(true);
        light.put("state", state);
        light.put("type", "Extended color light");
        light.put("name", name);
        light.put("modelid", "LCT015");
        light.put("manufacturername", "Philips");
        light.put("swversion", "1.0");
        return light;
    }

    /** The stored state object of a light (on, bri, hue, sat, reachable). */
    public synchronized JSONObject lightState(String id) {
        return ((JSONObject) lights.get(id)).getJSONObject("state").clone();
    }

    public synchronized JSONObject group(String id) {
        JSONObject g = groups.getJSONObject(id);
        return g == null ? null : g.clone();
    }

    /** Adds a group of the given lights, as a POST to /groups would. */
    public synchronized void addGroup(String name, String... lightIds) {
        JSONObject req = new JSONObject(true);
        req.put("name", name);
        req.put("lights", new JSONArray(java.util.Arrays.<Object>asList((Object[]) lightIds)));
        groups("POST", null, null, req.toJSONString());
    }

    private static String error(int type, String address, String description) {
        JSONObject e = new JSONObject(true);
        e.put("type", type);
        e.put("address", address);
        e.put("description", description);
        JSONObject o = new JSONObject();
        o.put("error", e);
        JSONArray a = new JSONArray();
        a.add(o);
        return a.toJSONString();
    }

    private static JSONObject success(String key, Object value) {
        JSONObject v = new JSONObject(true);
        v.put(key, value);
        JSONObject o = new JSONObject();
        o.put("success", v);
        return o;
    }

    private static Reply json(String s) {
        return new Reply(200, "application/json", s);
    }

    @Override
    protected synchronized Reply answer(String method, String path, String query, String body, HttpExchange ex) {
        if ("active".equals(newLights.get("lastscan")) && System.currentTimeMillis() >= scanEnd) {
            // the scan has ended: the lights in range join
            for (Map.Entry<String, Object> e : inRange.entrySet()) {
                lights.put(e.getKey(), e.getValue());
                JSONObject found = new JSONObject(true);
                found.put("name", ((JSONObject) e.getValue()).getString("name"));
                newLights.put(e.getKey(), found);
            }
            inRange.clear();
            newLights.put("lastscan", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date(scanEnd)));
        }
        String[] p = path.replaceAll("/+$", "").split("/");
        // p[0]="" p[1]="api" p[2]=user p[3]=resource p[4]=id p[5]=sub
        if (p.length < 2 || !"api".equals(p[1])) {
            return new Reply(404, "text/plain", "not found");
        }
        if (p.length == 2) {
            if (!"POST".equals(method)) {
                return json(error(4, "/", "method, " + method + ", not available for resource, /"));
            }
            // The link button stays pressed here until the bridge is dropped, so registering keeps
            // working indefinitely; a real bridge accepts new users for only about 30 seconds
            // after the press.
            if (!linkButton) {
                return json(error(101, "", "link button not pressed"));
            }
            JSONObject req = JSON.parseObject(body.trim());
            if (req == null || req.getString("devicetype") == null) {
                return json(error(5, "/", "invalid/missing parameters in body"));
            }
            String user = UUID.randomUUID().toString().replace("-", "");
            users.put(user, Boolean.TRUE);
            JSONArray a = new JSONArray();
            a.add(success("username", user));
            return json(a.toJSONString());
        }
        if (!users.containsKey(p[2])) {
            return json(error(1, path.substring(4 + p[2].length()), "unauthorized user"));
        }
        String res = p.length > 3 ? p[3] : "";
        String id = p.length > 4 ? p[4] : null;
        String sub = p.length > 5 ? p[5] : null;
        switch (res) {
            case "config":
                // The configuration holds only name, modelid and a fixed apiversion, far fewer
                // fields than a real bridge reports, such as its bridge id, MAC address and
                // software version.
                JSONObject cfg = new JSONObject(true);
                cfg.put("name", "Philips hue");
                cfg.put("modelid", "BSB002");
                cfg.put("apiversion", "1.50.0");
                return json(cfg.toJSONString());
            case "lights":
                return lights(method, id, sub, body);
            case "groups":
                return groups(method, id, sub, body);
            default:
                return json(error(3, "/" + res, "resource, /" + res + ", not available"));
        }
    }

    private Reply lights(String method, String id, String sub, String body) {
        if (id == null) {
            if ("GET".equals(method)) {
                return json(lights.toJSONString());
            }
            if ("POST".equals(method)) {
                newLights.clear();
                newLights.put("lastscan", "active");
                scanEnd = System.currentTimeMillis() + scanMillis;
                JSONArray a = new JSONArray();
                a.add(success("/lights", "Searching for new devices"));
                return json(a.toJSONString());
            }
        } else if ("new".equals(id) && "GET".equals(method)) {
            JSONObject r = newLights.clone();
            if (!r.containsKey("lastscan")) {
                r.put("lastscan", "none");
            }
            return json(r.toJSONString());
        } else {
            JSONObject light = lights.getJSONObject(id);
            if (light == null) {
                return json(error(3, "/lights/" + id, "resource, /lights/" + id + ", not available"));
            }
            if (sub == null && "GET".equals(method)) {
                return json(light.toJSONString());
            }
            if (sub == null && "DELETE".equals(method)) {
                lights.remove(id);
                JSONArray a = new JSONArray();
                JSONObject o = new JSONObject();
                o.put("success", "/lights/" + id + " deleted");
                a.add(o);
                return json(a.toJSONString());
            }
            if (sub == null && "PUT".equals(method)) {
                // Every member of the body is copied into the light here, whereas on a real bridge
                // this resource changes only the name and rejects other parameters.
                return json(apply(light, JSON.parseObject(body.trim()), "/lights/" + id).toJSONString());
            }
            if ("state".equals(sub) && "PUT".equals(method)) {
                // State values are stored without the range checks a real bridge makes, and
                // without its error for setting bri or hue on a light that is off.
                return json(apply(light.getJSONObject("state"), JSON.parseObject(body.trim()), "/lights/" + id + "/state").toJSONString());
            }
        }
        return json(error(4, "/lights", "method, " + method + ", not available for resource"));
    }

    private Reply groups(String method, String id, String sub, String body) {
        if (id == null) {
            if ("GET".equals(method)) {
                return json(groups.toJSONString());
            }
            if ("POST".equals(method)) {
                JSONObject req = JSON.parseObject(body.trim());
                String gid = Integer.toString(nextGroup++);
                JSONObject g = new JSONObject(true);
                g.put("name", req.getString("name"));
                g.put("type", req.getString("type") != null ? req.getString("type") : "LightGroup");
                if (req.getString("class") != null) {
                    g.put("class", req.getString("class"));
                }
                g.put("lights", req.getJSONArray("lights") != null ? req.getJSONArray("lights") : new JSONArray());
                JSONObject action = new JSONObject(true);
                action.put("on", false);
                action.put("bri", 254);
                action.put("hue", 0);
                action.put("sat", 0);
                g.put("action", action);
                groups.put(gid, g);
                JSONArray a = new JSONArray();
                a.add(success("id", gid));
                return json(a.toJSONString());
            }
        } else {
            JSONObject g = groups.getJSONObject(id);
            if (g == null) {
                return json(error(3, "/groups/" + id, "resource, /groups/" + id + ", not available"));
            }
            if (sub == null && "GET".equals(method)) {
                JSONObject r = g.clone();
                boolean all = true;
                boolean any = false;
                for (Object l : g.getJSONArray("lights")) {
                    JSONObject light = lights.getJSONObject(String.valueOf(l));
                    boolean on = light != null && light.getJSONObject("state").getBooleanValue("on");
                    all &= on;
                    any |= on;
                }
                JSONObject st = new JSONObject(true);
                st.put("all_on", all);
                st.put("any_on", any);
                r.put("state", st);
                return json(r.toJSONString());
            }
            if (sub == null && "DELETE".equals(method)) {
                groups.remove(id);
                JSONArray a = new JSONArray();
                JSONObject o = new JSONObject();
                o.put("success", "/groups/" + id + " deleted");
                a.add(o);
                return json(a.toJSONString());
            }
            if (sub == null && "PUT".equals(method)) {
                return json(apply(g, JSON.parseObject(body.trim()), "/groups/" + id).toJSONString());
            }
            if ("action".equals(sub) && "PUT".equals(method)) {
                JSONObject change = JSON.parseObject(body.trim());
                JSONArray r = apply(g.getJSONObject("action"), change, "/groups/" + id + "/action");
                for (Object l : g.getJSONArray("lights")) {
                    JSONObject light = lights.getJSONObject(String.valueOf(l));
                    if (light != null) {
                        light.getJSONObject("state").putAll(change);
                    }
                }
                return json(r.toJSONString());
            }
        }
        return json(error(4, "/groups", "method, " + method + ", not available for resource"));
    }

    /** Copies each member of change into target and answers one success entry per member. */
    private static JSONArray apply(JSONObject target, JSONObject change, String address) {
        JSONArray a = new JSONArray();
        if (change == null) {
            return a;
        }
        for (Map.Entry<String, Object> e : change.entrySet()) {
            target.put(e.getKey(), e.getValue());
            a.add(success(address + "/" + e.getKey(), e.getValue()));
        }
        return a;
    }
}
