/*
 * Sends the iTach "getdevices" text command and parses the reply. handleReply splits the reply at
 * carriage returns, keeps the second word of the first line as a header, and keeps the second word
 * of each later two-word line as a device entry. getDeviceType maps the first entry to a
 * ConnectorType.
 */
package ch.cec.ircontrol.itach;

import java.util.ArrayList;
import java.util.List;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.util.StringUtils;

//getdevices
public class GetDevicesCommand extends GcCommand {

    /**
     * Set only when the reply has more than two lines and the first line has exactly two words;
     * getError reports a failure while it is empty.
     */
    private String header;
    private String[] devices;

    @Override
    public String serialize() {
        return "getdevices\r\n";
    }

    @Override
    public void handleReply(String reply) {
        if (reply != null) {
            // A reply such as "a X\rb Y\rendlistdevices" gives three parts, so the header is "X"
            // and devices becomes {"Y"}.
            String[] delim = reply.split(("[\r]"));
            if (delim.length > 2) {
                String[] head = delim[0].split(" ");
                if (head.length == 2) {
                    header = head[1];
                }
            }

            List<String> list = new ArrayList<String>();
            // Starts after the header line and skips the terminator line and any line that does
            // not split into exactly two words.
            for (int i = 1; i < delim.length; i++) {
                if (!delim[i].startsWith("endlistdevices")) {
                    String[] devs = delim[i].split(" ");
                    if (devs.length == 2) {
                        list.add(devs[1]);
                    }
                }
            }
            devices = list.toArray(new String[list.size()]);
        }

    }

    @Override
    public String getError() {
        if (StringUtils.isEmpty(header)) {
            return "Unknown Error";
        }
        return super.getError();
    }

    /**
     * valueOf needs the exact enum constant name; any other text is logged and treated as unknown,
     * so the method returns null.
     */
    public ConnectorType getDeviceType() {
        if (devices != null && devices.length > 0) {
            try {
                return ConnectorType.valueOf(devices[0]);
            } catch (Exception x) {
                Log.logWithoutThrowable(
                        "Unkonwn ItachLinkType " + devices[0],
                        LogCategory.GATEWAYCOMM);
            }
        }
        return null;
    }

    public int getDeviceCount() {
        if(devices!=null) {
            return devices.length;
        }
        return 0;
    }
}
