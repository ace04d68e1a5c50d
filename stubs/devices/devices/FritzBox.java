/*
 * answer overrides the request hook of LoopbackHttpDevice and is synchronized with the setup
 * methods, so plugs, thermostats and sessions share one lock. Each SessionInfo reply draws a new
 * challenge into the single challenge field, so a login response is only accepted against the last
 * challenge handed out. Session ids stay in the map until expireSessions clears it.
 */
package devices;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in (test code) for a FRITZ!Box on loopback: /login_sid.lua with the MD5 challenge
 * (response = challenge-md5(UTF-16LE "challenge-password")) and
 * /webservices/homeautoswitch.lua for DECT plugs (switch 512 + power meter 128) and thermostats
 * (hkr 64), each with the name and temperature it was added with. Plain-text answers are sent chunked, XML with Content-Length. An unknown or expired
 * session id gets 403. expireSessions() drops all sessions.
 */
public class FritzBox extends LoopbackHttpDevice {

    private static final String NO_SID = "0000000000000000";

    private final String user;
    private final String password;
    private final Random random = new Random();
    private final Map<String, Boolean> sessions = new LinkedHashMap<>();
    private String challenge;
    private final Map<String, Plug> plugs = new LinkedHashMap<>();
    private final Map<String, Thermostat> thermostats = new LinkedHashMap<>();
    private int logins;

    static class Plug {
        String name;
        boolean on;
        int power; // mW
        int energy; // Wh
        int celsius; // tenths of a degree
    }

    static class Thermostat {
        String name;
        int tist; // half degrees
        int tsoll; // half degrees
    }

    public FritzBox(String user, String password) throws IOException {
        super();
        this.user = user;
        this.password = password;
    }

    public synchronized void addPlug(String ain, String name, int powerMw, int energyWh, int celsiusTenths) {
        Plug p = new Plug();
        p.name = name;
        p.power = powerMw;
        p.energy = energyWh;
        p.celsius = celsiusTenths;
        plugs.put(ain, p);
    }

    public synchronized void addThermostat(String ain, String name, int tistHalf, int tsollHalf) {
        Thermostat t = new Thermostat();
        t.name = name;
        t.tist = tistHalf;
        t.tsoll = tsollHalf;
        thermostats.put(ain, t);
    }

    public synchronized boolean isOn(String ain) {
        return plugs.get(ain).on;
    }

    public synchronized int getTargetHalfDegrees(String ain) {
        return thermostats.get(ain).tsoll;
    }

    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** Number of successful logins so far. */
    public synchronized int getLogins() {
        return logins;
    }

    static String md5Utf16(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_16LE));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply xml(String s) {
        return new Reply(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + s);
    }

    private static Reply text(String s) {
        return new Reply(200, "text/plain", s.getBytes(StandardCharsets.UTF_8), true);
    }

    private static Reply forbidden() {
        return new Reply(403, "text/html", "<html><body>403 Forbidden</body></html>");
    }

    private String sessionInfo(String sid) {
        challenge = Integer.toHexString(0x10000000 + random.nextInt(0x7fffffff - 0x10000000));
        // BlockTime is always 0 here, whereas a real FRITZ!Box raises it after failed logins and
        // refuses logins while it runs.
        return "<SessionInfo><SID>" + sid + "</SID><Challenge>" + challenge + "</Challenge><BlockTime>0</BlockTime></SessionInfo>";
    }

    @Override
    protected synchronized Reply answer(String method, String path, String query, String body, HttpExchange ex) {
        if ("/login_sid.lua".equals(path)) {
            String response = param(query, "response");
            String sid = param(query, "sid");
            // The version and logout parameters are ignored, so only the MD5 challenge is offered
            // and a sid stays valid after a logout request, unlike current FRITZ!OS.
            if (response != null) {
                String expected = challenge + "-" + md5Utf16(challenge + "-" + password);
                if (challenge != null && user.equals(param(query, "username")) && expected.equals(response)) {
                    String newSid = String.format("%016x", random.nextLong() | 1L);
                    sessions.put(newSid, Boolean.TRUE);
                    logins++;
                    return xml(sessionInfo(newSid));
                }
                return xml(sessionInfo(NO_SID));
            }
            return xml(sessionInfo(sid != null && sessions.containsKey(sid) ? sid : NO_SID));
        }
        if (!"/webservices/homeautoswitch.lua".equals(path)) {
            return new Reply(404, "text/html", "not found");
        }
        if (!sessions.containsKey(param(query, "sid"))) {
            return forbidden();
        }
        String cmd = param(query, "switchcmd");
        String ain = param(query, "ain");
        if ("getdevicelistinfos".equals(cmd)) {
            StringBuilder sb = new StringBuilder("<devicelist version=\"1\">");
            int id = 16;
            for (Map.Entry<String, Plug> e : plugs.entrySet()) {
                Plug p = e.getValue();
                sb.append("<device identifier=\"").append(e.getKey()).append("\" id=\"").append(id++)
                        .append("\" functionbitmask=\"2944\" fwversion=\"04.16\" manufacturer=\"AVM\" productname=\"FRITZ!DECT 200\">")
                        .append("<present>1</present><name>").append(p.name).append("</name>")
                        .append("<switch><state>").append(p.on ? 1 : 0).append("</state><mode>manuell</mode><lock>0</lock><devicelock>0</devicelock></switch>")
                        .append("<powermeter><voltage>230000</voltage><power>").append(p.on ? p.power : 0).append("</power><energy>").append(p.energy).append("</energy></powermeter>")
                        .append("<temperature><celsius>").append(p.celsius).append("</celsius><offset>0</offset></temperature></device>");
            }
            for (Map.Entry<String, Thermostat> e : thermostats.entrySet()) {
                Thermostat t = e.getValue();
                sb.append("<device identifier=\"").append(e.getKey()).append("\" id=\"").append(id++)
                        .append("\" functionbitmask=\"320\" fwversion=\"04.94\" manufacturer=\"AVM\" productname=\"Comet DECT\">")
                        .append("<present>1</present><name>").append(t.name).append("</name>")
                        .append("<temperature><celsius>").append(t.tist * 5).append("</celsius><offset>0</offset></temperature>")
                        .append("<hkr><tist>").append(t.tist).append("</tist><tsoll>").append(t.tsoll).append("</tsoll><absenk>32</absenk><komfort>42</komfort>")
                        .append("<lock>0</lock><devicelock>0</devicelock><errorcode>0</errorcode><batterylow>0</batterylow></hkr></device>");
            }
            return xml(sb.append("</devicelist>").toString());
        }
        Plug p = plugs.get(ain);
        Thermostat t = thermostats.get(ain);
        if (p == null && t == null) {
            return new Reply(400, "text/plain", "unknown ain");
        }
        switch (cmd == null ? "" : cmd) {
            case "setswitchon":
                p.on = true;
                return text("1");
            case "setswitchoff":
                p.on = false;
                return text("0");
            case "getswitchstate":
                return text(p.on ? "1" : "0");
            case "getswitchpower":
                return text(Integer.toString(p.on ? p.power : 0));
            case "getswitchenergy":
                return text(Integer.toString(p.energy));
            case "gettemperature":
                return text(Integer.toString(t != null ? t.tist * 5 : p.celsius));
            case "gethkrtsoll":
                return text(Integer.toString(t.tsoll));
            case "sethkrtsoll":
                t.tsoll = Integer.parseInt(param(query, "param"));
                return text(Integer.toString(t.tsoll));
            default:
                return new Reply(400, "text/plain", "unknown switchcmd");
        }
    }
}
