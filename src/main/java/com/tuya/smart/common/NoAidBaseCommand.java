/*
 * Package-private base for commands that carry no aid: aid and akf are both fixed at 0, and
 * subclasses supply execute.
 */
package com.tuya.smart.common;

abstract class NoAidBaseCommand extends BaseCommand{

    @Override
    public final int getAid() {
        return 0;
    }

    @Override
    public final int getAkf() {
        return 0; //no aid
    }

    @Override
    public final byte[] getKey() {
        return key;
    }

    abstract void execute();
}
