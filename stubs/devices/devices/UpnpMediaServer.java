package devices;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in (test code) for a UPnP media server on loopback. SSDP: a UDP socket on an ephemeral
 * port answers an M-SEARCH for upnp:rootdevice with a unicast 200 reply whose LOCATION is the
 * device description. HTTP: /description.xml (MediaServer:1 with a ContentDirectory:1 service),
 * /cds.xml (its SCPD with the Browse action) and /cds/control, which answers a SOAP Browse
 * (BrowseDirectChildren) with a DIDL-Lite result from the folder tree it holds (0 is the root),
 * one page at a time: StartingIndex and RequestedCount pick the page, TotalMatches counts all.
 * By default it is "Test Media Server" with root / "Music" (1) / "Album" (2) / two audio items
 * (21, 22); a caller can give its own name, folders and songs.
 */
public class UpnpMediaServer extends LoopbackHttpDevice {

    private final DatagramSocket ssdp;
    private volatile boolean running = true;
    private final String friendlyName;
    /** Every object but the root: id to {parent id, title, artist (null for a folder)}. */
    private final Map<String, String[]> objects = new LinkedHashMap<>();

    public UpnpMediaServer() throws IOException {
        this("Test Media Server");
        addFolder("0", "1", "Music");
        addFolder("1", "2", "Album");
        addSong("2", "21", "First Song", "Test Artist");
        addSong("2", "22", "Second Song", "Test Artist");
    }

    /** A server with the given name and an empty root folder. */
    public UpnpMediaServer(String friendlyName) throws IOException {
        super();
        this.friendlyName = friendlyName;
        ssdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::ssdpLoop, "UPnP SSDP stand-in");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void addFolder(String parentId, String id, String title) {
        objects.put(id, new String[] {parentId, title, null});
    }

    /** A song in a folder; its album is the folder's title. */
    public synchronized void addSong(String parentId, String id, String title, String artist) {
        objects.put(id, new String[] {parentId, title, artist});
    }

    private String didl(String id, String[] o) {
        if (o[2] == null) {
            int count = 0;
            for (String[] child : objects.values()) {
                if (child[0].equals(id)) {
                    count++;
                }
            }
            return "<container id=\"" + id + "\" parentID=\"" + o[0] + "\" childCount=\"" + count + "\" restricted=\"1\"><dc:title>" + o[1]
                    + "</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>";
        }
        String album = objects.containsKey(o[0]) ? objects.get(o[0])[1] : "";
        return "<item id=\"" + id + "\" parentID=\"" + o[0] + "\" restricted=\"1\"><dc:title>" + o[1] + "</dc:title><upnp:artist>" + o[2] + "</upnp:artist>"
                + "<upnp:album>" + album + "</upnp:album><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<res duration=\"0:03:00.000\" protocolInfo=\"http-get:*:audio/mpeg:*\">http://127.0.0.1:" + getPort() + "/media/" + id + ".mp3</res></item>";
    }

    public int getSsdpPort() {
        return ssdp.getLocalPort();
    }

    public String getLocation() {
        return "http://127.0.0.1:" + getPort() + "/description.xml";
    }

    private void ssdpLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                if (msg.startsWith("M-SEARCH") && (msg.contains("upnp:rootdevice") || msg.contains("ssdp:all"))) {
                    // One reply with ST upnp:rootdevice also answers ssdp:all, where a real root
                    // device sends one reply for each of its devices and services.
                    String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + getLocation()
                            + "\r\nSERVER: Linux/5 UPnP/1.0 TestServer/1.0\r\nST: upnp:rootdevice\r\nUSN: uuid:4d696e69-444c-164e-9d41-0000000000aa::upnp:rootdevice\r\n\r\n";
                    byte[] r = reply.getBytes(StandardCharsets.US_ASCII);
                    ssdp.send(new DatagramPacket(r, r.length, p.getAddress(), p.getPort()));
                }
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                // next datagram
            }
        }
    }

    @Override
    protected Reply answer(String method, String path, String query, String body, HttpExchange ex) {
        switch (path) {
            case "/description.xml":
                return new Reply(200, "text/xml", "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                        + "<device><deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>" + friendlyName + "</friendlyName>"
                        + "<manufacturer>Test</manufacturer><modelName>TestServer</modelName><UDN>uuid:4d696e69-444c-164e-9d41-0000000000aa</UDN>"
                        + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:ContentDirectory:1</serviceType>"
                        + "<serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId><SCPDURL>/cds.xml</SCPDURL>"
                        + "<controlURL>/cds/control</controlURL><eventSubURL>/cds/event</eventSubURL></service></serviceList></device></root>");
            case "/cds.xml":
                return new Reply(200, "text/xml", "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList><action><name>Browse</name><argumentList>"
                        + arg("ObjectID", "in") + arg("BrowseFlag", "in") + arg("Filter", "in") + arg("StartingIndex", "in") + arg("RequestedCount", "in")
                        + arg("SortCriteria", "in") + arg("Result", "out") + arg("NumberReturned", "out") + arg("TotalMatches", "out") + arg("UpdateID", "out")
                        + "</argumentList></action></actionList><serviceStateTable><stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_BrowseFlag</name>"
                        + "<dataType>string</dataType><allowedValueList><allowedValue>BrowseMetadata</allowedValue><allowedValue>BrowseDirectChildren</allowedValue>"
                        + "</allowedValueList></stateVariable></serviceStateTable></scpd>");
            case "/cds/control":
                return browse(body);
            default:
                // The media URLs in res, the eventSubURL and any other path all get 404, so no
                // media is served and no event subscription works.
                return new Reply(404, "text/plain", "");
        }
    }

    private static String arg(String name, String direction) {
        return "<argument><name>" + name + "</name><direction>" + direction + "</direction></argument>";
    }

    private static String value(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private synchronized Reply browse(String body) {
        String id = value(body, "ObjectID");
        // the page asked for: StartingIndex on, at most RequestedCount objects (0 is all)
        int start = value(body, "StartingIndex") == null ? 0 : Integer.parseInt(value(body, "StartingIndex"));
        int count = value(body, "RequestedCount") == null ? 0 : Integer.parseInt(value(body, "RequestedCount"));
        StringBuilder list = new StringBuilder();
        int n = 0;
        int total = 0;
        for (Map.Entry<String, String[]> e : objects.entrySet()) {
            if (e.getValue()[0].equals(id)) {
                if (total >= start && (count == 0 || n < count)) {
                    list.append(didl(e.getKey(), e.getValue()));
                    n++;
                }
                total++;
            }
        }
        // Only BrowseDirectChildren is served; BrowseMetadata, which the SCPD lists and the
        // ContentDirectory standard requires, also gets the 701 fault.
        if (!"BrowseDirectChildren".equals(value(body, "BrowseFlag")) || !("0".equals(id) || objects.containsKey(id))) {
            return new Reply(500, "text/xml", "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                    + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                    + "<errorCode>701</errorCode><errorDescription>No such object</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
        }
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" + list + "</DIDL-Lite>";
        String escaped = didl.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return new Reply(200, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:BrowseResponse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">"
                + "<Result>" + escaped + "</Result><NumberReturned>" + n + "</NumberReturned><TotalMatches>" + total + "</TotalMatches><UpdateID>1</UpdateID>"
                + "</u:BrowseResponse></s:Body></s:Envelope>");
    }

    @Override
    public void close() {
        running = false;
        ssdp.close();
        super.close();
    }
}
