/*
 * Tracks the device's local network: whether it is connected, which MAC address belongs to which
 * IPv4 address, and which hosts answer a ping. A single shared instance holds the MAC-to-IP map,
 * which loadArpTable fills from the system ARP table through putMac; putMac also gives a newly
 * learned address to registered gateways. When setConnected sees the link come up, it can start
 * updateConnectionState on a pool thread. That method starts a UPnP search, pings the stored
 * gateway IPs, queries mDNS, then sweeps the local /24 with PingTask jobs and rereads the ARP
 * table while they finish. lookupIp reads the map and can wait for that sweep, whose end is marked
 * by scanDone and a "rescan"/"done" event.
 */
package ch.cec.ircontrol.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.event.Property.PropertyOwner;
import ch.cec.ircontrol.event.Property.PropertyType;
import ch.cec.ircontrol.event.PropertyProvider;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.upnp.UpnpGateway;
import ch.cec.ircontrol.util.ContextualTask;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements PropertyProvider so that the two "Network" event kinds it fires, connected and
 * rescan, are declared through getProperties.
 */
public class NetworkManager implements PropertyProvider {

    /**
     * Last known connection state. setConnected changes it and fires an event;
     * updateConnectionState writes it directly without an event.
     */
    private boolean connected = false;
    /**
     * Time in ms of the last reconnect wait in reconnectWifi, so that at most one blocking wait
     * starts every 5 seconds.
     */
    private long lastReconnectTime = 0;
    /**
     * Set by detectInterfaces when it finds a non-loopback IPv4 address and never set back to
     * false, so isNetworkAvailable returns true from then on.
     */
    private boolean hasLocalInterface = false;
    /*
     * Aus der ARP Tabelle gelesene Zuordnungen
     */
    private java.util.HashMap<String, String> macToIp = new java.util.HashMap<String, String>();
    /**
     * Wartende Ping-Tasks
     */
    private java.util.ArrayList<PingTask> pingTasks = new ArrayList<PingTask>();

    /**
     * Scan auf das gesamte Netz
     */
    private boolean scanDone = false;

    /**
     * Prefix length of the last IPv4 address detectInterfaces enumerated, and 24 until then;
     * scanNetwork only steps the last address byte and logs any other value.
     */
    private int subnetPrefixLength = 24;

    /**
     * Pings one address on a pool thread. The thread passed as target is interrupted when the task
     * ends, which cuts short its sleep in scanNetwork's wait loop so that isDone is checked again
     * sooner.
     */
    public class PingTask extends ContextualTask
    {

        private String host;
        private byte[] address;

        /**
         * Exactly one of host or address is set per task; run uses address whenever it is
         * non-null.
         */
        public PingTask(String hostname, Thread target)
        {
            super(target);
            host = hostname;
        }

        public PingTask(byte[] address, Thread target)
        {
            super(target);
            this.address = address;
        }

        /**
         * Marks the task done when run throws, as onFinish does after a run that returns.
         */
        @Override
        public void onError()
        {
            markDone();
            if (getTarget()instanceof Thread)
            {
                ((Thread) getTarget()).interrupt();
            }
        }

        /**
         * markDone comes before the interrupt so that the woken waiting thread already sees isDone
         * as true.
         */
        @Override
        public void onFinish()
        {
            markDone();
            if (getTarget()instanceof Thread)
                ((Thread) getTarget()).interrupt();
        }

        @Override
        public void run() throws UnknownHostException
        {
            InetAddress inetAddress;
            // A byte address is wrapped as-is with no name lookup, while a hostname goes through
            // getByName, which accepts a name or an IP literal.
            if (address != null)
            {
                inetAddress = InetAddress.getByAddress(address);
            }
            else
                inetAddress = InetAddress.getByName(host);
            // The ping result only chooses the log line; nothing is stored here, and new ARP
            // entries are picked up by later loadArpTable calls.
            if (pingHost(inetAddress.getHostAddress()))
            {
                Log.log("Network scan: found IP " + inetAddress.getHostAddress(), LogCategory.NETWORK);

            }

        }

    }

