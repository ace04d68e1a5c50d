/*
 * Connects the app to a FRITZ!Box over plain HTTP sockets: it logs in with a challenge request
 * followed by an MD5 login request, loads the box's device list, and registers each entry as a
 * BaseDevice or ThermostatDevice in the DeviceStore. Commands for those devices arrive in
 * executeCommand, which maps names such as On, Off, Up, Down and setTargetTemperature to
 * FritzRequest subclasses and fires EventBus events when the box accepts them. Every request
 * passes through execute, which adds the shared sessionId and, after a 403, logs in again and
 * resends once. execute then calls sendRequest, which writes the request line, parses the status
 * and headers, and hands the body to the request as text or as a DOM document. UPnP discovery
 * finds the box through accept, which also triggers start.
 */
package ch.cec.ircontrol.fritzbox;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.upnp.DeviceFilter;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.upnp.UpnpGateway;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * FRITZ!Box gateway.
 * Uses the homeautoswitch.lua webservices of the box.
 */
public class FritzBoxGateway extends GatewayDevice implements DeviceFilter {

    public static int defaultPort = 80;
    private String friendlyName;

    /**
     * Session id from the last successful login, which execute sets on every request; sendRequest
     * clears it on a 403, so that execute and loadDevices know to log in again.
     */
    private String sessionId;
    /**
     * Guards start so that only one thread runs initialization at a time; a caller that cannot
     * take the lock returns at once instead of waiting.
     */
    private final ReentrantLock lock;
    private String username;
    private String password;
    /**
     * Devices created by start, in the order the box listed them; getDevices returns them as a new
     * array.
     */
    private ArrayList<BaseDevice> devices;
    /**
     * Set only after start has loaded the device list; start returns early once it is true, and
     * isConfigured reports it.
     */
    boolean initialized;

    private int port;

    public FritzBoxGateway() {
        super();
        initialized = false;
        lock = new ReentrantLock();
        devices = new ArrayList<BaseDevice>();
        setPort(80);
    }

    /**
     * Restores a saved gateway from its XML node; missing or unparsable username and password
     * elements become empty strings, which matches toXmlFields, since it omits empty values.
     */
    public FritzBoxGateway(Node node) {
        super(node);
        initialized = false;
        lock = new ReentrantLock();
        devices = new ArrayList<BaseDevice>();
        port = 80;
        if (XmlUtils.isParsableAs(node, "username", String.class)) {
            this.username = XmlUtils.getChildText(node, "username");
        } else {
            this.username = "";
        }
        if (XmlUtils.isParsableAs(node, "password", String.class)) {
            this.password = XmlUtils.getChildText(node, "password");
        } else {
            this.password = "";
        }
    }

    @Override
    public boolean usesWorkerThread() {
        return true;
    }

    /**
     * Discovery is delegated to the UPnP gateway registered as gw.UPnP; accept is the filter that
     * recognizes a FRITZ!Box among UPnP devices.
     */
    @Override
    protected void discover() {
        DeviceStore.getInstance().getGateway("gw.UPnP", UpnpGateway.class).search();
    }

    @Override
    public boolean canDiscover() {
        return true;
    }

