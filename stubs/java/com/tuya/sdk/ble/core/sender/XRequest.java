// Stand-in for the Tuya BLE SDK's XRequest (a queued BLE write request), written from its callers
// (BleWriteThread, BleX1Request, BleCommand, the BLE controllers); only the members they call.
package com.tuya.sdk.ble.core.sender;

import com.tuya.smart.common.CommandCallback;

import java.util.UUID;

public class XRequest {

    /** Priority of a request: while the writer's minimum level is BLOCK, only BLOCK requests pass. */
    public enum Level {
        NORMAL, BLOCK
    }

    private byte[][] packets = new byte[0][];
    private CommandCallback callback;
    private Level level = Level.NORMAL;
    private UUID service;
    private UUID character;
    private boolean dataPacket;

    public XRequest() {
    }

    public XRequest(byte[][] packets, CommandCallback callback) {
        this.packets = packets;
        this.callback = callback;
    }

    /** A request of one ready-made packet (e.g. an OTA data packet). */
    public XRequest(byte[] packet, CommandCallback callback) {
        this(new byte[][]{packet}, callback);
    }

    /**
     * The writer sets the sequence just before sending; a plain request's packets are ready-made,
     * subclasses build theirs from it.
     */
    public void setSequence(int sequence) {
    }

    public void setPackets(byte[][] packets) {
        this.packets = packets;
    }

    public byte[][] getPackets() {
        return packets;
    }

    public void setCallback(CommandCallback callback) {
        this.callback = callback;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public UUID getServiceUuid() {
        return service;
    }

    public void setServiceUuid(UUID service) {
        this.service = service;
    }

    public UUID getCharacteristicUuid() {
        return character;
    }

    public void setCharacteristicUuid(UUID character) {
        this.character = character;
    }

    /** Marks the packets as bulk data (OTA file chunks), which are written without response. */
    public void setDataPacket(boolean dataPacket) {
        this.dataPacket = dataPacket;
    }

    public boolean isNoResponseWrite() {
        return dataPacket;
    }

    /** Every packet was written and acknowledged. */
    public void onComplete() {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void onFailure(Exception e) {
        if (callback != null) {
            callback.onError(e);
        }
    }
}
