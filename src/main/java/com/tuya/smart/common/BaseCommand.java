// Missing from the first commit; written from its subclasses (NoAidBaseCommand,
// AccessMessageCommand, ModelState) and SigMeshBatchActivator: a mesh message with its key, the
// application key id (aid) and flag (akf), and the addresses of the access message it came from.
package com.tuya.smart.common;

import com.tuya.sdk.sigmesh.bean.AccessMessage;

/**
 * Subclasses supply the key, aid and akf; source and destination always come from the stored
 * access message.
 */
public abstract class BaseCommand {
    protected byte[] key;
    protected AccessMessage accessMessage;

    public abstract int getAid();

    public abstract int getAkf();

    public abstract byte[] getKey();

    /**
     * Needs accessMessage to be set by the subclass; while it is null, both getters throw
     * NullPointerException.
     */
    public byte[] getSrc() {
        return accessMessage.getSrc();
    }

    public byte[] getDst() {
        return accessMessage.getDst();
    }
}
