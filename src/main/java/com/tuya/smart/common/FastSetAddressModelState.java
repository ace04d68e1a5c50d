package com.tuya.smart.common;

import com.tuya.sdk.sigmesh.bean.AccessMessage;

import java.nio.ByteBuffer;

public class FastSetAddressModelState extends ModelState{

    public FastSetAddressModelState(AccessMessage accessMessage,int unicastAddress) {
        super(accessMessage,unicastAddress);
        // This is called after super so that the payload from the access message is available.
        parseMessage();
    }

    private  int productIdentifier;
    private int unicastAddress;

    public int getUnicastAddress() {
        return unicastAddress;
    }
    String productIdHex="";
    @Override
    public void parseMessage() {
        try {
        byte[] valueBytes = getPayload();
        if(valueBytes!=null) {
            byte[] shorts = new byte[2];
            byte[] values = new byte[8];
            byte[] period = new byte[2];
            // Payload layout in read order: 2-byte unicast address, 1-byte product identifier, 8
            // product id bytes, 2-byte version identifier, 13 bytes in all.
            ByteBuffer opCodes = ByteBuffer.wrap(valueBytes);
            opCodes.get(shorts);
            // The byte is masked with 0xff so that, for example, 0xF0 reads as 240 rather than
            // -16.
            productIdentifier=opCodes.get()&0xff;
            unicastAddress= ByteUtils.bytesToInt(shorts);
            // A payload shorter than 13 bytes throws here. The exception is caught below, and
            // fields read before it keep their new values.
            opCodes.get(values);
            opCodes.get(period);
            productIdHex=ByteUtils.toHexString(values);
            this.versionIdentifier=ByteUtils.bytesToInt(period);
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
     * get product id bytes
     */
    public byte[] getProductId(){

        // The product id bytes are held as hex text and converted back on each call.
        return ByteUtils.hexToBytes(productIdHex);
    }
    public int getProductIdentifier(){
        return productIdentifier;
    }

    private int versionIdentifier;

    public int getVersionIdentifier() {
        return versionIdentifier;
    }
}
