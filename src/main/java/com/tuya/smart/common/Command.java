// Missing from the first commit; written from its only caller (CommandBuilder): the command the
// builder's values describe, fixed at build time.
package com.tuya.smart.common;

public class Command {
    final String owner, tag, label, name;
    final ActionCallbacks.Callback handler;
    final boolean flag;
    final byte[] data;
    final int type, sequence;

    public Command(CommandBuilder builder) {
        owner = builder.getOwner();
        tag = builder.getTag();
        label = builder.getLabel();
        name = builder.getName();
        handler = builder.getHandler();
        flag = builder.isFlag();
        data = builder.getData();
        type = builder.getType();
        sequence = builder.getSequence();
    }
}
