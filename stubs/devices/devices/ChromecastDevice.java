/*
 * Runs a TLS listener on loopback whose accept thread gives each client its own daemon thread;
 * that thread reads length-prefixed frames, decodes them with CastMessage.parse, has the
 * synchronized answer method choose a reply by namespace and type, and writes any reply back
 * framed the same way. Volume, mute, player state and track are shared by every connection and
 * guarded by the object's lock, so a change made over one connection shows in every later status.
 * The constructor runs the JDK's keytool for the key store and deletes the file once loaded, so it
 * needs a JDK with keytool. close() clears running and closes the listener, which ends the accept
 * loop.
 */
package devices;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in (test code) for a Chromecast: CASTV2 over TLS on 127.0.0.1 and an ephemeral port (8009
 * on the device). Frames are a 4-byte big-endian length and a CastMessage protobuf (fields 1
 * protocol version, 2 source id, 3 destination id, 4 namespace, 5 payload type 0=string 1=binary,
 * 6 utf8 payload, 7 binary payload), coded here with protobuf-java's streams. Answers the device
 * auth challenge, CONNECT/CLOSE, PING with PONG, receiver GET_STATUS and SET_VOLUME with
 * RECEIVER_STATUS (the requestId echoed), and media GET_STATUS, PLAY, PAUSE and STOP with
 * MEDIA_STATUS. A media app (Default Media Receiver) is running and playing one track, whose
 * title, duration and position setTrack() gives (by default "Test Track", 215.8 s, at 42.5 s). The TLS
 * key is a throwaway self-signed one made with the JDK's keytool.
 */
public class ChromecastDevice implements AutoCloseable {

    static final String NS_CONNECTION = "urn:x-cast:com.google.cast.tp.connection";
    static final String NS_HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat";
    static final String NS_RECEIVER = "urn:x-cast:com.google.cast.receiver";
    static final String NS_MEDIA = "urn:x-cast:com.google.cast.media";
    static final String NS_AUTH = "urn:x-cast:com.google.cast.tp.deviceauth";

    private final ServerSocket server;
    private volatile boolean running = true;
    private float volume = 0.5f;
    private boolean muted;
    private String playerState = "PLAYING";
    private String title = "Test Track";
    private double duration = 215.8;
    private double position = 42.5;
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /** One CASTV2 message. */
    static final class CastMessage {
        String source = "";
        String destination = "";
        String namespace = "";
        boolean binary;
        String utf8 = "";
        byte[] bin = new byte[0];

        static CastMessage parse(byte[] data) throws IOException {
            CastMessage m = new CastMessage();
            CodedInputStream in = CodedInputStream.newInstance(data);
            int tag;
            while ((tag = in.readTag()) != 0) {
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case 2: m.source = in.readString(); break;
                    case 3: m.destination = in.readString(); break;
                    case 4: m.namespace = in.readString(); break;
                    case 5: m.binary = in.readEnum() == 1; break;
                    case 6: m.utf8 = in.readString(); break;
                    case 7: m.bin = in.readBytes().toByteArray(); break;
                    default: in.skipField(tag);
                }
            }
            return m;
        }

