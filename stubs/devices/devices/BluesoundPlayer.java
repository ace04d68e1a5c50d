/*
 * Keeps a BluOS player's state in fields and answers each request from them under one lock, so
 * tests can drive it over HTTP and read the result through the getters. Unlike a real player, it
 * makes no sound and nothing moves forward on its own. secs stays where /Play?seek or a track
 * change left it, and the queue never moves to the next song when one ends.
 */
package devices;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (test code) for a Bluesound (BluOS) player on loopback: HTTP with XML replies, as on
 * port 11000. Keeps name, play state, volume, position, the play queue, presets, the local music
 * library (by default one album of two songs and two radio presets; a caller can give its own)
 * and the grouped slaves. Answers /SyncStatus, /Status, /Play (url, seek, id), /Pause, /Stop,
 * /Skip, /Back, /Volume?level=, /Presets, /Preset?id=, /Playlist, /Albums (from the library),
 * /Songs?album=&artist=, /Add, /Delete?id=, /Move?old=&new=, /Clear, /AddSlave?slaves=,
 * /RemoveSlave?slaves=, /Name?name=, /RadioBrowse?service=Capture (the inputs); any other path gets
 * an empty 200 XML element.
 */
public class BluesoundPlayer extends LoopbackHttpDevice {

    public static class Song {
        final String title;
        final String album;
        final String artist;
        final String file;
        final int time;

        public Song(String title, String album, String artist, String file, int time) {
            this.title = title;
            this.album = album;
            this.artist = artist;
            this.file = file;
            this.time = time;
        }
    }

    private String name;
    private final String mac;
    private String state = "stop";
    private int volume = 20;
    private int secs;
    private int current;
    private String streamUrl;
    private final List<Song> queue = new ArrayList<>();
    private final List<Song> library = new ArrayList<>();
    private final Map<Integer, String[]> presets = new LinkedHashMap<>(); // id -> {name, url}
    private final List<String> slaves = new ArrayList<>();
    private String loadedPreset;

    public BluesoundPlayer(String name, String mac) throws IOException {
        this(name, mac, Arrays.asList(new Song("First Song", "Test Album", "Test Artist", "Music/Test Album/01.flac", 180),
                new Song("Second Song", "Test Album", "Test Artist", "Music/Test Album/02.flac", 200)),
                new String[] {"Radio One", "TuneIn:s1234"}, new String[] {"Radio Two", "TuneIn:s5678"});
    }

    /** A player with the given library and presets ({name, url} each, numbered from 1). */
    public BluesoundPlayer(String name, String mac, List<Song> library, String[]... presets) throws IOException {
        super();
        this.name = name;
        this.mac = mac;
        this.library.addAll(library);
        for (String[] p : presets) {
            this.presets.put(this.presets.size() + 1, p);
        }
    }

