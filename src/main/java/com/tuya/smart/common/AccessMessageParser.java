// Missing from the first commit; written from its caller (SigMeshBatchActivator) and the states it
// makes: the model state an access message carries, by its opcode (the states' model ids), from
// the node that sent it; null for any other message.
package com.tuya.smart.common;

import com.tuya.sdk.sigmesh.bean.AccessMessage;

/**
 * Maps an access message to a state object by its opcode; the sender address is decoded to an int
 * and passed to the state.
 */
public class AccessMessageParser {
    /**
     * These two opcodes are the only ones handled; any other gives null, so callers must check the
     * result.
     */
    private static final int FAST_SET_ADDRESS_STATUS = 0xC3;
    private static final int FAST_CONFIRM_PROVISION_STATUS = 0xC6;

    public BaseCommand parse(AccessMessage message) {
        int src = ByteUtils.bytesToInt(message.getSrc());
        switch (message.getOpCode()) {
            case FAST_SET_ADDRESS_STATUS:
                return new FastSetAddressModelState(message, src);
            case FAST_CONFIRM_PROVISION_STATUS:
                // Only this state parses the message here; the address state is returned as
                // constructed.
                FastConfirmProvisionState state = new FastConfirmProvisionState(message, src);
                state.parseMessage();
                return state;
            default:
                return null;
        }
    }
}
