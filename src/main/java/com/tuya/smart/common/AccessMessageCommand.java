/*
 * Base for commands wrapping an AccessMessage: the aid is read from that message, akf is fixed at
 * 1, and subclasses supply execute.
 */
package com.tuya.smart.common;

import com.tuya.sdk.sigmesh.bean.AccessMessage;

public abstract class AccessMessageCommand extends BaseCommand {

    public AccessMessageCommand(AccessMessage message) {
        super();
        accessMessage = message;
    }

    @Override
    public final byte[] getKey() {
        return key;
    }

    protected abstract void execute();

    @Override
    public final int getAid() {
        return accessMessage.getAid();
    }


    @Override
    public final int getAkf() {
        return 1; //has aid
    }
}
