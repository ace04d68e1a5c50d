package devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (test code) for the mDNS responders of a network, on a loopback UDP port: it holds
 * service instances (instance name, service type such as "_musc._tcp.local", port, TXT entries)
 * and answers a PTR query for a type it holds with a DNS response sent back to the asker: the PTR
 * answer, then SRV, TXT and A (127.0.0.1) records, names compressed as real responders do.
 */
public class MdnsResponder implements AutoCloseable {

    private static class Service {
        final String instance;
        final String type;
        final int port;
        final Map<String, String> txt;

        Service(String instance, String type, int port, Map<String, String> txt) {
            this.instance = instance;
            this.type = type;
            this.port = port;
            this.txt = txt;
        }
    }

    private final DatagramSocket socket;
    private final List<Service> services = new ArrayList<>();
    private final List<String> queries = new ArrayList<>();
    private final Thread thread;

    public MdnsResponder() throws IOException {
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(this::serve, "mDNS stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Announces an instance; txt holds key=value entries. */
    public synchronized void addService(String instance, String type, int port, Map<String, String> txt) {
        services.add(new Service(instance, type, port, new LinkedHashMap<>(txt)));
    }

    /** The service types asked for so far. */
    public synchronized List<String> getQueries() {
        return new ArrayList<>(queries);
    }

    private void serve() {
        byte[] buf = new byte[1500];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
                String question = readName(packet.getData(), 12);
                List<Service> matching = new ArrayList<>();
                synchronized (this) {
                    queries.add(question);
                    for (Service s : services) {
                        if (s.type.equalsIgnoreCase(question)) {
                            matching.add(s);
                        }
                    }
                }
                for (Service s : matching) {
                    byte[] answer = answer(s);
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (SocketException closed) {
                return;
            } catch (IOException | RuntimeException e) {
                // a malformed query gets no answer
            }
        }
    }

    private static String readName(byte[] data, int pos) {
        StringBuilder name = new StringBuilder();
        int len;
        while ((len = data[pos++] & 0xFF) != 0) {
            if (name.length() > 0) {
                name.append('.');
            }
            name.append(new String(data, pos, len, StandardCharsets.US_ASCII));
            pos += len;
        }
        return name.toString();
    }

    private static void labels(ByteArrayOutputStream out, String name) {
        for (String label : name.split("[.]")) {
            byte[] b = label.getBytes(StandardCharsets.UTF_8);
            out.write(b.length);
            out.write(b, 0, b.length);
        }
    }

    private static void u16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }

    private static void record(ByteArrayOutputStream out, int type, byte[] rdata) {
        u16(out, type);
        u16(out, 0x8001); // IN, cache flush
        u16(out, 0);
        u16(out, 120); // TTL
        u16(out, rdata.length);
        out.write(rdata, 0, rdata.length);
    }

    /** A response: header, PTR type -> instance, then SRV, TXT and A of the instance. */
    private static byte[] answer(Service s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, 0); // id
        u16(out, 0x8400); // response, authoritative
        u16(out, 0); // questions
        u16(out, 1); // answers
        u16(out, 0);
        u16(out, 3); // additional records
        labels(out, s.type); // offset 12
        out.write(0);
        ByteArrayOutputStream ptr = new ByteArrayOutputStream();
        byte[] inst = s.instance.getBytes(StandardCharsets.UTF_8);
        ptr.write(inst.length);
        ptr.write(inst, 0, inst.length);
        ptr.write(0xC0);
        ptr.write(12);
        int instanceOffset = out.size() + 10;
        record(out, 12, ptr.toByteArray());

        String host = s.instance.replaceAll("[^A-Za-z0-9]", "") + ".local";
        ByteArrayOutputStream srv = new ByteArrayOutputStream();
        u16(srv, 0);
        u16(srv, 0);
        u16(srv, s.port);
        labels(srv, host);
        srv.write(0);
        out.write(0xC0);
        out.write(instanceOffset);
        int hostOffset = out.size() + 10 + 6;
        record(out, 33, srv.toByteArray());

        ByteArrayOutputStream txt = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : s.txt.entrySet()) {
            byte[] entry = (e.getKey() + "=" + e.getValue()).getBytes(StandardCharsets.UTF_8);
            txt.write(entry.length);
            txt.write(entry, 0, entry.length);
        }
        out.write(0xC0);
        out.write(instanceOffset);
        record(out, 16, txt.toByteArray());

        out.write(0xC0);
        out.write(hostOffset);
        record(out, 1, new byte[] {127, 0, 0, 1});
        return out.toByteArray();
    }

    @Override
    public void close() {
        socket.close();
    }
}