    public synchronized String getState() {
        return state;
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized int getSecs() {
        return secs;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized List<String> getQueueTitles() {
        List<String> l = new ArrayList<>();
        for (Song s : queue) {
            l.add(s.title);
        }
        return l;
    }

    public synchronized List<String> getSlaves() {
        return new ArrayList<>(slaves);
    }

    public synchronized String getLoadedPreset() {
        return loadedPreset;
    }

    public synchronized String getStreamUrl() {
        return streamUrl;
    }

    /** Puts the whole library in the queue and starts the first song. */
    public synchronized void startLibrary() {
        queue.clear();
        queue.addAll(library);
        current = 0;
        secs = 0;
        state = "play";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply xml(String s) {
        return new Reply(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + s);
    }

    private Song playing() {
        return current < queue.size() ? queue.get(current) : null;
    }

    private Song find(String file) {
        for (Song s : library) {
            if (s.file.equals(file)) {
                return s;
            }
        }
        return null;
    }

    @Override
    protected synchronized Reply answer(String method, String path, String query, String body, HttpExchange ex) {
        String cmd = path.startsWith("/") ? path.substring(1) : path;
        switch (cmd) {
            case "SyncStatus": {
                // The brand, model and sync attributes are fixed here, whatever device a real
                // player would report itself as.
                StringBuilder sb = new StringBuilder("<SyncStatus name=\"" + esc(name) + "\" mac=\"" + mac
                        + "\" brand=\"Bluesound\" modelName=\"NODE 2i\" model=\"N130\" volume=\"" + volume + "\" syncStat=\"1\" id=\"127.0.0.1:" + getPort() + "\">");
                for (String s : slaves) {
                    int c = s.lastIndexOf(':');
                    sb.append("<slave id=\"").append(c < 0 ? s : s.substring(0, c)).append("\" port=\"").append(c < 0 ? "11000" : s.substring(c + 1)).append("\"/>");
                }
                return xml(sb.append("</SyncStatus>").toString());
            }
            case "Status": {
                Song s = playing();
                // The etag is always 1 and the reply comes at once. A real player changes its etag
                // when its status changes, so a client long-polling on the etag never sees a
                // change from this one.
                StringBuilder sb = new StringBuilder("<status etag=\"1\"><state>" + state + "</state><volume>" + volume + "</volume>");
                if (s != null && streamUrl == null) {
                    sb.append("<title1>").append(esc(s.title)).append("</title1><title2>").append(esc(s.artist)).append("</title2><title3>").append(esc(s.album)).append("</title3>")
                            .append("<name>").append(esc(s.title)).append("</name><artist>").append(esc(s.artist)).append("</artist><album>").append(esc(s.album)).append("</album>")
                            .append("<secs>").append(secs).append("</secs><totlen>").append(s.time).append("</totlen><song>").append(current).append("</song>")
                            .append("<service>LocalMusic</service><fn>").append(esc(s.file)).append("</fn>");
                } else if (streamUrl != null) {
                    sb.append("<title1>").append(esc(loadedPreset != null ? loadedPreset : streamUrl)).append("</title1><streamUrl>").append(esc(streamUrl)).append("</streamUrl><service>TuneIn</service>");
                }
                sb.append("<mute>0</mute><repeat>2</repeat><shuffle>0</shuffle></status>");
                return xml(sb.toString());
            }
            case "Play": {
                String url = param(query, "url");
                String seek = param(query, "seek");
                String id = param(query, "id");
                if (url != null) {
                    streamUrl = url;
                    loadedPreset = param(query, "preset_id");
                } else if (id != null && Integer.parseInt(id) < queue.size()) {
                    current = Integer.parseInt(id);
                    secs = 0;
                    streamUrl = null;
                }
                if (seek != null) {
                    secs = Integer.parseInt(seek);
                }
                state = "play";
                return xml("<state>play</state>");
            }
            case "Pause":
                state = "1".equals(param(query, "toggle")) && "pause".equals(state) ? "play" : "pause";
                return xml("<state>" + state + "</state>");
            case "Stop":
                state = "stop";
                return xml("<state>stop</state>");
            case "Skip":
                if (current + 1 < queue.size()) {
                    current++;
                    secs = 0;
                }
                return xml("<id>" + current + "</id>");
            case "Back":
                if (secs < 5 && current > 0) {
                    current--;
                }
                secs = 0;
                return xml("<id>" + current + "</id>");
            case "Volume": {
                String level = param(query, "level");
                if (level != null) {
                    volume = Math.max(0, Math.min(100, Integer.parseInt(level)));
                }
                // The db attribute is fixed at -40 whatever the level. A real player reports the
                // dB value that matches its volume.
                return xml("<volume db=\"-40\" mute=\"0\">" + volume + "</volume>");
            }
            case "Presets": {
                StringBuilder sb = new StringBuilder("<presets prid=\"1\">");
                for (Map.Entry<Integer, String[]> e : presets.entrySet()) {
                    sb.append("<preset id=\"").append(e.getKey()).append("\" name=\"").append(esc(e.getValue()[0]))
                            .append("\" url=\"").append(esc(e.getValue()[1])).append("\" image=\"/Artwork?service=TuneIn\"/>");
                }
                return xml(sb.append("</presets>").toString());
            }
            case "Preset": {
                String[] p = presets.get(Integer.parseInt(param(query, "id")));
                if (p == null) {
                    return xml("<error>no preset</error>");
                }
                loadedPreset = p[0];
                streamUrl = p[1];
                state = "play";
                return xml("<loadedPreset>" + esc(p[0]) + "</loadedPreset>");
            }
            case "Playlist": {
                StringBuilder sb = new StringBuilder("<playlist name=\"queue\" modified=\"0\" length=\"" + queue.size() + "\" id=\"7\">");
                for (int i = 0; i < queue.size(); i++) {
                    Song s = queue.get(i);
                    sb.append("<song id=\"").append(i).append("\" songid=\"").append(i + 100).append("\" service=\"LocalMusic\"><title>").append(esc(s.title))
                            .append("</title><art>").append(esc(s.artist)).append("</art><alb>").append(esc(s.album)).append("</alb><fn>").append(esc(s.file)).append("</fn></song>");
                }
                return xml(sb.append("</playlist>").toString());
            }
            case "Albums": {
                StringBuilder sb = new StringBuilder("<albums>");
                List<String> listed = new ArrayList<>();
                for (Song s : library) {
                    if (!listed.contains(s.album + "\n" + s.artist)) {
                        listed.add(s.album + "\n" + s.artist);
                        sb.append("<album><title>").append(esc(s.album)).append("</title><art>").append(esc(s.artist)).append("</art></album>");
                    }
                }
                return xml(sb.append("</albums>").toString());
            }
            case "Songs": {
                String album = param(query, "album");
                String artist = param(query, "artist");
                StringBuilder sb = new StringBuilder();
                int track = 1;
                int time = 0;
                for (Song s : library) {
                    if ((album != null && !album.equals(s.album)) || (artist != null && !artist.equals(s.artist))) {
                        continue;
                    }
                    time += s.time;
                    sb.append("<song><track>").append(track++).append("</track><title>").append(esc(s.title)).append("</title><art>").append(esc(s.artist))
                            .append("</art><alb>").append(esc(s.album)).append("</alb><fn>").append(esc(s.file)).append("</fn><time>").append(s.time).append("</time></song>");
                }
                return xml("<songs><album quality=\"cd\" time=\"" + time + "\">" + sb + "</album></songs>");
            }
            case "Add": {
                String file = param(query, "file");
                List<Song> add = new ArrayList<>();
                if (file != null) {
                    Song s = find(file);
                    if (s != null) {
                        add.add(s);
                    }
                } else if (param(query, "album") != null) {
                    for (Song s : library) {
                        if (s.album.equals(param(query, "album"))) {
                            add.add(s);
                        }
                    }
                }
                int at = queue.size();
                queue.addAll(add);
                String playnow = param(query, "playnow");
                if ("1".equals(playnow) && !add.isEmpty()) {
                    current = at;
                    secs = 0;
                    streamUrl = null;
                    state = "play";
                }
                return xml("<addsong length=\"" + queue.size() + "\">" + add.size() + "</addsong>");
            }
            case "Delete": {
                int id = Integer.parseInt(param(query, "id"));
                if (id < queue.size()) {
                    queue.remove(id);
                }
                return xml("<playlist length=\"" + queue.size() + "\">" + queue.size() + "</playlist>");
            }
            case "Move": {
                int from = Integer.parseInt(param(query, "old"));
                int to = Integer.parseInt(param(query, "new"));
                if (from < queue.size() && to < queue.size()) {
                    queue.add(to, queue.remove(from));
                }
                return xml("<playlist length=\"" + queue.size() + "\">moved</playlist>");
            }
            case "Clear":
                queue.clear();
                current = 0;
                return xml("<playlist length=\"0\">0</playlist>");
            case "AddSlave": {
                StringBuilder sb = new StringBuilder("<addSlave>");
                String list = param(query, "slaves");
                if (list == null && param(query, "slave") != null) {
                    list = param(query, "slave") + ":" + (param(query, "port") != null ? param(query, "port") : "11000");
                }
                if (list != null) {
                    for (String s : list.split(",")) {
                        if (!s.isEmpty() && !slaves.contains(s)) {
                            slaves.add(s);
                        }
                    }
                }
                for (String s : slaves) {
                    sb.append("<slave id=\"").append(s).append("\"/>");
                }
                return xml(sb.append("</addSlave>").toString());
            }
            case "RemoveSlave": {
                String list = param(query, "slaves");
                if (list == null && param(query, "slave") != null) {
                    list = param(query, "slave") + ":" + (param(query, "port") != null ? param(query, "port") : "11000");
                }
                if (list != null) {
                    for (String s : list.split(",")) {
                        slaves.remove(s);
                    }
                }
                return xml("<removeSlave>" + slaves.size() + "</removeSlave>");
            }
            case "RadioBrowse":
                if ("Capture".equals(param(query, "service"))) {
                    // The inputs are always this fixed pair, not the ones a real player's hardware
                    // offers.
                    return xml("<radiotime service=\"Capture\"><item URL=\"Capture%3Ahw%3A1%2C0%2F1%2F25%2F2\" inputType=\"spdif\" text=\"Optical\"/>"
                            + "<item URL=\"Capture%3Abluez%3Abluetooth\" inputType=\"bluetooth\" text=\"Bluetooth\"/></radiotime>");
                }
                return xml("<radiotime service=\"" + esc(param(query, "service")) + "\"/>");
            case "Name": {
                String n = param(query, "name");
                if (n != null) {
                    name = n;
                }
                return xml("<name>" + esc(name) + "</name>");
            }
            default:
                return xml("<" + (cmd.isEmpty() ? "ok" : cmd.replaceAll("[^A-Za-z0-9]", "")) + "/>");
        }
    }
}