    /**
     * Initializes the gateway once: it logs in, loads the device list and registers each device
     * with the DeviceStore. If the list cannot be loaded, initialized stays false, so a later call
     * runs the whole sequence again.
     */
    @Override
    public void start() {
        if(initialized){
            return;
        }
        // Uses tryLock rather than lock, so a concurrent start returns immediately and neither
        // waits for nor repeats the other thread's login.
        if(!lock.tryLock()){
            return;
        }
        try {
            super.start();
            login();
            // A failed login leaves sessionId empty. Login is tried a second time after a 1000 ms
            // pause; if that also fails, loadDevices tries once more itself and returns null when
            // there is still no session.
            if (StringUtils.isEmpty(sessionId)) {
                ThreadPool.sleepQuietly(1000L);
                Log.log("Retry Login on Fritz!Box " + getId(), LogCategory.GATEWAYCOMM);
                login();
            }
            DeviceInfo[] remoteDevices = loadDevices();
            if (remoteDevices == null) {
                Log.logWithoutThrowable("Error while initialize Fritz!Box " + getId(), LogCategory.GATEWAYCOMM);
                return;
            }
            for (DeviceInfo remoteDevice : remoteDevices) {
                BaseDevice newDevice;
                // Entries whose function set contains 64 become ThermostatDevice, so
                // executeCommand's temperature branch applies to them; all others become a plain
                // BaseDevice. Both kinds get this gateway's id and are added to the DeviceStore
                // and to devices.
                if (remoteDevice.findFunction(64) != null) {
                    newDevice = new ThermostatDevice(remoteDevice);
                    newDevice.setGateway(getId());
                    Log.logVerbose("Fritz dimable Device detected: " + newDevice.getId() + "/" + newDevice.getName(), LogCategory.GATEWAYCOMM);
                    DeviceStore.getInstance().addControl(newDevice);
                    devices.add(newDevice);
                } else {
                    newDevice = new BaseDevice(remoteDevice);
                    newDevice.setGateway(getId());
                    Log.logVerbose("Fritz Device detected: " + newDevice.getId() + "/" + newDevice.getName(), LogCategory.GATEWAYCOMM);
                    DeviceStore.getInstance().addControl(newDevice);
                    devices.add(newDevice);
                }
            }
            Log.log("Fritz!Box " + getId() + " is initialized. " + remoteDevices.length + " Fritz!Devices found.", LogCategory.GATEWAYCOMM);
            initialized = true;
        }finally {
            // Reached only after tryLock succeeded, so the lock is held by this thread here.
            if(lock.isLocked()) {
                lock.unlock();
            }
        }
    }

    @Override
    public EditItem getEditItem() {
        return new FritzBoxGatewayEditor(this);
    }