    /*
     * Statische Instanz auf die eigentliche Netzwerkmanagement Klasse.
     */
    private static NetworkManager instance = null;
    /*
     * Lock Objekt um zu verhindern, dass mehrere Threads gleichzeitig auf das
     * Filesystem zugreifen.
     */
    private static final Object arpLock = new Object();
    /**
     * Working address that scanNetwork advances; its start value is replaced by getLocalIpBytes at
     * the start of each scan.
     */
    private byte[] scanAddress = {(byte) 0xC0, (byte) 0xA8, 1, 0};

    /**
     * Runs detectInterfaces first, so hasLocalInterface and subnetPrefixLength are set even
     * without Wi-Fi. The rest only logs the Wi-Fi state, and it stops early when there is no
     * manager or connection info.
     */
    private NetworkManager()
    {
        detectInterfaces();
        int state;
        String bssid;
        String ssid;
        WifiManager wifi = IRControlApplication.getInstance().getWifiManager();
        if (wifi == null || wifi.getConnectionInfo() == null)
        {
            Log.logWithoutThrowable("Wifi not configured, Networksan not possible", LogCategory.NETWORK);
            return;
        }
        bssid = wifi.getConnectionInfo().getBSSID();
        ssid = wifi.getConnectionInfo().getSSID();
        state = wifi.getWifiState();

        String stateText = "";
        // Turns the WifiManager state constant into a word for the log; any other value leaves the
        // text empty.
        switch (state)
        {
            case WifiManager.WIFI_STATE_DISABLED:
                stateText = "disabled";
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                stateText = "disabling";
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                stateText = "enabled";
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                stateText = "enabling";
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:
                stateText = "unknown";
                break;
            default:
        }
        Log.logVerbose("Connected to WLAN " + ssid + " " + bssid + "(" + stateText
                + ") Speed=" + wifi.getConnectionInfo().getLinkSpeed() + "Mbps", LogCategory.NETWORK);
    }

    /**
     * Sweeps one /24 of the local subnet with PingTask jobs, then blocks the calling thread until
     * every task in pingTasks is done, including those queued by loadPingTargets. ignoreAddress
     * holds the IPs that loadPingTargets is already pinging. The method returns at once on Android
     * 10 (Q) and later.
     */
    private synchronized void scanNetwork(String[] ignoreAddress)
    {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) return;

        if (subnetPrefixLength != 24)
        {
            Log.logWithoutThrowable("Networkscan not possible (Subnetmask: " + subnetPrefixLength + ")", LogCategory.NETWORK);
        }
        long t0 = new Date().getTime();


        try
        {
            scanAddress = new byte[]{(byte) 0xC0, (byte) 0xA8, 1, 0};
            scanAddress = getLocalIpBytes();
            scanAddress[3] = 0;
            // A first byte of 0 is what getLocalIpBytes returns when Wi-Fi reported no address in
            // three tries.
            if (scanAddress[0] == (byte) 0) {
                Log.logError("IP scanning of network not possible", LogCategory.NETWORK);
                return;
            }
            while (true)
            {
                String ip = InetAddress.getByAddress(scanAddress).getHostAddress();
                boolean doIt = true;

                //Filter ips which are known from Ignoreipddres
                for (String ignore : ignoreAddress)
                {
                    if (ignore.equals(ip))
                    {
                        doIt = false;
                        Log.log("Ping: skip " + ip, LogCategory.NETWORK);
                        break;
                    }
                }

                //No matches with static known ips so try to filter on arp table
                if (doIt)
                {
                    // An address that getMacForIp already finds as a stored value is skipped, so
                    // hosts seen in earlier ARP reads are not pinged again.
                    if (!StringUtils.isEmpty(getMacForIp(ip)))
                    {
                        doIt = false;
                        Log.log("Ping: skip " + ip, LogCategory.NETWORK);
                    }
                }

                if (doIt)
                {
                    // The bytes are copied because scanAddress changes for the next address before
                    // the task may run. The target is this thread so that finishing tasks
                    // interrupt its wait.
                    PingTask pTask = new PingTask(Arrays.copyOf(scanAddress, 4), Thread.currentThread());
                    pingTasks.add(pTask);
                    ThreadPool.executeWithPriority(pTask, "Ping " + ip, ThreadPool.PRIORITY_MIN + 1);
                }

                // The last byte counts up as a signed byte, and the loop ends once it equals
                // (byte) 0xff. Host bytes 0 through 254 are therefore considered, 255 addresses in
                // all.
                scanAddress[3]++;
                if (scanAddress[3] == (byte) 0xff)
                {
                    scanAddress[2]++;
                    break;
                }
                if (scanAddress[2] == 0xff)
                {
                    scanAddress[1]++;
                }
                if (scanAddress[1] == 0xff)
                {
                    scanAddress[0]++;
                }

                if (scanAddress[0] == (byte) 0x7f)
                    break;
            }
        }
        catch (Exception exc)
        {
            // A failure while queueing ends the sweep early, but the tasks already queued are
            // still awaited below.
            Log.logThrowable("Error while creating Ping Task", LogCategory.CORE, exc);
        }

