// Missing from the first commit; written from its subclasses (FastSetAddressModelState,
// FastConfirmProvisionState): a model's status message, read from the parameters of the access
// message it arrived in.
package com.tuya.smart.common;

import com.tuya.sdk.sigmesh.bean.AccessMessage;

/**
 * A subclass only supplies getModelId. The constructor stores the access message in the field
 * inherited from BaseCommand, and aid, akf and payload are all read from it.
 */
public abstract class ModelState extends BaseCommand {
    protected final int unicastAddress;
    /**
     * Stays null until parseMessage runs, so the value must be parsed before anyone reads it.
     */
    protected byte[] value;

    public ModelState(AccessMessage accessMessage, int unicastAddress) {
        this.accessMessage = accessMessage;
        this.unicastAddress = unicastAddress;
    }

    public abstract int getModelId();

    /** The address of the node the state came from. */
    public int getNodeAddress() {
        return unicastAddress;
    }

    /**
     * Each call reads the parameters from the stored access message again. It is not a field of
     * this state.
     */
    public byte[] getPayload() {
        return accessMessage.getParameters();
    }

    /** Keeps the message parameters as the state's value. */
    public void parseMessage() {
        value = getPayload();
    }

    /**
     * aid and akf describe the access message that was received, not any setting of this state.
     */
    @Override
    public int getAid() {
        return accessMessage.getAid();
    }

    @Override
    public int getAkf() {
        return accessMessage.getAkf();
    }

    @Override
    public byte[] getKey() {
        // Returns the key field inherited from BaseCommand. This class never assigns it.
        return key;
    }
}
