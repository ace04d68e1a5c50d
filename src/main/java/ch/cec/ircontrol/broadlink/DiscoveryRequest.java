/*
 * Builds a discovery operation with command code 0x65 from a fixed payload, which it hands to
 * buildPacket from BroadlinkOperation. After the gateway has processed the operation, getDeviceKey
 * and getDeviceId copy slices out of the stored response. Both need a response of at least 20
 * bytes; a shorter one makes System.arraycopy throw.
 */
package ch.cec.ircontrol.broadlink;

public class DiscoveryRequest extends BroadlinkOperation {

  public DiscoveryRequest(BroadlinkGateway gateway) {
    super(gateway);
  }

  @Override
  protected byte getCommandCode() {
    return 0x65;
  }

  @Override
  protected byte[] getPayload() {
    // 0x50 is 80 bytes; every position not set below stays zero.
    int len = 0x50;
    byte[] packet = new byte[len];
    packet[0x04] = (byte) 0x56;
    packet[0x05] = (byte) 0xaf;
    packet[0x06] = (byte) 0xfe;
    packet[0x07] = (byte) 0x01;
    packet[0x08] = (byte) 0x01;
    packet[0x09] = (byte) 0x22;
    packet[0x0a] = (byte) 0x22;
    packet[0x0b] = (byte) 0xaf;
    packet[0x0c] = (byte) 0xfe;
    packet[0x0d] = (byte) 0x99;
    packet[0x0e] = (byte) 0x88;
    packet[0x0F] = (byte) 0x02;
    packet[0x10] = (byte) 0x08;
    packet[0x11] = (byte) 0x07;
    packet[0x12] = (byte) 0x34;
    packet[0x1e] = (byte) 0x01;
    packet[0x2d] = (byte) 0x01;
    // Writes the ASCII text "IRControl" from offset 0x30 and then a zero byte at 0x39.
    packet[0x30] = (byte) 'I';
    packet[0x31] = (byte) 'R';
    packet[0x32] = (byte) 'C';
    packet[0x33] = (byte) 'o';
    packet[0x34] = (byte) 'n';
    packet[0x35] = (byte) 't';
    packet[0x36] = (byte) 'r';
    packet[0x37] = (byte) 'o';
    packet[0x38] = (byte) 'l';
    packet[0x39] = (byte) 0;
    return buildPacket(packet);
  }

  public byte[] getDeviceKey() {
    byte[] deviceKey = new byte[0x10];
    byte[] response = getResponse();

    // Copies 16 bytes starting at offset 4, so it reads response bytes 4 to 19.
    System.arraycopy(response, 0x04, deviceKey, 0, 0x10);

    String k = "";
    for (int i = 0; i < deviceKey.length; i++) {
      int b = deviceKey[i];
      if (b < 0)
        b = b & 0xff;
      k += Integer.toHexString(b) + ", ";
    }

    return deviceKey;
  }

  public byte[] getDeviceId() {
    byte[] deviceID = new byte[4];
    // Reads bytes 0 to 3, which do not overlap the key slice.
    System.arraycopy(getResponse(), 0x0, deviceID, 0, 4);
    return deviceID;
  }

}
