package devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in (test code) for a Logitech Harmony hub's XMPP-like XML stream on TCP, on 127.0.0.1
 * and an ephemeral port. Each connection carries one message and gets one reply: the stream
 * header gets the stream features; the pair iq (vnd.logitech.pair) gets a CDATA with a new
 * identity token; SASL PLAIN auth succeeds only with that token as user and password; the
 * config iq (from the token) gets the hub configuration as CDATA JSON, built from the activities
 * and devices it was given; holdAction press/hold/release of a function of one of those devices
 * gets exactly "<iq/>" and is recorded.
 */
public class HarmonyHub implements AutoCloseable {

    private final ServerSocket server;
    private final Thread thread;
    private volatile boolean running = true;
    private String identity;
    private boolean loggedIn;
    private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
    private final String[][] activities;
    private final Device[] devices;

    /** A device of the hub: id, label, manufacturer, model and its IR functions, in one control group. */
    public static class Device {
        final String id;
        final String label;
        final String manufacturer;
        final String model;
        final String[] functions;

        public Device(String id, String label, String manufacturer, String model, String... functions) {
            this.id = id;
            this.label = label;
            this.manufacturer = manufacturer;
            this.model = model;
            this.functions = functions;
        }

        /** The action the hub runs for a function, as the configuration gives it. */
        String action(String function) {
            return "{\"command\":\"" + function + "\",\"type\":\"IRCommand\",\"deviceId\":\"" + id + "\"}";
        }
    }

    /** A hub with one TV (40001: PowerOn, PowerOff) and the activities PowerOff and Watch TV. */
    public HarmonyHub() throws IOException {
        this(new String[][] {{"-1", "PowerOff"}, {"30001", "Watch TV"}}, new Device("40001", "Living Room TV", "Test", "T1", "PowerOn", "PowerOff"));
    }

    /** A hub with the given activities ({id, label} each) and devices. */
    public HarmonyHub(String[][] activities, Device... devices) throws IOException {
        this.activities = activities;
        this.devices = devices;
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(this::serve, "HarmonyHub stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized String getIdentity() {
        return identity;
    }

    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    /** "status action" of every accepted holdAction, e.g. "press {...PowerOn...}". */
    public List<String> getActions() {
        synchronized (actions) {
            return new ArrayList<>(actions);
        }
    }

    private void serve() {
        while (running) {
            // Each accepted connection is closed after one reply, unlike a real hub, whose XMPP
            // stream stays open across the whole login and command session.
            try (Socket s = server.accept()) {
                s.setSoTimeout(2000);
                String msg = readMessage(s.getInputStream());
                String reply = answer(msg);
                if (reply != null) {
                    OutputStream out = s.getOutputStream();
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    // let the app read the reply before the socket closes
                    s.setSoTimeout(3000);
                    try {
                        s.getInputStream().read();
                    } catch (IOException e) {
                        // closed or timed out
                    }
                }
            } catch (IOException e) {
                // next connection
            }
        }
    }

    private static boolean complete(String m) {
        return m.contains("</iq>") || m.contains("</auth>") || (m.contains("<stream:stream") && m.trim().endsWith(">"));
    }

    private static String readMessage(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        byte[] buf = new byte[1024];
        while (!complete(sb.toString())) {
            int n;
            try {
                n = in.read(buf);
            } catch (SocketTimeoutException e) {
                break;
            }
            if (n < 0) {
                break;
            }
            sb.append(new String(buf, 0, n, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static String attr(String xml, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String config() {
        StringBuilder sb = new StringBuilder("{\"activity\":[");
        for (int i = 0; i < activities.length; i++) {
            sb.append(i > 0 ? "," : "").append("{\"id\":").append(quote(activities[i][0])).append(",\"label\":").append(quote(activities[i][1])).append("}");
        }
        sb.append("],\"device\":[");
        for (int i = 0; i < devices.length; i++) {
            Device d = devices[i];
            sb.append(i > 0 ? "," : "").append("{\"id\":").append(quote(d.id)).append(",\"label\":").append(quote(d.label))
                    .append(",\"manufacturer\":").append(quote(d.manufacturer)).append(",\"model\":").append(quote(d.model))
                    .append(",\"controlGroup\":[{\"name\":\"Power\",\"function\":[");
            for (int j = 0; j < d.functions.length; j++) {
                sb.append(j > 0 ? "," : "").append("{\"name\":").append(quote(d.functions[j])).append(",\"label\":").append(quote(d.functions[j]))
                        .append(",\"action\":").append(quote(d.action(d.functions[j]))).append("}");
            }
            sb.append("]}]}");
        }
        return sb.append("]}").toString();
    }

    private boolean known(String action) {
        for (Device d : devices) {
            for (String f : d.functions) {
                if (d.action(f).equals(action)) {
                    return true;
                }
            }
        }
        return false;
    }

    synchronized String answer(String msg) {
        if (msg.contains("<stream:stream")) {
            return "<?xml version='1.0' encoding='iso-8859-1'?><stream:stream from='' id='1' version='1.0' xmlns='jabber:client' "
                    + "xmlns:stream='http://etherx.jabber.org/streams'><stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
                    + "<mechanism>PLAIN</mechanism></mechanisms></stream:features>";
        }
        if (msg.contains("<auth")) {
            Matcher m = Pattern.compile("<auth[^>]*>([^<]*)</auth>").matcher(msg);
            String creds = m.find() ? new String(Base64.getMimeDecoder().decode(m.group(1).trim()), StandardCharsets.UTF_8) : "";
            boolean ok = identity != null && creds.equals("username:" + identity + "@x.com\npassword:" + identity);
            loggedIn = ok;
            return ok ? "<success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"/>" : "<failure xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><not-authorized/></failure>";
        }
        String id = attr(msg, "id");
        String from = attr(msg, "from");
        if (msg.contains("vnd.logitech.pair")) {
            identity = UUID.randomUUID().toString();
            return "<iq id=\"" + id + "\" to=\"guest\" type=\"get\"><oa xmlns=\"connect.logitech.com\" mime=\"vnd.logitech.connect/vnd.logitech.pair\" "
                    + "errorcode=\"200\" errorstring=\"OK\"><![CDATA[serverIdentity=" + UUID.randomUUID() + ":hubId=106:identity=" + identity
                    + ":status=succeeded:productId=Pimento:friendlyName=Harmony Hub]]></oa></iq>";
        }
        if (identity == null || !identity.equals(from)) {
            return "<iq type=\"error\" id=\"" + id + "\"><error code=\"401\"/></iq>";
        }
        if (msg.contains("harmony.engine?config")) {
            return "<iq id=\"" + id + "\" type=\"get\"><oa xmlns=\"connect.logitech.com\" mime=\"vnd.logitech.harmony/vnd.logitech.harmony.engine?config\" "
                    + "errorcode=\"200\" errorstring=\"OK\"><![CDATA[" + config() + "]]></oa></iq>";
        }
        if (msg.contains("harmony.engine?holdAction")) {
            Matcher m = Pattern.compile("action=(.*):status=(press|hold|release)</oa>").matcher(msg);
            if (m.find() && known(m.group(1).replace("::", ":"))) {
                actions.add(m.group(2) + " " + m.group(1).replace("::", ":"));
                return "<iq/>";
            }
        }
        return "<iq type=\"error\" id=\"" + id + "\"><error code=\"400\"/></iq>";
    }

    @Override
    public void close() throws IOException {
        running = false;
        server.close();
    }
}
