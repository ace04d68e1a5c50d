/*
 * Serves the switch and bulb endpoints from a few synchronized fields that the test setters change
 * and the getters read back, and answer() takes the same lock, so an HTTP call and a setter never
 * interleave.
 */
package devices;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in (test code) for a myStrom WiFi Switch 2 and a myStrom bulb on loopback. The switch
 * answers /relay?state=0|1, /report ({"power","relay","temperature"}) and /temp; its power is the
 * load while the relay is on, its temperature the one setTemperature() gave (22.47 by default). The bulb answers GET /api/v1/device/ with its state and POST
 * /api/v1/device/ with {"<mac>":{"action","color","ramp"}}. pressButton() plays a myStrom button:
 * it calls the app's web server with GET /&lt;mac without colons&gt;-&lt;single|double|long&gt;.
 */
public class MyStromDevice extends LoopbackHttpDevice {

    private boolean relay;
    private double load = 40.5;
    private double temperature = 22.47;
    private final String bulbMac;
    private boolean bulbOn;
    private String bulbColor = "00FFFFFF";
    private int ramp;

    public MyStromDevice(String bulbMac) throws IOException {
        super();
        this.bulbMac = bulbMac;
    }

    public synchronized boolean isRelayOn() {
        return relay;
    }

    public synchronized void setLoad(double watt) {
        this.load = watt;
    }

    public synchronized void setTemperature(double celsius) {
        this.temperature = celsius;
    }

    public synchronized boolean isBulbOn() {
        return bulbOn;
    }

    public synchronized String getBulbColor() {
        return bulbColor;
    }

    public synchronized int getRamp() {
        return ramp;
    }

    @Override
    protected synchronized Reply answer(String method, String path, String query, String body, HttpExchange ex) {
        switch (path) {
            case "/relay": {
                String state = param(query, "state");
                if ("1".equals(state)) {
                    relay = true;
                } else if ("0".equals(state)) {
                    relay = false;
                } else {
                    return new Reply(400, "text/plain", "state must be 0 or 1");
                }
                return new Reply(200, "application/json", "");
            }
            case "/report":
                // The power here is the load setLoad() gave (40.5 W by default) while the relay is
                // on and 0.0 while it is off, whereas a real switch reports the power it measures.
                return new Reply(200, "application/json", String.format(Locale.ROOT,
                        "{\"power\":%.2f,\"relay\":%b,\"temperature\":%.2f}", relay ? load : 0.0, relay, temperature));
            case "/temp":
                // The measured value is always the set temperature plus a fixed 2.00, unlike a
                // real switch, which reads its sensor.
                return new Reply(200, "application/json", String.format(Locale.ROOT,
                        "{\"measured\":%.2f,\"compensation\":2.00,\"compensated\":%.2f}", temperature + 2, temperature));
            case "/api/v1/device":
            case "/api/v1/device/":
                if ("POST".equals(method)) {
                    JSONObject all = JSON.parseObject(body.trim());
                    JSONObject mine = all == null ? null : all.getJSONObject(bulbMac);
                    if (mine == null) {
                        return new Reply(404, "application/json", "{}");
                    }
                    for (Map.Entry<String, Object> e : mine.entrySet()) {
                        if ("action".equals(e.getKey())) {
                            String a = String.valueOf(e.getValue());
                            bulbOn = "on".equals(a) || ("toggle".equals(a) ? !bulbOn : bulbOn && !"off".equals(a));
                        } else if ("color".equals(e.getKey())) {
                            bulbColor = String.valueOf(e.getValue());
                        } else if ("ramp".equals(e.getKey())) {
                            ramp = Integer.parseInt(String.valueOf(e.getValue()));
                        }
                    }
                }
                return new Reply(200, "application/json", bulbState());
            default:
                return new Reply(404, "text/plain", "not found");
        }
    }

    /** A myStrom button press sent to the app's button server; returns the HTTP status. */
    public static int pressButton(String host, int port, String macWithoutColons, String press) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "http://" + host + ":" + port + "/" + macWithoutColons + "-" + press).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        int status = c.getResponseCode();
        c.disconnect();
        return status;
    }

    private String bulbState() {
        JSONObject st = new JSONObject(true);
        st.put("type", "rgblamp");
        st.put("on", bulbOn);
        st.put("color", bulbColor.substring(2));
        st.put("mode", "rgb");
        st.put("ramp", ramp);
        JSONObject root = new JSONObject(true);
        root.put(bulbMac, st);
        return root.toJSONString();
    }
}