        // Reads the ARP table once before waiting, so entries from hosts that have already
        // answered are available early.
        loadArpTable();

        //Waits until all ping tasks are finished and reloads the ARP Table
        //after every 10 x 100ms of waiting.
        for (PingTask pT : pingTasks)
        {
            // Counts 100 ms waits per task and rereads the ARP table on every tenth one. An
            // interrupt from a finishing task throws out of sleep and is caught below, so a wait
            // can be shorter than 100 ms but still counts.
            int counter = 0;
            while (!pT.isDone())
            {
                counter++;
                try
                {
                    if (counter == 10)
                    {
                        loadArpTable();
                        counter = 0;
                    }
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
            }
        }

        // Lets lookupIp callers waiting in sync mode stop waiting. This is set before the event
        // fires.
        scanDone = true;

        String message = "Networkscan done in " + (new Date().getTime() - t0) + " milliseconds";
        Log.logVerbose(message, LogCategory.NETWORK);
        // Fires the event declared in getProperties, after scanDone is already true.
        EventBus.fire(new Event("Network", "rescan", "done"));

        // Cleared after the wait, so the next scan waits only for its own tasks.
        pingTasks.clear();
        ThreadPool.shrink(10);
        // A last ARP read picks up entries from the final answers.
        loadArpTable();

    }

