/*
 * Builds the frames written to the device, each a new array of an opcode byte followed by two
 * fixed characters or by one code cast to a byte.
 */
package com.tuya.smart.common;

public class CommandFrames {

    private CommandFrames() {
    }

    public static byte[] startFrame() {
        return new byte[]{0x00, 'T', 'Y'};
    }

    public static byte[] ackFrame(int code) {
        return new byte[]{0x06, (byte) code};
    }

    public static byte[] endFrame() {
        return new byte[]{0x09, 'T', 'Y'};
    }

    public static byte[] resultFrame(int code) {
        return new byte[]{0x08, (byte) code};
    }
}
