package com.tuya.smart.common;

import com.tuya.sdk.sigmesh.bean.AccessMessage;

import java.nio.ByteBuffer;

public class FastSetAddressModelState extends ModelState{

    public FastSetAddressModelState(AccessMessage accessMessage,int unicastAddress) {
        super(accessMessage,unicastAddress);
        // This is called after super so that the payload from the access message is available.
        parseMessage();
    }

    private  int sequence;
    private int unicastAddress;

    public int getUnicastAddress() {
        return unicastAddress;
    }
    String hexValue="";
    @Override
    public void parseMessage() {
        try {
        byte[] valueBytes = getPayload();
        if(valueBytes!=null) {
            byte[] shorts = new byte[2];
            byte[] values = new byte[8];
            byte[] period = new byte[2];
            // Payload layout in read order: 2-byte unicast address, 1-byte sequence, 8 value
            // bytes, 2-byte period, 13 bytes in all.
            ByteBuffer opCodes = ByteBuffer.wrap(valueBytes);
            opCodes.get(shorts);
            // The byte is masked with 0xff so that, for example, 0xF0 reads as 240 rather than
            // -16.
            sequence=opCodes.get()&0xff;
            unicastAddress= ByteUtils.bytesToInt(shorts);
            // A payload shorter than 13 bytes throws here. The exception is caught below, and
            // fields read before it keep their new values.
            opCodes.get(values);
            opCodes.get(period);
            hexValue=ByteUtils.toHexString(values);
            this.period=ByteUtils.bytesToInt(period);
        }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private static final String NAME="FastSetAddressModelState";
    private static final int MODEL_ID=0xC3;

    @Override
    public int getModelId() {
        return MODEL_ID;
    }

    /**
     * get value bytes
     */
    public byte[] getValueBytes(){

        // The value bytes are held as hex text and converted back on each call.
        return ByteUtils.hexToBytes(hexValue);
    }
    public int getSequence(){
        return sequence;
    }

    private int period;

    public int getPeriod() {
        return period;
    }
}