    /**
     * Acts only when a PropertyBuilder command targets a BaseDevice; any other pair is ignored.
     * Thermostat handling (function 64) and switch handling (function 512) are separate if blocks,
     * so a device with both functions gets On and Off sent to both.
     */
    @Override
    public void executeCommand(Device2 device, Command command) {
        if (command instanceof PropertyBuilder && device instanceof BaseDevice) {
            PropertyBuilder irCommand = (PropertyBuilder) command;
            BaseDevice fbDevice = (BaseDevice) device;
            // thermostat functions
            if (fbDevice.hasFunction(64)) {
                if ("setTargetTemperature".equals(command.getCommandName())) {
                    String text = irCommand.getIdentifier();
                    if (StringUtils.isDecimal(text)) {
                        // The input is in degrees and the value sent counts half-degree steps:
                        // "21.5" becomes 43.0 and is sent as 43. The cast drops any remainder, so
                        // "21.3" gives 42.6 and is sent as 42.
                        float target = (2 * Float.parseFloat(text));
                        execute(new SetTemperatureRequest(fbDevice.getIdentifier(), (int) target));
                    }
                } else if ("On".equals(command.getCommandName())) {
                    // 254 = On
                    execute(new SetTemperatureRequest(fbDevice.getIdentifier(), 254));
                } else if ("Off".equals(command.getCommandName())) {
                    // 253 = Off
                    execute(new SetTemperatureRequest(fbDevice.getIdentifier(), 253));
                } else if ("Up".equals(command.getCommandName())) {
                    // With a repeating action, the target rises one half-degree step per loop, and
                    // each value is sent and reported as an event. This continues until the action
                    // stops repeating or the value reaches 56 (28.0 degrees). Without a repeating
                    // action, raiseTemperature makes a single step.
                    IrAction action = irCommand.getFritzAction();
                    if (action != null && action.isRepeating()) {
                        FritzRequest getTempRequest = new GetTargetTemperatureRequest(fbDevice.getIdentifier());
                        if (execute(getTempRequest)) {
                            String deviceTemp = getTempRequest.getResponseText();
                            if (StringUtils.isInteger(deviceTemp)) {
                                int currentTemp = Integer.parseInt(deviceTemp);
                                while (true) {
                                    if (currentTemp < 56) {
                                        currentTemp++;
                                        if (execute(new SetTemperatureRequest(fbDevice.getIdentifier(), currentTemp))) {
                                            // Inform an Internal Event Bus about the temperature change
                                            NumberFormat nf = NumberFormat.getNumberInstance();
                                            nf.setMinimumFractionDigits(1);
                                            nf.setMaximumFractionDigits(1);
                                            // The event value is the step count as degrees with
                                            // exactly one fraction digit, using the default
                                            // locale's decimal separator; for example 43 gives
                                            // 21.5.
                                            Event event = new Event(device.getId(), "targettemperature", nf.format(currentTemp / 2d));
                                            EventBus.fire(event);
                                        }
                                        // The action is checked after each step, so the loop runs
                                        // as long as the action keeps repeating; a step whose set
                                        // request fails is still counted and not repeated.
                                        if (!action.isRepeating()) {
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        raiseTemperature(fbDevice);
                    }
                } else if ("Down".equals(command.getCommandName())) {
                    IrAction action = irCommand.getFritzAction();
                    if (action != null && action.isRepeating()) {
                        FritzRequest getTempRequest = new GetTargetTemperatureRequest(fbDevice.getIdentifier());
                        if (execute(getTempRequest)) {
                            String deviceTemp = getTempRequest.getResponseText();
                            if (StringUtils.isInteger(deviceTemp)) {
                                int currentTemp = Integer.parseInt(deviceTemp);
                                while (true) {
                                    // Steps down only while the value lies strictly between 16 and
                                    // 56 (8.0 and 28.0 degrees); a value of 16 or lower, or 56 or
                                    // higher, ends the loop at once without sending anything.
                                    if (currentTemp > 16 && currentTemp < 56) {
                                        currentTemp--;
                                        if (execute(new SetTemperatureRequest(fbDevice.getIdentifier(), currentTemp))) {
                                            // Inform an Internal Event Bus about the temperature change
                                            NumberFormat nf = NumberFormat.getNumberInstance();
                                            nf.setMinimumFractionDigits(1);
                                            nf.setMaximumFractionDigits(1);
                                            Event event = new Event(device.getId(), "targettemperature", nf.format(currentTemp / 2d));
                                            EventBus.fire(event);
                                        }
                                        if (!action.isRepeating()) {
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        lowerTemperature(fbDevice);
                    }

                }
            }
            /* Power Device - Switch */
            if (fbDevice.hasFunction(512)) {
                if ("On".equals(command.getCommandName())) {
                    FritzRequest stateRequest = new SetSwitchRequest(fbDevice.getIdentifier(), true);
                    if (execute(stateRequest)) {
                        Event event = new Event(device.getId(), "power", "on");
                        EventBus.fire(event);
                    }
                } else if ("Off".equals(command.getCommandName())) {
                    FritzRequest stateRequest = new SetSwitchRequest(fbDevice.getIdentifier(), false);
                    if (execute(stateRequest)) {
                        Event event = new Event(device.getId(), "power", "off");
                        EventBus.fire(event);
                    }
                } else if ("State".equals(command.getCommandName())) {
                    GetSwitchStateRequest stateRequest = new GetSwitchStateRequest(fbDevice.getIdentifier());
                    if (execute(stateRequest)) {
                        if (stateRequest.isValid()) {
                            Sink sink = irCommand.getStateSource();
                            if (sink != null) {
                                if ("1".equals(stateRequest.getResponseText())) {
                                    sink.write("on");
                                } else if ("0".equals(stateRequest.getResponseText())) {
                                    sink.write("off");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the current target and adds one half-degree step unless the value is already 56 or
     * more. It writes the value back even when it is unchanged, so a device at the top still gets
     * a set request and, on success, an event. Example: 42 becomes 43, and the event carries 21.5.
     */
    private void raiseTemperature(BaseDevice device) {
        FritzRequest getTempRequest = new GetTargetTemperatureRequest(device.getIdentifier());
        if (execute(getTempRequest)) {
            String deviceTemp = getTempRequest.getResponseText();
            if (StringUtils.isInteger(deviceTemp)) {
                int currentTemp = Integer.parseInt(deviceTemp);
                if (currentTemp < 56) {
                    currentTemp++;
                }
                FritzRequest request = new SetTemperatureRequest(device.getIdentifier(), currentTemp);
                if (execute(request)) {
                    // Inform an Internal Event Bus about the temperature change
                    NumberFormat nf = NumberFormat.getNumberInstance();
                    nf.setMinimumFractionDigits(1);
                    nf.setMaximumFractionDigits(1);
                    Event event = new Event(device.getId(), "targettemperature", nf.format(currentTemp / 2d));
                    EventBus.fire(event);
                }
            }
        }
    }

    /**
     * Works like raiseTemperature in the other direction: it subtracts one step only for values
     * strictly between 16 and 56. For any other value, the unchanged value is written back and, on
     * success, still reported as an event.
     */
    private void lowerTemperature(BaseDevice fbDevice) {
        FritzRequest getTempRequest = new GetTargetTemperatureRequest(fbDevice.getIdentifier());
        if (execute(getTempRequest)) {
            String deviceTemp = getTempRequest.getResponseText();
            if (StringUtils.isInteger(deviceTemp)) {
                int currentTemp = Integer.parseInt(deviceTemp);
                if (currentTemp > 16 && currentTemp < 56) {
                    currentTemp--;
                }
                FritzRequest request = new SetTemperatureRequest(fbDevice.getIdentifier(), currentTemp);
                if (execute(request)) {
                    NumberFormat nf = NumberFormat.getNumberInstance();
                    nf.setMinimumFractionDigits(1);
                    nf.setMaximumFractionDigits(1);
                    String formatted = nf.format(currentTemp / 2d);
                    // Inform an Internal Event Bus about the temperature change
                    Event event = new Event(fbDevice.getId(), "targettemperature", formatted);
                    EventBus.fire(event);
                }
            }
        }
    }

    /**
     * Two-step login: a ChallengeRequest fetches the box's challenge, then Md5LoginRequest sends
     * it with the username and password to obtain a sid. The method is synchronized, so logins
     * from start and from execute's 403 path do not interleave. Any failed step leaves sessionId
     * as it was.
     */
    private synchronized void login() {
        ChallengeRequest request = new ChallengeRequest();
        if (execute(request)) {
            Md5LoginRequest loginRequest = new Md5LoginRequest(username, password, request.getChallenge());
            if (execute(loginRequest)) {
                String newSessionId = loginRequest.getSid();
                // A sid equal to this constant is not stored, so sessionId keeps its previous
                // value.
                if (!"0000000000000000".equals(newSessionId)) {
                    sessionId = newSessionId;
                    Log.logVerbose("Fritz!Box " + getId() + " Login succsessfully processed", LogCategory.GATEWAYCOMM);
                }
            }
        }
    }


    /**
     * UPnP filter: matches only devices whose modelName contains fritz!box (case-insensitive) and
     * whose IP equals the configured IP, or whose MAC derived from the UDN equals the configured
     * MAC. On a match it adopts the UPnP IP when none is set, and calls start if the gateway is
     * not ready.
     */
    @Override
    public boolean accept(UpnpDevice upnpDevice) {
        String model = upnpDevice.getDescriptionField("modelName");
        boolean test = false;
        if (model != null && model.toLowerCase().contains("fritz!box")) {
            // The MAC comparison, and with it the NetworkManager update done in macFromUdn, runs
            // only when the IP comparison does not match.
            if ((getConfiguredIp() != null && getConfiguredIp().equalsIgnoreCase(upnpDevice.getIp())) ||
                    (getMac() != null && getMac().equalsIgnoreCase(macFromUdn(upnpDevice)))) {
                test = true;
            }
            if (test) {
                if (getIp() == null) {
                    this.setIp(upnpDevice.getIp());
                }
                if(!this.isReady()){
                    start();
                }
            }
        }
        return test;
    }

    /**
     * Sends the request with the current sessionId. If it fails with status 403, sendRequest has
     * already cleared the session, so this method logs in and resends once. The result is the
     * request's own isValid check, so a 200 with an empty body can still count as a failure.
     */
    public boolean execute(FritzRequest request) {
        request.setSessionId(sessionId);
        boolean result = sendRequest(request, IRControlApplication.isFrogMode());
        if (!result && request.getStatusCode() == 403) {
            Log.logWithoutThrowable("Session invalid - relogin", LogCategory.GATEWAYCOMM);
            login();
            request.setSessionId(sessionId);
            result = sendRequest(request, IRControlApplication.isFrogMode());
        }
        return result;
    }

    /**
     * Takes the part of the UDN after its last '-' and formats its first 12 characters as a
     * lower-case MAC; for example, a last segment 001122AABBCC gives 00:11:22:aa:bb:cc. A UDN
     * without '-' yields null, and a last segment shorter than 12 characters makes substring
     * throw. When the MAC equals the configured one, the MAC-to-IP pair is recorded in
     * NetworkManager.
     */
    public String macFromUdn(UpnpDevice upnpDevice) {
        String name = upnpDevice.getDescriptionField("UDN");
        String[] pcs = name.split("[-]");
        if (pcs.length > 1) {
            String last = pcs[pcs.length - 1];
            String mac = last.substring(0, 2) + ":" +
                    last.substring(2, 4) + ":" +
                    last.substring(4, 6) + ":" +
                    last.substring(6, 8) + ":" +
                    last.substring(8, 10) + ":" +
                    last.substring(10, 12);
            if (mac.equalsIgnoreCase(getMac())) {
                NetworkManager.getInstance().putMac(mac.toLowerCase(), upnpDevice.getIp());
            }
            return mac.toLowerCase();
        }
        return null;
    }

    /**
     * Appends username and password elements only when they are non-empty, with their text
     * escaped; the Node constructor reads the same element names back.
     */
    @Override
    public String toXmlFields(String indent) {
        String s = "" + super.toXmlFields(indent);
        if (this.username != null && this.username.length() > 0) {
            s += indent + "<username>" + escapeXml(this.username) + "</username>\r\n";
        }
        if (this.password != null && this.password.length() > 0) {
            s += indent + "<password>" + escapeXml(this.password) + "</password>\r\n";
        }
        return s;
    }

    private static String escapeXml(String text) {
        // & is replaced first, so the ampersands added by the later replacements are not escaped
        // again: a<b&c becomes a&lt;b&amp;c.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Returns the trimmed value of the first header whose lower-cased name equals name, so name
     * must be passed in lower case. A header that splits on ':' into anything other than two parts
     * is skipped, so a value containing ':' is not found; null means no match.
     */
    private String findHeaderValue(ArrayList<String> headers, String name) {
        for (String header : headers) {
            String[] parts = header.split("[:]");
            if (parts.length == 2 && parts[0].toLowerCase().equals(name)) {
                return parts[1].trim();
            }
        }
        return null;
    }

    private Document parseXml(char[] data) throws IOException, ParserConfigurationException, SAXException {
        // no DTDs or external entities from the device response
        DocumentBuilderFactory documentBuilderFactory = XmlUtils.newFactoryWithoutDtd();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        String text = new String(data);
        StringReader stringReader = new StringReader(text);
        InputSource inputSource = new InputSource(stringReader);
        return documentBuilder.parse(inputSource);

    }

    /**
     * Reads up to length characters in blocks of at most 4096 and stops early at end of stream, so
     * the result can be shorter than length; a length of zero or less returns an empty array.
     */
    private static char[] readChars(Reader reader, int length) throws IOException {
        CharArrayWriter out = new CharArrayWriter();
        char[] buffer = new char[4096];
        int remaining = length;
        while (remaining > 0) {
            int n = reader.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toCharArray();
    }

    /**
     * Masks the sid query value for logging: /x?sid=abc&ain=1 becomes /x?sid=****&ain=1, and a
     * null path stays null.
     */
    private static String hideSessionId(String path) {
        return path == null ? null : path.replaceAll("sid=[^&]*", "sid=****");
    }

    /**
     * Opens a new socket for each request to the current IP and the configured port, writes a
     * minimal HTTP/1.1 request and parses the response by hand. The method is synchronized, so two
     * sendRequest calls on this gateway never overlap. With no IP it returns false at once;
     * otherwise, errors are logged and the result is request.isValid().
     */
    private synchronized boolean sendRequest(FritzRequest request, boolean logging) {
        String ip = getCurrentIp();
        if (StringUtils.isEmpty(ip)) {
            return false;
        }
        IRControlApplication.isFrogMode();
        Log.log("HTTP " + request.getMethod() + " " + request.getClass().getSimpleName() + " " + hideSessionId(request.getPath()), LogCategory.NETWORK);
        try {
            InetAddress serverAddr = InetAddress.getByName(ip);
            // The port set in the gateway editor (80 by default).
            Socket httpSocket = new Socket(serverAddr, getPort());
            // Each read blocks at most 2000 ms; a box that stops answering raises a timeout, which
            // the outer catch logs.
            httpSocket.setSoTimeout(2000);
            PrintWriter httpOut = new PrintWriter(httpSocket.getOutputStream());
            String cmd = "";
            if (request.getMethod() == FritzRequest.HttpMethod.GET) {
                cmd = "GET " + request.getPath() + " HTTP/1.1\r\n";
                httpOut.print(cmd);
            } else if (request.getMethod() == FritzRequest.HttpMethod.POST) {
                // Every POST goes to /login_sid.lua regardless of request.getPath(), and no body
                // is written.
                cmd = "POST " + "/login_sid.lua" + " HTTP/1.1\r\n";
                httpOut.print(cmd);
            }
            httpOut.print("Host: " + serverAddr.getHostAddress() + "\r\n");
            httpOut.print("User-Agent: Mozilla/4.0 (compatible; MSIE5.01; Windows NT)\r\n");
            httpOut.print("Accept-Language: en-us\r\n");
            httpOut.print("Connection: Keep-Alive\r\n");
            httpOut.print("Accept-Encoding: gzip, deflate\r\n");
            httpOut.print("\r\n");
            httpOut.flush();
            Date start = new Date();
            InputStream httpIn = httpSocket.getInputStream();
            InputStreamReader reader = new InputStreamReader(httpIn);
            char c;
            final ArrayList<String> header = new ArrayList<String>();
            // Reads header lines one character at a time: '\r' ends a line, '\n' is dropped, and
            // an empty line ends the header. The '\n' after that empty line is then consumed, so
            // the body starts at its first character. End of stream before the empty line throws.
            while (true) {
                String line = "";
                while (true) {
                    int r = reader.read();
                    if (r < 0) {
                        throw new IOException("Connection closed before end of header");
                    }
                    c = (char) r;
                    if (c == '\r') {
                        if (line.length() == 0) {
                            break;
                        }
                        header.add(line);
                        break;
                    }
                    if (c != '\n') {
                        line += c;
                    }
                }
                if (c == '\r' && line.length() == 0) {
                    reader.read();
                    break;
                }
            }
            try {
                if (header.size() > 0) {
                    // For a status line such as HTTP/1.1 200 OK, the second token is the code,
                    // which is stored on the request when it is numeric. A status line with fewer
                    // than three tokens is ignored, so the status code stays unset.
                    String[] current = header.get(0).split(" ");
                    if (current.length >= 3) {
                        String statusCode = current[1];
                        String statusText = header.get(0);
                        if (StringUtils.isInteger(statusCode)) {
                            int code = Integer.parseInt(statusCode);
                            request.setStatusCode(code);
                        }
                        if ("200".equals(statusCode)) {
                            // A body is read only for a 200 response whose content-length is
                            // absent or not "0".
                            if (!"0".equals(findHeaderValue(header, "content-length"))) {
                                // For a chunked body, the hex size line is read first (for example
                                // 1a gives 26), and only that first chunk is read before the
                                // socket is closed.
                                if ("chunked".equals(findHeaderValue(header, "transfer-encoding"))) {
                                    String lenHex = "";
                                    int chunkSize = 0;
                                    while (true) {
                                        c = (char) reader.read();
                                        if (c == '\r') {
                                            reader.read();
                                            chunkSize = Integer.parseInt(lenHex, 16);
                                            break;
                                        } else if (c != '\n') {
                                            lenHex += c;
                                        }
                                    }
                                    BufferedReader bReader = new BufferedReader(reader);
                                    char[] chars = readChars(bReader, chunkSize);
                                    if (logging) {
                                        Log.log("Result " + statusText + "\r\n" + chars, LogCategory.GATEWAYCOMM);
                                    }
                                    if (request.isXmlResponse()) {
                                        // try to parse an Document
                                        Document document = parseXml(chars);
                                        request.setDocument(document);
                                    } else {
                                        request.setResponseText(new String(chars));
                                    }
                                } else {
                                    // Without a numeric content-length no body is read, so the
                                    // request gets neither text nor a document.
                                    String length = findHeaderValue(header, "content-length");
                                    if (length != null && StringUtils.isInteger(length)) {
                                        int chunkSize = Integer.parseInt(length);
                                        BufferedReader bReader = new BufferedReader(reader);
                                        char[] chars = readChars(bReader, chunkSize);
                                        // Non chunked bodies are parsed as XML only for requests
                                        // that expect XML.
                                        if (request.isXmlResponse()) {
                                            Document document = parseXml(chars);
                                            request.setDocument(document);
                                        } else {
                                            request.setResponseText(new String(chars));
                                        }
                                    }
                                }
                                Date end = new Date();
                                long duration = end.getTime() - start.getTime();
                                Log.log("HTTP " + request.getClass().getSimpleName() + " in " + Long.toString(duration) + " ms - Result " + statusCode + " " + statusText, LogCategory.GATEWAYCOMM);
                            }
                        } else if ("403".equals(statusCode)) {
                            // Clearing the session makes execute's 403 path and loadDevices log in
                            // again before the next request.
                            sessionId = null;
                        }
                        Log.log("HTTP " + request.getClass().getSimpleName() + " Result " + statusCode + " " + statusText, LogCategory.GATEWAYCOMM);
                    }
                }

            } catch (Exception ex) {
                Log.logThrowable("Error while processing Rest operation", LogCategory.GATEWAYCOMM, ex);
            } finally {
                httpSocket.close();
            }
        } catch (Exception ex) {
            Log.logThrowable("Error while sending HTTP request " + ex.toString(), LogCategory.GATEWAYCOMM, ex);
        }
        return request.isValid();
    }

    /**
     * Logs in first when there is no session, then returns the box's device list. It returns null
     * when no session could be obtained or the list request fails; start treats null as a failed
     * initialization.
     */
    public DeviceInfo[] loadDevices() {
        if (StringUtils.isEmpty(sessionId)) {
            login();
        }
        if (!StringUtils.isEmpty(sessionId)) {
            DeviceListRequest request = new DeviceListRequest(sessionId);
            if (execute(request)) {
                return request.getDevices();
            }
        }
        return null;
    }

    public BaseDevice[] getDevices() {
        return devices.toArray(new BaseDevice[devices.size()]);
    }

    @Override
    public String getTypeId() {
        return "FritzBox";
    }

    @Override
    public String getTypeName() {
        return "FRITZ!Box";
    }

    /**
     * Returns the box's UPnP friendlyName, looked up through the UPnP gateway and cached once
     * found. While no IP is set or no UPnP device matches, it returns null, and the lookup is
     * repeated on the next call.
     */
    @Override
    public String getAddress() {
        if (friendlyName == null && getIp() != null) {
            // find the UPnP Friendly Name
            try {
                UpnpGateway upnpGateway = DeviceStore.getInstance().getGateway("gw.UPnP", UpnpGateway.class);
                if (upnpGateway != null) {
                    UpnpDevice upnpDevice = upnpGateway.findDevice(getCurrentIp(), "fbox");
                    if (upnpDevice != null) {
                        friendlyName = upnpDevice.getDescriptionField("friendlyName");
                    }
                }
            } catch (Exception ex) {
                Log.logWithoutThrowable("Error while determine UPnP Name of Chromcast Device", LogCategory.GATEWAYCOMM);
            }
        }
        return this.friendlyName;
    }

    public String getPassword() {
        return this.password;
    }

    public String getUsername() {
        return this.username;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Reports the state of whichever instance is registered in the DeviceStore under this id. If
     * another instance is registered, that instance is asked; if none is registered, the result is
     * false; otherwise this instance's initialized flag is returned.
     */
    @Override
    public boolean isConfigured() {
        FritzBoxGateway gateway = DeviceStore.getInstance().getGateway(this.getId(), FritzBoxGateway.class);
        if (gateway != null && gateway != this) {
            return gateway.isConfigured();
        }
        if (gateway == null) {
            return false;
        } else {
            return this.initialized;
        }
    }

    @Override
    public int getIconResource() {
        return R.drawable.applications_system;
    }
}
