package ch.cec.ircontrol.broadlink;

import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.net.Broadcaster;
import ch.cec.ircontrol.net.NetworkManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Sends the local clock, time zone and local IPv4 address to a Broadlink device as a UDP packet on
 * its port (80).
 */
public class TimeSync extends Broadcaster {

  /**
   * The UDP port of the Broadlink devices (80), a setting so that tests reach a loopback device.
   */
  private static int devicePort = 80;

  public static void setDevicePort(int port) {
    devicePort = port;
  }

  public static int getDevicePort() {
    return devicePort;
  }

  public TimeSync(Sink sink) {
    super(sink);
  }

  public void sendTime(String ip) {
    Calendar now = GregorianCalendar.getInstance();
    now.setTime(new Date());
    // raw offset is given in milliseconds, the packet carries hours
    int offset = (int) ((int) now.getTimeZone().getRawOffset() / 3600000);
    byte[] timeData = new byte[0x30];
    // A negative offset is written with the three following bytes set to 0xff; a positive one
    // leaves them zero.
    if (offset < 0) {
      offset += 0xff;
      timeData[0x8] = (byte) (offset - 1);
      timeData[0x9] = (byte) 0xff;
      timeData[0xa] = (byte) 0xff;
      timeData[0xb] = (byte) 0xff;
    } else {
      timeData[0x8] = (byte) offset;
      timeData[0x9] = (byte) 0;
      timeData[0xa] = (byte) 0;
      timeData[0xb] = (byte) 0;
    }
    // Year goes out little-endian in 0x0c-0x0d, e.g. 2024 becomes 0xe8, 0x07.
    timeData[0xc] = (byte) (now.get(Calendar.YEAR) & 0xff);
    timeData[0xd] = (byte) (now.get(Calendar.YEAR) >> 8);
    timeData[0xe] = (byte) now.get(Calendar.HOUR_OF_DAY);
    timeData[0xf] = (byte) now.get(Calendar.MINUTE);
    timeData[0x10] = (byte) ((now.get(Calendar.YEAR) % 100));
    int weekday = now.get(Calendar.DAY_OF_WEEK) - 1;
    if (weekday == -1)
      weekday = weekday + 6;
    timeData[0x11] = (byte) weekday;
    timeData[0x12] = (byte) now.get(Calendar.DAY_OF_MONTH);
    // Calendar.MONTH is zero-based, so January is sent as 0.
    timeData[0x13] = (byte) now.get(Calendar.MONTH);
    
    byte[] addr = NetworkManager.getInstance().getLocalIpBytes();
    if (addr.length == 4) {
      timeData[0x18] = addr[0];
      timeData[0x19] = addr[1];
      timeData[0x1a] = addr[2];
      timeData[0x1b] = addr[3];
    }
    timeData[0x1c] = (byte) 80;
    timeData[0x1d] = (byte) (0);
    timeData[0x26] = (byte) 6;
    for (int i = 0; i < timeData.length; i++) {
      byte b = timeData[i];
    }
    broadcastBytes(timeData, ip, devicePort, null);
  }

  public void sendTimeBroadcast() {
    // Sends to the broadcast address setting (the limited broadcast address), so every device on
    // the local segment receives it.
    sendTime(getBroadcastAddress());
  }
}