    public static boolean isValidIp(String ipToTest)
    {
        if (StringUtils.isEmpty(ipToTest))
        {
            return false;
        }

        String[] splitted = ipToTest.split("[.]");
        if (splitted.length == 4)
        {
            for (int i = 0; i < 4; i++)
            {
                if (!StringUtils.isNumeric(splitted[i]) || Integer.parseInt(splitted[i]) < 0 || Integer.parseInt(splitted[i]) > 255)
                {
                    return false;
                }
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Lazy singleton; synchronized so that concurrent first calls create only one instance, whose
     * constructor probes the interfaces and logs the Wi-Fi state.
     */
    public static synchronized NetworkManager getInstance()
    {
        if (instance == null)
        {
            instance = new NetworkManager();
        }

        return instance;
    }

    /**
     * Pings the last stored IP of each gateway that still exists and returns those IPs. Preference
     * entries for gateways that no longer exist are removed, all in one commit after the loop.
     */
    private synchronized String[] loadPingTargets()
    {

        java.util.ArrayList<String> values = new ArrayList<String>();
        SharedPreferences settings = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        //Wenn Verbindung besteht, werden die gespeicherten IP Adressen
        //aus den Settings angepingt.
        Map<String, ?> prefs = settings.getAll();

        for (String key : prefs.keySet())
        {
            if (key.startsWith("LastIP."))
            {
                // substring(7) drops the seven-character "LastIP." prefix, so the key
                // "LastIP.gw.TV" yields the gateway address "gw.TV".
                String deviceAdress = key.substring(7);
                if (DeviceStore.getInstance().getGateway(deviceAdress, BaseGateway2.class) != null)
                {
                    // The stored value is cast to String, so a preference of another type under
                    // such a key would throw ClassCastException.
                    String value = (String) prefs.get(key);
                    values.add(value);

                    // The calling thread is the target, and the shared pingTasks list lets a
                    // following scanNetwork wait for these tasks too.
                    PingTask pTask = new PingTask(value, Thread.currentThread());
                    pingTasks.add(pTask);
                    ThreadPool.executeWithPriority(pTask, "Ping " + value, ThreadPool.PRIORITY_MIN + 1);

                }
                else
                {
                    //Dieses Gateway existiert offenbar nicht mehr. Damit beim nächsten Durchlauf die
                    //Preferences nicht wieder dasselbe Scenario zeigen, entfernen wir dieses gleich.
                    editor.remove(key);

                }


            }
        }
        editor.commit();

        return values.toArray(new String[values.size()]);

    }

    /**
     * Looks up the gateway under the id "gw.UPnP". If it is absent, a new one is created, started
     * and registered; otherwise only a new search is triggered on the existing one.
     */
    private synchronized void scanUpnpDevices()
    {
        UpnpGateway gw = DeviceStore.getInstance().getGateway("gw.UPnP", UpnpGateway.class);
        if (gw == null)
        {
            gw = new UpnpGateway();
            gw.start();
            DeviceStore.getInstance().addGateway(gw);
        }
        else
        {
            gw.search();
        }
    }

    /**
     * URL-Encoding der Daten
     */
    public String encodeUrl(String url)
    {


        // These characters are kept literally. Any other character at or below 0x7F becomes '%'
        // plus its lowercase hex code, so "a b+c" becomes "a%20b%2bc".
        final String PROTECTED_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ01234567890_-.&/=()([]?%";
        StringBuffer buf = new StringBuffer();

        //Sonderzeichen bei Bedarf encoden
        url = convertCharset(url);

        // Characters above 0x7F pass through unchanged, including the ISO-8859-1 characters that
        // convertCharset produces on KitKat and lower.
        for (int i = 0; i < url.length(); i++)
        {
            char ch = url.charAt(i);
            if (PROTECTED_CHARS.indexOf(ch) >= 0 || ch > 0x7F)
            {
                buf.append(ch);
            }
            else
            {
                buf.append("%" + Integer.toHexString(ch));
            }
        }
        return buf.toString();
    }

    /**
     * Liefert den gespeicherten Eintrag zur Adresse oder NULL, wenn keiner
     * abgespeichert wurde oder kein Netz verfügbar ist. Mit sync wird eine
     * Weile auf den laufenden Netzwerkscan gewartet.
     */
    public String lookupIp(String mac,boolean sync)
    {
        String ip = null;

        // Keys are stored in lower case, so mac is lower-cased for every lookup.
        // isNetworkAvailable may itself block while reconnectWifi waits.
        if (isNetworkAvailable() && mac != null)
        {
            ip = macToIp.get(mac.toLowerCase());
            if (ip == null)
            {
                //Nur wenn das ganze auch noch nicht fertig ist 
                //dann warten wir.... .
                if (ip == null && sync)
                {
                    // With sync, the loop polls every 500 ms while scanDone is false. It stops
                    // when the MAC appears or after six sleeps (about 3 s), and the map is then
                    // read once more.
                    int waitround = 0;
                    while (!scanDone)
                    {
                        if (macToIp.get(mac.toLowerCase()) != null)
                            break;

                        if (waitround > 5)
                            break;
                        waitround++;

                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                    ip = macToIp.get(mac.toLowerCase());
                }

            }

            return ip;
        }
        return null;
    }

    public void cancelScan()
    {
        // Only sets the flag: queued pings keep running, lookupIp stops waiting, and setConnected
        // schedules no scan until updateConnectionState clears the flag again.
        scanDone = true;
    }

    /**
     * Speichert die Zuordnung und setzt bei allen dazu registrierten Geräten
     * ohne aktuelle Adresse die neue Adresse.
     */
    public void putMac(String mac, String ip)
    {

        // Only the first IP seen for a MAC is stored. A later, different address for the same MAC
        // is ignored and updates no device.
        if (macToIp.get(mac.toLowerCase()) == null)
        {
            synchronized (macToIp)
            {
                macToIp.put(mac.toLowerCase(), ip);
            }
            //Wenn ein Device mit diesem Namen registriert ist
            //dann muss dieses auf die neue Addresse gesetzt werden.
            GatewayDevice[] devices = DeviceStore.getInstance().getGatewaysByMac(mac);
            // Only devices without a current IP get the new address, and each is started if it
            // reports ready after setIp.
            for (GatewayDevice device : devices)
            {
                if (StringUtils.isEmpty(device.getCurrentIp()))
                {
                    device.setIp(ip);
                    if (device.isReady())
                    {
                        device.start();
                    }
                }
            }
        }
    }

    /**
     * Setzt den Verbindungsstatus
     */
    public void setConnected(boolean con)
    {
        // Events fire only when the value changes, so repeated calls with the same value do
        // nothing. A scan is scheduled only when the link comes up, scanDone is false and the
        // application reports itself initialised.
        if (connected != con)
        {
            connected = con;
            if (con)
            {
                EventBus.fire(new Event("Network", "connected", "true"));
                if (!scanDone && IRControlApplication.getInstance().isInitialised())
                {
                    NoOpTask netScanTask = new NoOpTask()
                    {
                        @Override
                        public void run()
                        {
                            updateConnectionState();
                        }
                    };

                    // Runs on a pool thread at minimum priority, because updateConnectionState
                    // blocks for the whole ping sweep.
                    ThreadPool.executeWithPriority(netScanTask, "Network Scanner", ThreadPool.PRIORITY_MIN);
                }

            }
            else
            {
                EventBus.fire(new Event("Network", "connected", "false"));
            }
        }
    }

    /**
     * Konvertiert Zeichensatz nach ISO und in UTF8
     */
    public String convertCharset(String value)
    {
        // On KitKat and lower the UTF-8 bytes are reread as ISO-8859-1, so each non-ASCII
        // character becomes several characters ('ä' becomes two). Newer releases decode with the
        // platform default charset. If an exception is caught, the result is null.
        String convertedValue = null;
        try
        {

            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT)
                convertedValue = new String(value.getBytes("UTF-8"), "ISO-8859-1");
            else
                convertedValue = new String(value.getBytes(Charset.forName("UTF-8")));
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }

        return convertedValue;
    }

    @Override
    public Property[] getProperties()
    {
        ArrayList<Property> properties = new ArrayList<Property>();

        // Declares the "Network" events that scanNetwork (rescan=done) and setConnected
        // (connected=true/false) fire.
        Property p = new Property(PropertyOwner.System, "IRControl Application", "Network", PropertyType.String, "rescan");
        p.addAllowedValue("done");
        properties.add(p);

        p = new Property(PropertyOwner.System, "IRControl Application", "Network", PropertyType.String, "connected");
        p.addAllowedValue("true");
        p.addAllowedValue("false");
        properties.add(p);

        Property[] array = new Property[properties.size()];
        return properties.toArray(array);
    }

    public String lookupIpSync(String mac)
    {
        return lookupIp(mac,true);
    }

    public String[] getMacAddresses()
    {
        synchronized (macToIp)
        {
            // Copies the keys under the map lock, so the caller gets a snapshot it can iterate
            // while putMac adds entries.
            return macToIp.keySet().toArray(new String[macToIp.size()]);
        }
    }

    public String[] getKnownMacs()
    {
        synchronized (macToIp)
        {
            // Same snapshot of lower-case MAC keys as getMacAddresses.
            return macToIp.keySet().toArray(new String[macToIp.size()]);
        }
    }

    /**
     * Local IP Address 
     */
    public String getLocalIp()
    {
        // WifiInfo.getIpAddress packs the first address byte lowest, so writing it little-endian
        // gives the bytes in address order: 0x1401A8C0 becomes C0 A8 01 14, which is 192.168.1.20.
        WifiManager wifiManager = IRControlApplication.getInstance().getWifiManager();
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(wifiManager.getConnectionInfo().getIpAddress());
        String returnValue;
        try
        {
            InetAddress ip = InetAddress.getByAddress(bb.array());
            returnValue = ip.getHostAddress();
        }
        catch (UnknownHostException e)
        {
            // Falls back to the first non-loopback IPv4 address of any interface.
            returnValue = findIpv4Address();
        }
        return returnValue;
    }

    /**
     * Returns the first non-loopback IPv4 address of the interface with exactly this name. It
     * returns null when none matches or listing the interfaces fails.
     */
    public String getInterfaceIp(String ifName)
    {

        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
            {
                NetworkInterface intf = en.nextElement();
                if (intf.getName().equals(ifName))
                {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
                    {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                        {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        }
        catch (SocketException ex)
        {
        }
        return null;
    }

    /**
     * Liefert den Schlüssel, dessen gespeicherte Adresse der übergebenen
     * entspricht, sonst einen leeren String.
     */
    public String getMacForIp(String ip)
    {
        // Searches the values linearly; if several MACs share one IP, whichever the HashMap yields
        // first wins. Callers treat the empty result as "not known".
        synchronized (macToIp)
        {
            for (String key : macToIp.keySet())
            {
                if (ip != null && macToIp.get(key).equals(ip))
                {
                    return key;
                }
            }
        }
        return "";
    }

    /**
     * Local IP Address als Byte Array
     */
    public byte[] getLocalIpBytes()
    {
        WifiManager wifiManager;

        wifiManager = IRControlApplication.getInstance().getWifiManager();


        // Tries up to three times, 200 ms apart, because a first byte of 0 means Wi-Fi has no
        // address yet. After that it returns four zero bytes, which scanNetwork detects by the
        // first byte.
        for (int i = 0; i < 3; i++)
        {
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            int value = wifiManager.getConnectionInfo().getIpAddress();
            bb.putInt(value);
            byte[] bytes = bb.array();

            if (bytes[0] == (byte) 0x0)
            {
                ThreadPool.sleepQuietly(200);
            }
            else
            {
                return bytes;
            }
        }

        return new byte[]{0, 0, 0, 0};
    }



    /**
     * Only the interface named wlan0 (ignoring case) is read. The default string stays when no
     * such interface exists or listing fails, and an empty string means wlan0 has no hardware
     * address.
     */
    public String getWlanMac()
    {
        String strMacAddr = "02:00:00:00:00:00";
        try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces)
            {
                if (!intf.getName().equalsIgnoreCase("wlan0"))
                    continue;


                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                {
                    strMacAddr = "";
                }
                else
                {
                    StringBuilder sb = new StringBuilder();
                    for (byte aMac : mac)
                    {
                        // Each byte is written as hex followed by ':', and the trailing colon is
                        // removed below.
                        sb.append(Integer.toHexString(aMac & 0xFF) + ":");
                    }

                    if (sb.length() > 0)
                    {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    strMacAddr = sb.toString();
                }

                break;
            }
        }
        catch (Exception ex)
        {
        }
        return strMacAddr;
    }

    /**
     * Macip zuordnung updaten und wenn nötig neu ermitteln
     */
    public String forceMacLookup(String ipAddress)
    {
        // Returns null on Android 10 (Q) and later. Otherwise it pings first so the host can gain
        // an ARP entry, rereads the table only while the IP is still unknown, and returns the MAC
        // or an empty string.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) return null;

        Log.log("Determine Mac for ip " + ipAddress + " (forced)", LogCategory.NETWORK);
        pingHost(ipAddress);
        refreshArpFor(ipAddress);
        return getMacForIp(ipAddress);
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
     * there is none or an error is caught.
     */
    public String findIpv4Address()
    {
        String ipv4 = null;

        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                    {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }

        return ipv4;
    }

    /**
     * Ermittelt über den Namensserver den Namen des Gerätes.
     * <p>
     * NULL = Kein Name vorhanden
     */
    public String reverseLookupName(String ip)
    {
        String hostname = null;
        try
        {
            InetAddress addr = InetAddress.getByName(ip);
            hostname = addr.getHostName();
            if (hostname.split("[.]").length == 4)
            {
                hostname = null;
            }
        }
        catch (Exception exc)
        {
            Log.logWithoutThrowable("Error while determine network name for " + ip, LogCategory.NETWORK);
            hostname = null;
        }

        return hostname;
    }

    /**
     * Liefert die SSID der verbundenen WLAN Station
     */
    public String getSsid()
    {
        // Gets the Wi-Fi manager from the system service instead of the application; returns an
        // empty string when the manager or connection info is missing.
        WifiManager wifiManager = (WifiManager) IRControlApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null)
        {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null)
            {
                String ssId = wifiInfo.getSSID();
                return ssId;
            }
        }
        return "";
    }

    /**
     * Pingt ein Host an
     *
     * @return True wenn das Gerät unter der Addresse erreichbar ist.
     */
    public boolean pingHost(String pingString)
    {
        Process p;

        if (pingString == null)
        {
            return false;
        }

        java.util.ArrayList<String> outputs = new java.util.ArrayList<String>();

        try
        {
            // Address is passed as a single argument
            String[] arg = {"ping", "-c", "1", "-W", "5", pingString};

            // Runs the system ping for one packet with a 5 second reply wait and reads its
            // standard output, lower-cased line by line; an IOException gives false.
            p = Runtime.getRuntime().exec(arg);

            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while ((line = input.readLine()) != null)
            {
                outputs.add(line.toLowerCase());
            }

            input.close();
        }
        catch (IOException ex)
        {
            String fehler = "Error while execute ping " + ex.toString();

            Log.logWithoutThrowable(fehler, LogCategory.NETWORK);
            return false;
        }

        boolean result = false;
        String summary = "Ping: " + pingString + " unknown";

        for (String output : outputs)
        {
            if (output.contains("unreachable"))
            {
                result = false;
                summary = "Ping: " + pingString + " unreachable";

                break;
            }
            else if (output.contains("bytes from"))
            {
                result = true;

                summary = "Ping: " + pingString + " ok";
                break;
            }
            else if (output.contains("1 received"))
            {
                result = true;
                summary = "Ping: " + pingString + " ok";
                break;
            }
            else
            {
                summary = "Ping: " + pingString + " unknown";
            }
        }

        Log.log(summary, LogCategory.NETWORK);

        return result;
    }

    /**
     * Ermittelt alle möglichen Interfaces, die für das
     * Netzwerk verfügbar sind.
     */
    public void detectInterfaces()
    {

        try
        {

            // Logs every non-loopback interface with an IPv4 address and sets hasLocalInterface.
            // subnetPrefixLength keeps the prefix of the last such address enumerated, and any
            // error is swallowed, leaving earlier values in place.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();

                if (networkInterface.isLoopback())
                {
                    continue;
                }
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses())
                {
                    InetAddress ip = interfaceAddress.getAddress();
                    if (ip instanceof Inet4Address && !ip.isLoopbackAddress())
                    {

                        if (networkInterface != null)
                        {
                            Log.log("Network Interface: " + networkInterface.getDisplayName(), LogCategory.NETWORK);
                            hasLocalInterface = true;
                        }
                        Log.log("Interface Address: " + interfaceAddress.getAddress() + " Broadcast Address: "
                                + interfaceAddress.getBroadcast() + " Subnet Mask: " + interfaceAddress.getNetworkPrefixLength(), LogCategory.NETWORK);
                        subnetPrefixLength = interfaceAddress.getNetworkPrefixLength();
                    }
                }
            }
        }
        catch (Exception exc)
        {

        }

    }

    /**
     * Reloads the ARP table only when getMacForIp finds no stored value equal to the argument. The
     * lock keeps concurrent callers to a single read at a time.
     */
    public void refreshArpFor(String ip)
    {

        //Nur erforderlich für einen gewissen Target
        synchronized (arpLock)
        {
            // loadArpTable takes arpLock again, which a Java monitor allows on the thread that
            // already holds it.
            if (StringUtils.isEmpty(getMacForIp(ip)))
            {
                loadArpTable();
            }
        }

    }

    public boolean isConnected()
    {
        return connected;
    }

    public boolean isNetworkAvailable()
    {
        // Checked in order: the current flag, then a reconnect attempt that can block for about 3
        // seconds off the main thread, then whether detectInterfaces ever found a local IPv4
        // interface.
        if (isConnected())
        {
            return true;
        }

        if (reconnectWifi())
        {
            return true;
        }

        if (hasLocalInterface)
        {
            return true;
        }

        return false;
    }

    /**
     * Lese Arp Tabelle
     */

    public void loadArpTable()
    {
        // Does nothing on Android 10 (Q) and later.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) return;

        try
        {
            synchronized (arpLock)
            {

                Log.log("Load ARP Table", LogCategory.NETWORK);
                BufferedReader br = null;
                String arptab = "";

                while (true)
                {
                    try /* Read from the /proc file system */
                    {
                        // /proc/net/arp has a header row and then one row per entry, with the
                        // columns IP address, HW type, Flags, HW address, Mask and Device. After
                        // splitting on runs of spaces, index 0 is the IP and index 3 the MAC.
                        br = new BufferedReader(new FileReader("/proc/net/arp"));
                    }
                    catch (Exception exc)
                    {
                        break;
                    }

                    try
                    {
                        String line;
                        while ((line = br.readLine()) != null)
                        {
                            arptab += line;

                            String[] macInfo = line.split(" +");
                            if (macInfo != null && macInfo.length >= 4)
                            {
                                String hostMac = macInfo[3];
                                // The header row fails the pattern because its index 3 is "type";
                                // the all-zero MAC is excluded as well.
                                if (hostMac.matches("..:..:..:..:..:..") && !"00:00:00:00:00:00".equals(hostMac))
                                {

                                    putMac(hostMac.toLowerCase(), macInfo[0]);
                                }
                            }
                        }
                        br.close();

                        // The 200 ms pause happens while arpLock is still held, so other readers
                        // wait for it too.
                        Thread.sleep(200);

                        // An empty read loops back and opens the file again. Any content ends the
                        // method here, and the return releases arpLock.
                        if (arptab.length() != 0)
                        {
                            return;
                        }
                        // Nothing read yet, read the table again
                        continue;
                    }
                    catch (Exception exc)
                    {
                    }
                    // A read error leaves the loop for the close below.
                    break;
                }

                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception ex)
        {
            Log.logThrowable("ARP Table could not been read", LogCategory.NETWORK, ex);
        }

    }

    public boolean reconnectWifi()
    {
        // Asks Wi-Fi to reconnect whenever it is not connected. Only off the main thread and at
        // most once per 5 seconds does it then poll the connected flag every 500 ms for up to 3
        // seconds; the flag changes only through setConnected or updateConnectionState on other
        // threads.
        if (!isConnected())
        {
            WifiManager wifiManager = IRControlApplication.getInstance().getWifiManager();
            if (wifiManager != null)
            {
                wifiManager.reconnect();

                //Anstossen des Reconnects..... .
                if (!Looper.getMainLooper().getThread().equals(Thread.currentThread()))
                {
                    if (new Date().getTime() - lastReconnectTime > 5000)
                    {

                        lastReconnectTime = new Date().getTime();

                        long time = new Date().getTime();
                        while (!isConnected())
                        {
                            long diff = new Date().getTime() - time;
                            if (diff < 3000)
                            {
                                ThreadPool.sleepQuietly(500);
                            }
                            else
                                break;

                        }
                    }
                }
            }
        }

        return isConnected();
    }

    public synchronized void updateConnectionState()
    {
        // Takes the flag from the active network. With no active network the previous value is
        // kept, and since the field is written directly, no connected event fires here.
        ConnectivityManager connManager = (ConnectivityManager) IRControlApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null)
        {
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null)
            {
                connected = networkInfo.isConnected();
            }
        }

        // ================ Durchführen Netzaktionen ==================
        if (!connected)
        {
            return;
        }

        // scanUpnpDevices is synchronized on this same instance, so the pool task can only enter
        // it after this method returns from the blocking scan.
        NoOpTask updateSSDP = new NoOpTask()
        {
            @Override
            public void run()
            {
                scanUpnpDevices();
            }
        };

        ThreadPool.executeWithPriority(updateSSDP, "Scan UPnP Devices", ThreadPool.PRIORITY_MIN + 1);


        // Stored gateway IPs are queued first. The subnet sweep then skips them but still waits
        // for their tasks through pingTasks.
        String[] ips = loadPingTargets();

        MulticastDnsService.getInstance().queryHapServices();

        // scanDone is cleared just before the sweep so that lookupIp callers using sync wait for
        // it; scanNetwork sets it again when every ping task is done.
        scanDone = false;
        scanNetwork(ips);

    }
}
