/*
 * Builds a scrolling, text-only report of what the app has found on the local network: plain hosts
 * by MAC and IP, UPnP devices, multicast DNS responses, Bluesound players and Harmony hubs.
 * onCreate sizes the screen, builds a title bar and a scroll view holding one TextView, then
 * starts a single background task that calls the five list methods in turn. Each list method sorts
 * its source data, formats every entry as a SpannableString with tab stops and a text size, and
 * passes it to appendText, which posts the append to the UI thread. The list methods share only
 * infoView and gridLayout, both set in onCreate before that task starts.
 */
package ch.cec.ircontrol.net;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TabStopSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.editor.LockableScrollView;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.upnp.UpnpGateway;
import ch.cec.ircontrol.upnp.UpnpService;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Comparator;

public class NetworkInfoActivity extends AppCompatActivity
{
    /**
     * Target of addRow; onCreate first points it at the R.id.gridlayout view to set its margin and
     * hold the scroll view, then reassigns it before the background task starts.
     */
    private RelativeLayout gridLayout;
    /**
     * The one view that all report text accumulates in; it is only changed on the UI thread
     * through appendText, and it is set in onCreate before any list method can run.
     */
    private TextView infoView;
    /**
     * Set in onCreate for small physical or scaled screens; its only effect is to shrink the top
     * and bottom margins chosen there.
     */
    private boolean largeScreen = false;

    
    /**
     * Text is never appended directly from the building thread. Each piece is handed to
     * ThreadPool.postToUiThread so the append to infoView runs as its own task.
     */
    private void appendText(final SpannableString str)
    {
        ThreadPool.postToUiThread(new NoOpTask()
        {
            @Override
            public void run()
            {
                // The report reads in build order only while posted tasks run in the order they
                // were posted, since every piece is a separate post.
                infoView.append(str);
            }
        });
    }
    
    
    /**
     * Hands the view to ThreadPool.postToUiThread, in the same way appendText does, instead of
     * adding it to gridLayout from the calling thread.
     */
    private void addRow(final View view)
    {
        ThreadPool.postToUiThread(new NoOpTask()
        {
            @Override
            public void run()
            {
                // Runs on the UI thread because views must not be added to a layout from the
                // background build task.
                gridLayout.addView(view);
            }
        });
    }

    
    // Converts a dotted IPv4 address into a number used for sorting
    private long ipToLong(String ipAddress) 
    {
        // Null or empty input, such as an address that lookupIp did not find, yields -1 instead of
        // throwing.
        if (ipAddress ==  null || ipAddress.length() == 0) {
            return -1;
        }

        // split takes a regex, so the dot is bracketed to mean a literal dot; "10.0.0" gives three
        // parts and returns -1 below.
        String[] ipAddressInArray = ipAddress.split("[.]");
        if (ipAddressInArray == null || ipAddressInArray.length != 4) {
            return -1;
        }
       
        long result = 0;

        for (int i = 0; i < ipAddressInArray.length; ++i) {
            int power = 3 - i;
            // A part that is not a decimal number makes parseInt throw NumberFormatException,
            // which is not caught here and so passes out through the comparator and the sort.
            int num = Integer.parseInt(ipAddressInArray[i]);
            result += num << (power * 8);
        }

        return result;
    }

    
    /**
     * Appends a blank line at a scaled size of 16 to separate blocks inside a section.
     */
    private void appendSeparator()
    {
        SpannableString str = new SpannableString ("\n");
        str.setSpan(new AbsoluteSizeSpan (ScreenLayout.applyScale(16)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        appendText (str);
    }
    
    
    /**
     * Writes the first section: one row per known MAC address, ordered by its IPv4 number, with
     * the reverse-resolved host name.
     */
    private void listNetworkDevices()
    {        
        SpannableString headLine = new SpannableString ("Network Devices\n\n");
        headLine.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(24)), 0, headLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        appendText (headLine);
        
        
        
        String[] macAddresses = NetworkManager.getInstance().getMacAddresses();
        
        // Both IPs are looked up again on every comparison rather than once per MAC, so the order
        // depends on lookupIp giving the same answer for the whole sort.
        Arrays.sort(macAddresses, new Comparator<String>()
        {
            public int compare(String arg0, String arg1)
            {
                String ip0 = NetworkManager.getInstance().lookupIp(arg0, false);
                String ip1 = NetworkManager.getInstance().lookupIp(arg1, false);

                long ip0Number = ipToLong(ip0);
                long ip1Number = ipToLong(ip1);

                return (int)(ip0Number - ip1Number);
            }
        });
        
        for (String macAddress : macAddresses)
        {
            String ipAddress = NetworkManager.getInstance().lookupIp(macAddress, false);
            
            String name = "";

            try
            {
                // Resolving the name is a blocking network lookup; it runs on the background build
                // thread started in onCreate, not on the UI thread.
                InetAddress inAddr = InetAddress.getByName(ipAddress);

                name = inAddr.getCanonicalHostName();
            }
            catch (Exception e)
            {
                // On any failure the name stays empty and the row is still written.
                Log.logThrowable("Error while look for network name", LogCategory.NETWORK, e);
            }
            
            
            
            // A one-line black label with the MAC, passed to addRow and so to gridLayout, separate
            // from the report text in infoView.
            TextView view = new TextView(this);
            view.setText (macAddress);
            view.setTextSize (TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(16));
            view.setTextColor (Color.BLACK);
            
            view.setLines (1);
            
            addRow (view);
            
            // The columns are IP, MAC and host name, separated by tabs that the two spans below
            // align.
            SpannableString row = new SpannableString(ipAddress + "\t" + macAddress + "\t" + name + "\n");

            // These two stops are raw pixel positions, 180 and 400, not passed through applyScale
            // as the stops in the other sections are.
            row.setSpan(new TabStopSpan()
            {
                @Override
                public int getTabStop()
                {
                    return 180;
                }}, 0, row.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            row.setSpan(new TabStopSpan()
            {
                @Override
                public int getTabStop()
                {
                    return 400;
                }}, 0, row.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            row.setSpan(new AbsoluteSizeSpan (ScreenLayout.applyScale(16)), 0, row.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            appendText (row);
        }
    }
    
    
    /**
     * Writes the UPnP section from the gateway registered as "gw.UPnP": a title line per device,
     * then its sorted header fields, description fields and service types.
     */
    private void listUpnpDevices()
    {        
        // UPnP
        SpannableString upnpHeadline = new SpannableString ("\nUPnP Devices\n\n");
        upnpHeadline.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(24)), 0, upnpHeadline.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        appendText (upnpHeadline);
        
        
        // The gateway is used without a null check, so this section needs a gateway registered
        // under that name and of that class.
        UpnpDevice[] upnpDevices = DeviceStore.getInstance().getGateway("gw.UPnP", UpnpGateway.class).getDevices();
        
        Arrays.sort(upnpDevices, new Comparator<UpnpDevice>()
        {
            public int compare(UpnpDevice arg0, UpnpDevice arg1)
            {
                String sort0 = arg0.getDescriptionField("friendlyName");
                String sort1 = arg1.getDescriptionField("friendlyName");
                
                // A missing friendlyName on the left returns -1 and on the right returns a
                // positive 2, so nameless devices sort ahead of named ones.
                if (sort0 == null)
                    return -1;
                if (sort1 == null)
                    return 2;
                                
                // Names compare upper-cased, so "kitchen" and "Kitchen" are equal and "bedroom"
                // sorts before "Kitchen".
                return arg0.getDescriptionField("friendlyName").toUpperCase().compareTo(arg1.getDescriptionField("friendlyName").toUpperCase());
            }
        });
        
        
        for (UpnpDevice device : upnpDevices)
        {            
            // The base URL sits at the scaled 350 stop after the friendly name; a missing name is
            // printed as "null" by string concatenation.
            SpannableString devVal = new SpannableString (device.getDescriptionField("friendlyName") + "\t" + device.getBaseUrl() + "\n");
            devVal.setSpan(new TabStopSpan()
            {
                @Override
                public int getTabStop()
                {
                    return ScreenLayout.applyScale(350);
                }}, 0, devVal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    
            devVal.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(16)), 0, devVal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            appendText (devVal);
            
            
            String[] headerlines = device.getHeaderNames();
            // Header names are sorted in natural String order, which is case-sensitive, so
            // upper-case names come before lower-case ones.
            Arrays.sort(headerlines);
            appendSeparator();
            
            for (String line : headerlines)
            {
                // The leading tab moves the key to the 80 stop and the second tab puts the value
                // on the 350 stop, giving a two-column block under the title line.
                SpannableString head = new SpannableString ("\t" + line + "\t" + device.getHeader(line) + "\n");
                head.setSpan(new TabStopSpan()
                {
                    @Override
                    public int getTabStop()
                    {
                        return ScreenLayout.applyScale(80);
                    }}, 0, head.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            
                head.setSpan(new TabStopSpan()
                {
                    @Override
                    public int getTabStop()
                    {
                        return ScreenLayout.applyScale(350);
                    }}, 0, head.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                

                head.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(16)), 0, head.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                appendText (head);   
            }
                

            // A blank line separates the header block from the description block.
            appendSeparator();
            
            String[] descriptions = device.getDescriptionNames();
            Arrays.sort(descriptions);
            
            for (String desc : descriptions)
            {
                // Description fields use the same two-column layout as the headers above.
                SpannableString descFill = new SpannableString ("\t" + desc + "\t" + device.getDescriptionField(desc) + "\n");
                descFill.setSpan(new TabStopSpan()
                {
                    @Override
                    public int getTabStop()
                    {
                        return ScreenLayout.applyScale(80);
                    }}, 0, descFill.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            
                descFill.setSpan(new TabStopSpan()
                {
                    @Override
                    public int getTabStop()
                    {
                        return ScreenLayout.applyScale(350);
                    }}, 0, descFill.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                

                descFill.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(16)), 0, descFill.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                appendText (descFill);                   
            }
            
            
            // Newline
            SpannableString newline = new SpannableString ("\n");
            newline.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(16)), 0, newline.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            appendText (newline);
            
            
            
            UpnpService[] upnpServices = device.getServices();
            for (UpnpService service : upnpServices)
            {
                // Service types get only the indent stop, one per line.
                SpannableString serviceString = new SpannableString ("\t" + service.getServiceType() + "\n");
                serviceString.setSpan(new TabStopSpan()
                {
                    @Override
                    public int getTabStop()
                    {
                        return ScreenLayout.applyScale(80);
                    }}, 0, serviceString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            
                serviceString.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(16)), 0, serviceString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                appendText (serviceString);
            }
            
            // The closing blank line is added only when services were listed; for a device without
            // services the newline above ends its block.
            if (upnpServices != null && upnpServices.length > 0)
                appendSeparator(); 
        }
    }
    
    
	/**
	 * Writes the Bluesound section from every gateway of type BluesoundDevice, showing only those
	 * whose isConnected returns true.
	 */
	public void listBluesoundDevices() 
	{
        // Unlike the other headings after the first, this one has no leading newline, so it
        // follows the previous section's last line directly.
        SpannableString headline = new SpannableString ("Bluesound Devices\n\n");
        headline.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(24)), 0, headline.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        appendText (headline);
        
        
        BaseGateway2[] extBuDevs = DeviceStore.getInstance().getGatewaysOfType(BluesoundDevice.class);
        
        // Gateways are ordered by address compared upper-cased; every address must be non-null, or
        // the sort throws NullPointerException.
        Arrays.sort(extBuDevs, new Comparator<BaseGateway2>()
                {
                    public int compare(BaseGateway2 arg0, BaseGateway2 arg1)
                    {
                        return arg0.getAddress().toUpperCase().compareTo(arg1.getAddress().toUpperCase());
                    }
                });
        
        for (BaseGateway2 gateway : extBuDevs)
        {
            BluesoundDevice extBuDev = (BluesoundDevice) gateway;
	        if (extBuDev.isConnected())
	        {
	        	SpannableString name = new SpannableString (extBuDev.getName() + "\n");
                name.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(16)), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                appendText (name);
                
                String[] syncStates = extBuDev.getSyncStates();
                // A player with no sync states gets only its name line, with no separator.
                if (syncStates != null && syncStates.length != 0)
                {
                	Arrays.sort (syncStates);
                	for (String state : syncStates)
                	{
                		// The state name is followed by its value at the scaled 250 stop; the
                		// states were sorted above, so the block reads alphabetically.
                		SpannableString stateStr = new SpannableString (state + "\t" + extBuDev.getSyncValue(state) + "\n");
                        stateStr.setSpan(new TabStopSpan()
                        {
                            @Override
                            public int getTabStop()
                            {
                                return ScreenLayout.applyScale(250);
                            }}, 0, stateStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    
                        stateStr.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(16)), 0, stateStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        
                        appendText (stateStr);
                	}
                	
                	appendSeparator();
                }
            }
        }
	}

	
    /**
     * Writes the Harmony section: for each hub, its address and sorted info fields, then for each
     * object from getHubDevices its sorted properties and the functions of each control group.
     */
    public void listHarmonyHubs()
    {
        SpannableString headline = new SpannableString ("\nLogitech Harmony Hubs\n\n");
        headline.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(24)), 0, headline.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        appendText (headline);

        
        BaseGateway2[] hubs = DeviceStore.getInstance().getGatewaysOfType(HarmonyGateway.class);
        for (BaseGateway2 gateway : hubs)
        {
            HarmonyGateway hub = (HarmonyGateway) gateway;
            SpannableString hubName = new SpannableString (hub.getAddress() + "\n");
            hubName.setSpan(new AbsoluteSizeSpan (ScreenLayout.applyScale(16)), 0, hubName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            appendText (hubName);
            
            String[] infoNames = hub.getInfoNames();
            Arrays.sort(infoNames);
            
            for (String info : infoNames)
            {
                // Each info name is followed by its value at the scaled 300 stop.
                SpannableString infoStr = new SpannableString (info + "\t" + hub.getInfo(info) + "\n");
                infoStr.setSpan(new TabStopSpan()
                {
                    @Override
                    public int getTabStop()
                    {
                        return ScreenLayout.applyScale(300);
                    }}, 0, infoStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            
                infoStr.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(16)), 0, infoStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                appendText (infoStr);
            }
            
            
            // Each object from getHubDevices is printed as a block of properties, followed by its
            // functions.
            JsonObject[] activities = hub.getHubDevices();
            for (JsonObject act : activities)
            {
                String[] names = act.getPropertyNames();
                Arrays.sort(names);
                // Each block opens with a blank line and another follows its properties, so the
                // functions are set apart from the properties above them.
                appendSeparator();
                
                for (String name : names)
                {
                    // Property name at the scaled 80 stop and its value at 350, after a leading
                    // tab.
                    SpannableString propStr = new SpannableString ("\t" + name + "\t" + act.getProperty(name) + "\n");
                    propStr.setSpan(new TabStopSpan()
                    {
                        @Override
                        public int getTabStop()
                        {
                            return ScreenLayout.applyScale(80);
                        }}, 0, propStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                
                    propStr.setSpan(new TabStopSpan()
                    {
                        @Override
                        public int getTabStop()
                        {
                            return ScreenLayout.applyScale(350);
                        }}, 0, propStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    
                    propStr.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(16)), 0, propStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    
                    appendText (propStr);
                }
                
                appendSeparator();
                
                // A null controlGroup skips the function listing, and only the properties are
                // shown.
                JsonNode controlGroups = act.getArray("controlGroup");
                if (controlGroups != null)
                {
                    for (JsonNode groupObj : controlGroups.getChildren())
                    {
                        // Only object entries are treated as groups; other nodes in the array are
                        // skipped.
                        if (groupObj instanceof JsonObject)
                        {
                            JsonObject group = (JsonObject)groupObj;
                            // Every group object is expected to carry a function array, because
                            // getChildren is called on it without a null check.
                            JsonNode functions = group.getArray("function");
                            
                            JsonNode[] children = functions.getChildren();
                            
                            // Functions are ordered by node name with case-sensitive compareTo;
                            // the comparator casts each child to JsonObject, so the array must
                            // hold only objects.
                            Arrays.sort(children, new Comparator<JsonNode>()
                            {
                                public int compare(JsonNode arg0, JsonNode arg1)
                                {
                                    return ((JsonObject)arg0).getName().compareTo(((JsonObject)arg1).getName());
                                }
                            });
                            
                            for (JsonNode object : children)
                            {
                                if (object instanceof JsonObject)
                                {
                                    JsonObject function = (JsonObject)object;
                                    // After the leading tab, the function name lands on the scaled
                                    // 220 stop and its action value on 350.
                                    SpannableString funcStr = new SpannableString ("\t" + function.getName() + "\t" + function.getProperty("action") + "\n");
                                    funcStr.setSpan(new TabStopSpan()
                                    {
                                        @Override
                                        public int getTabStop()
                                        {
                                            return ScreenLayout.applyScale(220);
                                        }}, 0, funcStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            
                                    funcStr.setSpan(new TabStopSpan()
                                    {
                                        @Override
                                        public int getTabStop()
                                        {
                                            return ScreenLayout.applyScale(350);
                                        }}, 0, funcStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    
                                    funcStr.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(16)), 0, funcStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    
                                    appendText (funcStr);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Writes the multicast DNS section from the MulticastDnsService responses, ordered by IPv4
     * number, each with its service records, port and text keys.
     */
    public void listMulticastDevices()
    {
        // MulticastDNS
        SpannableString multicastHeadline = new SpannableString ("\nMulticastDNS Devices\n\n");
        multicastHeadline.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(24)), 0, multicastHeadline.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        appendText (multicastHeadline);
        
        
        
        DnsResponse[] mcDnsDevices = MulticastDnsService.getInstance().getResponses();
        
        Arrays.sort(mcDnsDevices, new Comparator<DnsResponse>()
                {
                    public int compare(DnsResponse arg0, DnsResponse arg1)
                    {
                        String ip0 = arg0.getHostAddress();
                        String ip1 = arg1.getHostAddress();
                        
                        // Responses from one host are ordered by display name, upper-cased;
                        // responses from different hosts fall through to the numeric comparison.
                        if (ip0.equals(ip1))
                            return arg0.getDisplayName().toUpperCase().compareTo(arg1.getDisplayName().toUpperCase());
                        
                        long ip0Number = ipToLong(ip0);
                        long ip1Number = ipToLong(ip1);
                        
                        return (int)(ip0Number - ip1Number);
                    }
                });
        
        for (DnsResponse device : mcDnsDevices)
        {
            // Host address first, then the display name at the scaled 180 stop.
            SpannableString devStr = new SpannableString (device.getHostAddress() + "\t" + device.getDisplayName() + "\n");
            devStr.setSpan(new TabStopSpan()
            {
                @Override
                public int getTabStop()
                {
                    return ScreenLayout.applyScale(180);
                }}, 0, devStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
            devStr.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(16)), 0, devStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        
            appendText (devStr);
                
            
            SpannableString newline = new SpannableString ("\n");
            newline.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(16)), 0, newline.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            appendText (newline);
            
            
            // Two lines are written for each service record: the record target, or the response's
            // domain when the target is empty, and then the port.
            DnsResponse.ServiceRecord[] srvRecs = device.getServiceRecords();
            for (DnsResponse.ServiceRecord srvRec : srvRecs)
            {
                String name = srvRec.getTarget();
                if (StringUtils.isEmpty(name))
                    name = device.getDomain();
                    
                // This line and the port line set no AbsoluteSizeSpan, so they draw at infoView's
                // default text size instead of the scaled 16 used on the lines around them.
                SpannableString srvStr = new SpannableString ("\tSRV: " + name + "\n");
                srvStr.setSpan(new TabStopSpan()
                {
                    @Override
                    public int getTabStop()
                    {
                        return ScreenLayout.applyScale(180);
                    }}, 0, srvStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                appendText (srvStr);
                
                // The port comes from the response, not from the record, so every record of one
                // response shows the same port.
                SpannableString portStr = new SpannableString ("\tPort:" + device.getPort() + "\n");
                portStr.setSpan(new TabStopSpan()
                {
                    @Override
                    public int getTabStop()
                    {
                        return ScreenLayout.applyScale(380);
                    }}, 0, portStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            
                portStr.setSpan(new TabStopSpan()
                {
                    @Override
                    public int getTabStop()
                    {
                        return ScreenLayout.applyScale(180);
                    }}, 0, portStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                appendText (portStr);
                
                newline = new SpannableString ("\n");
                newline.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(16)), 0, newline.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                appendText (newline);
            }
                    
            
            String[] attNames = device.getTextKeys();
            for (String attName : attNames)
            {
                // Text keys are not sorted, unlike the keys in the other sections, so they appear
                // in the order getTextKeys returns them.
                SpannableString descFill = new SpannableString ("\t" + attName + "\t" + device.getTextRecord(attName) + "\n");
                descFill.setSpan(new TabStopSpan()
                {
                    @Override
                    public int getTabStop()
                    {
                        return ScreenLayout.applyScale(180);
                    }}, 0, descFill.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            
                descFill.setSpan(new TabStopSpan()
                {
                    @Override
                    public int getTabStop()
                    {
                        return ScreenLayout.applyScale(380);
                    }}, 0, descFill.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                descFill.setSpan(new AbsoluteSizeSpan ((int)ScreenLayout.textSize(16)), 0, descFill.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                appendText (descFill);                   
            }
                
            // A trailing blank line is added only when at least one text key was written.
            if (device.getTextKeys() != null && device.getTextKeys().length > 0)
                appendSeparator();
        }
    }
    
    
    /**
     * Sizes the screen, builds the title bar and the scrolling text area, and only then starts the
     * background build, so infoView exists before the first appendText can run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate (savedInstanceState);
        // The layout supplies the titlelayout and gridlayout containers looked up below.
        setContentView(R.layout.activity_about);
        
    
        // Landscape in either direction, following the sensor.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Metrics are refreshed before any getScreenWidth, getScreenHeight or applyScale call
        // below reads them.
        ScreenLayout.updateMetrics(this);
        
        // When the longer side is under 1024 pixels and the app is in small-screen mode,
        // selectScale is applied before the title bar is sized.
        if (Math.max (ScreenLayout.getScreenWidth(), ScreenLayout.getScreenHeight()) < 1024)
        {
            if (IRControlApplication.getScreenMode() == IRControlApplication.SCREEN_MODE_SMALL)
            {
                ScreenLayout.selectScale();
            }
        }


        RelativeLayout mainlayout = (RelativeLayout)findViewById(R.id.titlelayout);
        
        RelativeLayout grid = (RelativeLayout)findViewById (R.id.gridlayout);
        RelativeLayout.LayoutParams gridParams = (RelativeLayout.LayoutParams)grid.getLayoutParams();
        // This margin is set again further down on the same view, once largeScreen is known.
        gridParams.topMargin = ScreenLayout.applyScale(70);
        
        // Information icon, 53 by 53 scaled pixels, placed 35 in from the left and 10 down.
        ImageView dialogView = new ImageView (this);
        dialogView.setImageResource(R.drawable.dialoginformation);
        RelativeLayout.LayoutParams startParams = new RelativeLayout.LayoutParams (ScreenLayout.applyScale(53), ScreenLayout.applyScale(53));
        startParams.topMargin = ScreenLayout.applyScale(10);
        startParams.leftMargin = ScreenLayout.applyScale(35);
        dialogView.setLayoutParams(startParams);
        
        mainlayout.addView (dialogView);
        
        
        TextView titleView = new TextView (this);
        titleView.setText ("Network Info");
        titleView.setTextColor (Color.WHITE);
        titleView.setTextSize (TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(30));
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = ScreenLayout.applyScale(12);
        // The title starts at a scaled 100, which clears the icon area of 35 + 53 = 88.
        titleParams.leftMargin = ScreenLayout.applyScale(100);
        titleView.setLayoutParams(titleParams);
        mainlayout.addView(titleView);
        
        
        // Second size check: when the longer side is under 700 in small mode, the scale is
        // selected again and largeScreen is set.
        if (Math.max (ScreenLayout.getScreenWidth(), ScreenLayout.getScreenHeight()) < 700)
        {
            if (IRControlApplication.getScreenMode() == IRControlApplication.SCREEN_MODE_SMALL)
            {
                ScreenLayout.selectScale();
                largeScreen = true;
            }
        }
        else
        {
            int max = Math.max (ScreenLayout.getScreenWidth(), ScreenLayout.getScreenHeight());
            // Converts the pixel size through the ratio of base scale to current scale; if both
            // were equal, a 1200-pixel side gives 1200 and sets largeScreen, while 1280 or more
            // does not.
            int diagonal = max * ScreenLayout.getBaseScale() / ScreenLayout.getScale();
            
            if (diagonal < 1280)
                largeScreen = true;
        }
        
        // When the shorter side is under 610 pixels, 610 is passed to setScale before the margins
        // are computed.
        if (Math.min (ScreenLayout.getScreenWidth(), ScreenLayout.getScreenHeight()) < 610)
        {
            ScreenLayout.setScale(610);
        }
        
        
        // Margins use the scale as left by the checks above; largeScreen reduces them from a
        // scaled 70 and 180 to 50 and 140.
        int topMargin = ScreenLayout.applyScale(70);
        int bottomMargin = ScreenLayout.applyScale(180);
        
        if (largeScreen)
        {
            topMargin = ScreenLayout.applyScale(50);
            bottomMargin = ScreenLayout.applyScale(140);
        }
        
        
        gridLayout = (RelativeLayout)findViewById (R.id.gridlayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)gridLayout.getLayoutParams();
        // Replaces the 70 set earlier on this same gridlayout view.
        params.topMargin = topMargin;
                
        
        // The scroll view, typed here as a plain ScrollView, wraps infoView so the report can grow
        // beyond the screen height.
        ScrollView outerScrollView = new LockableScrollView (this);
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        outerScrollView.setLayoutParams(scrollParams);

        
        gridLayout.addView (outerScrollView);
                
        infoView = new TextView(this);
        infoView.setTextColor (Color.BLACK);
        
        // The multi-line input type and setSingleLine(false) let the appended newlines break lines
        // instead of folding the text onto one row.
        infoView.setInputType (InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        infoView.setSingleLine (false);
    
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        infoView.setLayoutParams(layoutParam);
        
        outerScrollView.addView (infoView);
        
        gridLayout = new RelativeLayout(this);

        
        // All five sections are built on a pool thread in this fixed order, and each piece reaches
        // the screen through posts to the UI thread, so the blocking lookups they make stay out of
        // onCreate.
        ThreadPool.execute (new NoOpTask()
        {
            @Override
            public void run()
            {
                listNetworkDevices();
                listUpnpDevices();
                listMulticastDevices();
                listBluesoundDevices();
                listHarmonyHubs();
            }
        }, "Build Network Info");
    }
}
