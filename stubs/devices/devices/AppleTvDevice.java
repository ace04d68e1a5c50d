/*
 * Answers DACP requests on loopback from a small in-memory model. Login hands out one session id
 * for a GUID that pair() or addPairedGuid() registered. The ctrl-int commands change only a play
 * flag and a track counter, and each one is recorded for later checks. Unlike a real Apple TV,
 * nothing actually plays, so the status it reports is built from these fields alone.
 */
package devices;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in (test code) for an Apple TV's DACP remote interface: HTTP on loopback (3689 on the
 * device) with binary DAAP replies. GET /server-info; GET /login?pairing-guid=0x&lt;GUID&gt; gives
 * an mlid session for a paired GUID and 503 otherwise; /ctrl-int/1/&lt;command&gt;?session-id=N
 * plays, pauses, skips and records navigation (controlpromptentry), answering 204, or the
 * playing status for playstatusupdate (artist and album as setNames() gave them, like the server
 * name of /server-info); nowplayingartwork answers a PNG. A wrong session id gets
 * 403. pair() plays the Apple TV's part in pairing: it asks a remote's pairing server for
 * /pair?pairingcode=MD5(pair key + PIN as UTF-16LE)&amp;servicename=... and on success keeps the
 * pairing GUID the remote was given.
 */
public class AppleTvDevice extends LoopbackHttpDevice {

    private final Set<String> pairedGuids = new HashSet<>();
    private final Random random = new Random();
    private int session;
    private boolean playing;
    private int track;
    private String serverName = "Living Room";
    private String artist = "The Artist";
    private String album = "The Album";
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private final byte[] artwork;

    public AppleTvDevice(byte[] artworkPng) throws IOException {
        super();
        this.artwork = artworkPng;
    }

    public synchronized void addPairedGuid(String guidHex) {
        pairedGuids.add(guidHex.toUpperCase(Locale.ROOT));
    }

    public synchronized void setNames(String serverName, String artist, String album) {
        this.serverName = serverName;
        this.artist = artist;
        this.album = album;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    /** Commands and prompt entries received, e.g. "playpause", "prompt:select". */
    public List<String> getCommands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    // ---- DAAP encoding
    static byte[] tag(String code, byte[] content) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(code.getBytes(StandardCharsets.US_ASCII), 0, 4);
        int n = content.length;
        bo.write(n >>> 24);
        bo.write(n >>> 16);
        bo.write(n >>> 8);
        bo.write(n);
        bo.write(content, 0, n);
        return bo.toByteArray();
    }

    static byte[] intTag(String code, int v) {
        return tag(code, new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
    }

    static byte[] textTag(String code, String v) {
        return tag(code, v.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            bo.write(p, 0, p.length);
        }
        return bo.toByteArray();
    }

    private static Reply daap(byte[] body) {
        return new Reply(200, "application/x-dmap-tagged", body, false);
    }

    @Override
    protected synchronized Reply answer(String method, String path, String query, String body, HttpExchange ex) {
        if ("/server-info".equals(path)) {
            return daap(tag("msrv", concat(intTag("mstt", 200), textTag("minm", serverName))));
        }
        if ("/login".equals(path)) {
            String guid = param(query, "pairing-guid");
            if (guid == null || !guid.startsWith("0x") || !pairedGuids.contains(guid.substring(2).toUpperCase(Locale.ROOT))) {
                return new Reply(503, "text/plain", "");
            }
            session = 1 + random.nextInt(0x7ffffff);
            return daap(tag("mlog", concat(intTag("mstt", 200), intTag("mlid", session))));
        }
        if (path.startsWith("/ctrl-int/1/")) {
            if (session == 0 || !Integer.toString(session).equals(param(query, "session-id"))) {
                return new Reply(403, "text/plain", "");
            }
            String cmd = path.substring("/ctrl-int/1/".length());
            switch (cmd) {
                case "play":
                case "playresume":
                    playing = true;
                    break;
                case "pause":
                    playing = false;
                    break;
                case "playpause":
                    playing = !playing;
                    break;
                case "nextitem":
                    track++;
                    break;
                case "previtem":
                    track = Math.max(0, track - 1);
                    break;
                case "beginff":
                case "beginrew":
                    // beginff and beginrew are only recorded here. A real Apple TV starts
                    // fast-forwarding or rewinding, while this one leaves playback and the
                    // reported status unchanged.
                    break;
                case "controlpromptentry":
                    commands.add("prompt:" + promptId(body));
                    return new Reply(204, null, "");
                case "playstatusupdate": {
                    // caps: 0x4000000 while playing, 0x3000000 while paused
                    int caps = playing ? 0x4000000 : 0x3000000;
                    // The track name is always "Track n" taken from the counter, and the cast and
                    // cant times are fixed. A real device reports the title and times of what is
                    // actually playing.
                    return daap(tag("cmst", concat(intTag("mstt", 200), intTag("caps", caps), textTag("cann", "Track " + (track + 1)),
                            textTag("cana", artist), textTag("canl", album), intTag("cast", 240000), intTag("cant", 120000))));
                }
                case "nowplayingartwork":
                    return new Reply(200, "image/png", artwork, false);
                default:
                    return new Reply(400, "text/plain", "");
            }
            commands.add(cmd);
            return new Reply(204, null, "");
        }
        return new Reply(404, "text/plain", "");
    }

    /** The text of the cmbe tag of a controlpromptentry body. */
    private static String promptId(String body) {
        byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
        int pos = 0;
        while (pos + 8 <= b.length) {
            String code = new String(b, pos, 4, StandardCharsets.ISO_8859_1);
            int len = ((b[pos + 4] & 0xff) << 24) | ((b[pos + 5] & 0xff) << 16) | ((b[pos + 6] & 0xff) << 8) | (b[pos + 7] & 0xff);
            if ("cmbe".equals(code)) {
                return new String(b, pos + 8, len, StandardCharsets.ISO_8859_1);
            }
            pos += 8 + len;
        }
        return "";
    }

    /**
     * The Apple TV's side of pairing: sends the PIN code hashed with the remote's advertised pair
     * key to the remote's pairing server. On 200 the cmpg value of the cmpa reply becomes a paired
     * GUID (16 hex digits), which the remote then logs in with. Returns the HTTP status.
     */
    public int pair(String host, int port, String pairKey, String pin) throws Exception {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.write(pairKey.getBytes(StandardCharsets.US_ASCII));
        for (char c : pin.toCharArray()) {
            in.write(c);
            in.write(0);
        }
        byte[] d = MessageDigest.getInstance("MD5").digest(in.toByteArray());
        StringBuilder hex = new StringBuilder();
        for (byte x : d) {
            hex.append(String.format("%02X", x & 0xff));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + port + "/pair?pairingcode=" + hex
                + "&servicename=0000000000000001").openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        int status = c.getResponseCode();
        byte[] body = new byte[0];
        if (status == 200) {
            try (InputStream is = c.getInputStream()) {
                body = readAll(is);
            }
        }
        c.disconnect();
        if (status == 200 && body.length >= 24 && "cmpa".equals(new String(body, 0, 4, StandardCharsets.US_ASCII))
                && "cmpg".equals(new String(body, 8, 4, StandardCharsets.US_ASCII))) {
            StringBuilder guid = new StringBuilder();
            for (int i = 16; i < 24; i++) {
                guid.append(String.format("%02X", body[i] & 0xff));
            }
            addPairedGuid(guid.toString());
        }
        return status;
    }
}
