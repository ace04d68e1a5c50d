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
 * (BrowseDirectChildren) with a DIDL-Lite result from a small folder tree: 0 = root with
 * "Music" (1); 1 with the folder "Album" (2); 2 with two audio items.
 */
public class UpnpMediaServer extends LoopbackHttpDevice {

    private final DatagramSocket ssdp;
    private volatile boolean running = true;
    private final Map<String, String> children = new LinkedHashMap<>();

    public UpnpMediaServer() throws IOException {
        super();
        children.put("0", "<container id=\"1\" parentID=\"0\" childCount=\"1\" restricted=\"1\"><dc:title>Music</dc:title>"
                + "<upnp:class>object.container.storageFolder</upnp:class></container>");
        children.put("1", "<container id=\"2\" parentID=\"1\" childCount=\"2\" restricted=\"1\"><dc:title>Album</dc:title>"
                + "<upnp:class>object.container.album.musicAlbum</upnp:class></container>");
        children.put("2", item("21", "First Song") + item("22", "Second Song"));
        ssdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::ssdpLoop, "UPnP SSDP stand-in");
        t.setDaemon(true);
        t.start();
    }

    private String item(String id, String title) {
        return "<item id=\"" + id + "\" parentID=\"2\" restricted=\"1\"><dc:title>" + title + "</dc:title><upnp:artist>Test Artist</upnp:artist>"
                + "<upnp:album>Album</upnp:album><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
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
                        + "<device><deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>Test Media Server</friendlyName>"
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

    private Reply browse(String body) {
        String id = value(body, "ObjectID");
        String list = children.get(id);
        if (!"BrowseDirectChildren".equals(value(body, "BrowseFlag")) || list == null) {
            return new Reply(500, "text/xml", "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                    + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                    + "<errorCode>701</errorCode><errorDescription>No such object</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
        }
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" + list + "</DIDL-Lite>";
        int n = list.split("<(container|item) ").length - 1;
        String escaped = didl.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return new Reply(200, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:BrowseResponse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">"
                + "<Result>" + escaped + "</Result><NumberReturned>" + n + "</NumberReturned><TotalMatches>" + n + "</TotalMatches><UpdateID>1</UpdateID>"
                + "</u:BrowseResponse></s:Body></s:Envelope>");
    }

    @Override
    public void close() {
        running = false;
        ssdp.close();
        super.close();
    }
}