        byte[] toBytes() throws IOException {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bo);
            out.writeEnum(1, 0);
            out.writeString(2, source);
            out.writeString(3, destination);
            out.writeString(4, namespace);
            out.writeEnum(5, binary ? 1 : 0);
            if (binary) {
                out.writeBytes(7, com.google.protobuf.ByteString.copyFrom(bin));
            } else {
                out.writeString(6, utf8);
            }
            out.flush();
            return bo.toByteArray();
        }

        String getNamespace() {
            return namespace;
        }
    }

    public ChromecastDevice() throws Exception {
        File ks = File.createTempFile("cast", ".p12");
        ks.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", "cast", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Chromecast", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "changeit".toCharArray());
        }
        ks.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "Chromecast stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized float getVolume() {
        return volume;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized void setTrack(String title, double durationSeconds, double positionSeconds) {
        this.title = title;
        this.duration = durationSeconds;
        this.position = positionSeconds;
    }

    public synchronized String getPlayerState() {
        return playerState;
    }

    /** "namespace type" of every JSON message received. */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "Chromecast stand-in connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (running) {
                int len = in.readInt();
                byte[] buf = new byte[len];
                in.readFully(buf);
                CastMessage msg = CastMessage.parse(buf);
                CastMessage reply = answer(msg);
                if (reply != null) {
                    byte[] b = reply.toBytes();
                    synchronized (out) {
                        out.writeInt(b.length);
                        out.write(b);
                        out.flush();
                    }
                }
            }
        } catch (IOException e) {
            // client closed
        }
    }

    private static CastMessage reply(CastMessage to, String payload) {
        CastMessage m = new CastMessage();
        m.source = to.destination;
        m.destination = to.source;
        m.namespace = to.namespace;
        m.utf8 = payload;
        return m;
    }

    /**
     * A real Chromecast also pings the sender and broadcasts status unprompted when its state
     * changes; this one only ever answers, at most one message per request.
     */
    private synchronized CastMessage answer(CastMessage msg) {
        if (NS_AUTH.equals(msg.getNamespace())) {
            // an empty DeviceAuthMessage: no error, so the sender accepts the device
            CastMessage m = reply(msg, "");
            // A real Chromecast's auth reply carries a signature and its device certificate; here
            // the binary payload is empty.
            m.binary = true;
            return m;
        }
        JSONObject req = JSON.parseObject(msg.utf8);
        String type = req.getString("type");
        received.add(msg.getNamespace() + " " + type);
        Long requestId = req.getLong("requestId");
        JSONObject res;
        if (NS_HEARTBEAT.equals(msg.getNamespace())) {
            return "PING".equals(type) ? reply(msg, "{\"type\":\"PONG\"}") : null;
        } else if (NS_CONNECTION.equals(msg.getNamespace())) {
            return null;
        } else if (NS_RECEIVER.equals(msg.getNamespace())) {
            if ("SET_VOLUME".equals(type)) {
                JSONObject v = req.getJSONObject("volume");
                if (v.containsKey("level")) {
                    volume = v.getFloatValue("level");
                }
                if (v.containsKey("muted")) {
                    muted = v.getBooleanValue("muted");
                }
            } else if (!"GET_STATUS".equals(type)) {
                return null;
            }
            res = receiverStatus();
        } else if (NS_MEDIA.equals(msg.getNamespace())) {
            if ("PLAY".equals(type)) {
                playerState = "PLAYING";
            } else if ("PAUSE".equals(type)) {
                playerState = "PAUSED";
            } else if ("STOP".equals(type)) {
                playerState = "IDLE";
            } else if (!"GET_STATUS".equals(type)) {
                return null;
            }
            res = mediaStatus();
        } else {
            return null;
        }
        if (requestId != null) {
            res.put("requestId", requestId);
        }
        return reply(msg, res.toJSONString());
    }

    private JSONObject receiverStatus() {
        JSONObject ns = new JSONObject();
        ns.put("name", NS_MEDIA);
        JSONArray nss = new JSONArray();
        nss.add(ns);
        JSONObject app = new JSONObject(true);
        app.put("appId", "CC1AD845");
        app.put("displayName", "Default Media Receiver");
        app.put("isIdleScreen", false);
        app.put("sessionId", "session-1");
        app.put("statusText", "Now Casting");
        app.put("transportId", "transport-1");
        app.put("namespaces", nss);
        JSONArray apps = new JSONArray();
        apps.add(app);
        JSONObject vol = new JSONObject(true);
        vol.put("controlType", "attenuation");
        vol.put("level", volume);
        vol.put("muted", muted);
        vol.put("stepInterval", 0.05);
        JSONObject status = new JSONObject(true);
        status.put("applications", apps);
        status.put("isActiveInput", true);
        status.put("isStandBy", false);
        status.put("volume", vol);
        JSONObject res = new JSONObject(true);
        res.put("type", "RECEIVER_STATUS");
        res.put("status", status);
        return res;
    }

    private JSONObject mediaStatus() {
        JSONObject meta = new JSONObject(true);
        meta.put("metadataType", 3);
        meta.put("title", title);
        meta.put("artist", "Test Artist");
        JSONObject media = new JSONObject(true);
        media.put("contentId", "http://127.0.0.1/track.mp3");
        media.put("contentType", "audio/mpeg");
        media.put("streamType", "BUFFERED");
        media.put("duration", duration);
        media.put("metadata", meta);
        JSONObject vol = new JSONObject(true);
        vol.put("level", 1.0);
        vol.put("muted", false);
        JSONObject st = new JSONObject(true);
        st.put("mediaSessionId", 1);
        st.put("playbackRate", 1);
        st.put("playerState", playerState);
        // currentTime stays at the position given to setTrack even while PLAYING, whereas on a
        // real device it advances with playback.
        st.put("currentTime", position);
        st.put("supportedMediaCommands", 15);
        st.put("volume", vol);
        st.put("media", media);
        JSONArray arr = new JSONArray();
        arr.add(st);
        JSONObject res = new JSONObject(true);
        res.put("type", "MEDIA_STATUS");
        res.put("status", arr);
        return res;
    }

    @Override
    public void close() throws IOException {
        running = false;
        server.close();
    }
}
